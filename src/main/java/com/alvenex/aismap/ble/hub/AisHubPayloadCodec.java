/*
 * Turns raw hub payload bytes into a JSONObject for the JSON mapper. Protocol version 2 payloads
 * are decoded as MessagePack and every other version as UTF-8 JSON text. MessagePack values are
 * converted recursively into org.json types, so both paths yield the same shape for downstream
 * mapping.
 */
package com.alvenex.aismap.ble.hub;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

public final class AisHubPayloadCodec {

    private AisHubPayloadCodec() {}

    /**
     * With MessagePack, the result can be null for an empty payload or a root that is not a map.
     * JSON parse errors propagate as exceptions.
     */
    public static JSONObject decodeToJsonObject(byte[] payload, int protoVer) throws Exception {
        if (protoVer == 2) {
            return decodeMsgpack(payload);
        }
        String jsonStr = new String(payload, StandardCharsets.UTF_8);
        return new JSONObject(jsonStr);
    }

    public static JSONObject decodeJsonString(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Only the first MessagePack value is read, and any bytes after it are ignored.
     */
    private static JSONObject decodeMsgpack(byte[] payload) throws Exception {
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(payload)) {
            if (!unpacker.hasNext()) {
                return null;
            }
            Value root = unpacker.unpackValue();
            if (root == null || !root.getValueType().isMapType()) {
                return null;
            }
            // The cast holds because the root was checked to be a map, and toJson returns a
            // JSONObject for maps.
            return (JSONObject) toJson(root);
        }
    }

    private static Object toJson(Value v) throws Exception {
        ValueType t = v.getValueType();
        switch (t) {
            case NIL:
                return JSONObject.NULL;
            case BOOLEAN:
                return v.asBooleanValue().getBoolean();
            case INTEGER:
                return v.asIntegerValue().toLong();
            case FLOAT:
                return v.asFloatValue().toDouble();
            case STRING:
                return v.asStringValue().asString();
            case BINARY:
                // Binary data becomes a Base64 string with no line breaks, because JSON has no
                // byte type.
                return Base64.encodeToString(v.asBinaryValue().asByteArray(), Base64.NO_WRAP);
            case ARRAY: {
                JSONArray arr = new JSONArray();
                for (Value item : v.asArrayValue()) {
                    arr.put(toJson(item));
                }
                return arr;
            }
            case MAP: {
                JSONObject obj = new JSONObject();
                for (Map.Entry<Value, Value> e : v.asMapValue().entrySet()) {
                    String key;
                    // A non-string key uses its JSON text, so an integer key 5 becomes "5". If two
                    // keys map to the same text, the later entry overwrites the earlier one.
                    if (e.getKey().getValueType() == ValueType.STRING) {
                        key = e.getKey().asStringValue().asString();
                    } else {
                        key = e.getKey().toJson();
                    }
                    obj.put(key, toJson(e.getValue()));
                }
                return obj;
            }
            default:
                // Any remaining type, such as an extension, falls back to its JSON text form.
                return v.toJson();
        }
    }
}
