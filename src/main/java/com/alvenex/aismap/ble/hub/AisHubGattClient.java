/*
 * Keeps a Bluetooth LE GATT connection to one hub device, chosen by MAC, and turns its DATA
 * notifications into JSON objects for a SessionCallback. start() launches a reconnect loop on a
 * single-thread executor that calls connectGatt. gattCallback then discovers the hub service,
 * requests MTU 512 once per connection, enables DATA notifications through the CCCD and sends
 * hello over CONTROL. Each notification is copied and parsed on dataExecutor, where processDataRaw
 * reassembles chunks, decodes msgpack or JSON and drives the hello_ack → get_snapshot → subscribe
 * handshake. CONTROL writes, battery reads and the CCCD write share one gattBusy flag: the issuer
 * takes it and the matching callback releases it, and the control queue is drained on the main
 * looper after each release.
 */
package com.alvenex.aismap.ble.hub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.aismap.BuildConfig;
import com.alvenex.aismap.utils.LogSender;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BLE-клиент под AIS Hub GATT протокол.
 *
 * <p>Особенности:
 * <ul>
 *   <li>Работает только с <b>одним выбранным устройством по MAC</b>.</li>
 *   <li>Авто-переподключение (постоянный reconnect loop).</li>
 *   <li>Не падает при auth-статусах (5/8/137): подавляет повтор и продолжает работу.</li>
 *   <li>CONTROL: очередь записей, только при CCCD ENABLE_NOTIFICATION.</li>
 *   <li>DATA Notify: парсинг chunk'ов + сборка JSON через {@link AisHubChunkAssembler}.</li>
 *   <li>Отправляет hello/get_snapshot/subscribe по протоколу.</li>
 * </ul>
 */
public class AisHubGattClient {

    private static final String TAG = "AisHubGattClient";
    // Build-dependent (optional): enable heavy BLE debug logs only for debug builds
    private static final boolean BLE_LOG = BuildConfig.DEBUG;

    /**
     * Listener for session events. onState, onError and onDataJson are posted to the main looper,
     * while onBatteryPercent and onRssi are called directly on the GATT callback thread.
     */
    public interface SessionCallback {
        void onState(String state);   // disconnected/connecting/connected/subscribing/notifying/stopped
        void onBatteryPercent(int percent);
        void onRssi(int rssi);
        void onDataJson(int msgType, JSONObject obj); // после сборки полной JSON-команды
        void onError(String message);
    }

    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to DATA's
     * copy of it is what makes the peer start sending notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Standard SIG Battery Service (0x180F) and Battery Level characteristic (0x2A19)
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    // Reconnect delays
    private static final long RECONNECT_DELAY_MS = 5000L;
    /**
     * Used by the reconnect loop instead of RECONNECT_DELAY_MS after a connection status of 133,
     * until the next STATE_CONNECTED clears lastErrorWasDbFull.
     */
    private static final long RECONNECT_DELAY_DB_FULL_MS = 15000L;
    /**
     * How long the reconnect loop lets a pending connectGatt run before closing it and starting
     * over; the loop checks elapsed time once per second.
     */
    private static final long CONNECTION_TIMEOUT_MS = 30000L;
    // Snapshot/subscribe watchdog (recovery)
    private static final long SNAPSHOT_RECOVERY_IDLE_MS = 10_000L;
    /**
     * The recovery timer fires this long after get_snapshot is enqueued and sends subscribe only
     * if DATA has been idle for SNAPSHOT_RECOVERY_IDLE_MS. Example: last frame at 295 s, timer at
     * 300 s, idle 5 s < 10 s, so nothing is sent and there is no second check.
     */
    private static final long SNAPSHOT_SUBSCRIBE_RECOVERY_TIMEOUT_MS = 300_000L;

    /**
     * The application context is kept instead of the caller's, so the client does not hold the
     * caller's Activity or Service.
     */
    private final Context appContext;
    /**
     * Runs listener callbacks, control-queue draining and the hello/snapshot timers; stop()
     * removes every pending message from it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only the reconnect loop, whose sleeps would otherwise block the caller.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // IMPORTANT: JSON parsing must never block GATT callbacks. Use a dedicated executor.
    private final ExecutorService dataExecutor = Executors.newSingleThreadExecutor();

    // Delayed jobs run on a scheduler.
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set by start() and cleared by stop(); every loop, timer and connection callback checks it
     * before acting.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Stays null when the Bluetooth system service is missing; start() then reports an error
     * instead of connecting.
     */
    private BluetoothAdapter adapter;
    private volatile String deviceMac;

    /**
     * May be null; each use checks it first.
     */
    private SessionCallback callback;

    /**
     * Current connection handle, replaced on every attempt and nulled on disconnect. Delayed tasks
     * compare it with the handle they captured, so they ignore connections that have since been
     * replaced.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Set only by onServicesDiscovered and nulled on every connect and disconnect, so a command is
     * never written to a characteristic from an earlier connection.
     */
    private volatile BluetoothGattCharacteristic controlChar;
    private volatile BluetoothGattCharacteristic dataChar;

    /**
     * Fed only from processDataRaw on dataExecutor, so its reassembly state is touched by one
     * thread while running; start() clears it.
     */
    private final AisHubChunkAssembler assembler = new AisHubChunkAssembler();

    // GATT op queue
    private final AtomicBoolean gattBusy = new AtomicBoolean(false);

    /**
     * Held from attemptConnect until the attempt connects, fails or times out; the loop starts a
     * new attempt only when it can flip this from false to true.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Guards startRssiLoop against scheduling twice; cleared on disconnect and stop.
     */
    private final AtomicBoolean rssiLoop = new AtomicBoolean(false);
    private final AtomicBoolean batteryLoop = new AtomicBoolean(false);
    /**
     * startReconnectLoop uses getAndSet on it so only one loop thread exists; STATE_CONNECTED
     * clears it, which ends the loop and allows a later restart.
     */
    private final AtomicBoolean reconnectLoop = new AtomicBoolean(false);
    /**
     * True only after the DATA CCCD write succeeds; enqueueControl drops commands until then.
     */
    private final AtomicBoolean notifReady = new AtomicBoolean(false);
    /**
     * Limits the MTU request to once per connection, even when the 6 s watchdog runs discovery
     * again.
     */
    private final AtomicBoolean mtuRequested = new AtomicBoolean(false);
    /**
     * Marks a CCCD write that was deferred until onMtuChanged; getAndSet there makes the deferred
     * write happen at most once.
     */
    private final AtomicBoolean cccdAfterMtu = new AtomicBoolean(false);
    /**
     * One-shot guards per connection. get_snapshot can be triggered by HELLO_ACK or the 2 s
     * fallback, and subscribe by SNAPSHOT_END or the 300 s timer; compareAndSet lets only the
     * first trigger send.
     */
    private final AtomicBoolean snapshotRequested = new AtomicBoolean(false);
    private final AtomicBoolean subscribeRequested = new AtomicBoolean(false);
    /**
     * Holds at most 32 pending commands; offer drops a new command when full, only logging a
     * warning. It is cleared on each new connection.
     */
    private final LinkedBlockingDeque<byte[]> controlQueue = new LinkedBlockingDeque<>(32);

    /**
     * Separate from scheduler, so battery ticks run on their own thread.
     */
    private final ScheduledExecutorService batteryScheduler = Executors.newSingleThreadScheduledExecutor();
    private volatile ScheduledFuture<?> rssiTask;
    private volatile ScheduledFuture<?> batteryTask;
    /**
     * Filled by findBatteryChar and resolveBatteryAndSchedule, so later lookups skip the
     * standard-UUID and scan steps.
     */
    private volatile UUID cachedBatterySvc;
    private volatile UUID cachedBatteryChar;

    /**
     * Set on STATE_CONNECTED, cleared on disconnect, on stop and by the 12 s discovery watchdog;
     * the reconnect loop runs only while it is false.
     */
    private volatile boolean connected = false;
    /**
     * Zero means no attempt is pending. It is set just before connectGatt and reset on connect,
     * status 133, timeout, disconnect or a throwing connectGatt.
     */
    private volatile long connectionStartTimeMs = 0;
    /**
     * Set by connection status 133 and cleared by the next successful connect; it only chooses the
     * longer reconnect delay.
     */
    private volatile boolean lastErrorWasDbFull = false;

    // Track last time we received any DATA notify (used by recovery/watchdog)
    private volatile long lastDataAtMs = 0L;

    // Settings flag for battery read. Disabled by default until enabled via setBatteryReadEnabled().
    private volatile boolean batteryReadEnabled = false;

    // Чтобы не спамить auth-ошибками
    private volatile boolean authWarningLogged = false;

    /**
     * Only resolves the adapter; nothing connects until start().
     */
    public AisHubGattClient(Context ctx) {
        appContext = ctx.getApplicationContext();
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = (bm != null) ? bm.getAdapter() : null;
    }

    public void setCallback(SessionCallback cb) {
        this.callback = cb;
    }

    /**
     * Read at the next connection attempt; setting it while running does not drop the current
     * connection.
     */
    public void setDeviceMac(String mac) {
        this.deviceMac = mac;
    }

    /**
     * Disabling cancels the battery task without interrupting a read already in flight. Enabling
     * takes effect only at the next successful CCCD write, where the battery loop is started.
     */
    public void setBatteryReadEnabled(boolean enabled) {
        this.batteryReadEnabled = enabled;
        if (!enabled) {
            // Immediately stop battery loop/task if battery reading is disabled.
            batteryLoop.set(false);
            if (batteryTask != null) {
                try { batteryTask.cancel(false); } catch (Throwable ignore) {}
                batteryTask = null;
            }
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing if already running. It needs an enabled adapter and a non-empty MAC; otherwise
     * it only reports an error and stays stopped.
     */
    public void start() {
        if (running.get()) {
            Log.w(TAG, "AIS Hub GATT already running");
            return;
        }
        if (adapter == null || !adapter.isEnabled()) {
            postError("Bluetooth is off or unavailable");
            return;
        }
        if (deviceMac == null || deviceMac.isEmpty()) {
            postError("BLE device MAC not set");
            return;
        }

        running.set(true);
        // Drops partial chunks from an earlier session before the first notification of this one
        // can arrive.
        assembler.clear();

        if (BLE_LOG) Log.d(TAG, "start(): mac=" + deviceMac);
        startReconnectLoop();
    }

    /**
     * Clears the flags first, so loops and timers see running=false on their next tick and stop
     * acting, then closes the connection. The executors are not shut down, so start() can be
     * called again later.
     */
    public void stop() {
        if (BLE_LOG) Log.d(TAG, "stop()");
        running.set(false);
        reconnectLoop.set(false);
        rssiLoop.set(false);
        batteryLoop.set(false);

        if (batteryTask != null) {
            try { batteryTask.cancel(true); } catch (Throwable ignore) {}
        }
        if (rssiTask != null) {
            try { rssiTask.cancel(true); } catch (Throwable ignore) {}
        }

        notifReady.set(false);
        controlChar = null;
        dataChar = null;

        // Cancels pending control drains, the hello fallback and the snapshot recovery timer, as
        // well as any listener posts not yet delivered.
        mainHandler.removeCallbacksAndMessages(null);

        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Throwable ignore) {}

        // Connection callbacks after this point are ignored because running is already false.
        gatt = null;
        connected = false;
        postState("stopped");
    }

    /**
     * Runs on dataExecutor. A frame starts with a 10-byte header: protocol version, msg type, then
     * four little-endian 16-bit fields (session id, chunk index, chunk count, payload length).
     * Example: 01 05 2A 00 00 00 02 00 F4 01 gives pv=1, EVENT, sid=42, chunk 0/2, plen=500.
     */
    private void processDataRaw(byte[] raw) {
        if (raw == null) return;

        if (raw.length < 10) {
            if (BLE_LOG) Log.w(TAG, "DATA notify too short: len=" + raw.length);
            return;
        }

        // Stamped before parsing, so even a frame that fails to parse counts as activity for the
        // snapshot recovery timer.
        lastDataAtMs = System.currentTimeMillis();

        // Console visibility for verification
        int pv = raw[0] & 0xFF;
        // These header values feed only the log line; AisHubFrame.parse does the real parsing
        // below.
        int mt = raw[1] & 0xFF;
        int sid = (raw[2] & 0xFF) | ((raw[3] & 0xFF) << 8);
        int cidx = (raw[4] & 0xFF) | ((raw[5] & 0xFF) << 8);
        int ccnt = (raw[6] & 0xFF) | ((raw[7] & 0xFF) << 8);
        int plen = (raw[8] & 0xFF) | ((raw[9] & 0xFF) << 8);
        if (BLE_LOG) Log.d(TAG, "DATA notify: len=" + raw.length + " pv=" + pv + " msgType=" + mt + "(" + msgTypeName(mt) + ") sid=" + sid + " chunk=" + cidx + "/" + ccnt + " plen=" + plen);

        // We already captured len/plen above for diagnostics
        AisHubFrame f = AisHubFrame.parse(raw);
        if (f == null) {
            // length is truncated (len header shorter than actual packet) or parse failed
            if (BLE_LOG) Log.w(TAG, "DATA parse failed/truncated: rawLen=" + raw.length + " expected>=" + (10 + plen));
            return;
        }

        // A payload stays null until every chunk of the message has arrived; wasReset marks a
        // restart of reassembly for a new chunk count.
        AisHubChunkAssembler.FeedStatus st = assembler.feedStatus(f);

        if (st != null) {
            if (BLE_LOG) {
                if (st.wasReset) {
                    Log.w(TAG, "Assembler reset: sid=" + f.sessionMsgId + " msgType=" + f.msgType + " newChunkCount=" + st.chunkCount);
                }
                // Log progress even when not complete (helps diagnose stuck reassembly)
                if (st.payload == null) {
                    Log.d(TAG, "Assembler progress: sid=" + f.sessionMsgId + " msgType=" + f.msgType + " got=" + st.received + "/" + st.chunkCount);
                }
            }
        }

        // Incomplete messages stop here; only whole messages are decoded and delivered.
        if (st == null || st.payload == null) return;

        try {
            JSONObject obj;

            // Only protocol version 2 goes through the msgpack decoder. Every other version is
            // read as UTF-8 JSON, using the assembler's string when it has one.
            if (st.protocolVersion == 2) {
                // MessagePack decode (pv=2)
                obj = AisHubPayloadCodec.decodeToJsonObject(st.payload, st.protocolVersion);
                if (obj == null) {
                    Log.w(TAG, "msgpack decode: empty/non-object payload msgType=" + f.msgType);
                    return;
                }
                if (BLE_LOG) {
                    // Avoid heavy string conversion too often, but we are in debug only.
                    String dbg = obj.toString();
                    Log.d(TAG, "DATA msgpack complete: sid=" + f.sessionMsgId + " msgType=" + f.msgType + " bytes=" + st.payload.length + " obj=" + abbreviate(dbg, 800));
                }
            } else {
                // JSON
                String js = (st.json != null) ? st.json : new String(st.payload, StandardCharsets.UTF_8);
                if (BLE_LOG) {
                    Log.d(TAG, "DATA json complete: sid=" + f.sessionMsgId + " msgType=" + f.msgType + " bytes=" + js.getBytes(StandardCharsets.UTF_8).length + " json=" + abbreviate(js, 800));
                }
                // Throws on text that is not a JSON object; the catch below drops the message and
                // keeps the connection.
                obj = new JSONObject(js);
            }

            // Update HubTimeSync from envelope "ts" (seconds)
            // Fallback: some events may carry "server_time" in seconds.
            {
                // ts wins when both fields are present; NaN as the default means the field is
                // missing or not a number.
                double envTs = obj.optDouble("ts", Double.NaN);
                if (!Double.isNaN(envTs)) {
                    HubTimeSync.updateFromServerSeconds(envTs);
                } else {
                    double serverTime = obj.optDouble("server_time", Double.NaN);
                    if (!Double.isNaN(serverTime)) {
                        HubTimeSync.updateFromServerSeconds(serverTime);
                    }
                }
            }

            // Logical event debug (for EVENT messages)
            if (BLE_LOG && f.msgType == 5) {
                // Position comes from data.dynamic when present, otherwise from data itself; used
                // only for this debug line.
                String type = obj.optString("type", "");
                JSONObject data = obj.optJSONObject("data");
                JSONObject dyn = data != null ? data.optJSONObject("dynamic") : null;
                JSONObject src = (dyn != null) ? dyn : data;
                double lat = src != null ? src.optDouble("lat", Double.NaN) : Double.NaN;
                double lon = src != null ? src.optDouble("lon", Double.NaN) : Double.NaN;
                Log.d(TAG, "EVENT received: type=" + type + " lat=" + lat + " lon=" + lon);
            }

            // ===== Recovery/handshake automation =====
            // HELLO_ACK -> get_snapshot
            if (f.msgType == 1) {
                // Type 1 (HELLO_ACK) triggers get_snapshot once per connection. Posting moves the
                // write to the main looper, where the control queue is drained.
                if (snapshotRequested.compareAndSet(false, true)) {
                    if (BLE_LOG) Log.d(TAG, "HELLO_ACK received -> enqueue get_snapshot");
                    mainHandler.post(this::enqueueGetSnapshot);
                }
            }

            // SNAPSHOT_END(ok=true) -> subscribe
            if (f.msgType == 4) {
                // Type 4 is SNAPSHOT_END, and ok defaults to true when absent. The one-shot flag
                // is set before ok is checked, so an ok=false end leaves this connection without a
                // subscribe from any trigger.
                if (subscribeRequested.compareAndSet(false, true)) {
                    boolean ok = obj.optBoolean("ok", true);
                    if (BLE_LOG) Log.d(TAG, "SNAPSHOT_END(ok=" + ok + ") -> enqueue subscribe");
                    if (ok) {
                        mainHandler.post(this::enqueueSubscribe);
                    }
                }
            }

            // Every complete message reaches the listener, handshake types included, after the
            // handshake steps above have been queued.
            if (callback != null) {
                // Deliver parsed JSON to UI/renderer
                mainHandler.post(() -> callback.onDataJson(f.msgType, obj));
            }
        } catch (Exception e) {
            // Catches JSON and decoder exceptions alike; one bad message is dropped without
            // affecting reassembly of later ones.
            Log.w(TAG, "JSON parse: " + e.getMessage());
        }
    }

    /**
     * Lists msgpack before json in encodings and sends proto 1. The version falls back to 1.0 if
     * the package lookup fails, and a JSON exception leaves a partly filled object to be sent as
     * is.
     */
    private JSONObject buildHello() {
        // hello command (JSON, no envelope)
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", "hello");
            cmd.put("client", "android");

            // app version (best-effort)
            String ver = "1.0";
            try {
                PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                if (pi != null && pi.versionName != null) ver = pi.versionName;
            } catch (Exception ignore) {
            }

            cmd.put("app_version", ver);
            cmd.put("proto", 1);

            JSONArray encs = new JSONArray();
            encs.put("msgpack");
            encs.put("json");
            cmd.put("encodings", encs);
        } catch (Exception ignore) {
        }
        return cmd;
    }

    /**
     * Public, but the command is dropped unless notifications are ready. The recovery timer is
     * posted either way, and it re-checks the same readiness when it fires.
     */
    public void enqueueGetSnapshot() {
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", "get_snapshot");
            JSONArray include = new JSONArray();
            include.put("ownship");
            include.put("vessels");
            include.put("base_stations");
            include.put("atons");
            include.put("stats");
            cmd.put("include", include);
            // Optional cap
            cmd.put("max_vessels", 5000);
        } catch (Exception ignore) {
        }
        enqueueControl(cmd);

        // If snapshot doesn't complete within 300 seconds -> enqueue subscribe to unblock live stream.
        mainHandler.postDelayed(() -> {
            if (!running.get() || !connected) return;
            if (!notifReady.get() || controlChar == null) return;
            // Measured against lastDataAtMs, which every DATA frame and the CCCD success refresh.
            long idle = System.currentTimeMillis() - lastDataAtMs;
            if (idle < SNAPSHOT_RECOVERY_IDLE_MS) return; // still receiving
            if (subscribeRequested.compareAndSet(false, true)) {
                if (BLE_LOG) Log.d(TAG, "snapshot recovery timeout -> enqueue subscribe");
                enqueueSubscribe();
            }
        }, SNAPSHOT_SUBSCRIBE_RECOVERY_TIMEOUT_MS);
    }

    /**
     * Asks for live update events; sent once per connection through subscribeRequested, unless a
     * caller invokes it directly.
     */
    public void enqueueSubscribe() {
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("cmd", "subscribe");
            JSONArray events = new JSONArray();
            events.put("ownship.update");
            events.put("target.update");
            events.put("base_station.update");
            events.put("aton.update");
            events.put("stats.update");
            cmd.put("events", events);
        } catch (Exception ignore) {
        }
        enqueueControl(cmd);
    }

    /**
     * Keeps exceptions from building or queueing a command out of the GATT callback that calls it.
     */
    private void enqueueControlJson(JSONObject obj) {
        try {
            enqueueControl(obj);
        } catch (Exception e) {
            Log.w(TAG, "enqueue: " + e.getMessage());
        }
    }

    /**
     * Each command is sent as UTF-8 JSON text in one characteristic write. Before notifReady it
     * returns without queueing, so nothing sent early is replayed later.
     */
    private void enqueueControl(JSONObject cmd) {
        if (!notifReady.get() || controlChar == null) return;

        String s = cmd.toString();
        if (BLE_LOG) Log.d(TAG, "CONTROL enqueue: " + abbreviate(s, 600));

        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (!controlQueue.offer(b)) {
            Log.w(TAG, "Control queue full");
        }
        // Draining always runs on the main looper, whether the caller is dataExecutor, a GATT
        // callback thread or the main thread.
        mainHandler.post(this::drainControlQueue);
    }

    /**
     * Sends at most one command per call. The next drain is posted by onCharacteristicWrite or
     * onCharacteristicRead after they release gattBusy; if another operation holds the flag, this
     * returns and that operation's callback posts the drain.
     */
    private void drainControlQueue() {
        if (!running.get() || !notifReady.get() || gatt == null || controlChar == null) return;
        if (!gattBusy.compareAndSet(false, true)) return;

        byte[] payload = controlQueue.poll();
        if (payload == null) {
            gattBusy.set(false);
            return;
        }

        controlChar.setValue(payload);
        controlChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // false means the stack did not accept the write. The payload goes back to the head to
        // keep command order, the flag is freed, and a drain is posted again; this repeats until
        // the write is accepted or a precondition above fails.
        boolean ok = gatt.writeCharacteristic(controlChar);
        if (!ok) {
            if (BLE_LOG) Log.w(TAG, "CONTROL writeCharacteristic returned false, retrying");
            controlQueue.offerFirst(payload);
            gattBusy.set(false);
            mainHandler.post(this::drainControlQueue);
        }
    }

    /**
     * Each pass either waits on a pending attempt in 1 s polls, or starts a new one and then
     * sleeps 5 s (15 s after status 133). The loop exits once connected, stopped or reconnectLoop
     * is cleared.
     */
    private void startReconnectLoop() {
        if (reconnectLoop.getAndSet(true)) return;

        executor.execute(() -> {
            while (running.get() && reconnectLoop.get() && !connected) {
                try {
                    // Example: an attempt starts at t=0 and is polled every second. At about 31 s
                    // elapsed exceeds 30000, so the handle is closed and a new attempt starts in
                    // the same pass.
                    if (connectionStartTimeMs > 0) {
                        long elapsed = System.currentTimeMillis() - connectionStartTimeMs;
                        if (elapsed > CONNECTION_TIMEOUT_MS) {
                            isConnecting.set(false);
                            try {
                                if (gatt != null) {
                                    gatt.disconnect();
                                    gatt.close();
                                }
                            } catch (Throwable ignore) {
                            }
                            gatt = null;
                            connectionStartTimeMs = 0;
                        } else {
                            try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
                            continue;
                        }
                    }

                    // Another attempt is still marked as in progress, so poll again in 1 s.
                    if (isConnecting.compareAndSet(false, true)) {
                        attemptConnect();
                    } else {
                        try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
                        continue;
                    }

                } catch (Throwable t) {
                    Log.w(TAG, "reconnect: " + t.getMessage());
                    isConnecting.set(false);
                }

                // attemptConnect returns right after connectGatt, so this sleep runs while the
                // attempt is pending; later passes then poll the timeout.
                long delay = lastErrorWasDbFull ? RECONNECT_DELAY_DB_FULL_MS : RECONNECT_DELAY_MS;
                try { Thread.sleep(delay); } catch (InterruptedException ignore) {}
            }
        });
    }

    /**
     * Runs on the reconnect thread. It closes any leftover handle with short pauses between
     * disconnect and close, then calls connectGatt with autoConnect=false over LE transport. The
     * result arrives later in onConnectionStateChange.
     */
    private void attemptConnect() {
        if (adapter == null || deviceMac == null || deviceMac.isEmpty()) {
            isConnecting.set(false);
            return;
        }

        if (gatt != null) {
            try {
                gatt.disconnect();
                try { Thread.sleep(100); } catch (InterruptedException ignore) {}
                gatt.close();
                try { Thread.sleep(100); } catch (InterruptedException ignore) {}
            } catch (Throwable ignore) {}
            gatt = null;
        }

        // An invalid address makes getRemoteDevice throw IllegalArgumentException; the loop's
        // catch logs it and clears isConnecting.
        BluetoothDevice device = adapter.getRemoteDevice(deviceMac);
        if (device == null) {
            postError("BLE device not found: " + deviceMac);
            isConnecting.set(false);
            return;
        }

        if (BLE_LOG) Log.d(TAG, "attemptConnect(): " + deviceMac);
        postState("connecting");
        // Set before connectGatt so the loop's timeout covers the whole attempt.
        connectionStartTimeMs = System.currentTimeMillis();

        try {
            gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                isConnecting.set(false);
            }
        } catch (Throwable e) {
            isConnecting.set(false);
            connectionStartTimeMs = 0;
        }
    }

    /**
     * Polls RSSI every 2 s after a 500 ms delay; values arrive in onReadRemoteRssi. It does not
     * take gattBusy.
     */
    private void startRssiLoop() {
        if (gatt == null) return;
        if (rssiLoop.getAndSet(true)) return;

        if (rssiTask != null) {
            try { rssiTask.cancel(true); } catch (Throwable ignore) {}
        }

        rssiTask = scheduler.scheduleAtFixedRate(() -> {
            if (!running.get() || !rssiLoop.get()) return;
            // A local copy, so the null check and the read use the same handle even if gatt is
            // replaced in between.
            BluetoothGatt g = gatt;
            if (g == null) return;
            try { g.readRemoteRssi(); } catch (Throwable ignore) {}
        }, 500, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Only caches the service and characteristic UUIDs for findBatteryChar; periodic reads are
     * started separately by startBatteryLoop.
     */
    private void resolveBatteryAndSchedule(BluetoothGatt g) {
        BluetoothGattCharacteristic bl = findBatteryChar(g);
        if (bl != null) {
            cachedBatterySvc = bl.getService().getUuid();
            cachedBatteryChar = bl.getUuid();
        }
    }

    /**
     * Lookup order: cached UUIDs, then the standard Battery Service/Level pair, then a scan of
     * every service for a characteristic whose short form is 0x2A19. Only the first two paths
     * update the cache, so a scan match is found again by scanning on each call.
     */
    private BluetoothGattCharacteristic findBatteryChar(BluetoothGatt g) {
        if (g == null) return null;

        if (cachedBatterySvc != null && cachedBatteryChar != null) {
            BluetoothGattService s = g.getService(cachedBatterySvc);
            if (s != null) {
                BluetoothGattCharacteristic c = s.getCharacteristic(cachedBatteryChar);
                if (c != null) return c;
            }
        }

        BluetoothGattService s = g.getService(BATTERY_SERVICE);
        if (s != null) {
            BluetoothGattCharacteristic c = s.getCharacteristic(BATTERY_LEVEL);
            if (c != null) {
                cachedBatterySvc = BATTERY_SERVICE;
                cachedBatteryChar = BATTERY_LEVEL;
                return c;
            }
        }

        List<BluetoothGattService> list = g.getServices();
        if (list == null) return null;

        for (BluetoothGattService sv : list) {
            for (BluetoothGattCharacteristic ch : sv.getCharacteristics()) {
                Integer sh = toShort(ch.getUuid());
                if (sh != null && sh == 0x2A19) return ch;
            }
        }
        return null;
    }

    /**
     * Gives the 16-bit short value only for UUIDs built on the Bluetooth base UUID. Example:
     * 00002a19-0000-1000-8000-00805f9b34fb → substring 2a19 → 0x2A19 = 10777; any other UUID gives
     * null.
     */
    private static Integer toShort(UUID uuid) {
        if (uuid == null) return null;
        String s = uuid.toString().toLowerCase();
        if (!s.startsWith("0000") || !s.endsWith("-0000-1000-8000-00805f9b34fb")) return null;
        try {
            return Integer.parseInt(s.substring(4, 8), 16);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Issues one read only if the shared GATT slot is free, otherwise skips. A read the stack
     * refuses frees the slot at once.
     */
    private void readBatteryOnce(BluetoothGatt g) {
        if (g == null) return;
        BluetoothGattCharacteristic bl = findBatteryChar(g);
        if (bl == null) return;
        if (gattBusy.compareAndSet(false, true)) {
            boolean ok = g.readCharacteristic(bl);
            if (!ok) gattBusy.set(false);
        }
    }

    /**
     * First read after 2 s, then every 10 s, always against the handle passed in. A tick resets
     * batteryLoop and returns once running or batteryLoop is false or gatt is null; ticks that
     * find gattBusy held are skipped rather than queued.
     */
    private void startBatteryLoop(BluetoothGatt gRef) {
        if (gRef == null) return;
        if (!batteryLoop.compareAndSet(false, true)) return;

        if (batteryTask != null) {
            try { batteryTask.cancel(true); } catch (Throwable ignore) {}
        }

        batteryTask = batteryScheduler.scheduleAtFixedRate(() -> {
            if (!running.get() || !batteryLoop.get() || gatt == null) {
                batteryLoop.set(false);
                return;
            }
            try {
                if (gattBusy.get()) return;
                BluetoothGattCharacteristic bl = findBatteryChar(gRef);
                if (bl != null && gattBusy.compareAndSet(false, true)) {
                    boolean ok = gRef.readCharacteristic(bl);
                    if (!ok) gattBusy.set(false);
                }
            } catch (Throwable ignore) {}
        }, 2, 10, TimeUnit.SECONDS);
    }

    /**
     * Writes the DATA CCCD. Marks the GATT channel busy until onDescriptorWrite, so battery reads
     * and control writes cannot be issued while the CCCD write is pending.
     */
    private void writeCccd(BluetoothGatt g, BluetoothGattDescriptor cccd) {
        gattBusy.set(true);

        if (BLE_LOG) Log.d(TAG, "writeDescriptor(CCCD ENABLE_NOTIFICATION)");
        // A refused write frees the slot at once; the subscribing state is posted either way.
        if (!g.writeDescriptor(cccd)) gattBusy.set(false);
        postState("subscribing");
    }

    /**
     * The platform calls these on a Binder thread, not the main thread, so anything that drains
     * the control queue is posted to mainHandler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Keeps callbacks that arrive after stop() from posting state or scheduling
            // reconnects.
            if (!running.get()) return;
            if (BLE_LOG) Log.d(TAG, "onConnectionStateChange: status=" + status + " newState=" + newState);

            // Auth statuses are logged once and newState is still handled. Status 133 closes the
            // handle and selects the longer reconnect delay, status 4 only frees isConnecting, and
            // any other non-success status is reported as an error.
            if (isAuthStatus(status)) {
                logAuthOnce("onConnectionStateChange status=" + status);
                // auth НЕ роняет
            } else if (status != BluetoothGatt.GATT_SUCCESS &&
                    status != 4 &&
                    status != 133) {
                postError("BLE connect status: " + status);
            } else if (status == 133) {
                lastErrorWasDbFull = true;
                isConnecting.set(false);
                try {
                    if (g != null) {
                        g.disconnect();
                        g.close();
                    }
                } catch (Throwable ignore) {}
                gatt = null;
                connectionStartTimeMs = 0;
            } else if (status == 4) {
                isConnecting.set(false);
            }

            // Resets all per-connection state, so handshake flags, queued commands and
            // characteristics from an earlier connection cannot carry into this one. Clearing
            // reconnectLoop ends the loop thread.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                postState("connected");
                connected = true;
                connectionStartTimeMs = 0;
                isConnecting.set(false);
                lastErrorWasDbFull = false;
                authWarningLogged = false;
                reconnectLoop.set(false);

                notifReady.set(false);
                mtuRequested.set(false);
                snapshotRequested.set(false);
                subscribeRequested.set(false);
                controlChar = null;
                controlQueue.clear();

                dataChar = null;

                // Discovery starts 200 ms after connecting and is skipped if the handle has been
                // replaced meanwhile.
                scheduler.schedule(() -> {
                    if (g == null || !running.get()) return;
                    if (gatt != g) return;
                    try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Throwable ignore) {}
                    boolean ok = false;
                    try { ok = g.discoverServices(); } catch (Throwable ignore) {}
                    if (BLE_LOG) Log.d(TAG, "discoverServices(): " + ok);
                }, 200, TimeUnit.MILLISECONDS);

                // Watchdog: if hub chars aren't found in 6s -> retry discoverServices()
                scheduler.schedule(() -> {
                    if (!running.get()) return;
                    if (g == null || gatt != g) return;
                    if (!connected) return;
                    // Both characteristics present means onServicesDiscovered has already
                    // succeeded, so there is no retry.
                    if (controlChar != null && dataChar != null) return; // already ok
                    if (BLE_LOG) Log.w(TAG, "Services discovery watchdog: no hub chars yet, retry discoverServices()");
                    boolean ok = false;
                    try { ok = g.discoverServices(); } catch (Throwable ignore) {}
                    if (BLE_LOG) Log.d(TAG, "discoverServices() retry: " + ok);
                }, 6, TimeUnit.SECONDS);

                // Watchdog: if hub chars aren't found in 12s -> treat as failed and reconnect
                scheduler.schedule(() -> {
                    if (!running.get()) return;
                    if (g == null || gatt != g) return;
                    if (!connected) return;
                    if (controlChar != null && dataChar != null) return;

                    // Gives up at 12 s. After close no STATE_DISCONNECTED arrives, so the
                    // reconnect loop is restarted here; this is possible because reconnectLoop was
                    // cleared when the connection came up.
                    postError("Service discovery timeout (no hub chars)");
                    // Force disconnect, schedule reconnect immediately
                    try { g.disconnect(); } catch (Throwable ignore) {}
                    try { g.close(); } catch (Throwable ignore) {}
                    gatt = null;
                    connected = false;
                    isConnecting.set(false);
                    startReconnectLoop();
                }, 12, TimeUnit.SECONDS);
                // RSSI polling starts at connect time, before the hub characteristics are known.
                startRssiLoop();

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Clears per-connection state and closes the handle; if still running, a new
                // reconnect loop starts 1 s later. The battery task is not cancelled here: its
                // next tick sees batteryLoop false and returns.
                postState("disconnected");
                notifReady.set(false);
                controlChar = null;
                dataChar = null;
                mtuRequested.set(false);
                snapshotRequested.set(false);
                subscribeRequested.set(false);
                rssiLoop.set(false);
                batteryLoop.set(false);

                if (rssiTask != null) {
                    try { rssiTask.cancel(false); } catch (Throwable ignore) {}
                    rssiTask = null;
                }

                try { if (gatt != null) gatt.close(); } catch (Throwable ignore) {}
                gatt = null;
                connected = false;
                isConnecting.set(false);
                connectionStartTimeMs = 0;

                if (running.get()) {
                    scheduler.schedule(() -> {
                        if (running.get() && !connected) {
                            startReconnectLoop();
                        }
                    }, 1, TimeUnit.SECONDS);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (BLE_LOG) Log.d(TAG, "onServicesDiscovered: status=" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                postError("Service discovery failed: " + status);
                return;
            }

            BluetoothGattService svc = g.getService(AisHubConstants.SERVICE_UUID);
            if (svc == null) {
                postError("AIS Hub service not found");
                return;
            }

            controlChar = svc.getCharacteristic(AisHubConstants.CONTROL_UUID);
            dataChar = svc.getCharacteristic(AisHubConstants.DATA_UUID);

            if (controlChar == null || dataChar == null) {
                postError("CONTROL or DATA characteristic missing");
                return;
            }

            if (BLE_LOG) Log.d(TAG, "Hub chars ok: CONTROL=" + controlChar.getUuid() + " DATA=" + dataChar.getUuid());

            // This only enables local delivery of notifications; the peer starts sending after the
            // CCCD write.
            boolean ok = g.setCharacteristicNotification(dataChar, true);
            if (!ok) {
                postError("Failed to enable DATA notification");
                return;
            }

            BluetoothGattDescriptor cccd = dataChar.getDescriptor(CCCD);
            if (cccd == null) {
                postError("CCCD not found for DATA");
                return;
            }

            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // MTU is requested once per connection, even when the 6 s watchdog runs discovery
            // again. While the MTU exchange is pending, the CCCD write is issued from onMtuChanged.
            if (mtuRequested.compareAndSet(false, true)) {
                cccdAfterMtu.set(true);
                ok = false;
                try { ok = g.requestMtu(512); } catch (Throwable ignore) {}
                if (BLE_LOG) Log.d(TAG, "requestMtu(512): " + ok);
                if (ok) return;
                // requestMtu was refused, so the deferral is dropped and a late onMtuChanged
                // cannot issue a second CCCD write.
                cccdAfterMtu.set(false);
            }
            writeCccd(g, cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            gattBusy.set(false);
            if (BLE_LOG) Log.d(TAG, "onDescriptorWrite: uuid=" + descriptor.getUuid() + " status=" + status);

            if (isAuthStatus(status)) {
                logAuthOnce("onDescriptorWrite status=" + status + " uuid=" + descriptor.getUuid());
                // продолжаем работать
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS &&
                    CCCD.equals(descriptor.getUuid())) {

                notifReady.set(true);
                // Resets the idle clock so the snapshot recovery timer measures from the start of
                // the session.
                lastDataAtMs = System.currentTimeMillis();
                postState("notifying");

                // Battery logic runs ONLY when battery reading is enabled
                if (batteryReadEnabled) {
                    try { resolveBatteryAndSchedule(g); } catch (Throwable ignore) {}
                    readBatteryOnce(g);
                    startBatteryLoop(g);
                } else {
                    if (BLE_LOG) Log.d(TAG, "Battery read disabled by settings (skipping resolve/read/loop)");
                }

                // сразу hello
                enqueueControlJson(buildHello());

                // Fallback: если hello_ack не пришёл — всё равно запросим snapshot
                mainHandler.postDelayed(() -> {
                    if (!running.get() || !connected) return;
                    if (!notifReady.get() || controlChar == null) return;

                    // Shares the one-shot flag with the HELLO_ACK path, so get_snapshot is sent
                    // once, by whichever comes first.
                    if (snapshotRequested.compareAndSet(false, true)) {
                        if (BLE_LOG) Log.d(TAG, "HELLO_ACK timeout fallback -> enqueue get_snapshot");
                        enqueueGetSnapshot();
                    }
                }, 2000);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // Only DATA notifications are processed; other characteristics are ignored.
            if (dataChar == null || !ch.getUuid().equals(dataChar.getUuid())) return;
            byte[] raw = ch.getValue();
            if (raw == null) return;
            // Copy because raw arrays may be reused by stack
            final byte[] copy = Arrays.copyOf(raw, raw.length);
            // dataExecutor has one thread, so frames reach the assembler in arrival order and the
            // callback thread is not blocked by decoding.
            dataExecutor.execute(() -> processDataRaw(copy));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (BLE_LOG) Log.d(TAG, "onMtuChanged: status=" + status + " mtu=" + mtu);
            BluetoothGattCharacteristic dc = dataChar;
            if (dc == null || !cccdAfterMtu.getAndSet(false)) return;
            BluetoothGattDescriptor cccd = dc.getDescriptor(CCCD);
            if (cccd != null) writeCccd(g, cccd);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (isAuthStatus(status)) {
                gattBusy.set(false);
                logAuthOnce("onCharacteristicRead status=" + status + " uuid=" + ch.getUuid());
                // If battery read is auth-blocked — disable feature completely
                if (BATTERY_LEVEL.equals(ch.getUuid()) || (toShort(ch.getUuid()) != null && toShort(ch.getUuid()) == 0x2A19)) {
                    setBatteryReadEnabled(false);
                }
                mainHandler.post(AisHubGattClient.this::drainControlQueue);
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS &&
                    (BATTERY_LEVEL.equals(ch.getUuid()) || (toShort(ch.getUuid()) != null && toShort(ch.getUuid()) == 0x2A19))) {
                byte[] v = ch.getValue();
                // The first byte is read as an unsigned percent; for example 0x64 gives 100.
                if (v != null && v.length > 0 && callback != null) {
                    callback.onBatteryPercent(v[0] & 0xFF);
                }
            }
            // ВАЖНО: write/read через одну очередь — освобождаем всегда
            gattBusy.set(false);
            mainHandler.post(AisHubGattClient.this::drainControlQueue);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (isAuthStatus(status)) {
                gattBusy.set(false);
                logAuthOnce("onCharacteristicWrite status=" + status + " uuid=" + ch.getUuid());
                mainHandler.post(AisHubGattClient.this::drainControlQueue);
                return;
            }

            if (controlChar != null && ch.getUuid().equals(controlChar.getUuid())) {
                gattBusy.set(false);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "CONTROL write failed: " + status);
                } else {
                    if (BLE_LOG) Log.d(TAG, "CONTROL write ok (" + (ch.getValue() != null ? ch.getValue().length : -1) + " bytes)");
                }
                mainHandler.post(AisHubGattClient.this::drainControlQueue);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && callback != null) {
                callback.onRssi(rssi);
            }
        }
    };

    /**
     * The three statuses the client treats as non-fatal; callers log them through logAuthOnce and
     * keep the connection.
     */
    private static boolean isAuthStatus(int status) {
        return status == 5 || status == 8 || status == 137;
    }

    /**
     * Only the first auth status per connection is logged and forwarded, because the flag is reset
     * on each STATE_CONNECTED.
     */
    private void logAuthOnce(String msg) {
        if (authWarningLogged) return;
        authWarningLogged = true;

        Log.w(TAG, "BLE auth status (suppressed, connection kept): " + msg);

        // Отправим в лог ошибок BLE
        LogSender.logBLEError(
                "auth status (suppressed): " + msg,
                deviceMac,
                "AisHub"
        );
    }

    /**
     * Posted to the main looper, so the listener receives states in the order they were posted.
     */
    private void postState(String state) {
        if (callback != null) {
            mainHandler.post(() -> callback.onState(state));
        }
    }

    /**
     * Logs, forwards to LogSender.logBLEError, then posts to the listener; it does not stop the
     * client or close the connection.
     */
    private void postError(String msg) {
        Log.e(TAG, msg);

        LogSender.logBLEError(
                msg,
                deviceMac,
                "AisHub"
        );

        if (callback != null) {
            mainHandler.post(() -> callback.onError(msg));
        }
    }

    /**
     * Keeps the first maxChars characters and appends an ellipsis with the full length. Example:
     * 1000 chars with maxChars 800 gives 800 chars plus "…(1000 chars)". s must not be null.
     */
    private static String abbreviate(String s, int maxChars) {
        if (s.length() <= maxChars) return s;
        int n = Math.max(0, maxChars);
        return s.substring(0, n) + "\u2026(" + s.length() + " chars)";
    }

    /**
     * Used only for log text; the handshake logic tests the raw numbers 1, 4 and 5.
     */
    private static String msgTypeName(int t) {
        switch (t) {
            case 0x01: return "HELLO_ACK";
            case 0x02: return "SNAPSHOT_BEGIN";
            case 0x03: return "SNAPSHOT_CHUNK";
            case 0x04: return "SNAPSHOT_END";
            case 0x05: return "EVENT";
            case 0x06: return "STATUS";
            case 0x07: return "ERROR";
            case 0x08: return "PONG";
            default:   return "UNKNOWN";
        }
    }

}
