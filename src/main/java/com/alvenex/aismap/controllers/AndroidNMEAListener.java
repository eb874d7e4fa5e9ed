/*
 * Registers with the Android LocationManager for raw NMEA sentences, GNSS status events and
 * location updates, and hands sentences and status codes to one NMEAMessageCallback.
 * startListening checks, in order, the manager, the GPS provider and fine-location permission. It
 * then registers the NMEA listener, the GnssStatus callback, the legacy GpsStatusListener below
 * Android 12, the location requests and an activation timer on the main looper. The timer keeps
 * re-requesting location updates until the first non-blank sentence sets hasReceivedNMEA.
 * stopListening removes each registration and clears the flags, and cleanup drops the manager and
 * handler for good.
 */
package com.alvenex.aismap.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Android NMEA Listener для получения GPS данных через системный API
 * Работает как постоянный слушатель данных от GPS модуля
 */
public class AndroidNMEAListener implements OnNmeaMessageListener {

    private static final String TAG = "AndroidNMEAListener";

    /**
     * Used for the LocationManager lookup and for every permission check in startListening and
     * requestLocationUpdates.
     */
    private Context context;

    private LocationManager locationManager;
    /**
     * Guards startListening and stopListening so that repeated calls do nothing; it is set to true
     * only after every registration in startListening has succeeded.
     */
    private boolean isListening;

    // Колбэк для передачи NMEA сообщений
    NMEAMessageCallback callback;

    // Слушатели
    private GpsStatus.Listener gpsStatusListener;
    /**
     * These listener fields are kept so that stopListening and requestLocationUpdates can remove
     * exactly the instances that were registered.
     */
    private GnssStatus.Callback gnssStatusCallback;
    private LocationListener locationListener;
    private LocationListener singleUpdateListener;

    // Дополнительные поля для активации GPS
    private Handler activationHandler;
    /**
     * Set by the first non-blank NMEA sentence and read by the activation timer to end its
     * retries; stopListening resets it so a restart retries again.
     */
    private boolean hasReceivedNMEA;
    /**
     * Total satellite count from the latest GnssStatus update; it stays 0 until the first update
     * and is not reset by stopListening.
     */
    private int satelliteCount;

    /**
     * Интерфейс для колбэков NMEA сообщений
     */
    public interface NMEAMessageCallback {
        void onNMEAMessage(String message, long timestamp);
        void onError(String error);
        /**
         * The GnssStatus path sends 1 on start, 2 on stop, 3 on first fix and 4 on each satellite
         * update, while the legacy GpsStatusListener passes raw GpsStatus event constants through
         * this same method.
         */
        void onGPSStatusChanged(int status);
    }

    /**
     * locationManager can be null here, and startListening, isGPSAvailable and getGPSStatusInfo
     * each check for that. The handler is bound to the main looper, so the timer runs there
     * whatever thread builds the object.
     */
    public AndroidNMEAListener(Context context) {
        this.context = context;
        // Используем context для получения LocationManager
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.isListening = false;
        this.activationHandler = new Handler(Looper.getMainLooper());
        this.hasReceivedNMEA = false;
    }

    /**
     * Every call site checks for null, so with no callback set the errors and messages are simply
     * not reported.
     */
    public void setCallback(NMEAMessageCallback callback) {
        this.callback = callback;
    }

    /**
     * Запуск прослушивания GPS NMEA данных
     * @return true если успешно запущено
     */
    public boolean startListening() {
        // An already running listener reports success without registering a second time.
        if (isListening) {
            return true;
        }

        if (locationManager == null) {
            // This path and the two checks below return false before any registration, leaving
            // isListening false.
            if (callback != null) {
                callback.onError("LocationManager \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d");
            }
            return false;
        }

        // Доступные провайдеры
        List<String> providers = locationManager.getAllProviders();

        for (String provider : providers) {
            locationManager.isProviderEnabled(provider);
        }

        // Проверка GPS провайдера
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (callback != null) {
                callback.onError("GPS \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d");
            }
            return false;
        }

        // Проверка разрешений
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Only fine location is accepted here, although requestLocationUpdates also proceeds
            // when only coarse location is granted.
            if (callback != null) {
                callback.onError("\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f ACCESS_FINE_LOCATION");
            }
            return false;
        }

        // SecurityException and other exceptions are reported with different messages; in both
        // cases isListening stays false and false is returned.
        try {
            // Добавляем слушатель NMEA сообщений (основной метод)
            locationManager.addNmeaListener(this, new Handler(Looper.getMainLooper()));

            // Регистрируем GnssStatus.Callback
            gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    if (callback != null) {
                        // When the GNSS engine starts, the location request is issued again so
                        // that an active request follows the engine state.
                        callback.onGPSStatusChanged(1);
                    }
                    requestLocationUpdates();
                }

                @Override
                public void onStopped() {
                    if (callback != null) {
                        callback.onGPSStatusChanged(2);
                    }
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    if (callback != null) {
                        callback.onGPSStatusChanged(3);
                    }
                    // After the first fix the location request is renewed, replacing the listeners
                    // registered earlier.
                    requestLocationUpdates();
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // getSatelliteCount covers every satellite in the report, not only those used
                    // in the fix.
                    int count = status.getSatelliteCount();
                    satelliteCount = count;

                    for (int i = 0; i < count; i++) {
                        int constellation = status.getConstellationType(i);
                        status.getCn0DbHz(i);
                        status.usedInFix(i);
                        getConstellationName(constellation);
                    }

                    if (callback != null) {
                        // Code 4 is sent after every satellite report, so the callback sees it at
                        // the report rate.
                        callback.onGPSStatusChanged(4);
                    }
                }
            };

            // The callback is posted to the main looper, the same thread as the NMEA listener and
            // the activation timer.
            locationManager.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper()));

            // The old status API too, on platforms that still serve it (blocked from Android 12).
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                // Built with this instance as owner, so it forwards raw GpsStatus event codes to
                // callback and calls requestLocationUpdates on GPS_EVENT_FIRST_FIX.
                gpsStatusListener = new GpsStatusListener(this);
                locationManager.addGpsStatusListener(gpsStatusListener);
            }

            // The first request comes before the timer is armed, and isListening is set
            // afterwards; the timer's first run, 5 s later, sees isListening as true.
            requestLocationUpdates();
            startActivationTimer();

            isListening = true;
            return true;

        } catch (SecurityException e) {
            if (callback != null) {
                callback.onError("\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0439 \u0434\u043b\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a GPS");
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError("\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0443\u0441\u043a\u0430: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Вспомогательный метод для запроса обновлений местоположения
     * Использует актуальные разрешения
     */
    final void requestLocationUpdates() {
        // Called from startListening, the GNSS start and first-fix events, the legacy first-fix
        // event and the activation timer. Each call removes the previous listeners before creating
        // new ones, so repeated calls leave one continuous request and at most one single-fix
        // request. Exceptions are swallowed here, so callers get no failure signal.
        try {
            // Проверяем разрешения еще раз перед каждым запросом (на всякий случай)
            int fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            // Proceeds if either fine or coarse location is granted; with neither, it only logs a
            // warning and returns.
            if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0439 ACCESS_FINE/COARSE_LOCATION \u2014 \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u0435\u043c requestLocationUpdates()");
                return;
            }

            // Создаем слушатель
            if (locationListener != null) {
                // Removing the old listener first keeps registrations from piling up across the
                // many calls to this method.
                locationManager.removeUpdates(locationListener);
            }
            // The listener's role is the active request itself, which keeps the GPS provider
            // running while NMEA sentences are expected.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) { }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    getLocationStatusName(status);
                }

                @Override
                public void onProviderEnabled(String provider) { }

                @Override
                public void onProviderDisabled(String provider) { }
            };

            // Запрашиваем обновления от GPS провайдера
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    100,    // 100 ms мин. интервал
                    0,      // 0 метров мин. расстояние
                    locationListener,
                    Looper.getMainLooper()
            );

            // Также пытаемся получить одноразовую позицию от GPS провайдера
            if (fine == PackageManager.PERMISSION_GRANTED) {
                // The single-fix request is made only with fine permission, and a failure here
                // does not undo the continuous request above.
                try {
                    if (singleUpdateListener != null) {
                        locationManager.removeUpdates(singleUpdateListener);
                    }
                    singleUpdateListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) { }
                                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                                @Override public void onProviderEnabled(String provider) { }
                                @Override public void onProviderDisabled(String provider) { }
                            };
                    locationManager.requestSingleUpdate(
                            LocationManager.GPS_PROVIDER,
                            singleUpdateListener,
                            Looper.getMainLooper()
                    );
                } catch (Exception ignore) {
                    // тихо игнорируем — запрос одноразовой позиции не критичен
                }
            }

            // Если доступен network provider — активируем и его
            try {
                // The network request reuses locationListener, so the removeUpdates call on that
                // listener, in this method and in stopListening, clears the GPS and network
                // requests together.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                        (fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            1000, 0f,
                            locationListener,
                            Looper.getMainLooper()
                    );
                }
            } catch (Exception ignored) { }

        } catch (Exception e) {
            // не удалось запросить обновления — пропускаем
        }
    }

    /**
     * Остановка прослушивания GPS данных
     */
    public void stopListening() {
        // Calling stop before a successful start does nothing, not even stopping the timer.
        if (!isListening) {
            return;
        }

        try {
            if (locationManager != null) {
                // Удаляем основной NMEA listener
                locationManager.removeNmeaListener(this);

                // Удаляем GnssStatus callback
                if (gnssStatusCallback != null) {
                    // Each field is nulled after removal so that a later startListening creates
                    // fresh instances and the checks here do not remove them twice.
                    locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                    gnssStatusCallback = null;
                }

                // Удаляем GPS status listener (если был добавлен)
                if (gpsStatusListener != null) {
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                    gpsStatusListener = null;
                }

                // Удаляем Location updates
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                    locationListener = null;
                }

                if (singleUpdateListener != null) {
                    locationManager.removeUpdates(singleUpdateListener);
                    singleUpdateListener = null;
                }
            }

            // Останавливаем таймер активации
            stopActivationTimer();

            // The flags are cleared only after every removal has run; an exception in any step
            // skips the rest, including these two assignments.
            isListening = false;
            hasReceivedNMEA = false; // Сбрасываем флаг получения NMEA

        } catch (Exception e) {
            // ошибки остановки игнорируются
        }
    }

    /**
     * Blank or null sentences are ignored and do not count as received data. Any other sentence
     * sets hasReceivedNMEA, cancels the pending activation retry and is forwarded unchanged to the
     * callback with its timestamp.
     */
    @Override
    public void onNmeaMessage(String message, long timestamp) {
        // 1. Базовая проверка на null и пустоту
        if (message == null || message.trim().isEmpty()) {
            return;
        }

        // 2. Помечаем, что NMEA данные получены
        hasReceivedNMEA = true;

        String messageType = getNMEAMessageType(message);

        // 3. Специальная обработка для RMC сообщений
        if ("RMC".equals(messageType)) {
            parseRMC(message);
        }

        // 4. Останавливаем таймер активации после получения данных
        stopActivationTimer();

        // 5. Передаем сообщение через колбэк
        if (callback != null) {
            callback.onNMEAMessage(message, timestamp);
        }
    }

    /**
     * The sentence type is the three characters after a two-character talker ID. For
     * "$GNRMC,123519,A,...", parts[0] is "$GNRMC", the header is "GNRMC", and substring(2, 5)
     * gives "RMC". Input shorter than 6 characters, or input not starting with '$' (such as
     * "!AIVDM..."), yields "UNKNOWN".
     */
    private String getNMEAMessageType(String message) {
        // 1. Проверка входных параметров
        if (message == null || message.length() < 6) {
            return "UNKNOWN"; // Если сообщение некорректное
        }

        // 2. Классический формат NMEA: $<Talker ID><Message Type>,<data>...
        if (message.startsWith("$")) {
            // Разбиваем по запятым и берем первую часть
            // Пример: "$GNRMC,..." → ["$GNRMC", "..."] → берем "GNRMC"
            String[] parts = message.split(",");
            if (parts.length > 0) {
                // Удаляем символ $ в начале
                String headerWithId = parts[0].substring(1);
                // A header under 5 characters, such as "$GPR" from "$GPR,1,2", cannot hold talker
                // plus type and falls through to "UNKNOWN".
                if (headerWithId.length() >= 5) { // Talker ID (2 символа) + тип (3 символа)
                    // Забираем три символа, начиная с индекса 2 (после идентификатора)
                    String messageType = headerWithId.substring(2, 5);
                    return messageType;
                }
            }
        }

        // 3. Если неразрешимый формат → возвращаем UNKNOWN
        return "UNKNOWN";
    }

    /**
     * Fields are read by comma position (index 1 time, 2 status, 3 to 6 position, 7 speed, 8
     * course, 9 date); sentences with fewer than 12 fields are skipped, and parse errors are
     * swallowed.
     */
    private void parseRMC(String rmcMessage) {
        try {
            String[] parts = rmcMessage.split(",");
            if (parts.length >= 12) {
                String time = parts[1];
                String status = parts[2]; // A = active, V = void
                String latitude = parts[3];
                String latDirection = parts[4];
                String longitude = parts[5];
                String lonDirection = parts[6];
                String speed = parts[7];
                String course = parts[8];
                String date = parts[9];
            }
        } catch (Exception e) {
            // ошибки разбора игнорируются
        }
    }

    /**
     * Проверка, запущен ли слушатель NMEA
     */
    public boolean isListening() {
        return isListening;
    }

    /**
     * Проверка доступности GPS провайдера
     */
    public boolean isGPSAvailable() {
        // After cleanup the manager is null, so this reports false.
        if (locationManager == null) {
            return false;
        }

        // Only the GPS provider decides the result.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        return gpsEnabled;
    }

    /**
     * Получение подробной информации о статусе GPS
     */
    public String getGPSStatusInfo() {
        // This text is returned both when the system service was missing and after cleanup has
        // nulled the manager.
        if (locationManager == null) {
            return "LocationManager \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
        }

        StringBuilder info = new StringBuilder();
        info.append("GPS \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440: ").append(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "\u0432\u043a\u043b\u044e\u0447\u0435\u043d" : "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d").append("\n");
        info.append("Network \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440: ").append(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "\u0432\u043a\u043b\u044e\u0447\u0435\u043d" : "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d").append("\n");
        info.append("Passive \u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440: ").append(locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) ? "\u0432\u043a\u043b\u044e\u0447\u0435\u043d" : "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d").append("\n");

        // Shows the last GnssStatus count, which reads 0 before the first satellite report.
        info.append("\u0421\u043f\u0443\u0442\u043d\u0438\u043a\u043e\u0432: ").append(satelliteCount).append("\n");
        info.append("\u0421\u043b\u0443\u0448\u0430\u0442\u0435\u043b\u044c \u0430\u043a\u0442\u0438\u0432\u0435\u043d: ").append(isListening ? "\u0434\u0430" : "\u043d\u0435\u0442");

        return info.toString();
    }

    /**
     * Принудительная активация GPS (если провайдер не активировался автоматически)
     */
    public void forceGPSActivation() {
        // When not listening, the call runs the full startListening, with all its checks and error
        // callbacks, instead of a plain re-request.
        if (!isListening) {
            startListening();
            return;
        }

        // Called by the timer every 10 s until a sentence arrives. requestLocationUpdates replaces
        // the earlier location requests, the single GPS update among them, and catches its own
        // errors.
        // Повторно запрашиваем обновления местоположения
        requestLocationUpdates();
    }

    /**
     * Запуск таймера для мониторинга активации GPS
     */
    private void startActivationTimer() {
        // Clearing every pending message first means a restart never leaves two retry chains
        // running; this handler is used only by the timer.
        activationHandler.removeCallbacksAndMessages(null);

        activationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The chain ends itself once a sentence has arrived or listening has stopped.
                // Started at time 0 with no data, the retries run at 5 s, 15 s, 25 s and so on,
                // until onNmeaMessage removes the pending run.
                if (isListening && !hasReceivedNMEA) {
                    forceGPSActivation();

                    // Повторяем каждые 10 секунд
                    activationHandler.postDelayed(this, 10000);
                }
            }
        }, 5000); // 5 секунд до первой попытки
    }

    /**
     * Получение названия события GPS
     */
    final String getGpsEventName(int event) {
        // Maps legacy GpsStatus event codes to names; any other code keeps its number, e.g. 7
        // gives "UNKNOWN(7)".
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED: return "GPS_EVENT_STARTED";
            case GpsStatus.GPS_EVENT_STOPPED: return "GPS_EVENT_STOPPED";
            case GpsStatus.GPS_EVENT_FIRST_FIX: return "GPS_EVENT_FIRST_FIX";
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: return "GPS_EVENT_SATELLITE_STATUS";
            default: return "UNKNOWN(" + event + ")";
        }
    }

    /**
     * Получение названия созвездия спутников
     */
    private String getConstellationName(int constellation) {
        // Constellation types not listed here are shown with their number, such as "Unknown(0)".
        switch (constellation) {
            case GnssStatus.CONSTELLATION_GPS: return "GPS";
            case GnssStatus.CONSTELLATION_SBAS: return "SBAS";
            case GnssStatus.CONSTELLATION_GLONASS: return "GLONASS";
            case GnssStatus.CONSTELLATION_QZSS: return "QZSS";
            case GnssStatus.CONSTELLATION_BEIDOU: return "BeiDou";
            case GnssStatus.CONSTELLATION_GALILEO: return "Galileo";
            case GnssStatus.CONSTELLATION_IRNSS: return "IRNSS";
            default: return "Unknown(" + constellation + ")";
        }
    }

    /**
     * Получение названия статуса локации
     */
    private String getLocationStatusName(int status) {
        // Maps LocationProvider status codes to names, and any other value keeps its number in
        // "UNKNOWN(n)".
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE: return "OUT_OF_SERVICE";
            case LocationProvider.TEMPORARILY_UNAVAILABLE: return "TEMPORARILY_UNAVAILABLE";
            case LocationProvider.AVAILABLE: return "AVAILABLE";
            default: return "UNKNOWN(" + status + ")";
        }
    }

    /**
     * Остановка таймера активации
     */
    private void stopActivationTimer() {
        // Removes all pending messages on activationHandler, which is used only by the activation
        // timer.
        activationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Получение количества видимых спутников
     */
    public int getSatelliteCount() {
        return satelliteCount;
    }

    /**
     * Полная очистка ресурсов
     */
    public void cleanup() {
        // After this, locationManager is null, so any later startListening reports an error and
        // returns false instead of registering again.
        if (isListening) {
            stopListening();
        }
        stopActivationTimer();
        locationManager = null;
        activationHandler = null;
    }
}
