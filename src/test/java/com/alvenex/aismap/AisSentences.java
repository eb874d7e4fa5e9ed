/*
 * Builds AIS test sentences bit by bit. The put and text methods append fields, most significant
 * bit first, to one bit string. The payload method packs that string into six-bit characters, and
 * sentence or fragments wraps it in !AIVDM sentences with fill bits and a checksum from nmea. The
 * order of the chained calls is the order of fields on air.
 */
package com.alvenex.aismap;

import java.util.Locale;

/**
 * Builds NMEA 0183 / AIS (!AIVDM) sentences for tests: ITU-R M.1371 bit fields, 6-bit armouring
 * and the XOR checksum.
 */
public final class AisSentences {
    private final StringBuilder bits = new StringBuilder();

    /**
     * Writes the low width bits of value, highest first; a negative value comes out in two's
     * complement because the shift is arithmetic, e.g. put(-1, 4) gives 1111.
     */
    public AisSentences put(long value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            bits.append(((value >> i) & 1) == 1 ? '1' : '0');
        }
        return this;
    }

    /** Six-bit ASCII text, padded with '@' to the given number of characters. */
    public AisSentences text(String s, int chars) {
        for (int i = 0; i < chars; i++) {
            char c = i < s.length() ? s.charAt(i) : '@';
            // Codes from 64 up lose 64, e.g. 'A' (65) becomes 1, while space and digits keep their
            // code; the '@' padding becomes 0.
            put(c >= 64 ? c - 64 : c, 6);
        }
        return this;
    }

    public String payload() {
        StringBuilder out = new StringBuilder();
        String b = bits.toString();
        while (b.length() % 6 != 0) b += "0";
        for (int i = 0; i < b.length(); i += 6) {
            int v = Integer.parseInt(b.substring(i, i + 6), 2);
            // Values 0-39 map to '0'..'W' and 40-63 to '`'..'w', skipping the eight characters
            // between them.
            out.append((char) (v < 40 ? v + 48 : v + 56));
        }
        return out.toString();
    }

    public int fillBits() {
        // The count of zero bits that payload appends to reach a multiple of six: a type 5 message
        // has 424 bits, giving 2, and a type 1 message has 168, giving 0. It is read from the
        // unpadded builder, so calling payload first changes nothing.
        return (6 - bits.length() % 6) % 6;
    }

    public String sentence() {
        return nmea("AIVDM,1,1,,A," + payload() + "," + fillBits(), '!');
    }

    /** The payload split into {@code parts} sentences of one multi-part message. */
    public String[] fragments(int parts, int sequenceId) {
        String p = payload();
        String[] out = new String[parts];
        // Ceiling division, e.g. 71 characters in 2 parts gives chunks of 36 and 35; only the last
        // part carries the fill bits.
        int size = (p.length() + parts - 1) / parts;
        for (int i = 0; i < parts; i++) {
            String chunk = p.substring(i * size, Math.min(p.length(), (i + 1) * size));
            out[i] = nmea("AIVDM," + parts + "," + (i + 1) + "," + sequenceId + ",A," + chunk + ","
                    + (i == parts - 1 ? fillBits() : 0), '!');
        }
        return out;
    }

    public static String nmea(String body, char start) {
        int cs = 0;
        for (char c : body.toCharArray()) cs ^= c;
        return start + body + String.format(Locale.US, "*%02X", cs);
    }

    static long coord(double degrees) {
        // E.g. 59.9386 degrees gives 35963160, which fits the 27-bit latitude field.
        return Math.round(degrees * 600000);
    }

    /** Type 1 position report, class A. */
    public static AisSentences positionReport(int mmsi, double lat, double lon, double sog, double cog, int heading) {
        return new AisSentences().put(1, 6).put(0, 2).put(mmsi, 30).put(0, 4).put(0, 8)
                .put(Math.round(sog * 10), 10).put(1, 1).put(coord(lon), 28).put(coord(lat), 27)
                .put(Math.round(cog * 10), 12).put(heading, 9).put(30, 6).put(0, 2).put(0, 3).put(0, 1).put(0, 19);
    }

    /** Type 5 static and voyage data, class A. */
    public static AisSentences staticData(int mmsi, String name, String callSign, int shipType, String destination) {
        return new AisSentences().put(5, 6).put(0, 2).put(mmsi, 30).put(0, 2).put(9000001, 30)
                .text(callSign, 7).text(name, 20).put(shipType, 8).put(100, 9).put(50, 9).put(10, 6).put(10, 6)
                .put(1, 4).put(6, 4).put(15, 5).put(12, 5).put(0, 6).put(85, 8).text(destination, 20).put(0, 1).put(0, 1);
    }
}
