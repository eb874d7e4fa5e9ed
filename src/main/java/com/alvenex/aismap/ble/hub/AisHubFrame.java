/*
 * Holds one data-plane frame. parse reads a 10-byte little-endian header: a version byte, a type
 * byte, then four unsigned 16-bit fields (session id, chunk index, chunk count, payload length).
 * It copies that many bytes after the header as the payload and returns null when the input is too
 * short.
 */
package com.alvenex.aismap.ble.hub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Parsed data-plane frame (little-endian fields). */
public class AisHubFrame {
    public final int protocolVersion;
    public final int msgType;
    public final int sessionMsgId;
    public final int chunkIndex;
    public final int chunkCount;
    public final byte[] payload;

    public AisHubFrame(
            int protocolVersion,
            int msgType,
            int sessionMsgId,
            int chunkIndex,
            int chunkCount,
            byte[] payload) {
        this.protocolVersion = protocolVersion;
        this.msgType = msgType;
        this.sessionMsgId = sessionMsgId;
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.payload = payload;
    }

    /**
     * Bytes past header plus payload length are ignored; for example, 40 bytes of data declaring a
     * 20-byte payload yield 20 payload bytes and drop the last 10.
     */
    public static AisHubFrame parse(byte[] data) {
        if (data == null || data.length < AisHubConstants.HEADER_SIZE) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The masks make every field unsigned: 0 to 255 for bytes and 0 to 65535 for shorts.
        int ver = b.get() & 0xFF;
        int type = b.get() & 0xFF;
        int session = b.getShort() & 0xFFFF;
        int idx = b.getShort() & 0xFFFF;
        int cnt = b.getShort() & 0xFFFF;
        int plen = b.getShort() & 0xFFFF;
        // Returns null when the declared payload length runs past the end of the data.
        if (data.length < AisHubConstants.HEADER_SIZE + plen) {
            return null;
        }
        byte[] payload = new byte[plen];
        System.arraycopy(data, AisHubConstants.HEADER_SIZE, payload, 0, plen);
        return new AisHubFrame(ver, type, session, idx, cnt, payload);
    }
}
