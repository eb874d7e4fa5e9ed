/*
 * Turns accelerometer and magnetometer readings into a smoothed compass azimuth in degrees from 0
 * to 360 and pushes it to one listener. startListening registers both sensors at game rate; each
 * event stores the newest reading of its sensor, rebuilds the rotation matrix, converts the
 * orientation azimuth to degrees, smooths it with a circular mean over a ring buffer and a
 * deadband, then calls the listener. stopListening unregisters, drops the listener and clears the
 * filter, so a restart begins smoothing from empty.
 */
package com.alvenex.aismap.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Компасный датчик для определения направления ориентации устройства
 * Использует данные акселерометра и магнитометра для расчета азимута
 */
public class CompassSensor implements SensorEventListener {
    private static final String TAG = "CompassSensor";
    
    /**
     * Either sensor may be null on devices lacking it; isAvailable and startListening both check
     * this.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    
    /**
     * Each array keeps the last value from its own sensor, so every computation pairs the newest
     * accelerometer sample with the newest magnetometer sample whenever each arrived.
     */
    private float[] accelerometerReading = new float[3];
    private float[] magnetometerReading = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] orientationAngles = new float[3];
    
    private boolean isListening = false;
    /**
     * Shared by both log sites, so within any ten-second window only one of the two messages is
     * written.
     */
    private long lastLogTime = 0;
    private CompassListener compassListener;

    // Параметры фильтрации азимута (вектор сложение + фиксированная зона нечувствительности)
    private static final int FILTER_SIZE = 60; // размер буфера скользящего среднего
    private static final float DEADBAND_DEG = 1.5f; // мертвая зона ~1.5°, чтобы убрать дрожание

    /**
     * Ring buffer filled from index 0; until it wraps, only the prefix below bufferIndex holds
     * real samples.
     */
    private float[] azimuthBuffer = new float[FILTER_SIZE];
    private int bufferIndex = 0;
    private boolean bufferFull = false;
    /**
     * NaN marks that nothing has been reported yet, which disables the deadband for the first
     * output.
     */
    private float lastReportedAzimuth = Float.NaN;
    
    /**
     * Интерфейс для получения обновлений компаса
     */
    public interface CompassListener {
        void onCompassChanged(float azimuth);
    }
    
    /**
     * Конструктор
     */
    public CompassSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    
    /**
     * Начинает отслеживание данных компаса
     */
    public void startListening(CompassListener listener) {
        if (isListening) {
            // Stopping first clears the old listener and filter state before the new listener is
            // stored.
            stopListening();
        }
        
        this.compassListener = listener;
        
        // If either sensor is missing nothing is registered and isListening stays false, so the
        // stored listener is never called.
        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
            isListening = true;
            Log.d(TAG, "Compass sensor started");
        } else {
            Log.e(TAG, "Compass sensors not available");
        }
    }
    
    /**
     * Останавливает отслеживание данных компаса
     */
    public void stopListening() {
        if (isListening) {
            // Called with only the listener, this removes both sensor registrations at once.
            sensorManager.unregisterListener(this);
            isListening = false;
            compassListener = null;
            resetFilter();
            Log.d(TAG, "Compass sensor stopped");
        }
    }

    private void resetFilter() {
        bufferIndex = 0;
        bufferFull = false;
        lastReportedAzimuth = Float.NaN;
        for (int i = 0; i < FILTER_SIZE; i++) {
            azimuthBuffer[i] = 0.0f;
        }
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Логируем раз в 10с, что sensor работает
        long now = System.currentTimeMillis();
        if (now - lastLogTime > 10000) {
            Log.d(TAG, "🧭 CompassSensor: onSensorChanged работает (тип: " + event.sensor.getType() + ")");
            lastLogTime = now;
        }
        
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values are copied into the fixed-size reading arrays.
            System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.length);
        }
        
        // Runs on events from both sensors, so each event adds a buffer sample and the 60-sample
        // window counts events, not time.
        updateOrientationAngles();
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Не используется в данной реализации
    }
    
    /**
     * Обновляет углы ориентации на основе данных датчиков
     */
    private void updateOrientationAngles() {
        // Получаем матрицу поворота
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)) {
            // When no rotation matrix can be built the event leaves the filter and listener
            // untouched.
            return;
        }
        
        // Получаем углы ориентации
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        
        // Azimuth (компасное направление) - orientationAngles[0]
        // Переводим из радиан в градусы и нормализуем в диапазон 0-360°
        float azimuthInRadians = orientationAngles[0];
        float azimuthInDegrees = (float) Math.toDegrees(azimuthInRadians);
        
        // getOrientation gives an azimuth in -π to π, so degrees fall in -180 to 180; e.g. -90
        // becomes 270.
        if (azimuthInDegrees < 0f) {
            azimuthInDegrees += 360f;
        }
        
        // Filtering runs even with no listener set, so the buffer keeps filling.
        float filteredAzimuth = applyLowPassFilter(azimuthInDegrees);

        if (compassListener != null) {
            long now = System.currentTimeMillis();
            if (now - lastLogTime > 10000) {
                Log.d(TAG, "🧭 CompassSensor: onCompassChanged вызывается, azimuth=" + filteredAzimuth);
                lastLogTime = now;
            }
            compassListener.onCompassChanged(filteredAzimuth);
        }
    }
    
    private float applyLowPassFilter(float newValue) {
        azimuthBuffer[bufferIndex] = newValue;
        bufferIndex = (bufferIndex + 1) % FILTER_SIZE;
        if (bufferIndex == 0) {
            bufferFull = true;
        }

        // After the first sample bufferIndex is 1, so count is 1 and the mean is that sample
        // alone.
        int count = bufferFull ? FILTER_SIZE : bufferIndex;
        if (count <= 0) {
            return newValue;
        }

        // Averaging unit vectors handles the wrap at north: 350 and 10 average to 0 here, while a
        // plain mean would give 180.
        double sumX = 0.0;
        double sumY = 0.0;
        for (int i = 0; i < count; i++) {
            double angleRad = Math.toRadians(azimuthBuffer[i]);
            sumX += Math.cos(angleRad);
            sumY += Math.sin(angleRad);
        }

        // atan2 returns -180 to 180 in degrees after conversion, so negatives are shifted into 0
        // to 360 as above.
        double avgRad = Math.atan2(sumY / count, sumX / count);
        float averaged = (float) Math.toDegrees(avgRad);
        if (averaged < 0f) {
            averaged += 360f;
        }

        if (!Float.isNaN(lastReportedAzimuth)) {
            // The difference is wrapped into -180 to 180; last 359.8 and new 0.2 give -359.6,
            // wrapped to 0.4, which is under the deadband, so 359.8 is returned again.
            float diff = averaged - lastReportedAzimuth;
            while (diff > 180f) diff -= 360f;
            while (diff < -180f) diff += 360f;

            if (Math.abs(diff) < DEADBAND_DEG) {
                return lastReportedAzimuth;
            }
        }

        // The reported value moves only on a change of at least 1.5 degrees, so slow drift builds
        // up against the held value until it crosses that margin.
        lastReportedAzimuth = averaged;
        return averaged;
    }
    
    /**
     * Проверяет, доступны ли датчики компаса
     */
    public boolean isAvailable() {
        return accelerometer != null && magnetometer != null;
    }
    
    /**
     * Проверяет, активен ли компасный датчик
     */
    public boolean isListening() {
        return isListening;
    }
}
