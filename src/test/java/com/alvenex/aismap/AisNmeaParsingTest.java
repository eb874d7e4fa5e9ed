/*
 * Feeds raw AIS sentences into a coordinator built by the default factory, the same entry the UDP
 * listener uses, and checks the vessel list it ends up with. Sentences come from AisSentences, so
 * the expected values are the ones encoded. One valid type 1 report must yield exactly one target
 * with every decoded field, and a sentence with a wrong checksum or too few fields must yield
 * none.
 */
package com.alvenex.aismap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.DefaultControllersFactory;
import com.alvenex.aismap.models.AISVessel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Raw sentences through AppCoordinator -> NMEAController -> NMEAParser, as the UDP input hands them on. */
@RunWith(RobolectricTestRunner.class)
public class AisNmeaParsingTest {

    /**
     * A new coordinator is built for each call, so targets never carry over between tests or
     * between calls in one test.
     */
    private List<AISVessel> receive(String... sentences) {
        AppCoordinator coordinator = new DefaultControllersFactory()
                .createAppCoordinator(RuntimeEnvironment.getApplication());
        for (String s : sentences) {
            coordinator.onDataReceived(s, "127.0.0.1", 10110);
        }
        coordinator.cleanup(); // waits for the parser's pool to finish
        return coordinator.getAISVessels();
    }

    @Test
    public void positionReportCreatesTarget() {
        List<AISVessel> vessels = receive(
                AisSentences.positionReport(273456789, 59.9386, 30.3141, 12.3, 45.6, 44).sentence());
        assertEquals(1, vessels.size());
        AISVessel v = vessels.get(0);
        assertEquals("273456789", v.getMmsi());
        // Positions are encoded in steps of 1/600000 degree, so a tolerance of 1e-5 leaves room
        // for the rounding in AisSentences.coord.
        assertEquals(59.9386, v.getLatitude(), 1e-5);
        assertEquals(30.3141, v.getLongitude(), 1e-5);
        assertEquals(45.6, v.getCourse(), 1e-9);
        assertEquals(12.3, v.getSpeed(), 1e-9);
        assertEquals(44, v.getHeading(), 1e-9);
        assertEquals("Class A", v.getVesselClass());
    }

    @Test
    public void rejectedSentencesCreateNoTarget() {
        String good = AisSentences.positionReport(273456789, 59.9, 30.3, 5, 90, 90).sentence();
        String badChecksum = good.substring(0, good.length() - 2) + "00";
        String shortSentence = "!AIVDM,1,1,,A*00";
        assertTrue(receive(badChecksum, shortSentence).isEmpty());
    }
}
