/*
 * Wraps the Android LocationManager to turn GPS fixes into Vessel objects that are handed to a
 * LocationCallback. startListening checks the manager, the GPS provider and ACCESS_FINE_LOCATION,
 * then registers this object for location updates and for GNSS status events, both delivered on
 * the main looper. The satellite counts kept from status events, plus DOP values set from outside,
 * are read by onLocationChanged when it builds each Vessel, so this shared state is written and
 * read on the main thread. The callback should be set before startListening, because startup
 * errors reach only a callback that is already present. cleanup stops listening and drops the
 * manager for good.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.aismap.models.Vessel;

/**
 * Универсальный GPS Location Listener для навигационного приложения
 * Обёртка над LocationManager для получения GPS данных через провайдер Location
 */
public class GPSLocationListener implements LocationListener {
    private static final String TAG = "GPSLocationListener";
    
    // Интерфейс для коллбека
    public interface LocationCallback {
        /**
         * Called with a new Vessel built from each GPS fix, on the main thread.
         */
        void onLocationUpdated(Vessel vessel);
        /**
         * Receives the raw LocationProvider status integer from onStatusChanged, without mapping
         * it to a name.
         */
        void onGPSStatusChanged(int status);
        /**
         * Receives a short message when startup fails; failures inside stopListening are only
         * logged and never reach this method.
         */
        void onError(String error);
    }
    
    // Основные объекты
    private Context context;
    /**
     * Package-visible field that is null when the service is unavailable or after cleanup, and
     * startListening then fails early.
     */
    LocationManager locationManager;
    LocationCallback callback;
    /**
     * Set true only after every registration in startListening succeeded; it prevents double
     * registration and makes stopListening a no-op while false.
     */
    private boolean isListening = false;
    /**
     * Both status listeners are kept so stopListening can unregister the same instances; each is
     * null while not registered.
     */
    private GpsStatusListener gpsStatusListener;
    private android.location.GnssStatus.Callback gnssCallback;
    
    // Данные GPS
    private int satelliteCount = 0;
    /**
     * Counts come from the latest satellite status event and stay 0 until the first event arrives,
     * so early fixes report zero satellites.
     */
    private int activeSatellites = 0;
    /**
     * DOP values are never computed here; they stay -1.0 until setDOPValues supplies them, and are
     * passed as they stand into each Vessel.
     */
    private double pdop = -1.0;
    private double hdop = -1.0;
    private double vdop = -1.0;
    
    public GPSLocationListener(Context context) {
        this.context = context;
        // getSystemService can return null, and startListening checks for that before any use.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.isListening = false;
    }
    
    /**
     * Установить коллбек для обработки событий
     */
    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Запустить прослушивание GPS через LocationManager
     */
    public boolean startListening() {
        // A second call returns true without registering again, so updates are never delivered
        // twice.
        if (isListening) {
            Log.w(TAG, "GPS слушатель уже запущен");
            return true;
        }
        
        if (locationManager == null) {
            Log.e(TAG, "LocationManager недоступен");
            if (callback != null) {
                callback.onError("LocationManager недоступен");
            }
            return false;
        }
        
        // Проверяем включен ли GPS провайдер
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // A disabled GPS provider fails at once, and enabling it later does not restart
            // listening because onProviderEnabled only logs.
            Log.w(TAG, "GPS провайдер отключен");
            if (callback != null) {
                callback.onError("GPS провайдер отключен");
            }
            return false;
        }
        
        // Проверяем разрешения
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The runtime permission is checked up front so a missing grant gives a clear error;
            // the SecurityException catch below still covers requests that fail anyway.
            Log.e(TAG, "Нет разрешения ACCESS_FINE_LOCATION");
            if (callback != null) {
                callback.onError("Нет разрешения ACCESS_FINE_LOCATION");
            }
            return false;
        }
        
        try {
            // With a 100 ms minimum interval and a 0 m minimum distance, fixes are throttled only
            // by time, so updates keep coming even when the device is stationary.
            Log.i(TAG, "=== ЗАПУСК GPS LOCATION LISTENER ===");
            
            // Запрашиваем обновления GPS через LocationManager
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                100, // минимальное время между обновлениями (мс) - 10 Гц
                0,   // минимальное расстояние (м)
                this, // слушатель
                Looper.getMainLooper()
            );
            
            Log.i(TAG, "✅ GPS location updates запрошены");
            
            // Регистрируем callback для статуса спутников
            gnssCallback = new android.location.GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(android.location.GnssStatus status) {
                    updateSatelliteInfo(status);
                }
            };
            
            // The GNSS callback runs on a main-looper Handler, so satellite counts change on the
            // same thread that reads them in onLocationChanged.
            locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
            // The old status API too, on platforms that still serve it (blocked from Android 12).
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                // Below Android 12 the legacy GpsStatus listener is added as well; both sources
                // overwrite the same counters, so whichever event arrived last wins.
                gpsStatusListener = new GpsStatusListener(this);
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
            Log.i(TAG, "✅ GNSS статус callback зарегистрирован");
            
            isListening = true;
            Log.i(TAG, "🎉 GPS Location Listener успешно запущен!");
            return true;
            
        } catch (SecurityException e) {
            Log.e(TAG, "❌ Нет разрешений для доступа к GPS: " + e.getMessage());
            if (callback != null) {
                callback.onError("Нет разрешений для доступа к GPS");
            }
            return false;
        } catch (Exception e) {
            // Any other failure is logged with its stack trace and forwarded with the exception
            // message.
            Log.e(TAG, "❌ Ошибка при запуске GPS слушателя: " + e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onError("Ошибка запуска: " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Остановить прослушивание GPS
     */
    public void stopListening() {
        // Does nothing unless startListening succeeded.
        if (!isListening) {
            return;
        }
        
        try {
            // Отключаем слушатели GPS
            if (locationManager != null) {
                // Location updates are removed first, then each status listener; the references
                // are cleared so a later start registers fresh ones.
                locationManager.removeUpdates(this);
                if (gpsStatusListener != null) {
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                    gpsStatusListener = null;
                }
                if (gnssCallback != null) {
                    locationManager.unregisterGnssStatusCallback(gnssCallback);
                    gnssCallback = null;
                }
                Log.i(TAG, "GPS location updates остановлены");
            }
            
            // If any removal throws, the catch skips this line and isListening stays true, so
            // calling stopListening again retries the removals.
            isListening = false;
            Log.i(TAG, "GPS Location Listener остановлен");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при остановке GPS слушателя: " + e.getMessage());
        }
    }
    
    /**
     * Обновить информацию о спутниках из GnssStatus (Android N+)
     */
    private void updateSatelliteInfo(android.location.GnssStatus status) {
        // Walks every reported satellite index and counts those marked usedInFix; for example, 12
        // visible satellites with 7 used store satelliteCount 12 and activeSatellites 7.
        int totalSatellites = status.getSatelliteCount();
        int activeCount = 0;
        
        // Подсчитываем активные спутники
        for (int i = 0; i < totalSatellites; i++) {
            if (status.usedInFix(i)) {
                activeCount++;
            }
        }
        
        // Сохраняем полученную информацию
        this.satelliteCount = totalSatellites;
        this.activeSatellites = activeCount;
        
        Log.d(TAG, "Спутники: " + activeCount + "/" + totalSatellites + " активны");
    }
    
    /**
     * Обновить информацию о спутниках из GpsStatus (Legacy API)
     */
    @SuppressWarnings("deprecation")
    final void updateSatelliteInfoLegacy(android.location.GpsStatus status) {
        // Package-visible and not called within this class; it tallies getSatellites and
        // usedInFix, then writes the same two fields as updateSatelliteInfo.
        int totalSatellites = 0;
        int activeCount = 0;
        
        // Подсчитываем спутники через Legacy API
        for (android.location.GpsSatellite sat : status.getSatellites()) {
            totalSatellites++;
            if (sat.usedInFix()) {
                activeCount++;
            }
        }
        
        // Сохраняем полученную информацию
        this.satelliteCount = totalSatellites;
        this.activeSatellites = activeCount;
        
        Log.d(TAG, "Спутники (legacy): " + activeCount + "/" + totalSatellites + " активны");
    }
    
    // === Реализация LocationListener ===
    
    @Override
    public void onLocationChanged(Location location) {
        // A null fix is dropped without notifying the callback.
        if (location == null) {
            Log.w(TAG, "⚠️ Получен null location");
            return;
        }
        
        Log.i(TAG, "📍 Location обновлен: " + location.getLatitude() + ", " + location.getLongitude());
        Log.i(TAG, "📍 Точность: " + location.getAccuracy() + "м, время: " + location.getTime());
        
        // Создаем Vessel объект из Location данных
        Vessel userVessel = new Vessel();
        // A fresh Vessel is built for every fix rather than reusing one between updates.
        userVessel.setLatitude(location.getLatitude());
        userVessel.setLongitude(location.getLongitude());
        userVessel.setAccuracy(location.getAccuracy());
        userVessel.setFixTime(location.getTime());
        
        // Скорость в узлах (если доступна)
        if (location.hasSpeed()) {
            // Преобразуем м/с в узлы (1 м/с = 1.9438444924 узлов)
            double speedInKnots = location.getSpeed() * 1.9438444924;
            // For example, 5 m/s becomes 5 × 1.9438444924 ≈ 9.72 knots.
            userVessel.setSpeed(speedInKnots);
        } else {
            // Without a speed reading the Vessel is given 0 knots rather than being left unset.
            userVessel.setSpeed(0.0);
        }
        
        // Курс в градусах (если доступен)
        if (location.hasBearing()) {
            // Without a bearing the course setter is not called at all.
            userVessel.setCourse(location.getBearing());
        }
        
        // Определяем качество фикса на основе точности
        if (location.hasAccuracy()) {
            // Thresholds are inclusive: 3.0 m gives HIGH_ACCURACY, 5 m and 10.0 m give GPS, and
            // 10.5 m gives LOW_ACCURACY; without an accuracy value no fix quality is set.
            if (location.getAccuracy() <= 3.0f) {
                userVessel.setFixQuality("HIGH_ACCURACY");
            } else if (location.getAccuracy() <= 10.0f) {
                userVessel.setFixQuality("GPS");
            } else {
                userVessel.setFixQuality("LOW_ACCURACY");
            }
        }
        
        // Обновляем информацию о качестве GPS
        userVessel.updateGPSQuality(satelliteCount, activeSatellites, pdop, hdop, vdop, location.getAccuracy());
        
        // Передаем данные через коллбек
        if (callback != null) {
            // A fix that arrives with no callback set is built and then discarded.
            callback.onLocationUpdated(userVessel);
        }
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The status is named only for the log, while the callback gets the raw int; the platform
        // stopped calling this method from Android 10.
        String statusName = getLocationStatusName(status);
        Log.d(TAG, "📍 Location статус изменился: " + provider + " = " + status + " (" + statusName + ")");
        
        if (callback != null) {
            callback.onGPSStatusChanged(status);
        }
    }
    
    @Override
    public void onProviderEnabled(String provider) {
        // Provider on/off events are only logged; they do not start or stop listening and do not
        // reach the callback.
        Log.i(TAG, "📍 Location провайдер включен: " + provider);
    }
    
    @Override
    public void onProviderDisabled(String provider) {
        Log.w(TAG, "📍 Location провайдер отключен: " + provider);
    }
    
    // === Методы для настройки DOP значений ===
    
    /**
     * Установить DOP значения
     */
    public void setDOPValues(double pdop, double hdop, double vdop) {
        // Values are stored as given, with no range check, and apply from the next fix onward.
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
    }
    
    /**
     * Установить количество активных спутников в Vessel объекте
     */
    public void setSatellitesInVessel(Vessel vessel) {
        // A null vessel is ignored, and only the active count is copied, not the total.
        if (vessel != null) {
            vessel.setActiveSatellites(activeSatellites);
        }
    }
    
    // === Геттеры ===
    
    public int getSatelliteCount() {
        return satelliteCount;
    }
    
    public int getActiveSatellites() {
        return activeSatellites;
    }
    
    public String getSatelliteInfo() {
        // For example, counts of 12 and 7 format as "Всего: 12, Активных: 7".
        return String.format("Всего: %d, Активных: %d", satelliteCount, activeSatellites);
    }
    
    public boolean isListening() {
        return isListening;
    }
    
    /**
     * Получить человекочитаемое название статуса Location
     */
    private String getLocationStatusName(int status) {
        // Any code other than the three provider constants is shown as UNKNOWN with its number.
        switch (status) {
            case LocationProvider.AVAILABLE:
                return "AVAILABLE";
            case LocationProvider.OUT_OF_SERVICE:
                return "OUT_OF_SERVICE";
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                return "TEMPORARILY_UNAVAILABLE";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }
    
    public void cleanup() {
        // After cleanup locationManager is null, so a later startListening reports the manager as
        // unavailable and returns false; the instance cannot be restarted.
        if (isListening) {
            stopListening();
        }
        
        // Освобождаем ресурсы
        locationManager = null;
    }
}
