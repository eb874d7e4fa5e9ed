/*
 * Connects a CompassSensor to a UI listener. startCompass registers this controller with the
 * sensor when the sensor is available, and otherwise reports an error. Each azimuth the sensor
 * delivers is posted to the main thread before it reaches the CompassControllerListener.
 * updateCompassWithVesselData feeds the vessel's course into the same listener method, so the UI
 * gets both sources through onCompassChanged. cleanup stops the sensor and drops queued posts.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.sensors.CompassSensor;

import java.util.List;

/**
 * Контроллер для управления магнитным компасом, разделения сенсорной логики и UI логики
 */
public class CompassController implements CompassSensor.CompassListener {
    
    private static final String TAG = "CompassController";
    
    // Контекст приложения
    private Context context;
    
    // Сенсор магнитного компаса
    private CompassSensor compassSensor;
    
    // Handler для UI обновлений
    private Handler uiHandler;
    
    // Листенер для передачи событий компаса в UI слой
    private CompassControllerListener listener;

    /**
     * Time of the last debug log from onCompassChanged, used to limit those logs to one per 10
     * seconds.
     */
    private long lastCompassLogTime = 0;
    /**
     * Интерфейс для передачи событий компаса в UI
     */
    public interface CompassControllerListener {
        void onCompassChanged(float angle);
        void onCompassError(String error);
    }
    
    /**
     * Конструктор контроллера
     */
    public CompassController(Context context) {
        this.context = context;
        this.compassSensor = new CompassSensor(context);
        // Listener calls are posted through this main-looper handler, so they run on the UI thread
        // whatever thread the sensor reports on.
        this.uiHandler = new Handler(Looper.getMainLooper());

        
        Log.i(TAG, "Compass Controller \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u043d");
    }
    
    // ========== ПУБЛИЧНЫЕ МЕТОДЫ УПРАВЛЕНИЯ КОМПАСОМ ==========
    
    /**
     * Установка слушателя событий компаса
     */
    public void setListener(CompassControllerListener listener) {
        // Posted tasks read this field when they run, so replacing or nulling it also affects
        // updates that are already queued.
        this.listener = listener;
    }
    
    /**
     * Запуск компаса
     */
    public void startCompass() {
        // Availability is checked on every start, and the error is delivered straight away on the
        // calling thread rather than posted.
        if (compassSensor.isAvailable()) {
            compassSensor.startListening(this);
            Log.d(TAG, "Magnetic compass started");
        } else {
            Log.w(TAG, "Magnetic compass not available");
            if (listener != null) {
                listener.onCompassError("\u041c\u0430\u0433\u043d\u0438\u0442\u043d\u044b\u0439 \u043a\u043e\u043c\u043f\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435");
            }
        }
    }
    
    /**
     * Остановка компаса
     */
    public void stopCompass() {
        // Stops only a sensor that is listening, so repeated stop or cleanup calls do nothing
        // more.
        if (compassSensor.isListening()) {
            compassSensor.stopListening();
            Log.d(TAG, "Magnetic compass stopped");
        }
    }
    
    /**
     * Проверка доступности компаса
     */
    public boolean isCompassAvailable() {
        return compassSensor.isAvailable();
    }
    
    /**
     * Проверка активности компаса
     */
    public boolean isCompassActive() {
        return compassSensor.isListening();
    }
    
    /**
     * Получение статуса компаса
     */
    public String getCompassStatus() {
        // Availability is checked first, so an unavailable sensor always gets the unavailable
        // text, whatever its listening state.
        if (!isCompassAvailable()) {
            return "\u041c\u0430\u0433\u043d\u0438\u0442\u043d\u044b\u0439 \u043a\u043e\u043c\u043f\u0430\u0441 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
        } else if (isCompassActive()) {
            return "\u041c\u0430\u0433\u043d\u0438\u0442\u043d\u044b\u0439 \u043a\u043e\u043c\u043f\u0430\u0441 \u0430\u043a\u0442\u0438\u0432\u0435\u043d";
        } else {
            return "\u041c\u0430\u0433\u043d\u0438\u0442\u043d\u044b\u0439 \u043a\u043e\u043c\u043f\u0430\u0441 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d";
        }
    }
    
    // ========== ПРЕДСТАВЛЕНИЕ ДАННЫХ ==========
    
    /**
     * Обновление компаса данными судна
     */
    public void updateCompassWithVesselData(Vessel vessel, List<AISVessel> nearbyVessels) {
        // With no vessel or no listener nothing is posted; the course is cast to float and goes to
        // the listener exactly like a sensor azimuth.
        if (vessel != null && listener != null) {
            // Передаем курс судна как угол компаса
            float vesselCourse = (float) vessel.getCourse();
            uiHandler.post(() -> {
                if (listener != null) {
                    listener.onCompassChanged(vesselCourse);
                }
            });
        }
    }

    /**
     * Обработка события изменения компаса (интерфейс CompassSensor.CompassListener)
     */
    @Override
    public void onCompassChanged(float azimuth) {
        // Throttle example: with the last log at 1000 ms, events at 6000 ms and 12000 ms give gaps
        // of 5000 and 11000, so only the second event logs.
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastCompassLogTime) > 10000) { // 10 секунд
            Log.d(TAG, "\ud83e\udded CompassController: onCompassChanged \u043f\u043e\u043b\u0443\u0447\u0435\u043d, azimuth=" + azimuth);
            lastCompassLogTime = currentTime;
        }
        // Every azimuth is forwarded, including the ones not logged; the throttle limits only the
        // debug output.
        uiHandler.post(() -> {
            if ((currentTime - lastCompassLogTime) > 10000) {
                Log.d(TAG, "\ud83e\udded CompassController: runOnUiThread \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u0434\u043b\u044f \u043a\u043e\u043c\u043f\u0430\u0441\u0430");
            }

            if (this.listener != null) {
                listener.onCompassChanged(azimuth); // Передаем данные дальше
            }
        });
    }
    
    // ========== ОЧИСТКА РЕСУРСОВ ==========
    
    /**
     * Очистка ресурсов контроллера
     */
    public void cleanup() {
        // Removing queued posts means azimuths or vessel courses queued before cleanup never reach
        // the listener afterwards.
        stopCompass();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        Log.i(TAG, "Compass Controller \u043e\u0447\u0438\u0449\u0435\u043d");
    }
}
