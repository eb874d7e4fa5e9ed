/*
 * Stand-in for the BLE AIS hub DEVICE (the peripheral the app's AisHubGattClient talks to), not the
 * real hub firmware. It lives on Robolectric's Bluetooth shadows and speaks only what the app's
 * parsers read (AisHubGattClient, AisHubFrame, AisHubChunkAssembler, AisHubPayloadCodec,
 * AisHubJsonMapper, AppCoordinator.handleAisHubDataJson):
 *   - start(): the device gets its name and is advertised to the adapter's LE scanner with its RSSI
 *     (Bluetooth must be on first: shadowOf(adapter).setEnabled(true)); connectGatt to its MAC is
 *     answered on the hub's own thread, as the Bluetooth stack would;
 *   - GATT: service 34b5f2a0-...0001 with CONTROL ...0002 (write) and DATA ...0003 (notify, CCCD
 *     0x2902), plus Battery 0x180F / 0x2A19; requestMtu, RSSI and battery reads are answered;
 *   - CONTROL commands: hello -> HELLO_ACK (type 1); get_snapshot -> SNAPSHOT_BEGIN (2),
 *     SNAPSHOT_CHUNK (3) "ownship" and "vessels", SNAPSHOT_END (4, ok=true); subscribe -> an EVENT
 *     (5) "ownship.update" and one "target.update" per vessel every second;
 *   - DATA frames: 10-byte little-endian header (ver u8, type u8, session u16, chunk index u16,
 *     chunk count u16, payload length u16), then the payload, split into chunks of MTU-3-10 bytes.
 *     Payloads are MessagePack (ver 2) when hello lists "msgpack", else UTF-8 JSON (ver 1); each
 *     envelope carries the hub clock as "ts" ("server_time" in HELLO_ACK);
 *   - setSilent(true) drops the link and answers nothing until setSilent(false).
 *
 * Targets file (JSON), sent as the hub's items with "ts" added:
 *   {
 *     "ownship": {"mmsi": 273000001, "name": "...", "lat": 59.9, "lon": 30.2, "cog": 45.0, "sog": 5.0, "heading": 44},
 *     "vessels": [ {"mmsi": 273111111, "name": "...", "call_sign": "...", "lat": ..., "lon": ...,
 *                   "cog": ..., "sog": ..., "heading": ..., "class": "Class A", "ship_type": 70}, ... ]
 *   }
 */
package com.alvenex.aismap.stubs.aishub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class AisHubDevice {
    private static final UUID SERVICE = UUID.fromString("34b5f2a0-5b23-4c5a-9b2a-3c4c1a9c0001");
    private static final UUID CONTROL = UUID.fromString("34b5f2a0-5b23-4c5a-9b2a-3c4c1a9c0002");
    private static final UUID DATA = UUID.fromString("34b5f2a0-5b23-4c5a-9b2a-3c4c1a9c0003");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final int BATTERY_PERCENT = 87;

    private final String mac;
    private final String name;
    private final int rssi;
    private final JSONObject targets;
    private final BluetoothGattService hubService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BATTERY_LEVEL,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    // The hub's radio: connections, answers and live updates all run here, off the app's threads.
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ais-hub-stand-in");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean silent;
    private volatile BluetoothGatt gatt;          // the latest connection the app asked for
    private volatile BluetoothGattCallback app;   // the app's callback on that connection
    private volatile int mtu;
    private volatile boolean notifying;
    private volatile int encoding;
    private int session;
    private ScheduledFuture<?> live;

    public AisHubDevice(String mac, String name, int rssi, File targetsFile) throws Exception {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.targets = new JSONObject(new String(Files.readAllBytes(targetsFile.toPath()), StandardCharsets.UTF_8));
        data.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        hubService.addCharacteristic(control);
        hubService.addCharacteristic(data);
        battery.setValue(new byte[] {(byte) BATTERY_PERCENT});
        batteryService.addCharacteristic(battery);
    }

    /** Powers the hub on: it advertises and accepts connections to its MAC. */
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, rssi, System.nanoTime()));
    }

    /** Silent: drops the link and answers nothing. Back: accepts the app's pending connection. */
    public void setSilent(boolean s) {
        silent = s;
        radio.execute(() -> {
            BluetoothGatt g = gatt;
            if (g == null) return;
            if (s) {
                stopLive();
                if (shadowOf(g).isConnected()) shadowOf(g).notifyDisconnection(mac);
            } else {
                connect(g);
            }
        });
    }

    // Called inside the app's connectGatt: the hub sees every GATT operation of this connection.
    private void onConnectGatt(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        app = sg.getGattCallback();
        sg.setGattCallback(new Link(app));
        sg.addDiscoverableService(hubService);
        sg.addDiscoverableService(batteryService);
        sg.allowCharacteristicNotification(data);
        sg.setRssi(rssi);
        gatt = g;
        radio.schedule(() -> connect(g), 100, TimeUnit.MILLISECONDS);
    }

    private void connect(BluetoothGatt g) {
        if (silent || g != gatt || shadowOf(g).isClosed() || shadowOf(g).isConnected()) return;
        mtu = 23;
        notifying = false;
        encoding = 1;
        shadowOf(g).notifyConnection(mac);
    }

    private void onControl(byte[] bytes) {
        if (silent) return;
        try {
            JSONObject cmd = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String c = cmd.optString("cmd");
            if ("hello".equals(c)) {
                JSONArray encs = cmd.optJSONArray("encodings");
                encoding = encs != null && encs.toString().contains("\"msgpack\"") ? 2 : 1;
                send(1, new JSONObject().put("server_time", now()));
            } else if ("get_snapshot".equals(c)) {
                send(2, new JSONObject().put("ts", now()));
                send(3, new JSONObject().put("section", "ownship").put("item", stamped(targets.getJSONObject("ownship"))).put("ts", now()));
                JSONArray items = new JSONArray();
                JSONArray vessels = targets.getJSONArray("vessels");
                for (int i = 0; i < vessels.length(); i++) items.put(stamped(vessels.getJSONObject(i)));
                send(3, new JSONObject().put("section", "vessels").put("items", items).put("ts", now()));
                send(4, new JSONObject().put("ok", true).put("ts", now()));
            } else if ("subscribe".equals(c)) {
                stopLive();
                live = radio.scheduleAtFixedRate(this::liveTick, 1, 1, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void liveTick() {
        try {
            send(5, new JSONObject().put("type", "ownship.update").put("data", stamped(targets.getJSONObject("ownship"))).put("ts", now()));
            JSONArray vessels = targets.getJSONArray("vessels");
            for (int i = 0; i < vessels.length(); i++) {
                send(5, new JSONObject().put("type", "target.update").put("data", stamped(vessels.getJSONObject(i))).put("ts", now()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void stopLive() {
        if (live != null) live.cancel(false);
        live = null;
    }

    private static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    private static JSONObject stamped(JSONObject item) throws Exception {
        return new JSONObject(item.toString()).put("ts", now());
    }

    // One message: its payload cut into frames that fit one notification (MTU - 3 bytes).
    private void send(int type, JSONObject body) throws Exception {
        byte[] payload = encoding == 2 ? msgpack(body) : body.toString().getBytes(StandardCharsets.UTF_8);
        int max = mtu - 3 - 10;
        int count = Math.max(1, (payload.length + max - 1) / max);
        session = (session + 1) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int off = i * max;
            int len = Math.min(max, payload.length - off);
            ByteBuffer b = ByteBuffer.allocate(10 + len).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) encoding).put((byte) type).putShort((short) session)
                    .putShort((short) i).putShort((short) count).putShort((short) len).put(payload, off, len);
            BluetoothGatt g = gatt;
            if (silent || !notifying || g == null) return;
            data.setValue(b.array());
            app.onCharacteristicChanged(g, data, b.array());
        }
    }

    private static byte[] msgpack(JSONObject body) throws Exception {
        MessageBufferPacker p = MessagePack.newDefaultBufferPacker();
        pack(p, body);
        return p.toByteArray();
    }

    private static void pack(MessagePacker p, Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            p.packMapHeader(o.length());
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                p.packString(k);
                pack(p, o.get(k));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            p.packArrayHeader(a.length());
            for (int i = 0; i < a.length(); i++) pack(p, a.get(i));
        } else if (v instanceof Boolean) {
            p.packBoolean((Boolean) v);
        } else if (v instanceof Integer || v instanceof Long) {
            p.packLong(((Number) v).longValue());
        } else if (v instanceof Number) {
            p.packDouble(((Number) v).doubleValue());
        } else if (v == null || v == JSONObject.NULL) {
            p.packNil();
        } else {
            p.packString(v.toString());
        }
    }

    /** The app's callback as the hub's side of the link sees it: every call passes through. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false;
                radio.execute(AisHubDevice.this::stopLive);
            }
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = Math.min(newMtu, 517);
            to.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = CCCD.equals(d.getUuid())
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] cmd = ch.getValue() != null ? ch.getValue().clone() : new byte[0];
            to.onCharacteristicWrite(g, ch, status);
            if (CONTROL.equals(ch.getUuid())) radio.execute(() -> onControl(cmd));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            to.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
            to.onReadRemoteRssi(g, r, status);
        }
    }
}
