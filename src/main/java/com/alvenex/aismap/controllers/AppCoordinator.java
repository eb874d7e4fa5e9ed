/*
 * Coordinates the app's data sources (NMEA listeners, UDP input, compass, database, notifications
 * and a BLE AIS hub) and keeps the in-memory picture of own ship, AIS targets and navigation aids
 * that the map draws. Data arrives through the controllers' listener callbacks or the hub's JSON
 * messages and passes through merge methods. These update ownVessel, the aisVessels and
 * navigationAids maps, the path controllers and the database, then report to the service listener
 * and the UI notifier; large UI updates are posted in batches to the main thread. Most reads and
 * writes of the two target maps synchronize on the map object itself. The constructor only wires
 * the controllers, the setters attach outputs, startAllControllers starts data flowing, and
 * cleanup stops everything and drops pending UI posts. A hub snapshot arrives as a begin, chunks
 * and an end message, and it replaces the target caches.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alvenex.aismap.ble.hub.AisHubGattClient;
import com.alvenex.aismap.ble.hub.AisHubJsonMapper;
import com.alvenex.aismap.maps.MapInterface;
import com.alvenex.aismap.maps.MapInterfaceChangeListener;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.ui.UIDataChangeNotifier;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.RangeMath;
import com.alvenex.aismap.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Центральный координатор всех контроллеров приложения
 *
 * Функции:
 * - Управление жизненным циклом всех контроллеров
 * - Маршрутизация данных между контроллерами
 * - Координация между service и UI слоями
 * - Управление состоянием приложения
 * - Обработка событий от всех контроллеров
 */
public class AppCoordinator implements
        NMEAController.NMEAControllerListener,
        NetworkController.NetworkControllerListener,
        DataController.DataControllerListener,
        NotificationController.NotificationControllerListener,
        CompassController.CompassControllerListener, MapInterface.MarkerClickListener,
        MapInterfaceChangeListener {

    private static final String TAG = "AppCoordinator";

    private long lastServiceLogTime = 0;

    /**
     * Number of target updates delivered per main-thread post in publishAisVesselsToUiBatched. For
     * example, 95 targets become three posts of 40, 40 and 15, so no single post walks the whole
     * list.
     */
    private static final int AIS_UI_BATCH_SIZE = 40;
    /**
     * Number of marker removals per main-thread post in publishAisRemovalsToUiBatched; 170 stale
     * MMSIs become posts of 80, 80 and 10.
     */
    private static final int AIS_UI_REMOVAL_BATCH_SIZE = 80;
    /**
     * One-second gate used in two places: the per-target heavy work (path point plus compass
     * refresh) in maybeDoAisHeavyWork, and the rate of ownship.update debug logs in
     * onHubLiveEvent.
     */
    private static final long AIS_LIVE_HEAVY_THROTTLE_MS = 1000L;

    // Контроллеры
    private NMEAController nmeaController;
    private NetworkController networkController;
    private DataController dataController;
    private NotificationController notificationController;
    private CompassController compassController;
    private SettingsManager settingsManager;
    /**
     * Kept to build the controllers and the per-target VesselPathController instances created on
     * demand for AIS tracks.
     */
    private Context context;
    private MapController mapController;
    /**
     * Follow-mode camera. It holds its own MapInterface reference, which syncNavigatorMapInterface
     * refreshes before use because the map interface can be replaced at runtime.
     */
    private NavigatorCameraController navigatorCameraController;

    // BLE AIS Hub
    private AisHubGattClient aisHubGattClient;
    // Последние полученные значения статуса/сигнала по BLE (для отображения в Service/UI).
    // Важно: это не "таймаут уровня", а именно последние notify-данные.
    private Integer lastBleRssi = null;
    /**
     * Unlike lastBleRssi, this value is not reset when the hub reports disconnected or stopped, so
     * it keeps the last known percentage.
     */
    private Integer lastBleBattery = null;
    /** Время последнего GPS-сообщения (NMEA $… или ownship из Hub). Для «давно нет GPS». */
    private long lastGPSMessageRealtimeMs;
    /** Время последнего AIS-сообщения (NMEA !… или цели из Hub) из любого источника. */
    private long lastAISMessageRealtimeMs;

    /** Подрезка лога AIS Hub {@code ownship.update}. */
    private long lastHubOwnshipLogUptimeMs = 0;
    /**
     * Both values are NaN until the first hub fix. They serve only to log the applied own position
     * once per change larger than 1e-6 degrees.
     */
    private double lastHubOwnshipLat = Double.NaN;
    private double lastHubOwnshipLon = Double.NaN;
    /** Системная метка обновления позиции из Hub ({@link android.os.SystemClock#elapsedRealtime()}). */
    private long lastHubOwnshipRealtimeMs = 0;

    /** Минимальный интервал тяжёлой обработки (путь, БД, UI) при частых {@code ownship.update}. */
    private static final long HUB_OWNSHIP_HEAVY_THROTTLE_MS = 400;
    /**
     * uptimeMillis of the last heavy ownship pass. Starting at 0 lets the first hub ownship update
     * after start through the 400 ms gate.
     */
    private long lastHubOwnshipHeavyWorkUptimeMs = 0;

    /**
     * Set to true by the snapshot begin message and to false by the end message.
     */
    private boolean hubSnapshotInProgress = false;
    /**
     * Keys cached before the snapshot cleared the maps. At the end message, any of these keys that
     * the snapshot did not send again are removed from the map.
     */
    private List<String> hubSnapshotPreviousAisKeys = new ArrayList<>();
    private List<String> hubSnapshotPreviousNavigationAidKeys = new ArrayList<>();
    /**
     * Counts of accepted snapshot items. They are reset at begin and only reported in the
     * end-of-snapshot log.
     */
    private int hubSnapshotVesselsApplied = 0;
    private int hubSnapshotBaseStationsApplied = 0;
    private int hubSnapshotNavigationAidsApplied = 0;
    /**
     * One gate shared by all targets, not one per MMSI. Within any one-second window, only the
     * first target merged gets a path point and a compass refresh.
     */
    private long lastAisHeavyWorkUptimeMs = 0;

    // Данные приложения
    private Vessel ownVessel; // Мое судно
    /**
     * Insertion-ordered, so restores and the lists returned by the getters follow arrival order.
     * Code reading or writing it synchronizes on this map object.
     */
    private Map<String, AISVessel> aisVessels = new LinkedHashMap<>(); // AIS суда по MMSI
    /**
     * Same keying and locking rule as aisVessels. The entries are drawn as AISVessel copies made
     * by createTempVesselFromNavigationAid.
     */
    private Map<String, AISNavigationAid> navigationAids = new LinkedHashMap<>(); // Навигационные знаки по MMSI (тип 21)
    /**
     * Per-MMSI track controllers, created lazily in addAISVesselPathPoint and capped at 20.
     * Dropped at each hub snapshot begin and in clearAISVessels.
     */
    private Map<String, VesselPathController> aisPathControllers = new HashMap<>(); // Пути для AIS судов

    // Контроллеры путей
    private VesselPathController pathController;

    // Слушатели
    private AppCoordinatorListener listener;
    /**
     * Null until setUIDataChangeNotifier is called. Every direct use checks for null, and posted
     * batches check again when they run, because the notifier can change before the post executes.
     */
    private UIDataChangeNotifier uiDataNotifier;

    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread in the order
     * it was posted.
     */
    private Handler uiHandler;

    /**
     * Интерфейс для обратной связи с Service
     */
    public interface AppCoordinatorListener {
        void onVesselPositionUpdated(Vessel vessel);
        /**
         * Called with either the magnetic bearing from onCompassChanged or the own course from
         * updateCompass, together with the targets within 10 km from getNearbyVessels.
         */
        void onUpdateCompass(float compass, List<AISVessel> aisVessels);
        void onGPSQualityUpdated(Vessel vessel);
        void onShowOwnVesselBottomSheet();
        void onShowAISVesselInfo(AISVessel aisVessel);
    }

    /**
     * settingsManager is created before the path and camera controllers because both take it.
     * initializeControllers runs last and starts nothing, so no callbacks arrive until
     * startAllControllers.
     */
    public AppCoordinator(Context context) {
        this.context = context;
        this.ownVessel = new Vessel();
        this.aisVessels = new LinkedHashMap<>();
        this.navigationAids = new LinkedHashMap<>();
        this.aisPathControllers = new HashMap<>();

        // Инициализируем settings manager
        this.settingsManager = new SettingsManager(context);

        // Инициализируем контроллер путей
        this.pathController = new VesselPathController(context, settingsManager);

        // Центрирование карты при движении
        this.navigatorCameraController = new NavigatorCameraController(settingsManager);

        // Handler главного потока для обновлений UI
        this.uiHandler = new Handler(Looper.getMainLooper());

        // Only creates the controllers and registers this coordinator as their listener; sources
        // are started later by startAllControllers.
        initializeControllers();

        Log.i(TAG, "App Coordinator \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u043d");
    }

    /**
     * Инициализация всех контроллеров
     */
    private void initializeControllers() {
        // Создаем контроллеры
        nmeaController = new NMEAController(context);
        networkController = new NetworkController(context);
        dataController = new DataController(context);
        notificationController = new NotificationController(context);
        compassController = new CompassController(context);
        aisHubGattClient = new AisHubGattClient(context);

        // Устанавливаем слушателей
        nmeaController.setListener(this);
        // Each controller reports back through the listener interface that this class implements,
        // which is what routes NMEA, UDP, database, notification and compass events into the
        // methods below.
        networkController.setListener(this);
        dataController.setListener(this);
        notificationController.setListener(this);
        compassController.setListener(this);

        // The hub client reports through one callback. State, RSSI and battery values are cached
        // for getters, errors become user notifications, and JSON payloads go to
        // handleAisHubDataJson.
        aisHubGattClient.setCallback(new AisHubGattClient.SessionCallback() {
            @Override
            public void onState(String s) {
                Log.i(TAG, "BLE AIS Hub: " + s);
                // Clears RSSI on disconnect or stop, so getLastBleRssi returns null rather than a
                // stale reading. Other states only log.
                if ("disconnected".equals(s) || "stopped".equals(s)) {
                    lastBleRssi = null;
                }
            }

            @Override
            public void onError(String m) {
                Log.e(TAG, "BLE AIS Hub: " + m);
                if (notificationController != null) {
                    notificationController.notifyConnectionError("BLE: " + m);
                }
            }

            @Override
            public void onRssi(int rssi) {
                lastBleRssi = rssi;
            }

            @Override
            public void onBatteryPercent(int percent) {
                lastBleBattery = percent;
            }

            @Override
            public void onDataJson(int msgType, org.json.JSONObject root) {
                // Every hub data message passes through handleAisHubDataJson, which catches
                // exceptions so a malformed payload is logged instead of escaping into the BLE
                // client.
                handleAisHubDataJson(msgType, root);
            }
        });

        Log.i(TAG, "\u0412\u0441\u0435 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u043d\u044b \u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u044b");
    }

    /**
     * Установить слушателя для обратной связи с Service
     */
    public void setListener(AppCoordinatorListener listener) {
        this.listener = listener;
    }

    /**
     * Подключить MapController для получения обновлений MapInterface
     */
    public void setMapController(MapController mapController) {
        // The coordinator detaches from the previous controller first, so a replaced MapController
        // stops sending interface changes here.
        if (this.mapController != null) {
            this.mapController.removeMapInterfaceChangeListener(this);
        }
        this.mapController = mapController;
        if (this.mapController != null) {
            this.mapController.addMapInterfaceChangeListener(this);
            Log.i(TAG, "AppCoordinator \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d \u043a MapController");
            // Hands the controller's current interface to the camera at once, without waiting for
            // the next onMapInterfaceChanged.
            syncNavigatorMapInterface();
        }
    }

    /** Управление режимом «центрирование карты при движении» (кнопка в Service). */
    public NavigatorCameraController getNavigatorCameraController() {
        return navigatorCameraController;
    }

    public boolean isNavigatorCameraEnabled() {
        // Reports false when there is no camera controller.
        return navigatorCameraController != null && navigatorCameraController.isEnabled();
    }

    public void setNavigatorCameraEnabled(boolean enabled) {
        if (navigatorCameraController == null) return;
        navigatorCameraController.setEnabled(enabled);
        // Enabling resyncs the map interface and recenters at once on the last known own position.
        // Disabling only clears the flag.
        if (enabled) {
            syncNavigatorMapInterface();
            updateNavigatorCamera();
        }
    }

    /** Переключить: вкл/выкл «центрирование при движении». */
    public void toggleNavigatorCamera() {
        setNavigatorCameraEnabled(!isNavigatorCameraEnabled());
    }

    public void onMapInterfaceReady(MapInterface mapInterface) {
        if (navigatorCameraController == null) return;
        // Uses the interface passed in directly, instead of asking mapController for its current
        // one.
        navigatorCameraController.setMapInterface(mapInterface);
        if (navigatorCameraController.isEnabled()) {
            updateNavigatorCamera();
        }
    }

    /**
     * Устанавливаем UI Data Change Notifier
     */
    public void setUIDataChangeNotifier(UIDataChangeNotifier notifier) {
        this.uiDataNotifier = notifier;
        Log.i(TAG, "UIDataChangeNotifier \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d: " + (notifier != null ? "success" : "null"));
    }

    /**
     * Запуск всех контроллеров
     */
    public void startAllControllers() {

        // The steps run in a fixed order: GPS sources, UDP, compass, database cleanup, BLE, and
        // the data restore last. Restored targets then reach onDataRestored, which keeps any
        // targets that arrived live in the meantime.
        Log.i(TAG, "\ud83d\ude80 \u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u0432\u0441\u0435 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b...");

        // 1. Запускаем NMEA источники согласно настройкам источника GPS
        startControllersBasedOnSettings();

        // 2. Запускаем сетевое подключение
        networkController.startUDPListener();

        // 3. Запускаем компас
        compassController.startCompass();

        // 4. Запускаем периодическую очистку БД
        dataController.startDatabaseCleanup();

        // 5. BLE AIS Hub
        configureBleFromSettings();
        // configureBleFromSettings runs first so the client already has its MAC and battery-read
        // flag when it starts connecting.
        tryStartBleIfEnabled();

        // 6. Восстанавливаем данные в фоновом потоке (чтобы не блокировать запуск)
        dataController.restoreDataAsync();

        Log.i(TAG, "\u2705 \u0412\u0441\u0435 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b \u0437\u0430\u043f\u0443\u0449\u0435\u043d\u044b");
    }

    /**
     * Запуск NMEA контроллеров согласно настройкам источника GPS
     */
    private void startControllersBasedOnSettings() {
        // Получаем настройки
        String gpsSource = settingsManager.getGpsSource();
        Log.i(TAG, "\ud83d\udccd \u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b: gpsSource=" + gpsSource);

        // In hub mode neither Android listener is started, so own position comes only from hub
        // ownship data. Callers that switch modes stop both listeners before calling this method.
        if (settingsManager.isGpsFromHub()) {
            Log.i(TAG, "\ud83d\udccd \u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a: BLE Hub (Android GPS/NMEA \u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c)");
        } else {
            Log.i(TAG, "\ud83d\udccd \u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a: Android GPS (Android Location API)");
            // The data mode selects Android GPS, the device's own NMEA sentences, or both.
            nmeaController.restartListeners();
        }
    }

    /**
     * Смена источника GPS в уже запущенном приложении.
     */
    public void applyGpsSourceChange() {
        Log.i(TAG, "\ud83d\udd04 \u0421\u043c\u0435\u043d\u0430 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0430 GPS \u2192 " + settingsManager.getGpsSource());
        // Both Android listeners are stopped first, so switching to the hub does not leave an
        // Android source feeding ownVessel.
        nmeaController.stopAndroidNMEAListener();
        nmeaController.stopGPSLocationListener();
        // Choosing the hub as the GPS source forces BLE on; with BLE off, no ownship data could
        // arrive.
        if (settingsManager.isGpsFromHub() && !settingsManager.isBLEEnabled()) {
            settingsManager.setBLEEnabled(true);
        }
        startControllersBasedOnSettings();
        // Starts or stops the hub client to match the BLE flag, which may just have been changed
        // above.
        tryStartBleIfEnabled();
    }

    private void configureBleFromSettings() {
        if (aisHubGattClient == null) return;
        String mac = settingsManager.getBLEDeviceMac();
        // The MAC is passed on as stored. isBleHubLinkLost treats a null or blank MAC as no device
        // configured.
        aisHubGattClient.setDeviceMac(mac);
        boolean batt = settingsManager.isBleReadBatteryEnabled();
        aisHubGattClient.setBatteryReadEnabled(batt);
        Log.i(TAG, "BLE AIS Hub: mac=" + mac + " batteryRead=" + batt);
    }

    private void tryStartBleIfEnabled() {
        if (aisHubGattClient == null) return;
        boolean enabled = settingsManager.isBLEEnabled();
        if (enabled) {
            // The client is started only when it is not running and stopped only when it is
            // running, so repeated calls from applySettings or applyGpsSourceChange change nothing
            // when the state already matches.
            if (!aisHubGattClient.isRunning()) {
                aisHubGattClient.start();
                Log.i(TAG, "BLE AIS Hub \u0437\u0430\u043f\u0443\u0449\u0435\u043d");
            }
        } else {
            if (aisHubGattClient.isRunning()) {
                aisHubGattClient.stop();
                Log.i(TAG, "BLE AIS Hub \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043f\u043e \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u043c");
            }
        }
    }

    private void markRecentGpsActivity() {
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so the ages reported
        // by getSecondsSinceLastGPSMessage are not affected by wall-clock changes.
        lastGPSMessageRealtimeMs = android.os.SystemClock.elapsedRealtime();
    }

    private void markRecentAisActivity() {
        lastAISMessageRealtimeMs = android.os.SystemClock.elapsedRealtime();
    }

    /**
     * Разбор JSON-сообщений AIS Hub: 2 — начало выборки, 3 — часть выборки, 4 — конец выборки,
     * 5 — live-событие, 7 — ошибка.
     */
    private void handleAisHubDataJson(int msgType, org.json.JSONObject root) {
        // A null payload is ignored for every message type.
        if (root == null) {
            return;
        }
        try {
            switch (msgType) {
                case 2:
                    onHubSnapshotBegin();
                    break;
                case 3:
                    onHubSnapshotChunk(root);
                    break;
                case 4:
                    onHubSnapshotEnd(root);
                    break;
                case 5:
                    onHubLiveEvent(root);
                    break;
                case 7:
                    Log.e(TAG, "AIS Hub ERROR payload: " + root);
                    break;
                // Type numbers not listed above are ignored without logging.
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleAisHubDataJson: " + e.getMessage(), e);
        }
    }

    /**
     * Keys are recorded before the maps are cleared so onHubSnapshotEnd can find markers the
     * snapshot did not resend. Map markers remain until chunks overwrite them or the end message
     * removes them. Every AIS track controller is dropped, so AIS tracks start over after each
     * snapshot.
     */
    private void onHubSnapshotBegin() {
        synchronized (aisVessels) {
            hubSnapshotPreviousAisKeys = new ArrayList<>(aisVessels.keySet());
            aisVessels.clear();
        }
        synchronized (navigationAids) {
            hubSnapshotPreviousNavigationAidKeys = new ArrayList<>(navigationAids.keySet());
            navigationAids.clear();
        }
        synchronized (aisPathControllers) {
            aisPathControllers.clear();
        }
        hubSnapshotInProgress = true;
        hubSnapshotVesselsApplied = 0;
        hubSnapshotBaseStationsApplied = 0;
        hubSnapshotNavigationAidsApplied = 0;
        Log.i(TAG, "AIS Hub snapshot: \u043a\u044d\u0448 \u0446\u0435\u043b\u0435\u0439 \u043e\u0447\u0438\u0449\u0435\u043d, \u0441\u0442\u0430\u0440\u044b\u0445 \u0446\u0435\u043b\u0435\u0439=" + hubSnapshotPreviousAisKeys.size()
                + ", \u0441\u0442\u0430\u0440\u044b\u0445 \u0437\u043d\u0430\u043a\u043e\u0432=" + hubSnapshotPreviousNavigationAidKeys.size());
    }

    private void onHubSnapshotChunk(org.json.JSONObject root) {
        String section = root.optString("section", "");
        // A snapshot ownship item goes through the same applyHubOwnshipJson path as a live
        // ownship.update, so the GPS-source check and the 400 ms heavy-work gate both apply.
        if ("ownship".equals(section)) {
            org.json.JSONObject item = root.optJSONObject("item");
            if (item != null) {
                applyHubOwnshipJson(item);
            }
            return;
        }
        // Snapshot vessels are put straight into the cache, replacing any entry, with no merge of
        // older details and no safety or new-target notifications. Those happen only in
        // mergeAisVesselFromSource.
        if ("vessels".equals(section)) {
            org.json.JSONArray items = root.optJSONArray("items");
            if (items == null) {
                return;
            }
            List<AISVessel> vessels = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject it = items.optJSONObject(i);
                if (it == null) {
                    continue;
                }
                AISVessel v = AisHubJsonMapper.aisVesselFromJson(it);
                if (v != null) {
                    applySnapshotAisVessel(v);
                    hubSnapshotVesselsApplied++;
                    vessels.add(v);
                }
            }
            // When no item maps to a vessel, the AIS activity time is not touched and nothing is
            // saved or published.
            if (!vessels.isEmpty()) {
                markRecentAisActivity();
                dataController.saveAISVessels(vessels);
                publishAisVesselsToUiBatched(vessels);
            }
            return;
        }
        // Base stations share the aisVessels map with vessels, keyed by MMSI, and are published to
        // the UI the same way.
        if ("base_stations".equals(section)) {
            org.json.JSONArray items = root.optJSONArray("items");
            if (items == null) {
                return;
            }
            List<AISVessel> stations = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject it = items.optJSONObject(i);
                if (it == null) {
                    continue;
                }
                AISVessel v = AisHubJsonMapper.baseStationFromJson(it);
                if (v != null) {
                    applySnapshotAisVessel(v);
                    hubSnapshotBaseStationsApplied++;
                    stations.add(v);
                }
            }
            if (!stations.isEmpty()) {
                markRecentAisActivity();
                dataController.saveAISVessels(stations);
                publishAisVesselsToUiBatched(stations);
            }
            return;
        }
        // Aids are cached in navigationAids, but they are stored and drawn as AISVessel copies
        // from createTempVesselFromNavigationAid. The aid counter is incremented inside
        // applySnapshotNavigationAid rather than here.
        if ("atons".equals(section)) {
            org.json.JSONArray items = root.optJSONArray("items");
            if (items == null) {
                return;
            }
            List<AISVessel> aidVessels = new ArrayList<>(items.length());
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject it = items.optJSONObject(i);
                if (it == null) {
                    continue;
                }
                AISNavigationAid aid = AisHubJsonMapper.navigationAidFromJson(it);
                if (aid != null) {
                    applySnapshotNavigationAid(aid);
                    aidVessels.add(createTempVesselFromNavigationAid(aid));
                }
            }
            if (!aidVessels.isEmpty()) {
                markRecentAisActivity();
                dataController.saveAISVessels(aidVessels);
                publishAisVesselsToUiBatched(aidVessels);
            }
        }
    }

    /**
     * A previous AIS key is stale when the snapshot did not put it back in aisVessels. For
     * example, with {A, B, C} cached before and A and C resent, B's marker is removed.
     */
    private void onHubSnapshotEnd(org.json.JSONObject root) {
        hubSnapshotInProgress = false;
        List<String> staleKeys = new ArrayList<>();
        synchronized (aisVessels) {
            for (String mmsi : hubSnapshotPreviousAisKeys) {
                if (!aisVessels.containsKey(mmsi)) {
                    staleKeys.add(mmsi);
                }
            }
        }
        // A previous aid key counts as stale only if it is now in neither map, because aids and
        // vessels share one marker per MMSI.
        for (String mmsi : hubSnapshotPreviousNavigationAidKeys) {
            boolean presentAsAid;
            synchronized (navigationAids) {
                presentAsAid = navigationAids.containsKey(mmsi);
            }
            boolean presentAsVessel;
            synchronized (aisVessels) {
                presentAsVessel = aisVessels.containsKey(mmsi);
            }
            if (!presentAsAid && !presentAsVessel) {
                staleKeys.add(mmsi);
            }
        }
        // The key lists are emptied so the next snapshot starts from fresh lists.
        hubSnapshotPreviousAisKeys.clear();
        hubSnapshotPreviousNavigationAidKeys.clear();

        // Removals are posted after the chunk batches that were already queued, so they run after
        // them on the main thread. A compass refresh follows with the new target set.
        publishAisRemovalsToUiBatched(staleKeys);
        updateCompass();
        Log.i(TAG,
                "AIS Hub snapshot \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d: vessels="
                        + hubSnapshotVesselsApplied
                        + ", base_stations="
                        + hubSnapshotBaseStationsApplied
                        + ", atons="
                        + hubSnapshotNavigationAidsApplied
                        + ", \u0443\u0434\u0430\u043b\u0435\u043d\u043e \u0441 \u043a\u0430\u0440\u0442\u044b=" + staleKeys.size());
    }

    private void applySnapshotAisVessel(AISVessel vessel) {
        // Entries without an MMSI are dropped. A repeated MMSI within one snapshot overwrites the
        // earlier entry, so the last one sent wins.
        if (vessel == null || vessel.getMmsi() == null) {
            return;
        }
        synchronized (aisVessels) {
            aisVessels.put(vessel.getMmsi(), vessel);
        }
    }

    private void applySnapshotNavigationAid(AISNavigationAid aid) {
        if (aid == null || aid.getMmsi() == null) {
            return;
        }
        synchronized (navigationAids) {
            navigationAids.put(aid.getMmsi(), aid);
        }
        // The counter is incremented only for accepted aids; the vessel and base-station counters
        // are incremented by the caller.
        hubSnapshotNavigationAidsApplied++;
    }

    private void publishAisVesselsToUiBatched(List<AISVessel> vessels) {
        if (uiDataNotifier == null || vessels == null || vessels.isEmpty()) {
            return;
        }
        // Working on a copy keeps the posted batches independent of later changes to the caller's
        // list.
        final List<AISVessel> copy = new ArrayList<>(vessels);

        // Range filter: hide targets outside configured radius.
        // Note: do not remove from internal caches — only control visibility.
        final boolean rangeEnabled = settingsManager != null && settingsManager.isRangeFilterEnabled();
        final double rangeMeters = rangeEnabled ? settingsManager.getFilterRadiusMeters() : Double.POSITIVE_INFINITY;
        final boolean hasOwnPos = (ownVessel != null)
                && GeoUtils.isValidCoordinates(ownVessel.getLatitude(), ownVessel.getLongitude());

        final java.util.List<AISVessel> filtered;
        final java.util.List<String> hiddenMmsis;
        // Nothing is filtered when the filter is off, own position is invalid, the radius is not
        // positive (the negated comparison also catches NaN), or the radius is infinite. For
        // example, with a 5000 m radius a target at 3000 m is shown and one at 7200 m is hidden.
        if (!rangeEnabled || !hasOwnPos || !(rangeMeters > 0) || rangeMeters == Double.POSITIVE_INFINITY) {
            filtered = copy;
            hiddenMmsis = null;
        } else {
            filtered = new ArrayList<>(copy.size());
            hiddenMmsis = new ArrayList<>();
            for (AISVessel v : copy) {
                if (v == null) continue;
                // Targets without a valid position are never hidden by range, because no distance
                // can be measured for them.
                if (!GeoUtils.isValidCoordinates(v.getLatitude(), v.getLongitude())) {
                    // Если вдруг нет валидной позиции — не скрываем, чтобы не "пропадало" без причины.
                    filtered.add(v);
                    continue;
                }
                double d = GeoUtils.calculateDistance(ownVessel.getLatitude(), ownVessel.getLongitude(),
                        v.getLatitude(), v.getLongitude());
                if (d <= rangeMeters) {
                    filtered.add(v);
                } else {
                    // A hidden target without an MMSI cannot be addressed for removal, so it is
                    // only left out of the update batches.
                    if (v.getMmsi() != null) hiddenMmsis.add(v.getMmsi());
                }
            }
        }

        // Each post covers the half-open index range from..to. With 95 targets the posts cover
        // 0–40, 40–80 and 80–95.
        for (int start = 0; start < filtered.size(); start += AIS_UI_BATCH_SIZE) {
            final int from = start;
            final int to = Math.min(start + AIS_UI_BATCH_SIZE, filtered.size());
            // All posts share the one filtered list. It is not modified after this loop, so the
            // indexes stay valid until the posts run.
            final java.util.List<AISVessel> batch = filtered;
            uiHandler.post(() -> {
                // Checked again on the main thread, because the notifier may have been cleared
                // between posting and running.
                if (uiDataNotifier == null) {
                    return;
                }
                for (int i = from; i < to; i++) {
                    uiDataNotifier.onAISVesselChanged(batch.get(i));
                }
            });
        }

        // Ensure targets outside range are removed from the map without deleting them from caches.
        if (hiddenMmsis != null && !hiddenMmsis.isEmpty()) {
            // Out-of-range targets stay in aisVessels and are only removed from the map. Because
            // these removals are posted after the update batches, they run after them.
            publishAisRemovalsToUiBatched(hiddenMmsis);
        }
    }

    private void publishAisRemovalsToUiBatched(List<String> mmsis) {
        if (uiDataNotifier == null || mmsis == null || mmsis.isEmpty()) {
            return;
        }
        // Copied so the index ranges refer to a list that the caller cannot change later.
        final List<String> copy = new ArrayList<>(mmsis);
        for (int start = 0; start < copy.size(); start += AIS_UI_REMOVAL_BATCH_SIZE) {
            final int from = start;
            final int to = Math.min(start + AIS_UI_REMOVAL_BATCH_SIZE, copy.size());
            uiHandler.post(() -> {
                if (uiDataNotifier == null) {
                    return;
                }
                for (int i = from; i < to; i++) {
                    uiDataNotifier.onAISVesselRemoved(copy.get(i));
                }
            });
        }
    }

    private void onHubLiveEvent(org.json.JSONObject root) {
        String type = root.optString("type", "");
        org.json.JSONObject data = root.optJSONObject("data");
        if ("ownship.update".equals(type) && data != null) {
            long upMs = android.os.SystemClock.uptimeMillis();
            // Logging has its own timestamp, separate from the 400 ms heavy-work gate, and runs at
            // most once per second however often the hub sends ownship updates.
            if (upMs - lastHubOwnshipLogUptimeMs > AIS_LIVE_HEAVY_THROTTLE_MS) {
                lastHubOwnshipLogUptimeMs = upMs;
                double lat = data.optDouble("lat", Double.NaN);
                double lon = data.optDouble("lon", Double.NaN);
                Log.d(TAG, "AIS Hub EVENT ownship.update: lat=" + lat + " lon=" + lon);
            }
        }
        if ("ownship.update".equals(type) && data != null) {
            applyHubOwnshipJson(data);
        } else if ("target.update".equals(type) && data != null) {
            AISVessel v = AisHubJsonMapper.aisVesselFromJson(data);
            if (v != null) {
                mergeAisVesselFromSource(v);
            }
        } else if ("base_station.update".equals(type) && data != null) {
            AISVessel v = AisHubJsonMapper.baseStationFromJson(data);
            if (v != null) {
                mergeAisVesselFromSource(v);
            }
        } else if ("aton.update".equals(type) && data != null) {
            AISNavigationAid aid = com.alvenex.aismap.ble.hub.AisHubJsonMapper.navigationAidFromJson(data);
            if (aid != null) {
                onNavigationAidUpdated(aid);
            }
        } else if ("stats.update".equals(type)) {
            Log.d(TAG, "AIS Hub stats.update: " + root);
        }
    }

    private void applyHubOwnshipJson(org.json.JSONObject o) {
        // While Android is the GPS source, hub ownship data is dropped entirely; it touches
        // neither ownVessel nor the activity time.
        if (settingsManager != null && settingsManager.isGpsFromAndroid()) {
            // Пока активен Android GPS/NMEA, ownship приходит только из Android-источника.
            return;
        }
        // The hub fields are merged into the shared ownVessel in place, so getOwnVessel callers
        // see the change immediately.
        AisHubJsonMapper.mergeVesselOwnship(o, ownVessel);
        markRecentGpsActivity();
        lastHubOwnshipRealtimeMs = android.os.SystemClock.elapsedRealtime();

        final double lat = ownVessel.getLatitude();
        final double lon = ownVessel.getLongitude();
        // The 1e-6 degree threshold is about 0.11 m of latitude. The very first fix always logs
        // because the stored values start as NaN.
        if (Double.isNaN(lastHubOwnshipLat) || Double.isNaN(lastHubOwnshipLon)
                || Math.abs(lat - lastHubOwnshipLat) > 1e-6
                || Math.abs(lon - lastHubOwnshipLon) > 1e-6) {
            lastHubOwnshipLat = lat;
            lastHubOwnshipLon = lon;
            Log.d(
                    TAG,
                    "AIS Hub ownVessel applied: lat="
                            + lat
                            + " lon="
                            + lon
                            + " mode="
                            + settingsManager.getDataMode());
        }

        // The camera updates on every message, before the throttle, so follow mode tracks each hub
        // fix even when path, database and UI work are skipped.
        updateNavigatorCamera();

        long up = android.os.SystemClock.uptimeMillis();
        // With updates every 150 ms after a heavy pass at time t, the updates at t+150 and t+300
        // are skipped and the one at t+450 passes, because its gap is at least 400 ms.
        if (up - lastHubOwnshipHeavyWorkUptimeMs < HUB_OWNSHIP_HEAVY_THROTTLE_MS) {
            return;
        }
        lastHubOwnshipHeavyWorkUptimeMs = up;

        // A path point is added only for a valid fix; the save, compass refresh and listeners run
        // either way. Unlike the Android path, no GPS-quality callback is sent here.
        if (pathController != null && isValidCoordinates(lat, lon)) {
            pathController.addPathPoint(lon, lat, (float) ownVessel.getSpeed());
        }
        dataController.saveVesselPosition(ownVessel);
        updateCompass();
        if (listener != null) {
            listener.onVesselPositionUpdated(ownVessel);
        }
        if (uiDataNotifier != null) {
            uiDataNotifier.onVesselPositionChanged(ownVessel);
        }
    }

    /**
     * Остановка всех контроллеров
     */
    public void stopAllControllers() {
        // Stops every source, including the hub client whatever the BLE setting says. The target
        // and own-ship caches are kept, so a later startAllControllers resumes with them.
        Log.i(TAG, "\u23f9\ufe0f \u041e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u0432\u0441\u0435 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b...");

        // 1. Останавливаем NMEA источники
        nmeaController.stopAndroidNMEAListener();
        nmeaController.stopGPSLocationListener();

        // 2. Останавливаем сетевые контроллеры
        networkController.stopUDPListener();

        // 3. Останавливаем компас
        compassController.stopCompass();

        // 4. Останавливаем очистку БД
        dataController.stopDatabaseCleanup();

        if (aisHubGattClient != null) {
            aisHubGattClient.stop();
        }

        Log.i(TAG, "\u2705 \u0412\u0441\u0435 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b");
    }

    /**
     * Применение настроек ко всем контроллерам
     */
    public void applySettings() {

        // Применяем настройки к NMEA контроллеру
        String dataMode = settingsManager.getDataMode();
        // Each setting is pushed to its controller. restartDataControllers then stops and restarts
        // the Android listeners so the new data mode takes effect.
        nmeaController.setDataMode(dataMode);

        // Применяем настройки к сетевому контроллеру
        boolean udpEnabled = settingsManager.isUDPEnabled();
        networkController.setUDPEnabled(udpEnabled);

        int udpPort = settingsManager.getUDPPort();
        networkController.setUDPPort(udpPort);

        // BLE is reconfigured before the start/stop check so a changed MAC or battery flag is in
        // place when the client starts.
        configureBleFromSettings();
        tryStartBleIfEnabled();

        // Применяем настройки к контроллеру уведомлений
        boolean notificationsEnabled = settingsManager.areNotificationsEnabled();
        notificationController.setNotificationsEnabled(notificationsEnabled);

        // Перезапускаем контроллеры данных с новыми настройками
        restartDataControllers();

        Log.i(TAG, "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u044b \u043a\u043e \u0432\u0441\u0435\u043c \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u0430\u043c");
    }

    /**
     * Перезапуск Android NMEA контроллеров
     */
    private void restartDataControllers() {
        Log.i(TAG, "\ud83d\udd04 \u041f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b \u0434\u0430\u043d\u043d\u044b\u0445...");

        // 1. Останавливаем все данные NMEA контроллеры
        nmeaController.stopAndroidNMEAListener();
        nmeaController.stopGPSLocationListener();

        // 2. Запускаем контроллеры согласно текущим настройкам
        startControllersBasedOnSettings();

        Log.i(TAG, "\u2705 \u041a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u044b \u0434\u0430\u043d\u043d\u044b\u0445 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0449\u0435\u043d\u044b");
    }

    // ================= NMEAControllerListener =================

    @Override
    public void onGPSLocationUpdated(Vessel vessel) {
        // In hub mode, Android fixes are ignored so that two sources never write ownVessel at
        // once.
        if (settingsManager != null && settingsManager.isGpsFromHub()) {
            // Пока активен BLE Hub, ownship строится только из Hub источника.
            return;
        }
        if (vessel == null) return;

        if (ownVessel != null) {
            // Обновляем данные судна (coords/speed/accuracy/quality)
            if (vessel.getLatitude() != 0.0 || vessel.getLongitude() != 0.0) {
                ownVessel.setLatitude(vessel.getLatitude());
                ownVessel.setLongitude(vessel.getLongitude());
            }
            // A negative speed, NaN course, accuracy of zero or less, fixTime of 0 or null quality
            // each count as not reported, and the previous value is kept.
            if (vessel.getSpeed() >= 0.0) ownVessel.setSpeed(vessel.getSpeed());
            if (!Double.isNaN(vessel.getCourse())) ownVessel.setCourse(vessel.getCourse());

            if (vessel.getAccuracy() > 0.0f) ownVessel.setAccuracy(vessel.getAccuracy());
            if (vessel.getFixTime() != 0L) ownVessel.setFixTime(vessel.getFixTime());
            if (vessel.getFixQuality() != null) ownVessel.setFixQuality(vessel.getFixQuality());

            // Спутники обновляем всегда.
            ownVessel.setSatellites(vessel.getSatellites());
            ownVessel.setActiveSatellites(vessel.getActiveSatellites());

            markRecentGpsActivity();
            updateNavigatorCamera();

            // The point comes from ownVessel after the merge, so a fix without coordinates still
            // offers the last known position to the path controller.
            if (pathController != null) {
                if (isValidCoordinates(ownVessel.getLatitude(), ownVessel.getLongitude())) {
                    pathController.addPathPoint(ownVessel.getLongitude(), ownVessel.getLatitude(), (float) ownVessel.getSpeed());
                }
            }

            // Every accepted fix is saved and published with no throttle, unlike hub ownship
            // updates. The listener receives both the position callback and the quality callback.
            dataController.saveVesselPosition(ownVessel);
            updateCompass();

            if (listener != null) {
                listener.onVesselPositionUpdated(ownVessel);
                listener.onGPSQualityUpdated(ownVessel);
            }
            if (uiDataNotifier != null) {
                uiDataNotifier.onVesselPositionChanged(ownVessel);
            }
        }
    }

    @Override
    public void onVesselUpdated(Vessel vessel) {
        if (settingsManager != null && settingsManager.isGpsFromHub()) {
            // Пока активен BLE Hub, ownship строится только из Hub источника.
            return;
        }

        // Обновляем данные судна
        if (vessel.getLatitude() != 0.0 && vessel.getLongitude() != 0.0) {
            ownVessel.setLatitude(vessel.getLatitude());
            ownVessel.setLongitude(vessel.getLongitude());

            // Добавляем точку на путь
            if (pathController != null) {
                pathController.addPathPoint(vessel.getLongitude(), vessel.getLatitude(), (float) vessel.getSpeed());
            }
        }

        // These fields are copied as received, with no checks, so a zero or NaN in the incoming
        // vessel replaces the previous value.
        ownVessel.setCourse(vessel.getCourse());
        ownVessel.setSpeed(vessel.getSpeed());
        ownVessel.setSatellites(vessel.getSatellites());
        ownVessel.setActiveSatellites(vessel.getActiveSatellites());
        ownVessel.setAltitude(vessel.getAltitude());
        ownVessel.setFixQuality(vessel.getFixQuality());
        ownVessel.setAccuracy(vessel.getAccuracy());
        ownVessel.setFixTime(vessel.getFixTime());
        ownVessel.setFixTimeNmea(vessel.getFixTimeNmea());


        updateCompass();
        updateNavigatorCamera();
        dataController.saveVesselPosition(ownVessel);

        if (listener != null) {
            listener.onVesselPositionUpdated(ownVessel);
        }
        if (uiDataNotifier != null) {
            uiDataNotifier.onVesselPositionChanged(ownVessel);
        }
    }

    @Override
    public void onDOPUpdated(double pdop, double hdop, double vdop) {
        ownVessel.setPdop(pdop);
        ownVessel.setHdop(hdop);
        ownVessel.setVdop(vdop);

        // Обновляем точность на основе HDOP
        if (hdop > 0.0) {
            ownVessel.setAccuracy((float)(hdop * 5.0)); // Примерная формула
        }


        if (listener != null) {
            listener.onGPSQualityUpdated(ownVessel);
        }
    }

    @Override
    public void onAISVesselUpdated(AISVessel vessel) {
        // NMEA targets share one merge path with hub targets.
        mergeAisVesselFromSource(vessel);
    }

    /**
     * Общее обновление цели AIS из NMEA-потока и из AIS Hub (выборка + live).
     */
    public void mergeAisVesselFromSource(AISVessel vessel) {
        // Targets without an MMSI cannot be keyed and are dropped before the activity time is set.
        if (vessel == null || vessel.getMmsi() == null) {
            return;
        }

        markRecentAisActivity();

        AISVessel existingVessel = findAISVesselByMMSI(vessel.getMmsi());

        AISVessel appliedVessel;
        if (existingVessel != null) {
            // The user is notified only when the incoming safety text differs from the stored one.
            // Text "A" after "A" is silent, while "B" after null or "A" notifies. An empty or
            // missing incoming text keeps the stored one.
            if (vessel.getLastSafetyMessage() != null && !vessel.getLastSafetyMessage().isEmpty()) {
                String prev = existingVessel.getLastSafetyMessage();
                String curr = vessel.getLastSafetyMessage();
                if (prev == null || !prev.equals(curr)) {
                    notificationController.notifySafetyMessage(vessel.getMmsi(), curr);
                }
                existingVessel.setLastSafetyMessage(curr);
            }
            // Position, course and speed are applied together and only for a valid position, so a
            // report without a position keeps the old track values.
            if (isValidCoordinates(vessel.getLatitude(), vessel.getLongitude())) {
                existingVessel.updatePosition(vessel.getLatitude(), vessel.getLongitude(), vessel.getCourse(), vessel.getSpeed());
            }
            mergeAisVesselDetails(existingVessel, vessel);
            // Updates to known targets are saved and sent to the UI one by one, without batching
            // or the range filter used by publishAisVesselsToUiBatched.
            dataController.saveAISVessel(existingVessel);
            if (uiDataNotifier != null) {
                uiDataNotifier.onAISVesselChanged(existingVessel);
            }
            appliedVessel = existingVessel;
        } else {
            // A new target is cached as the object passed in, so later merges change that same
            // instance.
            synchronized (aisVessels) {
                aisVessels.put(vessel.getMmsi(), vessel);
            }
            if (vessel.getLastSafetyMessage() != null && !vessel.getLastSafetyMessage().isEmpty()) {
                notificationController.notifySafetyMessage(vessel.getMmsi(), vessel.getLastSafetyMessage());
            }
            notificationController.notifyNewAISTarget();
            dataController.saveAISVessel(vessel);
            if (uiDataNotifier != null) {
                uiDataNotifier.onAISVesselChanged(vessel);
            }
            appliedVessel = vessel;
        }

        // Runs for both new and known targets, under the shared one-second gate.
        maybeDoAisHeavyWork(appliedVessel);
    }

    /**
     * A field is overwritten only when the source carries a value: non-empty strings, positive IMO
     * and dimensions, non-NaN heading and rate of turn, non-null ETA and update time, and nonzero
     * signal strength. A position-only report therefore keeps the name and dimensions.
     * positionAccuracy is a plain boolean and is always copied.
     */
    private void mergeAisVesselDetails(AISVessel target, AISVessel source) {
        if (target == null || source == null) {
            return;
        }
        if (source.getVesselName() != null && !source.getVesselName().isEmpty()) {
            target.setVesselName(source.getVesselName());
        }
        if (source.getCallSign() != null && !source.getCallSign().isEmpty()) {
            target.setCallSign(source.getCallSign());
        }
        if (source.getImo() > 0) {
            target.setImo(source.getImo());
        }
        if (source.getVesselType() != null && !source.getVesselType().isEmpty()) {
            target.setVesselType(source.getVesselType());
        }
        if (source.getVesselClass() != null && !source.getVesselClass().isEmpty()) {
            target.setVesselClass(source.getVesselClass());
        }
        if (!Double.isNaN(source.getHeading())) {
            target.setHeading(source.getHeading());
        }
        if (!Double.isNaN(source.getRateOfTurn())) {
            target.setRateOfTurn(source.getRateOfTurn());
        }
        if (source.getLength() > 0) {
            target.setLength(source.getLength());
        }
        if (source.getWidth() > 0) {
            target.setWidth(source.getWidth());
        }
        if (source.getDraft() > 0) {
            target.setDraft(source.getDraft());
        }
        if (source.getDestination() != null && !source.getDestination().isEmpty()) {
            target.setDestination(source.getDestination());
        }
        if (source.getEta() != null) {
            target.setEta(source.getEta());
        }
        if (source.getSignalStrength() != 0) {
            target.setSignalStrength(source.getSignalStrength());
        }
        if (source.getNavigationalStatus() != null && !source.getNavigationalStatus().isEmpty()) {
            target.setNavigationalStatus(source.getNavigationalStatus());
        }
        if (source.getVendorId() != null && !source.getVendorId().isEmpty()) {
            target.setVendorId(source.getVendorId());
        }
        target.setPositionAccuracy(source.isPositionAccuracy());
        if (source.getLastUpdate() != null) {
            target.setLastUpdate(source.getLastUpdate());
        }
    }

    private void maybeDoAisHeavyWork(AISVessel vessel) {
        long up = android.os.SystemClock.uptimeMillis();
        // Uses a strict comparison, so work exactly 1000 ms after the last pass is done. For
        // example, target A at 0 ms gets work, B at 400 ms is skipped, and A at 1000 ms passes.
        if (up - lastAisHeavyWorkUptimeMs < AIS_LIVE_HEAVY_THROTTLE_MS) {
            return;
        }
        lastAisHeavyWorkUptimeMs = up;
        addAISVesselPathPoint(vessel);
        updateCompass();
    }

    @Override
    public void onNavigationAidUpdated(AISNavigationAid navigationAid) {
        if (navigationAid == null || navigationAid.getMmsi() == null) {
            return;
        }

        markRecentAisActivity();

        // Проверяем, существует ли уже такой навигационный знак
        AISNavigationAid existingAid = findNavigationAidByMMSI(navigationAid.getMmsi());

        // Unlike mergeAisVesselDetails, every field of an existing aid is replaced as received,
        // including empty names and zero dimensions. Its position is updated without a validity
        // check.
        if (existingAid != null) {
            // Обновляем существующий навигационный знак
            existingAid.updatePosition(
                    navigationAid.getLatitude(),
                    navigationAid.getLongitude()
            );
            existingAid.setAidName(navigationAid.getAidName());
            existingAid.setAidType(navigationAid.getAidType());
            existingAid.setLength(navigationAid.getLength());
            existingAid.setWidth(navigationAid.getWidth());
            existingAid.setDraft(navigationAid.getDraft());
            existingAid.setPositionAccuracy(navigationAid.isPositionAccuracy());
            existingAid.setOffPositionIndicator(navigationAid.isOffPositionIndicator());
            existingAid.setRaimFlag(navigationAid.isRaimFlag());
            existingAid.setLastUpdate(navigationAid.getLastUpdate());

            dataController.saveNavigationAid(existingAid);
            if (uiDataNotifier != null) {
                // The map receives a new temporary AISVessel on each update, keyed by the aid's
                // MMSI, so it replaces the previous marker data.
                uiDataNotifier.onAISVesselChanged(createTempVesselFromNavigationAid(existingAid));
            }
        } else {
            // Добавляем новый навигационный знак
            synchronized (navigationAids) {
                navigationAids.put(navigationAid.getMmsi(), navigationAid);
            }
            // New aids are saved and drawn, but no new-target notification is sent as there is for
            // new vessels.
            dataController.saveNavigationAid(navigationAid);
            if (uiDataNotifier != null) {
                uiDataNotifier.onAISVesselChanged(createTempVesselFromNavigationAid(navigationAid));
            }
        }

        // Логируем обновление навигационного знака
        Log.d(TAG, "\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0439 \u0437\u043d\u0430\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d: " + navigationAid.getMmsi() + " (" + navigationAid.getAidName() + ")");
    }

    @Override
    public void onParseError(String error) {
        Log.e(TAG, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0430\u0440\u0441\u0438\u043d\u0433\u0430 NMEA: " + error);
    }

    // ================= NetworkControllerListener =================

    @Override
    public void onDataReceived(String data, String source, int port) {
        // Message ages are updated from the raw text before parsing, so they advance even when the
        // parser rejects the sentence.
        updateLastMessageAgesFromRaw(data);
        // Передаем данные на обработку в NMEA контроллер
        nmeaController.parseNMEAMessage(data);
    }

    @Override
    public void onUDPError(String error) {
        // UDP failures reach the user as connection-error notifications as well as the log.
        Log.e(TAG, "UDP \u043e\u0448\u0438\u0431\u043a\u0430: " + error);
        // Уведомляем пользователя об ошибке подключения
        notificationController.notifyConnectionError(error);
    }

    // ================= DataControllerListener =================

    @Override
    public void onDataRestored(Vessel vessel, List<AISVessel> aisVesselList,
                               List<AISNavigationAid> navigationAidList) {
        // Восстанавливаем данные AIS судов
        if (aisVesselList != null) {
            // A non-null list fills in only MMSIs not already cached, so targets that arrived live
            // before the restore are kept; a null list leaves the cache as it is.
            // Entries without an MMSI are dropped. The UI is told below.
            synchronized (aisVessels) {
                for (AISVessel aisVessel : aisVesselList) {
                    if (aisVessel.getMmsi() != null && !aisVessels.containsKey(aisVessel.getMmsi())) {
                        aisVessels.put(aisVessel.getMmsi(), aisVessel);
                    }
                }
            }
        }

        // Восстанавливаем данные навигационных знаков
        if (navigationAidList != null) {
            synchronized (navigationAids) {
                for (AISNavigationAid aid : navigationAidList) {
                    if (aid.getMmsi() != null && !navigationAids.containsKey(aid.getMmsi())) {
                        navigationAids.put(aid.getMmsi(), aid);
                    }
                }
            }
        }

        // НЕ восстанавливаем данные собственного судна (ownVessel)

        // The restored targets go to the map as on a new map interface.
        restoreMapStateOnNewInterface();

        Log.i(TAG, "\u0414\u0430\u043d\u043d\u044b\u0435 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b \u0438\u0437 \u0411\u0414: " +
                (aisVesselList != null ? aisVesselList.size() : 0) + " \u0441\u0443\u0434\u043e\u0432, " +
                (navigationAidList != null ? navigationAidList.size() : 0) + " \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0445 \u0437\u043d\u0430\u043a\u043e\u0432 " +
                "(\u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b ownVessel \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u044b)");
    }

    @Override
    public void onDataSaved(String dataType, boolean success) {
        Log.d(TAG, "\u0414\u0430\u043d\u043d\u044b\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b: " + dataType + " = " + success);
    }

    @Override
    public void onDataCleaned(int removedCount) {
        Log.i(TAG, "\u041e\u0447\u0438\u0449\u0435\u043d\u043e " + removedCount + " \u0443\u0441\u0442\u0430\u0440\u0435\u0432\u0448\u0438\u0445 \u0437\u0430\u043f\u0438\u0441\u0435\u0439 \u0438\u0437 \u0411\u0414");
    }

    // ================= NotificationControllerListener =================

    @Override
    public void onNotificationShown(String type, String message) {
        Log.d(TAG, "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043e: " + type + " - " + message);
    }

    @Override
    public void onNotificationError(String error) {
        Log.e(TAG, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f: " + error);
    }

    // ================= CompassControllerListener =================

    @Override
    public void onCompassChanged(float magneticBearing) {

        // Обновляем магнитный компас собственного судна
        if (ownVessel != null) {
            // The magnetic bearing is stored on ownVessel. The listener is then called directly,
            // not through uiHandler as in updateCompass, with a fresh 10 km target list for each
            // reading.
            ownVessel.setMagneticCompass(magneticBearing);
        }

        if (listener != null) {
            // Получаем AIS суда в радиусе для передачи в Service
            List<AISVessel> nearbyVessels = getNearbyVessels();
            listener.onUpdateCompass(magneticBearing, nearbyVessels);
        }
    }

    @Override
    public void onCompassError(String error) {
        Log.e(TAG, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043a\u043e\u043c\u043f\u0430\u0441\u0430: " + error);
    }

    // ==================== MarkerClickListener Implementation ====================

    /**
     * Обработчик клика по маркеру собственного судна
     */
    @Override
    public void onOwnVesselClick(Vessel vessel) {
        Log.i(TAG, "\u041a\u043b\u0438\u043a \u043f\u043e \u043d\u0430\u0448\u0435\u043c\u0443 \u0441\u0443\u0434\u043d\u0443: " + vessel);

        // Показываем bottom sheet через listener
        if (listener != null) {
            listener.onShowOwnVesselBottomSheet();
        }
    }

    /**
     * Обработчик клика по маркеру AIS судна
     */
    @Override
    public void onAISVesselClick(AISVessel vessel) {
        Log.i(TAG, "\u041a\u043b\u0438\u043a \u043f\u043e AIS \u0441\u0443\u0434\u043d\u0443: " + vessel);

        // Показываем информацию о судне через listener
        if (listener != null) {
            listener.onShowAISVesselInfo(vessel);
        }
    }

    @Override
    public void onMapInterfaceChanged(MapInterface oldMapInterface, MapInterface newMapInterface) {
        Log.i(TAG, "\ud83d\udd04 MapInterface \u0438\u0437\u043c\u0435\u043d\u0435\u043d \u0432 MapController");

        // Обновляем MarkerClickListener для нового MapInterface
        if (newMapInterface != null) {
            // Marker click listeners belong to each interface, so a new map must be given this
            // coordinator again. The camera is then repointed and every cached marker is redrawn.
            newMapInterface.setMarkerClickListener(this);
            Log.i(TAG, "MarkerClickListener \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043d\u0430 \u043d\u043e\u0432\u0443\u044e \u043a\u0430\u0440\u0442\u0443");
            syncNavigatorMapInterface();
            updateNavigatorCamera();

            // Восстанавливаем состояние карты
            restoreMapStateOnNewInterface();
        }
    }

    /**
     * Восстанавливает состояние карты на новом MapInterface
     */
    private void restoreMapStateOnNewInterface() {
        // Both are needed: the map controller shows that a map exists, and the notifier is the
        // only route to draw markers.
        if (mapController == null || uiDataNotifier == null) {
            Log.w(TAG, "\u26a0\ufe0f \u041d\u0435\u043b\u044c\u0437\u044f \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435: mapController=" +
                    (mapController != null) + ", uiDataNotifier=" + (uiDataNotifier != null));
            return;
        }

        Log.i(TAG, "\ud83d\udd04 \u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u044f \u043a\u0430\u0440\u0442\u044b \u043d\u0430 \u043d\u043e\u0432\u043e\u043c MapInterface");

        // Восстанавливаем маркер нашего судна
        if (ownVessel != null &&
                ownVessel.getLatitude() != 0.0 && ownVessel.getLongitude() != 0.0) {
            Log.i(TAG, "\ud83d\udccd \u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u043f\u043e\u0437\u0438\u0446\u0438\u044e \u0441\u0443\u0434\u043d\u0430: " +
                    ownVessel.getLatitude() + "," + ownVessel.getLongitude());
            uiDataNotifier.onVesselPositionChanged(ownVessel);
        }

        // Восстанавливаем маркеры AIS судов
        if (aisVessels != null && !aisVessels.isEmpty()) {
            List<AISVessel> vesselsToRestore;
            synchronized (aisVessels) {
                // Values are copied under the lock and published outside it, so the main-thread
                // posts never need the lock. The range filter applies as it does for live data.
                vesselsToRestore = new ArrayList<>(aisVessels.values());
            }
            Log.i(TAG, "\ud83d\udea2 \u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c " + vesselsToRestore.size() + " AIS \u0441\u0443\u0434\u043e\u0432");
            publishAisVesselsToUiBatched(vesselsToRestore);
        }

        // Восстанавливаем маркеры навигационных знаков
        if (navigationAids != null && !navigationAids.isEmpty()) {
            // Aids are converted to AISVessel copies while the lock is held, then published like
            // vessels.
            List<AISVessel> aidsToRestore = new ArrayList<>();
            synchronized (navigationAids) {
                for (AISNavigationAid aid : navigationAids.values()) {
                    aidsToRestore.add(createTempVesselFromNavigationAid(aid));
                }
            }
            Log.i(TAG, "\ud83d\udd17 \u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c " + aidsToRestore.size() + " \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0445 \u0437\u043d\u0430\u043a\u043e\u0432");
            publishAisVesselsToUiBatched(aidsToRestore);
        }

        Log.i(TAG, "\u2705 \u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043a\u0430\u0440\u0442\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e");
    }

    // ================= Поиск целей по MMSI =================

    /**
     * Найти судно по MMSI
     */
    private AISVessel findAISVesselByMMSI(String mmsi) {
        // A null MMSI returns null without taking the lock.
        if (mmsi == null) return null;
        synchronized (aisVessels) {
            return aisVessels.get(mmsi);
        }
    }

    /**
     * Найти навигационный знак по MMSI
     */
    private AISNavigationAid findNavigationAidByMMSI(String mmsi) {
        if (mmsi == null) return null;
        synchronized (navigationAids) {
            return navigationAids.get(mmsi);
        }
    }

    /**
     * Создает временный AISVessel из AISNavigationAid для отображения на карте
     */
    private AISVessel createTempVesselFromNavigationAid(AISNavigationAid navigationAid) {
        // Builds a fresh object on each call, so changes to it never reach the cached aid. The
        // destination text carries the type and flags; with both flags set it ends with " - Off
        // Position - RAIM Active" in that order.
        AISVessel tempVessel = new AISVessel(navigationAid.getMmsi());

        // Основные параметры
        tempVessel.setLatitude(navigationAid.getLatitude());
        tempVessel.setLongitude(navigationAid.getLongitude());

        // Название как основное
        tempVessel.setVesselName(navigationAid.getAidName());
        tempVessel.setVesselClass("Navigation Aid");  // Универсальная категория
        tempVessel.setVesselType(navigationAid.getAidTypeDescription());

        // Габариты
        tempVessel.setLength(navigationAid.getLength());
        tempVessel.setWidth(navigationAid.getWidth());
        tempVessel.setDraft(navigationAid.getDraft());

        // Статус позиции
        tempVessel.setPositionAccuracy(navigationAid.isPositionAccuracy());

        // Время обновления
        tempVessel.setLastUpdate(navigationAid.getLastUpdate());

        // Тип знака и флаги в поле назначения
        tempVessel.setDestination("Type: " + navigationAid.getAidType() + " (" + navigationAid.getAidTypeDescription() + ")");

        if (navigationAid.isOffPositionIndicator()) {
            tempVessel.setDestination(tempVessel.getDestination() + " - Off Position");
        }

        if (navigationAid.isRaimFlag()) {
            tempVessel.setDestination(tempVessel.getDestination() + " - RAIM Active");
        }

        return tempVessel;
    }

    /**
     * Получить AIS суда в радиусе от собственного судна
     */
    private List<AISVessel> getNearbyVessels() {
        // Uses a fixed 10 km radius from ownVessel, independent of the configured range filter.
        // Called under the aisVessels lock for each compass update.
        List<AISVessel> nearby = new ArrayList<>();
        double maxDistance = 10000.0; // 10 км

        synchronized (aisVessels) {
            for (AISVessel vessel : aisVessels.values()) {
                double distance = GeoUtils.calculateDistance(ownVessel, vessel);
                if (distance <= maxDistance) {
                    nearby.add(vessel);
                }
            }
        }
        return nearby;
    }

    /**
     * AIS цель с дистанцией/пеленгом и CPA/TCPA (для списка "Опасность").
     */
    public static final class DangerEntry {
        /**
         * Immutable result row. When cpaValid is false, cpaMeters and tcpaMinutes are NaN, as set
         * by the short constructor.
         */
        public final AISVessel vessel;
        public final double distanceMeters;
        public final double bearingDegrees;
        public final boolean cpaValid;
        public final double cpaMeters;
        public final double tcpaMinutes;

        public DangerEntry(AISVessel vessel, double distanceMeters, double bearingDegrees) {
            this(vessel, distanceMeters, bearingDegrees, false, Double.NaN, Double.NaN);
        }

        public DangerEntry(AISVessel vessel,
                           double distanceMeters,
                           double bearingDegrees,
                           boolean cpaValid,
                           double cpaMeters,
                           double tcpaMinutes) {
            this.vessel = vessel;
            this.distanceMeters = distanceMeters;
            this.bearingDegrees = bearingDegrees;
            this.cpaValid = cpaValid;
            this.cpaMeters = cpaMeters;
            this.tcpaMinutes = tcpaMinutes;
        }
    }

    /**
     * Список целей для отображения под кнопкой "Опасность": отсортирован по дистанции.
     * Дистанция и пеленг считаются от координат собственного судна.
     *
     * @param maxRadiusM фильтр по радиусу от объекта
     * @param maxCount сколько ближайших вернуть
     */
    public List<DangerEntry> getDangerTargets(double maxRadiusM, int maxCount) {
        List<DangerEntry> out = new ArrayList<>();
        // The result is empty for a radius of zero or less or NaN, or when own ship is missing or
        // has an invalid position.
        if (!(maxRadiusM > 0)) {
            return out;
        }
        if (ownVessel == null) {
            return out;
        }
        double oLat = ownVessel.getLatitude();
        double oLng = ownVessel.getLongitude();
        if (!GeoUtils.isValidCoordinates(oLat, oLng)) {
            return out;
        }

        // Own speed, course and heading are read once and reused for every target's CPA.
        final double ownSpeedKn = ownVessel.getSpeed();
        final double ownCogDeg = ownVessel.getCourse();
        final double ownHeadingDeg = ownVessel.getHeading();

        synchronized (aisVessels) {
            for (AISVessel v : aisVessels.values()) {
                if (v == null) {
                    continue;
                }
                double tLat = v.getLatitude();
                double tLng = v.getLongitude();
                if (!GeoUtils.isValidCoordinates(tLat, tLng)) {
                    continue;
                }
                // Targets without a valid position are skipped. For each target within the radius,
                // the bearing and a CPA/TCPA estimate from RangeMath are added, and the CPA fields
                // are filled only when that estimate is valid.
                double d = GeoUtils.calculateDistance(oLat, oLng, tLat, tLng);
                if (d <= maxRadiusM) {
                    double bearing = GeoUtils.calculateBearing(oLat, oLng, tLat, tLng);
                    RangeMath.CpaResult cpa = RangeMath.calculateCpa(
                            oLat, oLng, ownSpeedKn, ownCogDeg, ownHeadingDeg,
                            tLat, tLng, v.getSpeed(), v.getCourse(), v.getHeading()
                    );
                    if (cpa.valid) {
                        out.add(new DangerEntry(v, d, bearing, true, cpa.cpaMeters, cpa.tcpaMinutes));
                    } else {
                        out.add(new DangerEntry(v, d, bearing));
                    }
                }
            }
        }

        // Сортировка: по дистанции
        Collections.sort(out, (a, b) -> Double.compare(a.distanceMeters, b.distanceMeters));

        // A maxCount of zero or less means no cap. For example, with a 2000 m radius and targets
        // at 500, 1500 and 2500 m, the list is [500, 1500], and maxCount 1 leaves [500]. The
        // sublist is copied so the result does not depend on the full list.
        if (maxCount > 0 && out.size() > maxCount) {
            return new ArrayList<>(out.subList(0, maxCount));
        }
        return out;
    }

    public Vessel getOwnVesselSnapshot() {
        // Returns the live ownVessel instance, the same as getOwnVessel, not a copy.
        return ownVessel;
    }

    /**
     * COG and the nearby list are computed on the calling thread and delivered later on the main
     * thread. The list is new, but the vessel objects in it are shared with the cache. Nothing is
     * computed when no listener is set.
     */
    private void updateCompass() {
        if (listener != null) {
            float COG = (float) (ownVessel.getCourse());
            List<AISVessel> nearbyVessels = getNearbyVessels();
            uiHandler.post(() -> listener.onUpdateCompass(COG, nearbyVessels));
        }
    }

    /**
     * Добавить точку пути для AIS судна
     */
    private void addAISVesselPathPoint(AISVessel vessel) {
        // Targets without an MMSI or a valid position get no track point.
        if (vessel == null || vessel.getMmsi() == null) return;
        
        // Проверяем валидность координат AIS судна
        if (!isValidCoordinates(vessel.getLatitude(), vessel.getLongitude())) {
            return;
        }
        
        String mmsi = vessel.getMmsi();
        VesselPathController aisPathController = aisPathControllers.get(mmsi);
        
        // Создаем PathController для нового AIS судна
        if (aisPathController == null) {
            // Проверяем лимит создаваемых контроллеров
            if (aisPathControllers.size() >= 20) {
                // Once 20 tracks exist, further targets get no track until the map is cleared by a
                // snapshot begin or clearAISVessels.
                Log.w(TAG, "\u0414\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442\u043e \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e AIS \u0442\u0440\u0435\u043a\u0435\u0440\u043e\u0432 (20), \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u0435\u043c \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u0434\u043b\u044f " + mmsi);
                return;
            }
            
            aisPathController = new VesselPathController(context, settingsManager, mmsi);
            aisPathControllers.put(mmsi, aisPathController);
            Log.d(TAG, "\u0421\u043e\u0437\u0434\u0430\u043d VesselPathController \u0434\u043b\u044f AIS \u0441\u0443\u0434\u043d\u0430 " + mmsi + " (\u0432\u0441\u0435\u0433\u043e \u0442\u0440\u0435\u043a\u0435\u0440\u043e\u0432: " + aisPathControllers.size() + ")");
        }
        
        // Добавляем точку пути
        boolean pointAdded = aisPathController.addPathPoint(
            vessel.getLongitude(), 
            vessel.getLatitude(), 
            (float) vessel.getSpeed()
        );
        
        // The UI is told only when the path controller accepted the point.
        if (pointAdded) {
            Log.d(TAG, "\u0422\u043e\u0447\u043a\u0430 \u043f\u0443\u0442\u0438 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430 \u0434\u043b\u044f AIS " + mmsi + ": " + aisPathController.getPathPointsCount() + " \u0442\u043e\u0447\u0435\u043a");
            
            // Уведомляем UI о изменении пути
            if (uiDataNotifier != null) {
                uiDataNotifier.onVesselPathChanged(mmsi);
            }
        }
    }

    /**
     * Проверить валидность координат
     */
    private boolean isValidCoordinates(double latitude, double longitude) {
        // Проверяем, что координаты не равны нулю
        if (latitude == 0.0 && longitude == 0.0) {
            // Exact (0, 0) counts as no fix, but a single zero such as (0.0, 12.3) passes. The
            // range bounds are inclusive, so 90 and 180 are accepted.
            return false;
        }
        
        // Проверяем, что координаты не равны 91,181 (обычно означает ошибку)
        if (latitude == 91.0 && longitude == 181.0) {
            return false;
        }
        
        // Проверяем, что координаты находятся в пределах допустимых значений
        if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) {
            return false;
        }
        
        return true;
    }

    public Vessel getOwnVessel() {
        return ownVessel;
    }

    /**
     * Установить координаты собственного судна, полученные от системы локации устройства.
     * Эти координаты НЕ сохраняются в БД.
     */
    public void seedOwnVesselFromDeviceLocation(double lat, double lon) {
        // Invalid input is logged and ignored. ownVessel is created if it is missing.
        if (!isValidCoordinates(lat, lon)) {
            Log.w(TAG, "seedOwnVesselFromDeviceLocation: \u043d\u0435\u0432\u0430\u043b\u0438\u0434\u043d\u044b\u0435 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b: " + lat + "," + lon);
            return;
        }
        if (ownVessel == null) {
            ownVessel = new Vessel();
        }
        ownVessel.setLatitude(lat);
        ownVessel.setLongitude(lon);
        // The fix time is set from the wall clock. Unlike the listener paths, this does not save
        // to the database, mark GPS activity or refresh the compass.
        ownVessel.setFixTime(System.currentTimeMillis());

        // Добавляем точку на путь (как при обычном обновлении)
        if (pathController != null) {
            pathController.addPathPoint(lon, lat, (float) ownVessel.getSpeed());
        }

        if (listener != null) {
            listener.onVesselPositionUpdated(ownVessel);
        }
        if (uiDataNotifier != null) {
            uiDataNotifier.onVesselPositionChanged(ownVessel);
        }
        Log.i(TAG, "ownVessel \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u043d \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u0430\u043c\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430: " + lat + "," + lon);
    }

    public List<AISVessel> getAISVessels() {
        synchronized (aisVessels) {
            // Shallow copy taken under the lock. Callers can iterate it freely, but the vessels in
            // it are the cached instances.
            return new ArrayList<>(aisVessels.values());
        }
    }

    public List<AISNavigationAid> getNavigationAids() {
        synchronized (navigationAids) {
            return new ArrayList<>(navigationAids.values());
        }
    }

    public VesselPathController getPathController() {
        return pathController;
    }

    /**
     * Получение экземпляра VesselPathController для конкретного AIS судна
     */
    public VesselPathController getAISVesselPathController(String mmsi) {
        // Returns null when a target has no track yet, was refused by the 20-track cap, or was
        // cleared.
        return aisPathControllers.get(mmsi);
    }

    /**
     * Получение статуса настроек для отображения
     */
    public String getSettingsStatus() {
        // Builds a multi-line status: NMEA listener states, then the network, compass and
        // notification controllers' own status strings.
        return String.format(
                "NMEA: Android=%s, GPS=%s\nNetwork: %s\nCompass: %s\nNotifications: %s",
                nmeaController.isAndroidNMEAListenerActive() ? "\u0432\u043a\u043b\u044e\u0447\u0435\u043d" : "\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d",
                nmeaController.isGPSLocationListenerActive() ? "\u0432\u043a\u043b\u044e\u0447\u0435\u043d" : "\u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d",
                networkController.getNetworkStatus(),
                compassController.getCompassStatus(),
                notificationController.getNotificationStatus()
        );
    }

    /**
     * Секунды с последнего GPS-сообщения, или -1, если их ещё не было.
     */
    public int getSecondsSinceLastGPSMessage() {
        // Returns -1 before the first GPS message and clamps a negative difference to 0. Integer
        // division rounds down, so 2999 ms gives 2.
        if (lastGPSMessageRealtimeMs <= 0) {
            return -1;
        }
        long diff = SystemClock.elapsedRealtime() - lastGPSMessageRealtimeMs;
        if (diff < 0) {
            return 0;
        }
        return (int) (diff / 1000);
    }

    /**
     * Секунды с последнего AIS-сообщения, или -1, если их ещё не было.
     */
    public int getSecondsSinceLastAISMessage() {
        if (lastAISMessageRealtimeMs <= 0) {
            return -1;
        }
        long diff = SystemClock.elapsedRealtime() - lastAISMessageRealtimeMs;
        if (diff < 0) {
            return 0;
        }
        // Same rules as the GPS age: -1 before any AIS message, and whole seconds rounded down.
        return (int) (diff / 1000L);
    }

    /**
     * Последний полученный RSSI по BLE (dBm) или null, если notify ещё не пришёл.
     * Важно: это NOTIFY-значения, а не таймаут уровня.
     */
    public Integer getLastBleRssi() {
        return lastBleRssi;
    }

    /**
     * Последний полученный заряд батареи по BLE (%) или null, если notify ещё не пришёл/чтение выключено.
     */
    public Integer getLastBleBattery() {
        return lastBleBattery;
    }

    /**
     * Связь с BLE Hub потеряна: BLE включён, устройство выбрано, клиент запущен, но GATT не подключён.
     */
    public boolean isBleHubLinkLost() {
        // Reports loss only when BLE is enabled, a non-blank MAC is set, and the client exists and
        // is running but not connected. A client stopped by settings is never reported as lost.
        if (!settingsManager.isBLEEnabled()) {
            return false;
        }
        String mac = settingsManager.getBLEDeviceMac();
        if (mac == null || mac.trim().isEmpty()) {
            return false;
        }
        if (aisHubGattClient == null) {
            return false;
        }
        if (!aisHubGattClient.isRunning()) {
            return false;
        }
        return !aisHubGattClient.isConnected();
    }

    /**
     * Центрировать карту на собственном судне
     */
    public void centerOnOwnVessel() {
        // Tries three routes in order: hand the position to follow mode, center once directly on
        // the map interface, or ask the UI through the notifier when no interface is attached.
        if (ownVessel == null) return;

        Log.d(TAG, "\u0417\u0430\u043f\u0440\u043e\u0441 \u0446\u0435\u043d\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u043a\u0430\u0440\u0442\u044b \u043d\u0430 \u0441\u0443\u0434\u043d\u0435: " + ownVessel.getLatitude() + "," + ownVessel.getLongitude());

        // Центрирование через NavigatorCameraController.
        // Сначала гарантируем актуальный mapInterface.
        syncNavigatorMapInterface();

        // Если включено «центрирование при движении» — передаём позицию в режим следования.
        if (navigatorCameraController != null && navigatorCameraController.isEnabled()) {
            // In follow mode, the position goes through the same entry point as live updates, so
            // follow mode continues.
            navigatorCameraController.onOwnVesselUpdated(ownVessel);
            return;
        }

        // Одноразовый центр, не включая режим следования.
        if (navigatorCameraController != null
                && mapController != null
                && mapController.getCurrentMapInterface() != null) {
            // Centers once without turning on follow mode.
            navigatorCameraController.centerOnOwnVesselNow(ownVessel);
            return;
        }

        // Fallback, если mapInterface еще не подключен.
        if (uiDataNotifier != null) {
            uiDataNotifier.onRequestCenterMap(ownVessel.getLatitude(), ownVessel.getLongitude());
        } else {
            Log.w(TAG, "uiDataNotifier \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d, \u0446\u0435\u043d\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043a\u0430\u0440\u0442\u044b \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043e");
        }
    }

    /**
     * Pushes whatever interface the controller holds, including null.
     */
    private void syncNavigatorMapInterface() {
        if (navigatorCameraController == null || mapController == null) return;
        navigatorCameraController.setMapInterface(mapController.getCurrentMapInterface());
    }

    /**
     * Does nothing unless follow mode is on. The interface is resynced on each call so that after
     * a map swap the camera does not move a replaced map.
     */
    private void updateNavigatorCamera() {
        if (navigatorCameraController == null) return;
        if (!navigatorCameraController.isEnabled()) return;
        // Убедимся, что ссылка не "протухла" (например, если mapInterface заменился).
        syncNavigatorMapInterface();
        navigatorCameraController.onOwnVesselUpdated(ownVessel);
    }

    /**
     * Очистить путь собственного судна
     */
    public void clearVesselPath() {
        if (pathController != null) {
            // Only own ship's track is cleared; AIS tracks are cleared by clearAISVessels.
            pathController.clearPath();
            Log.i(TAG, "\u041f\u0443\u0442\u044c \u0441\u0443\u0434\u043d\u0430 \u043e\u0447\u0438\u0449\u0435\u043d");
        }
    }

    /**
     * Очистить AIS суда и их пути
     */
    public void clearAISVessels() {
        Log.i(TAG, "\u041e\u0447\u0438\u0449\u0430\u0435\u043c AIS \u0441\u0443\u0434\u0430 \u0438\u0437 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u043e\u0440\u0430");
        
        // Navigation aids are not cleared here, only vessels and their tracks.
        synchronized (aisVessels) {
            aisVessels.clear();
        }

        // Удаление маркеров с карты через uiDataNotifier пока не выполняется, только логируется
        if (uiDataNotifier != null) {
            Log.d(TAG, "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u044f\u0435\u043c UI Coordinator \u043e\u0431 \u043e\u0447\u0438\u0441\u0442\u043a\u0435 AIS \u0441\u0443\u0434\u043e\u0432");
            Log.i(TAG, "Individual AIS removal \u0447\u0435\u0440\u0435\u0437 uiDataNotifier \u0435\u0449\u0435 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d");
        } else {
            Log.w(TAG, "uiDataNotifier \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d, \u043e\u0447\u0438\u0441\u0442\u043a\u0430 AIS \u0441\u0443\u0434\u043e\u0432 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u0430");
        }

        // Очищаем все AIS PathController
        aisPathControllers.clear();
    }

    /**
     * Проверка включен ли Android NMEA источник
     */
    public boolean isAndroidNMEAEnabled() {
        return nmeaController != null && nmeaController.isAndroidNMEAListenerActive();
    }

    /**
     * Проверка включен ли UDP
     */
    public boolean isUDPEnabled() {
        return networkController != null && networkController.isUDPEnabled();
    }

    /**
     * Получить номер UDP порта
     */
    public int getUDPPort() {
        // Returns 10110 when no network controller exists.
        return networkController != null ? networkController.getUDPPort() : 10110;
    }

    /**
     * Перезапустить UDP listener с новыми настройками
     */
    public void restartUDPListener() {
        if (networkController != null) {
            networkController.restartUDPListener();
        }
    }

    /**
     * Обновление таймеров по входящим данным (могут содержать несколько строк).
     * Учитывается первая непустая строка: $ — GPS, ! — AIS.
     */
    private void updateLastMessageAgesFromRaw(String raw) {
        if (raw == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Splits on LF or CRLF. Lines are trimmed, and the first line starting with '$' or '!'
        // decides, setting the GPS or AIS time respectively. Lines starting with anything else are
        // skipped. For example, a blank line, then "$GPGGA...", then "!AIVDM..." updates only the
        // GPS time.
        String[] lines = raw.split("\r?\n");
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            String t = line.trim();
            if (t.isEmpty()) {
                continue;
            }
            char c = t.charAt(0);
            if (c == '$') {
                lastGPSMessageRealtimeMs = now;
                return;
            }
            if (c == '!') {
                lastAISMessageRealtimeMs = now;
                return;
            }
        }
    }

    /**
     * Очистка ресурсов
     */
    public void cleanup() {
        // Останавливаем все контроллеры
        stopAllControllers();

        // Pending UI batches are dropped after the sources stop, so none of the already-posted
        // updates reach the UI after cleanup.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        // Очищаем контроллеры
        nmeaController.cleanup();
        networkController.cleanup();
        dataController.cleanup();
        notificationController.cleanup();
        compassController.cleanup();
        // The coordinator detaches from the map controller so interface changes no longer call
        // back into it. The listener and notifier fields are left as they are.
        if (mapController != null) {
            mapController.removeMapInterfaceChangeListener(this);
        }

        Log.i(TAG, "App Coordinator \u043e\u0447\u0438\u0449\u0435\u043d");
    }
}
