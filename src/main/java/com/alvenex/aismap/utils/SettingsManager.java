/*
 * Stores the app's user options in one private SharedPreferences file and exposes a typed getter
 * and setter for each option. Every getter reads the file again on each call and falls back to a
 * constant default when the key is absent; no values are cached in fields. Setters write through
 * an editor with apply(), so the new value is visible in memory at once while the disk write
 * happens in the background. Many setters repair bad input before storing it, either by replacing
 * it with the default or by clamping it to bounds. Several getters check the stored value again on
 * read. Range settings are kept in nautical miles or kilometres and are converted to metres on
 * request.
 */
package com.alvenex.aismap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Holds only the preferences handle and the context it came from. Because every read goes back to
 * the preferences, any instance opened on the same file name sees a value stored through another
 * instance.
 */
public class SettingsManager {
    /**
     * Tag used by every Log call in this class.
     */
    private static final String TAG = "SettingsManager";
    /**
     * Name of the preferences file. Renaming it would leave saved settings behind, and every
     * getter would return its default.
     */
    private static final String PREFS_NAME = "AISMapSettings";

    // Ключи настроек - UDP
    private static final String KEY_UDP_PORT = "udp_port";
    /**
     * The key strings are what actually lands in the file. Renaming one drops the value stored
     * under the old key, and its getter falls back to the default.
     */
    private static final String KEY_UDP_ENABLED = "udp_enabled";

    // Ключи настроек - NMEA
    private static final String KEY_ANDROID_NMEA_ENABLED = "android_nmea_enabled";
    private static final String KEY_UDP_NMEA_ENABLED = "udp_nmea_enabled";
    /**
     * Holds one of the three DATA_MODE_* strings. setDataMode and resetToDefaults only ever write
     * those.
     */
    private static final String KEY_DATA_MODE = "data_mode";

    // Режимы данных
    public static final String DATA_MODE_NMEA_ONLY = "nmea_only";
    /**
     * Public so callers can pass these exact strings to setDataMode. Any other string, including
     * null, is stored as DATA_MODE_HYBRID.
     */
    public static final String DATA_MODE_ANDROID_ONLY = "android_only";
    public static final String DATA_MODE_HYBRID = "hybrid";

    // Ключи настроек - Уведомления
    private static final String KEY_VIBRATION_ENABLED = "vibration_enabled";
    /**
     * Vibration and sound flags. They also appear in getSettingsSummary and are restored by
     * resetToDefaults.
     */
    private static final String KEY_SOUND_ENABLED = "sound_enabled";

    // Ключи настроек - Cursor (курсор на карте)
    private static final String KEY_CURSOR_ENABLED = "cursor_enabled";

    // Ключи настроек - Экран
    private static final String KEY_KEEP_SCREEN_ON_ENABLED = "keep_screen_on_enabled";

    // Ключи настроек - Старт приложения
    private static final String KEY_START_CENTER_ON_LAST = "start_center_on_last";
    /**
     * Stored with putFloat and read with getFloat. Each key must always be written with the same
     * type, because a SharedPreferences getter throws ClassCastException when the stored type
     * differs.
     */
    private static final String KEY_START_ZOOM_LEVEL = "start_zoom_level";

    // Ключи настроек - Вращение карты
    private static final String KEY_MAP_ROTATION_MODE = "map_rotation_mode";

    // Ключи настроек - BLE GPS
    private static final String KEY_BLE_ENABLED = "ble_enabled";
    /**
     * Holds a device address string, or the empty string when none has been chosen.
     */
    private static final String KEY_BLE_DEVICE_MAC = "ble_device_mac";
    private static final String KEY_ANDROID_GPS_ENABLED = "android_gps_enabled";
    /**
     * Holds GPS_SOURCE_HUB or GPS_SOURCE_ANDROID. Both getGpsSource and setGpsSource force
     * anything else to the hub value.
     */
    private static final String KEY_GPS_SOURCE = "gps_source";
    private static final String KEY_BLE_UDP_BRIDGE_ENABLED = "ble_udp_bridge_enabled";
    private static final String KEY_BLE_UDP_BRIDGE_HOST = "ble_udp_bridge_host";
    /**
     * Bridge host and port default to a broadcast address and to the same port number as the UDP
     * listener default.
     */
    private static final String KEY_BLE_UDP_BRIDGE_PORT = "ble_udp_bridge_port";

    // Ключи настроек - Уведомления (глобальное включение)
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";

    // Ключи настроек - Навигаторская камера
    private static final String KEY_NAVIGATOR_CAMERA_ENABLED = "navigator_camera_enabled";
    /**
     * Upper speed bound, in knots, used together with the two zoom keys below.
     */
    private static final String KEY_NAVIGATOR_MAX_SPEED_KNOTS = "navigator_max_speed_knots";
    // Параметры привязки zoom к скорости
    private static final String KEY_NAVIGATOR_ZOOM_AT_ZERO_SPEED = "navigator_zoom_at_zero_speed";
    private static final String KEY_NAVIGATOR_ZOOM_AT_MAX_SPEED = "navigator_zoom_at_max_speed";
    /**
     * Stored as an int, although getNavigatorCameraTransitionMs widens it to long.
     */
    private static final String KEY_NAVIGATOR_CAMERA_TRANSITION_MS = "navigator_camera_transition_ms";

    // Ключи настроек - Ограничения данных
    private static final String KEY_DATA_STALE_WARNING_MINUTES = "data_stale_warning_minutes";
    /**
     * The warning and removal times are validated separately, each to 1..60 minutes. Nothing in
     * this class requires the warning time to be shorter than the removal time.
     */
    private static final String KEY_DATA_STALE_REMOVE_MINUTES = "data_stale_remove_minutes";
    
    // Ключи настроек - Отслеживание путей
    private static final String KEY_PATH_TRACKING_ENABLED = "path_tracking_enabled";
    /**
     * Colours are stored as packed ARGB ints. Width keys hold floats, and the point-count and
     * horizon keys hold ints.
     */
    private static final String KEY_PATH_COLOR = "path_color";
    private static final String KEY_PREDICTION_COLOR = "prediction_color";
    private static final String KEY_PATH_WIDTH = "path_width";
    private static final String KEY_PREDICTION_WIDTH = "prediction_width";
    private static final String KEY_PATH_MAX_POINTS = "path_max_points";
    /**
     * Prediction horizon in seconds, kept within 5..3600 by its setter.
     */
    private static final String KEY_PREDICTION_HORIZON_SEC = "prediction_horizon_sec";
    
    // Ключи настроек - Морские знаки (OpenSeaMap)
    private static final String KEY_SEAMARKS_ENABLED = "seamarks_enabled";
    
    // Ключи настроек - Debug режим
    private static final String KEY_DEBUG_ENABLED = "debug_enabled";

    // Ключ — читать уровень заряда батареи с BLE-приёмника
    private static final String KEY_BLE_READ_BATTERY_ENABLED = "ble_read_battery_enabled";

    // Ключи — настройки РЛС (кольца дальности)
    private static final String KEY_RANGE_RINGS_ENABLED = "range_rings_enabled";
    /**
     * The danger, warning and filter keys hold plain numbers in whatever unit this key names. They
     * do not hold metres.
     */
    private static final String KEY_RANGE_UNIT = "range_unit";
    private static final String KEY_RANGE_DANGER = "range_danger";
    private static final String KEY_RANGE_WARNING = "range_warning";
    private static final String KEY_RANGE_FILTER = "range_filter";
    private static final String KEY_RANGE_FILTER_ENABLED = "range_filter_enabled";

    // Единицы измерения дальности
    public static final String RANGE_UNIT_NM = "nm";
    /**
     * Only these two unit strings survive getRangeUnit and setRangeUnit. Anything else becomes
     * RANGE_UNIT_NM.
     */
    public static final String RANGE_UNIT_KM = "km";

    // Значения по умолчанию
    private static final int DEFAULT_UDP_PORT = 10110;
    /**
     * Defaults below are returned when a key is missing. Some are also used as the replacement for
     * rejected input, and resetToDefaults writes a subset of them.
     */
    private static final boolean DEFAULT_UDP_ENABLED = true;
    private static final boolean DEFAULT_ANDROID_NMEA_ENABLED = true;
    private static final boolean DEFAULT_UDP_NMEA_ENABLED = true;
    /**
     * Hybrid is both the starting mode and the value that replaces any invalid mode passed to
     * setDataMode.
     */
    private static final String DEFAULT_DATA_MODE = DATA_MODE_HYBRID;

    // Значения по умолчанию - GPS source
    public static final String GPS_SOURCE_ANDROID = "android";
    public static final String GPS_SOURCE_HUB = "ble_hub";
    /**
     * The hub is the default and also the fallback for unknown stored or passed values.
     */
    private static final String DEFAULT_GPS_SOURCE = GPS_SOURCE_HUB;

    // Значения по умолчанию - Уведомления
    private static final boolean DEFAULT_VIBRATION_ENABLED = true;
    private static final boolean DEFAULT_SOUND_ENABLED = true;

    // Значения по умолчанию - Cursor (курсор на карте)
    private static final boolean DEFAULT_CURSOR_ENABLED = false;

    // Значения по умолчанию - Экран
    private static final boolean DEFAULT_KEEP_SCREEN_ON_ENABLED = true;

    // Значения по умолчанию - Старт приложения
    private static final boolean DEFAULT_START_CENTER_ON_LAST = true;
    /**
     * Lies inside the 2..20 range that setStartZoomLevel clamps to.
     */
    private static final float DEFAULT_START_ZOOM_LEVEL = 14.0f;

    // Значения вращения карты
    public static final String MAP_ROTATION_MANUAL = "manual";
    public static final String MAP_ROTATION_COMPASS = "compass";
    public static final String MAP_ROTATION_COURSE = "course";
    /**
     * Manual rotation is the default and also the fallback for any unrecognised rotation mode.
     */
    private static final String DEFAULT_MAP_ROTATION_MODE = MAP_ROTATION_MANUAL;

    // Значения по умолчанию — BLE GPS
    private static final boolean DEFAULT_BLE_ENABLED = false;
    /**
     * The empty string marks that no device has been chosen, and it also replaces a null passed to
     * setBLEDeviceMac.
     */
    private static final String DEFAULT_BLE_DEVICE_MAC = "";
    private static final boolean DEFAULT_ANDROID_GPS_ENABLED = true;
    private static final boolean DEFAULT_BLE_UDP_BRIDGE_ENABLED = false;
    /**
     * This is the IPv4 limited-broadcast address. It is used when no host is set, and it replaces
     * a null or blank host in setBleUdpBridgeHost.
     */
    private static final String DEFAULT_BLE_UDP_BRIDGE_HOST = "255.255.255.255";
    /**
     * Also the fallback for an out-of-range port in setBleUdpBridgePort.
     */
    private static final int DEFAULT_BLE_UDP_BRIDGE_PORT = 10110;

    // Значения по умолчанию — BLE GPS: читать уровень батареи (вкл./выкл.)
    private static final boolean DEFAULT_BLE_READ_BATTERY_ENABLED = false;

    // Значения по умолчанию — Уведомления
    private static final boolean DEFAULT_NOTIFICATIONS_ENABLED = true;

    // Значения по умолчанию — Навигаторская камера
    private static final boolean DEFAULT_NAVIGATOR_CAMERA_ENABLED = false;
    private static final float DEFAULT_NAVIGATOR_MAX_SPEED_KNOTS = 20.0f;
    /**
     * Both zoom defaults sit inside the 2..20 bounds of clampNavigatorZoom. The zero-speed value,
     * 18, is higher than the max-speed value, 10.
     */
    private static final float DEFAULT_NAVIGATOR_ZOOM_AT_ZERO_SPEED = 18f;
    private static final float DEFAULT_NAVIGATOR_ZOOM_AT_MAX_SPEED = 10f;
    /**
     * Falls inside the 0..5000 ms bounds applied by the transition getter and setter.
     */
    private static final int DEFAULT_NAVIGATOR_CAMERA_TRANSITION_MS = 600;
    
    // Значения по умолчанию - Ограничения данных
    private static final int DEFAULT_DATA_STALE_WARNING_MINUTES = 5;
    /**
     * Default warning and removal times. The same numbers replace out-of-range input in their
     * setters.
     */
    private static final int DEFAULT_DATA_STALE_REMOVE_MINUTES = 7;
    
    // Значения по умолчанию - Отслеживание путей
    private static final boolean DEFAULT_PATH_TRACKING_ENABLED = true;
    /**
     * Written as ARGB hex values. The high byte 0xFF makes the colour fully opaque.
     */
    private static final int DEFAULT_PATH_COLOR = 0xFF00FFFF; // Cyan (голубой)
    private static final int DEFAULT_PREDICTION_COLOR = 0xFFFFFF00; // Yellow (желтый)
    private static final float DEFAULT_PATH_WIDTH = 3.0f; // Ширина фактического пути
    private static final float DEFAULT_PREDICTION_WIDTH = 2.0f; // Ширина прогнозируемого пути
    /**
     * Falls inside the 10..10000 bounds enforced by setPathMaxPoints.
     */
    private static final int DEFAULT_PATH_MAX_POINTS = 100;
    /**
     * Falls inside the 5..3600 second bounds enforced by setPredictionHorizonSec.
     */
    private static final int DEFAULT_PREDICTION_HORIZON_SEC = 60;
    
    // Значения по умолчанию - РЛС
    private static final boolean DEFAULT_RANGE_RINGS_ENABLED = true;
    private static final String DEFAULT_RANGE_UNIT = RANGE_UNIT_NM;
    /**
     * In the default unit (nm), these give 926 m for danger, 2778 m for warning and 9260 m for the
     * filter radius.
     */
    private static final float DEFAULT_RANGE_DANGER = 0.5f;
    private static final float DEFAULT_RANGE_WARNING = 1.5f;
    private static final float DEFAULT_RANGE_FILTER = 5.0f;
    private static final boolean DEFAULT_RANGE_FILTER_ENABLED = true;

    // Значения по умолчанию - Морские знаки (отключены по умолчанию)
    private static final boolean DEFAULT_SEAMARKS_ENABLED = false;

    // Значения по умолчанию - Debug режим
    private static final boolean DEFAULT_DEBUG_ENABLED = false;

    // Переводные константы: дальность в настройках хранится
    // в nm или km — приводим к метрам.
    private static final double METERS_PER_NM = 1852.0;
    /**
     * Factors used by convertRangeToMeters. For example, 2 km becomes 2000.0 m and 2 nm becomes
     * 3704.0 m.
     */
    private static final double METERS_PER_KM = 1000.0;

    /**
     * The single store behind every getter and setter. It is opened once in the constructor.
     */
    private SharedPreferences prefs;
    private Context context;

    /**
     * Requires a non-null Context, because getSharedPreferences is called on it right away.
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    public SettingsManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Методы для работы с UDP портом
    public int getUDPPort() {
        // Returns whatever is stored, without a range check. Only setUDPPort and resetToDefaults
        // guarantee a value in 1..65535.
        return prefs.getInt(KEY_UDP_PORT, DEFAULT_UDP_PORT);
    }

    public void setUDPPort(int port) {
        // Any port outside the valid UDP range is swapped for the default instead of being
        // rejected. For example, 0 or 70000 both store 10110.
        if (port < 1 || port > 65535) {
            Log.w(TAG, "Некорректный порт: " + port + ", используем значение по умолчанию");
            port = DEFAULT_UDP_PORT;
        }
        // apply() returns at once, so a getter called right after sees the new port even before it
        // reaches disk.
        prefs.edit().putInt(KEY_UDP_PORT, port).apply();
        Log.i(TAG, "UDP порт установлен: " + port);
    }

    // Методы для работы с состоянием UDP слушателя
    public boolean isUDPEnabled() {
        return prefs.getBoolean(KEY_UDP_ENABLED, DEFAULT_UDP_ENABLED);
    }

    public void setUDPEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_UDP_ENABLED, enabled).apply();
        Log.i(TAG, "UDP слушатель: " + (enabled ? "включен" : "выключен"));
    }

    // Настройка 1: Включить Android GPS/NMEA
    public boolean isAndroidNMEAEnabled() {
        return prefs.getBoolean(KEY_ANDROID_NMEA_ENABLED, DEFAULT_ANDROID_NMEA_ENABLED);
    }

    public void setAndroidNMEAEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ANDROID_NMEA_ENABLED, enabled).apply();
        Log.i(TAG, "Android NMEA: " + (enabled ? "включен" : "выключен"));
    }

    // Настройка 3: Включить обработку UDP NMEA
    public boolean isUDPNMEAEnabled() {
        return prefs.getBoolean(KEY_UDP_NMEA_ENABLED, DEFAULT_UDP_NMEA_ENABLED);
    }

    public void setUDPNMEAEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_UDP_NMEA_ENABLED, enabled).apply();
        Log.i(TAG, "UDP NMEA: " + (enabled ? "включен" : "выключен"));
    }

    // Настройка 5: Режим данных
    public String getDataMode() {
        // The stored string is not checked again on read, unlike getGpsSource and
        // getMapRotationMode.
        return prefs.getString(KEY_DATA_MODE, DEFAULT_DATA_MODE);
    }

    public void setDataMode(String mode) {
        // A null mode fails the check, because each constant's equals(null) is false. Null is
        // therefore stored as hybrid.
        if (!isValidDataMode(mode)) {
            Log.w(TAG, "Некорректный режим данных: " + mode + ", используем значение по умолчанию");
            mode = DEFAULT_DATA_MODE;
        }
        prefs.edit().putString(KEY_DATA_MODE, mode).apply();
        Log.i(TAG, "Режим данных установлен: " + mode);
    }

    private boolean isValidDataMode(String mode) {
        // Calls equals on the constants, so a null argument gives false instead of throwing.
        return DATA_MODE_HYBRID.equals(mode) ||
                DATA_MODE_NMEA_ONLY.equals(mode) ||
                DATA_MODE_ANDROID_ONLY.equals(mode);
    }

    /**
     * Each of these three predicates reads the preferences again through getDataMode. At most one
     * of them is true for a given stored value.
     */
    public boolean isHybridMode() {
        return DATA_MODE_HYBRID.equals(getDataMode());
    }

    public boolean isNMEAOnlyMode() {
        return DATA_MODE_NMEA_ONLY.equals(getDataMode());
    }

    public boolean isAndroidOnlyMode() {
        return DATA_MODE_ANDROID_ONLY.equals(getDataMode());
    }

    // ==================== GPS source (своя позиция) ====================
    /**
     * Источник позиции владельца на карте.
     */
    public String getGpsSource() {
        // Any stored value other than the two known sources is reported as the hub. The stored
        // value itself is left unchanged.
        String v = prefs.getString(KEY_GPS_SOURCE, DEFAULT_GPS_SOURCE);
        if (!GPS_SOURCE_HUB.equals(v) && !GPS_SOURCE_ANDROID.equals(v)) {
            return GPS_SOURCE_HUB;
        }
        return v;
    }

    public void setGpsSource(String source) {
        // Null or unknown input is stored as the hub source.
        if (!GPS_SOURCE_HUB.equals(source) && !GPS_SOURCE_ANDROID.equals(source)) {
            source = GPS_SOURCE_HUB;
        }
        prefs.edit().putString(KEY_GPS_SOURCE, source).apply();
        Log.i(TAG, "GPS source: " + source);
    }

    public boolean isGpsFromHub() {
        return GPS_SOURCE_HUB.equals(getGpsSource());
    }

    public boolean isGpsFromAndroid() {
        return GPS_SOURCE_ANDROID.equals(getGpsSource());
    }

    /** Переключает источник hub ↔ android, возвращает новое значение. */
    public String toggleGpsSource() {
        // getGpsSource only yields hub or android, so this alternates strictly: hub becomes
        // android, and android becomes hub.
        String next = isGpsFromHub() ? GPS_SOURCE_ANDROID : GPS_SOURCE_HUB;
        setGpsSource(next);
        return next;
    }

    // ==================== Android GPS (свой GPS телефона) ====================
    /** Включён ли встроенный GPS Android. */
    public boolean isAndroidGPSEnabled() {
        return prefs.getBoolean(KEY_ANDROID_GPS_ENABLED, DEFAULT_ANDROID_GPS_ENABLED);
    }

    public void setAndroidGPSEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ANDROID_GPS_ENABLED, enabled).apply();
        Log.i(TAG, "Android GPS: " + (enabled ? "включен" : "выключен"));
    }

    // ==================== BLE GPS ====================
    /** Включён ли BLE GPS. */
    public boolean isBLEEnabled() {
        return prefs.getBoolean(KEY_BLE_ENABLED, DEFAULT_BLE_ENABLED);
    }

    public void setBLEEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_BLE_ENABLED, enabled).apply();
        Log.i(TAG, "BLE: " + (enabled ? "включен" : "выключен"));
    }

    /** MAC-адрес выбранного BLE-устройства (или пустая строка, если не выбрано). */
    public String getBLEDeviceMac() {
        // The address format is not validated on read or write.
        return prefs.getString(KEY_BLE_DEVICE_MAC, DEFAULT_BLE_DEVICE_MAC);
    }

    public void setBLEDeviceMac(String mac) {
        // Null is turned into the empty string, so this getter never returns null for a value
        // written here.
        if (mac == null) mac = DEFAULT_BLE_DEVICE_MAC;
        prefs.edit().putString(KEY_BLE_DEVICE_MAC, mac).apply();
        Log.i(TAG, "BLE MAC сохранён: " + mac);
    }

    /**
     * UDP-мост BLE-GPS-хаба. По умолчанию используется широковещательный адрес.
     */
    public boolean isBleUdpBridgeEnabled() {
        return prefs.getBoolean(KEY_BLE_UDP_BRIDGE_ENABLED, DEFAULT_BLE_UDP_BRIDGE_ENABLED);
    }

    public void setBleUdpBridgeEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_BLE_UDP_BRIDGE_ENABLED, enabled).apply();
        Log.i(TAG, "BLE UDP-bridge: " + (enabled ? "включен" : "выключен"));
    }

    public String getBleUdpBridgeHost() {
        return prefs.getString(KEY_BLE_UDP_BRIDGE_HOST, DEFAULT_BLE_UDP_BRIDGE_HOST);
    }

    public void setBleUdpBridgeHost(String host) {
        // A null or blank host falls back to broadcast. A non-blank host is stored exactly as
        // given, with any surrounding spaces kept.
        if (host == null || host.trim().isEmpty()) host = DEFAULT_BLE_UDP_BRIDGE_HOST;
        prefs.edit().putString(KEY_BLE_UDP_BRIDGE_HOST, host).apply();
        Log.i(TAG, "BLE UDP-bridge host: " + host);
    }

    public int getBleUdpBridgePort() {
        return prefs.getInt(KEY_BLE_UDP_BRIDGE_PORT, DEFAULT_BLE_UDP_BRIDGE_PORT);
    }

    public void setBleUdpBridgePort(int port) {
        // Invalid ports become the default bridge port without a warning log, unlike setUDPPort.
        if (port < 1 || port > 65535) port = DEFAULT_BLE_UDP_BRIDGE_PORT;
        prefs.edit().putInt(KEY_BLE_UDP_BRIDGE_PORT, port).apply();
        Log.i(TAG, "BLE UDP-bridge port: " + port);
    }

    // Сброс настроек к значениям по умолчанию
    public void resetToDefaults() {
        // All values go into one editor and are applied together. Only the listed keys are
        // restored. GPS source, Android GPS, cursor, navigator camera, path tracking,
        // notifications, seamarks, debug, battery reading and range-ring settings keep their
        // current values.
        prefs.edit()
                .putInt(KEY_UDP_PORT, DEFAULT_UDP_PORT)
                .putBoolean(KEY_UDP_ENABLED, DEFAULT_UDP_ENABLED)
                .putBoolean(KEY_ANDROID_NMEA_ENABLED, DEFAULT_ANDROID_NMEA_ENABLED)
                .putBoolean(KEY_UDP_NMEA_ENABLED, DEFAULT_UDP_NMEA_ENABLED)
                .putString(KEY_DATA_MODE, DEFAULT_DATA_MODE)
                .putInt(KEY_DATA_STALE_WARNING_MINUTES, DEFAULT_DATA_STALE_WARNING_MINUTES)
                .putInt(KEY_DATA_STALE_REMOVE_MINUTES, DEFAULT_DATA_STALE_REMOVE_MINUTES)
                .putBoolean(KEY_VIBRATION_ENABLED, DEFAULT_VIBRATION_ENABLED)
                .putBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND_ENABLED)
                .putBoolean(KEY_KEEP_SCREEN_ON_ENABLED, DEFAULT_KEEP_SCREEN_ON_ENABLED)
                .putBoolean(KEY_START_CENTER_ON_LAST, DEFAULT_START_CENTER_ON_LAST)
                .putFloat(KEY_START_ZOOM_LEVEL, DEFAULT_START_ZOOM_LEVEL)
                .putString(KEY_MAP_ROTATION_MODE, DEFAULT_MAP_ROTATION_MODE)
                .putBoolean(KEY_BLE_ENABLED, DEFAULT_BLE_ENABLED)
                .putString(KEY_BLE_DEVICE_MAC, DEFAULT_BLE_DEVICE_MAC)
                .putBoolean(KEY_BLE_UDP_BRIDGE_ENABLED, DEFAULT_BLE_UDP_BRIDGE_ENABLED)
                .putString(KEY_BLE_UDP_BRIDGE_HOST, DEFAULT_BLE_UDP_BRIDGE_HOST)
                .putInt(KEY_BLE_UDP_BRIDGE_PORT, DEFAULT_BLE_UDP_BRIDGE_PORT)
                .apply();
        Log.i(TAG, "Настройки сброшены к значениям по умолчанию");
    }

    // Методы для максимального количества точек в пути
    public int getPathMaxPoints() {
        // Returns the stored count without re-checking it against the setter's bounds.
        return prefs.getInt(KEY_PATH_MAX_POINTS, DEFAULT_PATH_MAX_POINTS);
    }

    public void setPathMaxPoints(int maxPoints) {
        // Out-of-range values are clamped rather than replaced by the default. For example, 5 is
        // stored as 10 and 20000 as 10000.
        if (maxPoints < 10) {
            maxPoints = 10;
        }
        if (maxPoints > 10000) {
            maxPoints = 10000;
        }
        prefs.edit().putInt(KEY_PATH_MAX_POINTS, maxPoints).apply();
    }

    // Методы для временного горизонта прогноза
    public int getPredictionHorizonSec() {
        return prefs.getInt(KEY_PREDICTION_HORIZON_SEC, DEFAULT_PREDICTION_HORIZON_SEC);
    }

    public void setPredictionHorizonSec(int seconds) {
        // Clamped to 5..3600 seconds. For example, 0 becomes 5 and 7200 becomes 3600.
        if (seconds < 5) {
            seconds = 5;
        }
        if (seconds > 3600) { // Максимум 1 час
            seconds = 3600;
        }
        prefs.edit().putInt(KEY_PREDICTION_HORIZON_SEC, seconds).apply();
    }

    // Получить сводку всех настроек
    public String getSettingsSummary() {
        // Builds a multi-line text from the current settings. It covers only the UDP, NMEA, start,
        // BLE, data-mode and notification options. String.format uses the default locale, so the
        // zoom may print with a comma as the decimal separator.
        return String.format(
                "UDP: порт=%d, включен=%s\n" +
                        "Android NMEA: %s\n" +
                        "UDP NMEA: %s\n" +
                        "Старт центр по последней: %s, стартовый зум=%.1f\n" +
                        "BLE: %s, MAC=%s, Bridge=%s %s:%d\n" +
                        "Режим данных: %s\n" +
                        "Уведомления: вибрация=%s, звук=%s",
                getUDPPort(),
                isUDPEnabled() ? "да" : "нет",
                isAndroidNMEAEnabled() ? "включен" : "выключен",
                isUDPNMEAEnabled() ? "включен" : "выключен",
                isStartCenterOnLastEnabled() ? "да" : "нет",
                getStartZoomLevel(),
                isBLEEnabled() ? "включен" : "выключен",
                getBLEDeviceMac(),
                isBleUdpBridgeEnabled() ? "вкл" : "выкл",
                getBleUdpBridgeHost(),
                getBleUdpBridgePort(),
                getDataMode(),
                isVibrationEnabled() ? "включена" : "выключена",
                isSoundEnabled() ? "включен" : "выключен"
        );
    }

    // Проверка необходимости перезапуска сервиса после изменения настроек
    public boolean shouldRestartUDP(int currentPort, boolean currentEnabled) {
        // Compares the stored port and enabled flag against the values the caller is running with.
        // For example, a listener on 10110 with the stored port now 2000 gives true.
        return getUDPPort() != currentPort || isUDPEnabled() != currentEnabled;
    }

    public boolean shouldRestartNMEA(boolean currentAndroidNMEA, boolean currentUDPNMEA, String currentDataMode) {
        // True if any of the three NMEA-related settings differs from the caller's snapshot. A
        // null snapshot mode also counts as a change, because equals(null) is false.
        return isAndroidNMEAEnabled() != currentAndroidNMEA ||
                isUDPNMEAEnabled() != currentUDPNMEA ||
                !getDataMode().equals(currentDataMode);
    }

    // Настройка 6: Время предупреждения об устаревших данных (в минутах)
    public int getDataStaleWarningMinutes() {
        return prefs.getInt(KEY_DATA_STALE_WARNING_MINUTES, DEFAULT_DATA_STALE_WARNING_MINUTES);
    }

    public void setDataStaleWarningMinutes(int minutes) {
        // Out-of-range input is replaced by the default, not clamped. For example, 90 stores 5
        // here and 7 in the removal setter.
        if (minutes < 1 || minutes > 60) {
            Log.w(TAG, "Некорректное время предупреждения: " + minutes + ", используем значение по умолчанию");
            minutes = DEFAULT_DATA_STALE_WARNING_MINUTES; // Значение по умолчанию
        }
        prefs.edit().putInt(KEY_DATA_STALE_WARNING_MINUTES, minutes).apply();
        Log.i(TAG, "Время предупреждения об устаревших данных установлено: " + minutes + " минут");
    }

    // Настройка 7: Время удаления устаревших данных (в минутах)
    public int getDataStaleRemoveMinutes() {
        return prefs.getInt(KEY_DATA_STALE_REMOVE_MINUTES, DEFAULT_DATA_STALE_REMOVE_MINUTES);
    }

    public void setDataStaleRemoveMinutes(int minutes) {
        // Same 1..60 rule as the warning time, but with its own default of 7.
        if (minutes < 1 || minutes > 60) {
            Log.w(TAG, "Некорректное время удаления: " + minutes + ", используем значение по умолчанию");
            minutes = DEFAULT_DATA_STALE_REMOVE_MINUTES; // Значение по умолчанию
        }
        prefs.edit().putInt(KEY_DATA_STALE_REMOVE_MINUTES, minutes).apply();
        Log.i(TAG, "Время удаления устаревших данных установлено: " + minutes + " минут");
    }
    
    // Методы для отслеживания путей
    
    public boolean isPathTrackingEnabled() {
        return prefs.getBoolean(KEY_PATH_TRACKING_ENABLED, DEFAULT_PATH_TRACKING_ENABLED);
    }
    
    public void setPathTrackingEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_PATH_TRACKING_ENABLED, enabled).apply();
        Log.i(TAG, "Отслеживание путей: " + (enabled ? "включено" : "выключено"));
    }
    
    /**
     * Colour values are stored without validation, so any int, including a transparent one, is
     * accepted.
     */
    public int getPathColor() {
        return prefs.getInt(KEY_PATH_COLOR, DEFAULT_PATH_COLOR);
    }
    
    public void setPathColor(int color) {
        prefs.edit().putInt(KEY_PATH_COLOR, color).apply();
        // The colour is logged as eight hex digits. For example, 0xFF00FFFF logs as #FF00FFFF.
        Log.i(TAG, "Цвет пройденного пути установлен: " + String.format("#%08X", color));
    }
    
    public int getPredictionColor() {
        return prefs.getInt(KEY_PREDICTION_COLOR, DEFAULT_PREDICTION_COLOR);
    }
    
    public void setPredictionColor(int color) {
        prefs.edit().putInt(KEY_PREDICTION_COLOR, color).apply();
        Log.i(TAG, "Цвет прогнозируемого пути установлен: " + String.format("#%08X", color));
    }
    
    public float getPathWidth() {
        return prefs.getFloat(KEY_PATH_WIDTH, DEFAULT_PATH_WIDTH);
    }
    
    public void setPathWidth(float width) {
        // Widths outside 1..10 are replaced by this setting's default rather than clamped. For
        // example, 15 stores 3.0.
        if (width < 1.0f || width > 10.0f) {
            Log.w(TAG, "Некорректная ширина пути: " + width + ", используем значение по умолчанию");
            width = DEFAULT_PATH_WIDTH;
        }
        prefs.edit().putFloat(KEY_PATH_WIDTH, width).apply();
        Log.i(TAG, "Ширина пройденного пути установлена: " + width);
    }
    
    public float getPredictionWidth() {
        return prefs.getFloat(KEY_PREDICTION_WIDTH, DEFAULT_PREDICTION_WIDTH);
    }
    
    public void setPredictionWidth(float width) {
        // Same 1..10 rule as the path width, with a fallback of 2.0.
        if (width < 1.0f || width > 10.0f) {
            Log.w(TAG, "Некорректная ширина прогноза: " + width + ", используем значение по умолчанию");
            width = DEFAULT_PREDICTION_WIDTH;
        }
        prefs.edit().putFloat(KEY_PREDICTION_WIDTH, width).apply();
        Log.i(TAG, "Ширина прогнозируемого пути установлена: " + width);
    }

    // Методы для работы с настройками уведомлений
    public boolean isVibrationEnabled() {
        // The vibration and sound flags are independent. Neither reads the global notifications
        // flag.
        return prefs.getBoolean(KEY_VIBRATION_ENABLED, DEFAULT_VIBRATION_ENABLED);
    }

    public void setVibrationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply();
        Log.i(TAG, "Вибрация при обнаружении новых AIS целей: " + (enabled ? "включена" : "выключена"));
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND_ENABLED);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply();
        Log.i(TAG, "Звук при обнаружении новых AIS целей: " + (enabled ? "включен" : "выключен"));
    }

    // Методы для работы с настройками экрана
    public boolean isKeepScreenOnEnabled() {
        // Only stores the flag. Applying it to a window is left to the caller.
        return prefs.getBoolean(KEY_KEEP_SCREEN_ON_ENABLED, DEFAULT_KEEP_SCREEN_ON_ENABLED);
    }

    public void setKeepScreenOnEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON_ENABLED, enabled).apply();
        Log.i(TAG, "Режим 'не засыпать' для экрана: " + (enabled ? "включен" : "выключен"));
    }

    // === Cursor (курсор на карте) ===

    public boolean isCursorEnabled() {
        return prefs.getBoolean(KEY_CURSOR_ENABLED, DEFAULT_CURSOR_ENABLED);
    }

    public void setCursorEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_CURSOR_ENABLED, enabled).apply();
        Log.i(TAG, "Курсор на карте: " + (enabled ? "включен" : "выключен"));
    }

    // === Старт приложения ===

    public boolean isStartCenterOnLastEnabled() {
        return prefs.getBoolean(KEY_START_CENTER_ON_LAST, DEFAULT_START_CENTER_ON_LAST);
    }

    public void setStartCenterOnLastEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_START_CENTER_ON_LAST, enabled).apply();
        Log.i(TAG, "Старт: центр по последней позиции: " + (enabled ? "включен" : "выключен"));
    }

    public float getStartZoomLevel() {
        return prefs.getFloat(KEY_START_ZOOM_LEVEL, DEFAULT_START_ZOOM_LEVEL);
    }

    public void setStartZoomLevel(float zoom) {
        // Clamped to 2..20, the same bounds as clampNavigatorZoom. For example, 1.5 becomes 2.0
        // and 22 becomes 20.0.
        if (zoom < 2.0f) zoom = 2.0f;
        if (zoom > 20.0f) zoom = 20.0f;
        prefs.edit().putFloat(KEY_START_ZOOM_LEVEL, zoom).apply();
        Log.i(TAG, "Стартовый зум установлен: " + zoom);
    }

    // === Вращение карты ===

    /**
     * Текущий режим вращения карты.
     * @return одно из значений MAP_ROTATION_MANUAL / MAP_ROTATION_COMPASS / MAP_ROTATION_COURSE
     */
    public String getMapRotationMode() {
        // An unknown stored mode reads as manual, which keeps cycleMapRotationMode's transitions
        // well defined.
        String mode = prefs.getString(KEY_MAP_ROTATION_MODE, DEFAULT_MAP_ROTATION_MODE);
        if (!MAP_ROTATION_MANUAL.equals(mode) && !MAP_ROTATION_COMPASS.equals(mode) && !MAP_ROTATION_COURSE.equals(mode)) {
            return MAP_ROTATION_MANUAL;
        }
        return mode;
    }

    public void setMapRotationMode(String mode) {
        // A null or unknown mode is stored as manual.
        if (!MAP_ROTATION_MANUAL.equals(mode) && !MAP_ROTATION_COMPASS.equals(mode) && !MAP_ROTATION_COURSE.equals(mode)) {
            mode = MAP_ROTATION_MANUAL;
        }
        prefs.edit().putString(KEY_MAP_ROTATION_MODE, mode).apply();
        Log.i(TAG, "Режим вращения карты: " + mode);
    }

    /**
     * Циклически переключает режим: manual → compass → course → manual.
     * @return новый активный режим
     */
    public String cycleMapRotationMode() {
        // Works from the validated mode, so an unknown stored value counts as manual and moves to
        // compass.
        String current = getMapRotationMode();
        String next;
        // The order is compass to course, course to manual, and manual (the else branch) to
        // compass.
        if (MAP_ROTATION_COMPASS.equals(current)) {
            next = MAP_ROTATION_COURSE;
        } else if (MAP_ROTATION_COURSE.equals(current)) {
            next = MAP_ROTATION_MANUAL;
        } else {
            next = MAP_ROTATION_COMPASS;
        }
        setMapRotationMode(next);
        return next;
    }

    // === Навигаторская камера ===

    public boolean isNavigatorCameraEnabled() {
        return prefs.getBoolean(KEY_NAVIGATOR_CAMERA_ENABLED, DEFAULT_NAVIGATOR_CAMERA_ENABLED);
    }

    public void setNavigatorCameraEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NAVIGATOR_CAMERA_ENABLED, enabled).apply();
        Log.i(TAG, "Навигаторская камера: " + (enabled ? "включена" : "выключена"));
    }

    /**
     * Максимальная скорость для привязки zoom к скорости (узлы).
     * Значения меньше 1 заменяются значением по умолчанию.
     */
    public float getNavigatorMaxSpeedKnots() {
        // Checked both here and in the setter, so a stored value below 1, such as 0.5, is reported
        // as 20.
        float value = prefs.getFloat(KEY_NAVIGATOR_MAX_SPEED_KNOTS, DEFAULT_NAVIGATOR_MAX_SPEED_KNOTS);
        if (value < 1f) value = DEFAULT_NAVIGATOR_MAX_SPEED_KNOTS;
        return value;
    }

    public void setNavigatorMaxSpeedKnots(float knots) {
        // Values under 1 knot, including 0 and negatives, are stored as the default 20.
        if (knots < 1f) knots = DEFAULT_NAVIGATOR_MAX_SPEED_KNOTS;
        prefs.edit().putFloat(KEY_NAVIGATOR_MAX_SPEED_KNOTS, knots).apply();
    }

    public float getNavigatorZoomAtZeroSpeed() {
        // The zoom is clamped on read as well as on write, so the result always lies in 2..20
        // whatever the file holds.
        return clampNavigatorZoom(prefs.getFloat(KEY_NAVIGATOR_ZOOM_AT_ZERO_SPEED, DEFAULT_NAVIGATOR_ZOOM_AT_ZERO_SPEED));
    }

    public void setNavigatorZoomAtZeroSpeed(float zoom) {
        // The clamp runs before storing. For example, 25 is saved as 20.
        prefs.edit().putFloat(KEY_NAVIGATOR_ZOOM_AT_ZERO_SPEED, clampNavigatorZoom(zoom)).apply();
    }

    public float getNavigatorZoomAtMaxSpeed() {
        return clampNavigatorZoom(prefs.getFloat(KEY_NAVIGATOR_ZOOM_AT_MAX_SPEED, DEFAULT_NAVIGATOR_ZOOM_AT_MAX_SPEED));
    }

    public void setNavigatorZoomAtMaxSpeed(float zoom) {
        prefs.edit().putFloat(KEY_NAVIGATOR_ZOOM_AT_MAX_SPEED, clampNavigatorZoom(zoom)).apply();
    }

    /** Длительность перехода камеры в мс (0..5000). */
    public long getNavigatorCameraTransitionMs() {
        // Bounded to 0..5000 on read and then widened to long. A stored 8000 returns 5000.
        int ms = prefs.getInt(KEY_NAVIGATOR_CAMERA_TRANSITION_MS, DEFAULT_NAVIGATOR_CAMERA_TRANSITION_MS);
        if (ms < 0) ms = 0;
        if (ms > 5000) ms = 5000;
        return ms;
    }

    public void setNavigatorCameraTransitionMs(int ms) {
        // The same 0..5000 bounds as the getter. For example, -100 stores 0.
        if (ms < 0) ms = 0;
        if (ms > 5000) ms = 5000;
        prefs.edit().putInt(KEY_NAVIGATOR_CAMERA_TRANSITION_MS, ms).apply();
    }

    /**
     * Shared by both navigator zoom getters and setters. It uses the same 2..20 bounds as
     * setStartZoomLevel.
     */
    private static float clampNavigatorZoom(float zoom) {
        if (zoom < 2f) return 2f;
        if (zoom > 20f) return 20f;
        return zoom;
    }

    // === Уведомления ===
    /**
     * Глобальное включение/выключение уведомлений.
     */
    public boolean areNotificationsEnabled() {
        // A global flag that is stored apart from the vibration and sound flags.
        return prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, DEFAULT_NOTIFICATIONS_ENABLED);
    }

    public void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
        Log.i(TAG, "Уведомления: " + (enabled ? "включены" : "выключены"));
    }

    // ==================== Debug ====================
    /** Режим для отладки. */
    public boolean isDebugEnabled() {
        return prefs.getBoolean(KEY_DEBUG_ENABLED, DEFAULT_DEBUG_ENABLED);
    }

    public void setDebugEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_DEBUG_ENABLED, enabled).apply();
        Log.i(TAG, "Дебаг-режим: " + (enabled ? "включен" : "выключен"));
    }

    // ==================== Морские знаки OpenSeaMap ====================
    /** Отображать ли условные морские знаки OpenSeaMap поверх карты. */
    public boolean isSeamarksEnabled() {
        return prefs.getBoolean(KEY_SEAMARKS_ENABLED, DEFAULT_SEAMARKS_ENABLED);
    }

    public void setSeamarksEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_SEAMARKS_ENABLED, enabled).apply();
        Log.i(TAG, "Морские знаки OpenSeaMap: " + (enabled ? "включены" : "выключены"));
    }

    // ==================== BLE read battery ====================
    /**
     * Опрашивать ли уровень заряда батареи у BLE-приёмника.
     */
    public boolean isBleReadBatteryEnabled() {
        // Off by default. Only stores the preference.
        return prefs.getBoolean(KEY_BLE_READ_BATTERY_ENABLED, DEFAULT_BLE_READ_BATTERY_ENABLED);
    }

    public void setBleReadBatteryEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_BLE_READ_BATTERY_ENABLED, enabled).apply();
        Log.i(TAG, "BLE read battery: " + (enabled ? "включено" : "выключено"));
    }

    // ==================== Кольца дальности (РЛС) ====================
    public boolean isRangeRingsEnabled() {
        return prefs.getBoolean(KEY_RANGE_RINGS_ENABLED, DEFAULT_RANGE_RINGS_ENABLED);
    }

    /**
     * This setter and the other range setters below do not log, unlike most setters in this class.
     */
    public void setRangeRingsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_RANGE_RINGS_ENABLED, enabled).apply();
    }

    public String getRangeUnit() {
        // An unknown stored unit reads as nautical miles, so convertRangeToMeters only ever sees
        // nm or km.
        String u = prefs.getString(KEY_RANGE_UNIT, DEFAULT_RANGE_UNIT);
        if (!RANGE_UNIT_NM.equals(u) && !RANGE_UNIT_KM.equals(u)) return RANGE_UNIT_NM;
        return u;
    }

    public void setRangeUnit(String unit) {
        // A null or unknown unit is stored as nm.
        if (!RANGE_UNIT_NM.equals(unit) && !RANGE_UNIT_KM.equals(unit)) unit = RANGE_UNIT_NM;
        prefs.edit().putString(KEY_RANGE_UNIT, unit).apply();
    }

    public float getRangeDanger() {
        return prefs.getFloat(KEY_RANGE_DANGER, DEFAULT_RANGE_DANGER);
    }

    /**
     * Stored as given, with no range check. The number is read in the current unit, so switching
     * the unit alone rescales it. For example, 0.5 goes from 926 m to 500 m when the unit changes
     * to km.
     */
    public void setRangeDanger(float value) {
        prefs.edit().putFloat(KEY_RANGE_DANGER, value).apply();
    }

    public float getRangeWarning() {
        return prefs.getFloat(KEY_RANGE_WARNING, DEFAULT_RANGE_WARNING);
    }

    /**
     * No range check, and no ordering against the danger value. It is read in the same unit as the
     * other two range values.
     */
    public void setRangeWarning(float value) {
        prefs.edit().putFloat(KEY_RANGE_WARNING, value).apply();
    }

    public float getRangeFilter() {
        return prefs.getFloat(KEY_RANGE_FILTER, DEFAULT_RANGE_FILTER);
    }

    /**
     * Stored as given. getFilterRadiusMeters turns it into metres using the current unit.
     */
    public void setRangeFilter(float value) {
        prefs.edit().putFloat(KEY_RANGE_FILTER, value).apply();
    }

    public boolean isRangeFilterEnabled() {
        return prefs.getBoolean(KEY_RANGE_FILTER_ENABLED, DEFAULT_RANGE_FILTER_ENABLED);
    }

    public void setRangeFilterEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_RANGE_FILTER_ENABLED, enabled).apply();
    }

    /** Дальность в метрах для текущей единицы (nm → 1852 м, km → 1000 м). */
    public double convertRangeToMeters(float value) {
        // Anything that is not km is treated as nautical miles. For example, 1.5 in nm gives
        // 2778.0, while in km it gives 1500.0.
        return RANGE_UNIT_KM.equals(getRangeUnit()) ? value * METERS_PER_KM : value * METERS_PER_NM;
    }

    /**
     * Each radius getter reads both the value and the unit afresh, so a unit change takes effect
     * on the next call.
     */
    public double getDangerRadiusMeters()  { return convertRangeToMeters(getRangeDanger()); }
    public double getWarningRadiusMeters() { return convertRangeToMeters(getRangeWarning()); }
    public double getFilterRadiusMeters()  { return convertRangeToMeters(getRangeFilter()); }
}
