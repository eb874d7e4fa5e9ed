/*
 * Holds the GATT service and characteristic UUIDs for the hub and the numbers of its wire format:
 * the frame header size, the protocol version codes that say how assembled payloads are encoded,
 * and the message type codes carried in each frame's type byte.
 */
package com.alvenex.aismap.ble.hub;

import java.util.UUID;

/** GATT UUIDs and AISHub wire protocol constants. */
public final class AisHubConstants {

    private AisHubConstants() {}

    public static final UUID SERVICE_UUID = UUID.fromString("34b5f2a0-5b23-4c5a-9b2a-3c4c1a9c0001");
    public static final UUID CONTROL_UUID = UUID.fromString("34b5f2a0-5b23-4c5a-9b2a-3c4c1a9c0002");
    public static final UUID DATA_UUID = UUID.fromString("34b5f2a0-5b23-4c5a-9b2a-3c4c1a9c0003");
    public static final UUID STATUS_UUID = UUID.fromString("34b5f2a0-5b23-4c5a-9b2a-3c4c1a9c0004");

    /** Header size in bytes. */
    public static final int HEADER_SIZE = 10;

    /**
     * Payloads with this version are decoded by AisHubChunkAssembler as UTF-8 JSON.
     */
    public static final int PROTO_VERSION_JSON = 1;
    /** MessagePack payload. */
    public static final int PROTO_VERSION_MSGPACK = 2;

    /**
     * Values for a frame's second header byte, read into AisHubFrame.msgType.
     */
    public static final int MSG_HELLO_ACK = 1;
    public static final int MSG_SNAPSHOT_BEGIN = 2;
    public static final int MSG_SNAPSHOT_CHUNK = 3;
    public static final int MSG_SNAPSHOT_END = 4;
    public static final int MSG_EVENT = 5;
    public static final int MSG_STATUS = 6;
    public static final int MSG_ERROR = 7;
    public static final int MSG_PONG = 8;
}
