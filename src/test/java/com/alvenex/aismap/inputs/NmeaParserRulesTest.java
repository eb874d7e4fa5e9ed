/*
 * Drives NMEAParser directly, with no app running, by feeding it sentence strings and collecting
 * what its listener reports: vessels and aids by MMSI, plus the latest HDOP. AisSentences builds
 * AIS payloads field by field as value and bit width, so each test controls the exact bits. The
 * assertions check how the parser decodes each message type, joins multi-sentence messages, drops
 * messages it must not use, and fills the own vessel from standard NMEA sentences. Since the maps
 * keep the latest object per MMSI, each assertion sees a target's state after all its messages.
 */
package com.alvenex.aismap.inputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.controllers.NMEAParser;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/** NMEAParser's rules: the AIS message layouts (ITU-R M.1371), fragments, rejections and the NMEA 0183 fields. */
@RunWith(RobolectricTestRunner.class)
public class NmeaParserRulesTest {
    private final NMEAParser parser = new NMEAParser();
    private final Map<String, AISVessel> vessels = new HashMap<>();
    private final Map<String, AISNavigationAid> aids = new HashMap<>();
    /**
     * Holds the horizontal DOP from the last onDOPUpdated call.
     */
    private double hdop;

    public NmeaParserRulesTest() {
        parser.setListener(new NMEAParser.NMEAParserListener() {
            @Override public void onVesselUpdated(Vessel vessel) { }
            // A later update for the same MMSI replaces the earlier entry.
            @Override public void onAISVesselUpdated(AISVessel v) { vessels.put(v.getMmsi(), v); }
            @Override public void onDOPUpdated(double p, double h, double v) { hdop = h; }
            @Override public void onParseError(String error) { }
            @Override public void onNavigationAidUpdated(AISNavigationAid aid) { aids.put(aid.getMmsi(), aid); }
        });
    }

    private void parse(String... sentences) {
        for (String s : sentences) parser.parseNMEA(s);
    }

    /**
     * Positions are encoded in 1/10000 of a minute: 59.8 degrees becomes round(59.8 * 600000) =
     * 35880000.
     */
    private static long c(double degrees) {
        return Math.round(degrees * 600000);
    }

    /**
     * The common start of these AIS messages: a 6-bit message type, a 2-bit repeat indicator of 0
     * and a 30-bit MMSI.
     */
    private static AisSentences head(int type, int mmsi) {
        return new AisSentences().put(type, 6).put(0, 2).put(mmsi, 30);
    }

    @Test
    public void aisMessageTypesFillTargetsAndAids() {
        // A type 5 message split into two fragments with sequence ID 7; although the second
        // fragment is fed first, they must still be joined by fragment number.
        String[] voyage = AisSentences.staticData(211000005, "HANSA", "DABC", 70, "HAMBURG").fragments(2, 7);
        // Type 4 is a base station report: time fields, then longitude in 28 bits and latitude in
        // 27 bits. Type 14 is a safety text. Type 18 is a class B report with speed 65 and course
        // 2700 in tenths (6.5 kn, 270 degrees) and heading 271. Type 19 adds a name and ship type
        // 36. Type 21 is an aid of type 23. Type 24 part A (part 0) carries a name, and part B
        // (part 1) carries ship type 37, a vendor ID, a call sign and dimensions.
        parse(voyage[1], voyage[0], // out of order, joined by fragment number
                head(4, 2655000).put(2026, 14).put(3, 4).put(17, 5).put(12, 5).put(0, 6).put(0, 6).put(1, 1)
                        .put(c(30.2), 28).put(c(59.8), 27).put(1, 4).put(0, 30).sentence(),
                head(14, 211000014).put(0, 2).text("STORM WARNING", 13).sentence(),
                head(18, 211000018).put(0, 8).put(65, 10).put(0, 1).put(c(-4.5), 28).put(c(-33.25), 27)
                        .put(2700, 12).put(271, 9).put(0, 6).put(0, 29).sentence(),
                head(19, 211000019).put(0, 8).put(40, 10).put(1, 1).put(c(10.5), 28).put(c(54.3), 27).put(900, 12)
                        .put(90, 9).put(0, 6).put(0, 4).text("SEA BIRD", 20).put(36, 8).put(0, 30).put(0, 11).sentence(),
                head(21, 992110021).put(23, 5).text("WEST MARK", 20).put(1, 1).put(c(11.0), 28).put(c(55.0), 27)
                        .put(0, 53).sentence(),
                head(24, 211000024).put(0, 2).text("LUCKY", 20).sentence(),
                head(24, 211000024).put(1, 2).put(37, 8).text("VNDR123", 7).text("SB1234", 7).put(8, 9).put(4, 9)
                        .put(2, 6).put(2, 6).put(0, 6).sentence());

        AISVessel voyageTarget = vessels.get("211000005");
        assertEquals("HANSA", voyageTarget.getVesselName());
        assertEquals("DABC", voyageTarget.getCallSign());
        assertEquals(9000001, voyageTarget.getImo());
        assertEquals("HAMBURG", voyageTarget.getDestination());
        assertEquals(150, voyageTarget.getLength(), 0);
        assertEquals(20, voyageTarget.getWidth(), 0);
        assertEquals(8.5, voyageTarget.getDraft(), 1e-9);
        // The expected ETA uses the current year, built from LocalDateTime.now().
        assertEquals(LocalDateTime.of(LocalDateTime.now().getYear(), 6, 15, 12, 0), voyageTarget.getEta());

        AISVessel base = vessels.get("2655000");
        assertEquals("Base Station", base.getVesselClass());
        assertEquals(59.8, base.getLatitude(), 1e-6);
        assertEquals(30.2, base.getLongitude(), 1e-6);
        assertEquals("STORM WARNING", vessels.get("211000014").getLastSafetyMessage());

        AISVessel classB = vessels.get("211000018");
        assertEquals("Class B", classB.getVesselClass());
        assertEquals(-33.25, classB.getLatitude(), 1e-6);
        assertEquals(-4.5, classB.getLongitude(), 1e-6);
        assertEquals(6.5, classB.getSpeed(), 1e-9);
        assertEquals(270, classB.getCourse(), 1e-9);
        assertEquals(271, classB.getHeading(), 1e-9);

        AISVessel extended = vessels.get("211000019");
        assertEquals("Extended Class B", extended.getVesselClass());
        assertEquals("SEA BIRD", extended.getVesselName());
        assertEquals("Sailing", extended.getVesselType());
        assertEquals(54.3, extended.getLatitude(), 1e-6);
        assertEquals(90, extended.getCourse(), 1e-9);

        AISNavigationAid aid = aids.get("992110021");
        assertEquals("WEST MARK", aid.getAidName());
        assertEquals("Cardinal Mark W", aid.getAidTypeDescription());
        assertTrue(aid.isCardinalMark());
        assertEquals(55.0, aid.getLatitude(), 1e-6);
        assertEquals(11.0, aid.getLongitude(), 1e-6);

        AISVessel partAB = vessels.get("211000024");
        assertEquals("LUCKY", partAB.getVesselName());
        assertEquals("Pleasure Craft", partAB.getVesselType());
        assertEquals("VNDR123", partAB.getVendorId());
        assertEquals("SB1234", partAB.getCallSign());
        // The part B dimensions are bow 8 + stern 4 = 12 m long and port 2 + starboard 2 = 4 m
        // wide.
        assertEquals(12, partAB.getLength(), 0);
        assertEquals(4, partAB.getWidth(), 0);

        // a class A target keeps its class A report when a class B report arrives for its MMSI
        parse(AisSentences.positionReport(211000030, 50.0, 1.0, 5, 10, 10).sentence(),
                head(18, 211000030).put(0, 8).put(65, 10).put(0, 1).put(c(2.0), 28).put(c(51.0), 27)
                        .put(0, 12).put(0, 9).put(0, 6).put(0, 29).sentence());
        // The class B report put the target at 51.0, but the class A latitude of 50.0 stays.
        assertEquals(50.0, vessels.get("211000030").getLatitude(), 1e-6);
    }

    @Test
    public void standardLengthReportsGiveDimensionsAndSetsJoinWhole() {
        // Type 19 with dimensions 20 + 5 by 3 + 4, and type 21 with 10 + 2 by 3 + 3, must give 25
        // by 7 and 12 by 6.
        parse(head(19, 211000050).put(0, 8).put(40, 10).put(1, 1).put(c(10.5), 28).put(c(54.3), 27).put(900, 12)
                        .put(90, 9).put(0, 6).put(0, 4).text("SEA BIRD", 20).put(36, 8)
                        .put(20, 9).put(5, 9).put(3, 6).put(4, 6).put(0, 11).sentence(),
                head(21, 992110051).put(19, 5).text("NORTH MARK", 20).put(1, 1).put(c(11.0), 28).put(c(55.0), 27)
                        .put(10, 9).put(2, 9).put(3, 6).put(3, 6).put(1, 4).put(0, 19).sentence());
        assertEquals(25, vessels.get("211000050").getLength(), 0);
        assertEquals(7, vessels.get("211000050").getWidth(), 0);
        assertEquals(12, aids.get("992110051").getLength(), 0);
        assertEquals(6, aids.get("992110051").getWidth(), 0);

        // a two-part message whose sequence ID field is empty
        for (String part : AisSentences.staticData(211000052, "NO SEQ", "X", 70, "Y").fragments(2, 7)) {
            // Strips the leading ! and the checksum and empties the sequence ID field, then
            // rebuilds the sentence so its checksum matches the changed text.
            parse(AisSentences.nmea(part.substring(1, part.indexOf('*')).replace(",7,A,", ",,A,"), '!'));
        }
        assertEquals("NO SEQ", vessels.get("211000052").getVesselName());

        // satellites in view come from the set's total, not from the blocks of its last sentence
        parse(AisSentences.nmea("GPGSV,2,1,07,01,40,083,46,02,17,308,41,03,07,344,39,04,10,100,30", '$'),
                AisSentences.nmea("GPGSV,2,2,07,05,20,120,35,06,30,200,38,07,50,250,40", '$'));
        // Field three of both GSV sentences is 07, while the last sentence lists only three
        // satellites, so a result of 3 would mean the wrong field was used.
        assertEquals(7, parser.getOwnVessel().getSatellites());
    }

    @Test
    public void incompleteUnknownAndCorruptAisIsDropped() {
        // Two fragments with sequence ID 3; at first only fragment 1 is fed, alongside the
        // sentences that must be dropped.
        String[] voyage = AisSentences.staticData(211000040, "ALONE", "X", 70, "Y").fragments(2, 3);
        // Fragment 2 on channel B belongs to no open set on channel A, so it must not complete
        // that set.
        String otherChannel = voyage[1].replace(",A,", ",B,");
        otherChannel = AisSentences.nmea(otherChannel.substring(1, otherChannel.indexOf('*')), '!');
        // Replaces the two hex checksum digits with 00 or 01, whichever differs from the original.
        String badChecksum = voyage[1].substring(0, voyage[1].length() - 2) + (voyage[1].endsWith("00") ? "01" : "00");
        String ownShip = AisSentences.positionReport(211000042, 50, 1, 5, 10, 10).sentence();
        // A type 27 message and an AIVDO own-ship sentence are fed as well, and none of these may
        // produce a target.
        parse(voyage[0], otherChannel, badChecksum,
                head(27, 211000041).put(0, 90).sentence(), // long-range broadcast: not decoded
                AisSentences.nmea("AIVDO" + ownShip.substring(6, ownShip.indexOf('*')), '!')); // own ship: not decoded
        assertTrue(vessels.isEmpty());

        parse(voyage[1]); // the set is still open until its own second fragment comes
        // Shows that the channel-B copy and the bad-checksum copy neither completed nor discarded
        // the open set.
        assertEquals("ALONE", vessels.get("211000040").getVesselName());
    }

    @Test
    public void nmeaSentencesSetOwnVesselFields() {
        // Hybrid mode is off, so sentence positions are applied to the own vessel.
        parser.setHybridMode(false);
        Vessel own = parser.getOwnVessel();
        parse(AisSentences.nmea("GPGGA,101010,3345.500,S,07030.250,W,1,09,0.8,35.0,M,0,M,,", '$'));
        // 3345.500 S is -(33 + 45.5 / 60) = -33.758333, and 07030.250 W is -(70 + 30.25 / 60) =
        // -70.504167.
        assertEquals(-33.758333, own.getLatitude(), 1e-6);
        assertEquals(-70.504167, own.getLongitude(), 1e-6);
        // The GGA's satellites-used field, 09, becomes the active count.
        assertEquals(9, own.getActiveSatellites());
        assertEquals(35.0, own.getAltitude(), 1e-9);

        parse(AisSentences.nmea("GPRMC,101011.5,A,3346.000,S,07031.000,W,7.2,123.4,170326,,", '$'));
        // The RMC's 3346.000 S gives -(33 + 46 / 60) = -33.766667.
        assertEquals(-33.766667, own.getLatitude(), 1e-6);
        assertEquals(7.2, own.getSpeed(), 1e-9);
        assertEquals(123.4, own.getCourse(), 1e-9);
        // The fix time is built from the RMC's time and date fields together, and the .5 in the
        // time ends up as the last 500 ms of the epoch value.
        assertEquals(1773742211500L, own.getFixTime());
        parse(AisSentences.nmea("GPRMC,101012,V,3350.000,S,07035.000,W,0.0,0.0,170326,,", '$'));
        assertEquals(7.2, own.getSpeed(), 1e-9); // status V: no speed, course or position
        assertEquals(-33.766667, own.getLatitude(), 1e-6);

        // VTG gives course 200 and speed 3.5 kn, and GLL's 3347.000 S gives -33.783333. GSA mode M
        // with fix type 2 gives MANUAL_2D, three satellites and HDOP 2.0. GSV reports 3 in view,
        // and ZDA's time and date set the fix time.
        parse(AisSentences.nmea("GPVTG,200.0,T,,M,3.5,N,6.5,K", '$'),
                AisSentences.nmea("GPGLL,3347.000,S,07032.000,W,101013,A", '$'),
                AisSentences.nmea("GPGSA,M,2,01,02,03,,,,,,,,,,3.0,2.0,2.2", '$'),
                AisSentences.nmea("GPGSV,1,1,03,01,40,083,46,02,17,308,41,03,07,344,39", '$'),
                AisSentences.nmea("GPZDA,101014.00,18,03,2026,00,00", '$'));
        assertEquals(200.0, own.getCourse(), 1e-9);
        assertEquals(3.5, own.getSpeed(), 1e-9);
        assertEquals(-33.783333, own.getLatitude(), 1e-6);
        assertEquals("MANUAL_2D", own.getFixQuality());
        assertEquals(3, own.getActiveSatellites());
        assertEquals(2.0, hdop, 1e-9);
        // Accuracy is HDOP times 5: 2.0 * 5 = 10.0 m.
        assertEquals(10.0, own.getAccuracy(), 1e-6);
        assertEquals(3, own.getSatellites());
        assertEquals(1773828614000L, own.getFixTime());

        parser.setHybridMode(true); // position then comes from Android's location, not from sentences
        // The GNS position is 33 S, 70 W. The latitude staying at -33.783333 shows that position
        // was not applied, while the satellite count and altitude were.
        parse(AisSentences.nmea("GNGNS,101015,3300.000,S,07000.000,W,AN,12,0.9,40.0,0,,", '$'));
        assertEquals(-33.783333, own.getLatitude(), 1e-6);
        assertEquals(12, own.getActiveSatellites());
        assertEquals(40.0, own.getAltitude(), 1e-9);
    }
}
