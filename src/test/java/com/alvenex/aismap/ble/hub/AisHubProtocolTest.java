/*
 * Checks the hub's byte-level protocol as the app decodes it. raw builds a frame with a 10-byte
 * little-endian header, and frame passes it through AisHubFrame.parse, so the chunk tests use the
 * same parser as real input. Parsed frames feed AisHubChunkAssembler, and AisHubPayloadCodec turns
 * joined bytes into a JSONObject according to the protocol version. The last test pushes such
 * objects into AppCoordinator by message type. HubTimeSync holds static state, so its test resets
 * it before and after.
 */
package com.alvenex.aismap.ble.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.DefaultControllersFactory;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hub protocol's rules as the app reads them: frames, chunks, payloads, clock, message types. */
@RunWith(RobolectricTestRunner.class)
public class AisHubProtocolTest {

    private static AisHubFrame frame(int ver, int type, int session, int idx, int count, String payload) {
        byte[] p = payload.getBytes(StandardCharsets.UTF_8);
        return AisHubFrame.parse(raw(ver, type, session, idx, count, p));
    }

    /**
     * The header is 10 bytes: version and type take one byte each, then session, chunk index,
     * chunk count and payload length are 16-bit values. The length field is always p.length here,
     * so the tests truncate the array to make it disagree with the real length.
     */
    private static byte[] raw(int ver, int type, int session, int idx, int count, byte[] p) {
        return ByteBuffer.allocate(10 + p.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) ver).put((byte) type).putShort((short) session).putShort((short) idx)
                .putShort((short) count).putShort((short) p.length).put(p).array();
    }

    @Test
    public void headerIsLittleEndianUnsignedAndBadLengthsAreRejected() {
        // 0xFFFE becomes the short -2 on the wire; reading it back as 65534 shows the fields are
        // read unsigned.
        byte[] ok = raw(2, 3, 0xFFFE, 1, 0x0102, new byte[] {7, 8});
        AisHubFrame f = AisHubFrame.parse(ok);
        assertEquals(2, f.protocolVersion);
        assertEquals(3, f.msgType);
        assertEquals(0xFFFE, f.sessionMsgId);
        assertEquals(1, f.chunkIndex);
        assertEquals(0x0102, f.chunkCount);
        assertArrayEquals(new byte[] {7, 8}, f.payload);
        assertNull(AisHubFrame.parse(Arrays.copyOf(ok, 9)));   // short header
        assertNull(AisHubFrame.parse(Arrays.copyOf(ok, 11)));  // payload shorter than its length field
        // Fifteen bytes carry three extra bytes past the declared length; these are dropped, and
        // the payload is still the declared two bytes.
        assertArrayEquals(new byte[] {7, 8}, AisHubFrame.parse(Arrays.copyOf(ok, 15)).payload);
    }

    @Test
    public void chunksJoinInIndexOrderAndAMissingChunkNeverCompletes() {
        // Session 7 has three chunks, sent as index 2, then 0, then 1. Only when the last missing
        // index arrives are they joined in index order, giving the JSON text {"a":1}.
        AisHubChunkAssembler a = new AisHubChunkAssembler();
        assertNull(a.feedStatus(frame(1, 3, 7, 2, 3, "1}")).payload);
        assertNull(a.feedStatus(frame(1, 3, 7, 0, 3, "{\"a")).payload);
        assertNull(a.feedStatus(frame(1, 3, 7, 0, 3, "{\"a")).payload);   // a repeat is not a new chunk
        assertNull(a.feedStatus(frame(1, 3, 8, 1, 3, "\":")).payload);     // other session
        assertNull(a.feedStatus(frame(1, 4, 7, 1, 3, "\":")).payload);     // other type
        assertNull(a.feedStatus(frame(1, 3, 7, 3, 3, "\":")).payload);     // index out of range
        AisHubChunkAssembler.FeedStatus done = a.feedStatus(frame(1, 3, 7, 1, 3, "\":"));
        assertEquals("{\"a\":1}", done.json);
        assertNull(a.feedStatus(frame(2, 3, 9, 0, 1, "x")).json);           // MessagePack: bytes only
        // Session 8 only ever holds chunks 1 and 2, so feeding chunk 2 again and again neither
        // completes it nor counts as progress.
        for (int i = 0; i < 5; i++) {
            assertNull(a.feedStatus(frame(1, 3, 8, 2, 3, "}")).payload);   // chunk 0 of session 8 never came
        }
    }

    @Test
    public void messagePackIsVersionTwoAndJsonAnyOther() throws Exception {
        // The same document is built twice. One copy is MessagePack: a 3-entry map whose items
        // array holds one 3-entry map, with ts as nil. The other is JSON text. Both decodings must
        // give the same values, including a long MMSI read back as the string 273111111 and nil
        // read as JSON null.
        MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
        p.packMapHeader(3).packString("section").packString("vessels")
                .packString("items").packArrayHeader(1)
                .packMapHeader(3).packString("mmsi").packLong(273111111).packString("lat").packDouble(59.94)
                .packString("own").packBoolean(false)
                .packString("ts").packNil();
        String json = "{\"section\":\"vessels\",\"items\":[{\"mmsi\":273111111,\"lat\":59.94,\"own\":false}],\"ts\":null}";
        for (JSONObject o : new JSONObject[] {
                AisHubPayloadCodec.decodeToJsonObject(p.toByteArray(), 2),
                AisHubPayloadCodec.decodeToJsonObject(json.getBytes(StandardCharsets.UTF_8), 1)}) {
            assertEquals("vessels", o.getString("section"));
            JSONObject item = o.getJSONArray("items").getJSONObject(0);
            assertEquals("273111111", AisHubJsonMapper.mmsiString(item));
            assertEquals(59.94, item.getDouble("lat"), 0);
            assertFalse(item.getBoolean("own"));
            assertTrue(o.isNull("ts"));
        }
        // JSON bytes labelled as version 2 are read as MessagePack and give null rather than a
        // wrongly typed object.
        assertNull(AisHubPayloadCodec.decodeToJsonObject(json.getBytes(StandardCharsets.UTF_8), 2));
    }

    @Test
    public void hubClockIsTakenOnlyWhenPlausible() {
        // HubTimeSync is static, so it is reset here and again at the end to keep other tests from
        // seeing this offset.
        HubTimeSync.reset();
        double now = System.currentTimeMillis() / 1000.0;
        // Each of these three samples must be rejected and leave no offset; until a good sample
        // arrives, the conversion is the identity, so now + 50 maps to itself.
        HubTimeSync.updateFromServerSeconds(1_000_000_000);          // before 2010
        HubTimeSync.updateFromServerSeconds(now + 400 * 86_400.0);   // more than a year off
        HubTimeSync.updateFromServerSeconds(Double.NaN);
        assertFalse(HubTimeSync.hasOffset());
        assertEquals(now + 50, HubTimeSync.toDeviceEpochSeconds(now + 50), 0);
        // (now + 100) * 1000 is a thousand times too large, so it is taken as now + 100, an offset
        // of 100 s.
        HubTimeSync.updateFromServerSeconds((now + 100) * 1000);     // milliseconds; first sample whole
        assertEquals(100, HubTimeSync.getOffsetSec(), 0.5);
        HubTimeSync.updateFromServerSeconds(now + 200);              // then blended 0.8 / 0.2
        // Trace: 0.8 * 100 + 0.2 * 200 = 80 + 40 = 120 s.
        assertEquals(120, HubTimeSync.getOffsetSec(), 0.5);
        // Hub time becomes device time by subtracting the offset: now + 120 - 120 = now.
        assertEquals(now, HubTimeSync.toDeviceEpochSeconds(now + 120), 0.5);
        HubTimeSync.reset();
    }

    @Test
    public void coordinatorIgnoresUnknownMessageTypes() throws Exception {
        AppCoordinator c = new DefaultControllersFactory().createAppCoordinator(RuntimeEnvironment.getApplication());
        // handleAisHubDataJson is private, so it is reached by reflection; the test breaks if its
        // name or parameter types change.
        Method handle = AppCoordinator.class.getDeclaredMethod("handleAisHubDataJson", int.class, JSONObject.class);
        handle.setAccessible(true);
        JSONObject chunk = new JSONObject("{\"section\":\"vessels\",\"items\":[{\"mmsi\":273111111,\"lat\":59.94,\"lon\":30.2}]}");
        JSONObject event = new JSONObject("{\"type\":\"target.update\",\"data\":{\"mmsi\":273222222,\"lat\":59.92,\"lon\":30.17}}");
        // Neither a section chunk nor a target.update event may be taken under any of these type
        // numbers, so the vessel list must stay empty.
        for (int type : new int[] {0, 1, 6, 7, 8, 9, 255}) {
            handle.invoke(c, type, chunk);
            handle.invoke(c, type, event);
        }
        assertTrue(c.getAISVessels().isEmpty());
        // Type 3 takes the vessels section and type 5 takes the event; their two MMSIs differ,
        // giving two vessels.
        handle.invoke(c, 3, chunk);
        handle.invoke(c, 5, event);
        assertEquals(2, c.getAISVessels().size());
    }
}
