/*
 * Collects the chunks of multi-part messages per session id and message type until every index has
 * arrived, then joins them in index order into one payload, which it also decodes as UTF-8 text
 * for the JSON protocol version. Assemblies in progress live in a map; a finished assembly is
 * removed. A chunk whose count or protocol version differs from the pending assembly discards the
 * earlier chunks and starts again.
 */
package com.alvenex.aismap.ble.hub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reassembles BLE snapshot chunks keyed by matching session id and message type.
 */
public class AisHubChunkAssembler {

    /**
     * Result of one feed. json and payload are non-null only when assembly completes, and json
     * only for the JSON version; received and chunkCount report progress; wasReset says this frame
     * discarded earlier partial chunks.
     */
    public static final class FeedStatus {
        public final String json;
        public final byte[] payload;
        public final int protocolVersion;
        public final int received;
        public final int chunkCount;
        public final boolean wasReset;

        FeedStatus(String json, byte[] payload, int protocolVersion, int received, int chunkCount, boolean wasReset) {
            this.json = json;
            this.payload = payload;
            this.protocolVersion = protocolVersion;
            this.received = received;
            this.chunkCount = chunkCount;
            this.wasReset = wasReset;
        }
    }

    /**
     * Value equality lets a freshly built Key find an existing assembly; for example, session 2
     * and type 3 hash to 65.
     */
    private static final class Key {
        final int sessionId;
        final int msgType;
        Key(int sessionId, int msgType) {
            this.sessionId = sessionId;
            this.msgType = msgType;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            return sessionId == k.sessionId && msgType == k.msgType;
        }
        @Override
        public int hashCode() {
            return sessionId * 31 + msgType;
        }
    }

    /**
     * parts is indexed by chunk index, and received counts the distinct slots filled so far.
     */
    private static final class Assembly {
        final int chunkCount;
        final byte[][] parts;
        int received;
        int protocolVersion;

        Assembly(int chunkCount) {
            this.chunkCount = chunkCount;
            this.protocolVersion = -1;
            this.parts = new byte[chunkCount][];
        }
    }

    private final Map<Key, Assembly> pending = new HashMap<>();

    /**
     * Feeds one parsed frame. Returns UTF-8 JSON when the final chunk for this session/type completes assembly
     * of a JSON-protocol message, otherwise {@code null}.
     */
    public String feed(AisHubFrame frame) {
        FeedStatus fs = feedStatus(frame);
        return fs != null ? fs.json : null;
    }

    /**
     * Feeds one frame and always returns a status object, also for invalid chunk metadata.
     * {@link FeedStatus#payload} is the raw concatenated payload bytes when assembly completes (format depends on
     * {@link FeedStatus#protocolVersion}).
     */
    public FeedStatus feedStatus(AisHubFrame frame) {
        // A bad count or an out-of-range index gives a status with received 0; nothing is stored
        // and any pending assembly is left untouched.
        if (frame.chunkCount <= 0 || frame.chunkIndex < 0 || frame.chunkIndex >= frame.chunkCount) {
            return new FeedStatus(null, null, frame.protocolVersion, 0, frame.chunkCount, false);
        }
        Key key = new Key(frame.sessionMsgId, frame.msgType);
        boolean wasReset = false;
        Assembly assembly = pending.get(key);
        if (assembly == null) {
            assembly = new Assembly(frame.chunkCount);
            assembly.protocolVersion = frame.protocolVersion;
            pending.put(key, assembly);
        } else if (assembly.chunkCount != frame.chunkCount || assembly.protocolVersion != frame.protocolVersion) {
            pending.remove(key);
            assembly = new Assembly(frame.chunkCount);
            assembly.protocolVersion = frame.protocolVersion;
            pending.put(key, assembly);
            wasReset = true;
        }
        // A repeated index replaces the stored bytes without raising the count, so completion
        // needs every index at least once.
        if (assembly.parts[frame.chunkIndex] == null) {
            assembly.received++;
        }
        // Stores a copy, so later changes to the frame's array do not alter the stored chunk.
        assembly.parts[frame.chunkIndex] = Arrays.copyOf(frame.payload, frame.payload.length);
        if (assembly.received < assembly.chunkCount) {
            return new FeedStatus(
                    null,
                    null,
                    assembly.protocolVersion,
                    assembly.received,
                    assembly.chunkCount,
                    wasReset);
        }
        // Sums the lengths and then copies the chunks in index order; for example, chunks of 180,
        // 180 and 40 bytes give a 400-byte payload.
        int total = 0;
        for (byte[] p : assembly.parts) {
            if (p != null) {
                total += p.length;
            }
        }
        byte[] out = new byte[total];
        int pos = 0;
        for (byte[] p : assembly.parts) {
            if (p != null) {
                System.arraycopy(p, 0, out, pos, p.length);
                pos += p.length;
            }
        }
        // Removed on completion so that a later frame with the same key starts a new assembly.
        pending.remove(key);
        String json = null;
        // Other protocol versions return json as null, and the caller must decode the raw payload.
        if (assembly.protocolVersion == AisHubConstants.PROTO_VERSION_JSON) {
            json = new String(out, StandardCharsets.UTF_8);
        }
        return new FeedStatus(
                json,
                out,
                assembly.protocolVersion,
                assembly.received,
                assembly.chunkCount,
                wasReset);
    }

    /**
     * Drops every partial assembly.
     */
    public void clear() {
        pending.clear();
    }
}
