package com.alvenex.aismap.controllers;

import android.content.Context;
import android.util.Log;

import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Контроллер для всех операций с NMEA данными
 * Инкапсулирует логику NMEA и предоставляет чистый API для работы с данными
 */
public class NMEAController implements NMEAParser.NMEAParserListener, 
                                     AndroidNMEAListener.NMEAMessageCallback,
                                     GPSLocationListener.LocationCallback {

    private static final String TAG = "NMEAController";
    
    private Context context;
    private NMEAParser nmeaParser;
    private AndroidNMEAListener androidNmeaListener;
    private GPSLocationListener gpsLocationListener;

    private NMEAControllerListener listener;
    private ExecutorService executor;
    
    // Режим работы с данными
    private String currentDataMode = "hybrid"; // по умолчанию гибридный режим
    
    // Контроль частоты логирования в сервисном потоке
    private long lastServiceLogTime = 0;
    
    /**
     * Интерфейс для получения обновлений от контроллера
     */
    public interface NMEAControllerListener {
        void onVesselUpdated(Vessel vessel);
        void onDOPUpdated(double pdop, double hdop, double vdop);
        void onAISVesselUpdated(AISVessel aisVessel);
        void onNavigationAidUpdated(AISNavigationAid navigationAid);
        void onParseError(String error);
        void onGPSLocationUpdated(Vessel vessel); // Обновление координат от GPS Location
    }
    
    /**
     * The constructor builds the parser and both listeners but starts neither one and does not
     * call configureMode.
     */
    public NMEAController(Context context) {
        this.context = context;
        // A single worker thread parses messages one at a time, in the order they arrive.
        this.executor = Executors.newSingleThreadExecutor();
        initializeParser();
    }
    
    /**
     * Инициализация парсера и слушателей
     */
    private void initializeParser() {
        nmeaParser = new NMEAParser();
        nmeaParser.setListener(this);
        
        // Инициализация GPS Location слушателя
        gpsLocationListener = new GPSLocationListener(context);
        gpsLocationListener.setCallback(this);

        // Инициализация Android NMEA слушателя
        androidNmeaListener = new AndroidNMEAListener(context);
        androidNmeaListener.setCallback(this);

        Log.i(TAG, "NMEA Controller инициализирован");
    }
    
    /**
     * Настройка режима работы
     */
    private void configureMode(String dataMode) {
        this.currentDataMode = dataMode;
        Log.i(TAG, "Настройка режима: " + dataMode);
        
        // Any unknown mode string gets the hybrid setup but is stored unchanged. Other checks
        // compare against the stored string, so that mode is neither skipped in parseNMEAMessage
        // nor blocked in onLocationUpdated.
        if ("hybrid".equals(dataMode)) {
            // Гибридный режим: GPS координаты + NMEA данные
            nmeaParser.setGPSLocationListener(gpsLocationListener);
            nmeaParser.setHybridMode(true);
            Log.i(TAG, "Гибридный режим: GPS координаты + NMEA данные");
        } else if ("android_only".equals(dataMode)) {
            // Режим только Android GPS
            nmeaParser.setGPSLocationListener(null);
            nmeaParser.setHybridMode(false);
            Log.i(TAG, "Режим Android GPS: только встроенный GPS");
        } else if ("nmea_only".equals(dataMode)) {
            // Режим только NMEA
            nmeaParser.setGPSLocationListener(null);
            nmeaParser.setHybridMode(false);
            Log.i(TAG, "Режим NMEA: только внешний NMEA");
        } else {
            // Режим по умолчанию: гибридный
            nmeaParser.setGPSLocationListener(gpsLocationListener);
            nmeaParser.setHybridMode(true);
            Log.i(TAG, "Режим по умолчанию: гибридный");
        }
    }
    
    /**
     * Установка слушателя для обновлений
     */
    public void setListener(NMEAControllerListener listener) {
        this.listener = listener;
    }
    
    /**
     * Запуск Android NMEA слушателя
     */
    public void startAndroidNMEAListener() {
        if (androidNmeaListener != null && !androidNmeaListener.isListening()) {
            Log.i(TAG, "🚀 Запускаем Android NMEA слушатель...");
            boolean success = androidNmeaListener.startListening();
            
            if (success) {
                Log.i(TAG, "✅ Android NMEA слушатель успешно запущен");
            } else {
                Log.e(TAG, "❌ Не удалось запустить Android NMEA слушатель");
            }
        }
    }
    
    /**
     * Остановка Android NMEA слушателя
     */
    public void stopAndroidNMEAListener() {
        if (androidNmeaListener != null && androidNmeaListener.isListening()) {
            Log.i(TAG, "⏹️ Останавливаем Android NMEA слушатель...");
            androidNmeaListener.stopListening();
        }
    }
    
    /**
     * Запуск GPS Location слушателя
     */
    public void startGPSLocationListener() {
        if (gpsLocationListener != null && !gpsLocationListener.isListening()) {
            Log.i(TAG, "🚀 Запускаем GPS Location слушатель...");
            boolean success = gpsLocationListener.startListening();
            
            if (success) {
                Log.i(TAG, "✅ GPS Location слушатель успешно запущен");
            } else {
                Log.e(TAG, "❌ Не удалось запустить GPS Location слушатель");
            }
        }
    }
    
    /**
     * Остановка GPS Location слушателя
     */
    public void stopGPSLocationListener() {
        if (gpsLocationListener != null && gpsLocationListener.isListening()) {
            Log.i(TAG, "⏹️ Останавливаем GPS Location слушатель...");
            gpsLocationListener.stopListening();
        }
    }
    
    /**
     * Парсинг NMEA сообщения
     * Основной метод для обработки всех типов NMEA данных
     */
    public void parseNMEAMessage(String message) {
        // В режиме android_only GPS NMEA сообщения не обрабатываются
        boolean shouldSkip =
            ("android_only".equals(currentDataMode) && isGPSNMEAMessage(message));

        if (shouldSkip) {
            // message cannot be null here, because isGPSNMEAMessage returns false for null and
            // shouldSkip would be false.
            Log.d(TAG, "Игнорируем GPS NMEA сообщение в режиме android_only: " + message.substring(0, Math.min(20, message.length())));
            return;
        }
        
        // Проверяем ExecutorService перед использованием
        if (executor == null || executor.isShutdown()) {
            Log.w(TAG, "Thread pool is not available, skipping NMEA processing");
            return;
        }
        
        try {
            // Parsing runs on a pool thread, and errors from a failed task reach the listener's
            // onParseError on that thread.
            executor.execute(() -> {
                try {
                    nmeaParser.parseNMEA(message);
                    
                    // Логируем с контролем частоты (не чаще 1 раза в 10 сек)
                    long currentTime = System.currentTimeMillis();
                    // The 10-second window is shared with onNMEAMessage, so a log line from either
                    // place holds back both for the next 10000 ms.
                    if (currentTime - lastServiceLogTime > 10000) {
                        Log.d(TAG, "✅ NMEA сообщение обработано в фоновом потоке");
                        lastServiceLogTime = currentTime;
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "❌ Ошибка парсинга NMEA в фоновом потоке: " + e.getMessage(), e);
                    if (listener != null) {
                        listener.onParseError(e.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Thread pool is shutting down, skipping NMEA processing: " + e.getMessage());
        }
    }
    
    /**
     * Проверка сообщения на принадлежность к GPS NMEA данным
     */
    private boolean isGPSNMEAMessage(String message) {
        // Messages under 6 characters never count as GPS, so a short "$" line like "$GPGG" is
        // still parsed in android_only mode.
        if (message == null || message.length() < 6) {
            return false;
        }
        
        // AIS сообщения начинаются с !
        if (message.startsWith("!")) {
            return false; // Это AIS, не GPS
        }
        
        // Все сообщения, начинающиеся с $, считаем GPS NMEA сообщениями
        if (message.startsWith("$")) {
            return true;
        }
        
        // Прочие сообщения не считаем GPS
        return false;
    }

    /**
     * Установка режима работы с данными
     */
    public void setDataMode(String dataMode) {
        String oldMode = this.currentDataMode;
        // oldMode is read before configureMode overwrites currentDataMode, otherwise the change
        // check would always see equal modes.
        configureMode(dataMode);
        
        // Если режим изменился, перезапускаем слушатели
        if (!oldMode.equals(dataMode)) {
            Log.i(TAG, "Режим изменился с " + oldMode + " на " + dataMode + ", перезапускаем слушатели");
            restartListeners();
        }
    }
    
    /**
     * Перезапуск слушателей данных
     */
    void restartListeners() {
        Log.i(TAG, "🔄 Перезапускаем слушатели в режиме: " + currentDataMode);
        
        // Останавливаем все слушатели
        stopAndroidNMEAListener();
        // Both listeners are stopped first so that one not used by the new mode stays off. The
        // start methods do nothing if a listener is already running.
        stopGPSLocationListener();
        
        // Запускаем в зависимости от режима
        if ("hybrid".equals(currentDataMode)) {
            Log.i(TAG, "📍 Гибридный режим: Android GPS + NMEA");
            startAndroidNMEAListener();
            startGPSLocationListener();
        } else if ("android_only".equals(currentDataMode)) {
            Log.i(TAG, "📍 Режим Android GPS: только встроенный GPS");
            // In android_only only location updates run. GPS sentences that still arrive are
            // dropped in parseNMEAMessage, while "!" AIS lines are parsed.
            startGPSLocationListener();
        } else if ("nmea_only".equals(currentDataMode)) {
            Log.i(TAG, "📍 Режим NMEA: только внешний NMEA");
            // In nmea_only the location listener stays off, and onLocationUpdated drops any update
            // that still arrives.
            startAndroidNMEAListener();
        } else {
            Log.i(TAG, "📍 Режим по умолчанию: гибридный");
            startAndroidNMEAListener();
            startGPSLocationListener();
        }
        
        Log.i(TAG, "✅ Слушатели перезапущены");
    }
    
    /**
     * Получение GPS Location слушателя
     */
    public GPSLocationListener getGPSLocationListener() {
        return gpsLocationListener;
    }
    
    /**
     * Проверка, запущен ли Android NMEA слушатель
     */
    public boolean isAndroidNMEAListenerActive() {
        return androidNmeaListener != null && androidNmeaListener.isListening();
    }
    
    /**
     * Проверка, запущен ли GPS Location слушатель
     */
    public boolean isGPSLocationListenerActive() {
        return gpsLocationListener != null && gpsLocationListener.isListening();
    }
    
    // Реализация NMEAParserListener
    @Override
    public void onVesselUpdated(Vessel vessel) {
        if (listener != null) {
            listener.onVesselUpdated(vessel);
        }
    }
    
    @Override
    public void onDOPUpdated(double pdop, double hdop, double vdop) {
        if (listener != null) {
            listener.onDOPUpdated(pdop, hdop, vdop);
        }
    }
    
    @Override
    public void onAISVesselUpdated(AISVessel aisVessel) {
        if (listener != null) {
            listener.onAISVesselUpdated(aisVessel);
        }
    }
    
    @Override
    public void onNavigationAidUpdated(AISNavigationAid navigationAid) {
        if (listener != null) {
            listener.onNavigationAidUpdated(navigationAid);
        }
    }
    
    @Override
    public void onParseError(String error) {
        // The same listener method also receives AndroidNMEAListener errors from onError, so the
        // text alone tells the two sources apart.
        Log.e(TAG, "Ошибка парсинга NMEA: " + error);
        if (listener != null) {
            listener.onParseError(error);
        }
    }
    
    // Реализация AndroidNMEAListener.NMEAMessageCallback
    @Override
    public void onNMEAMessage(String nmeaSentence, long timestamp) {
        // Логируем получение сообщения с контролем частоты (не чаще 1 раза в 10 сек)
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastServiceLogTime > 10000) {
            Log.d(TAG, "📱 Android NMEA сообщение получено");
            lastServiceLogTime = currentTime;
        }
        
        // Обрабатываем все NMEA сообщения
        parseNMEAMessage(nmeaSentence);
    }
    
    @Override
    public void onGPSStatusChanged(int status) {
        Log.i(TAG, "GPS статус изменился: " + status);
    }
    
    // Реализация GPSLocationListener.LocationCallback
    @Override
    public void onLocationUpdated(Vessel vessel) {
        // В режиме nmea_only координаты Android GPS не используются
        if ("nmea_only".equals(currentDataMode)) {
            Log.d(TAG, "Игнорируем GPS обновление в режиме nmea_only");
            return;
        }

        if (listener != null) {
            listener.onGPSLocationUpdated(vessel);
        }
    }
    
    // Обработка ошибок AndroidNMEAListener
    @Override
    public void onError(String error) {
        Log.e(TAG, "Ошибка Android NMEA: " + error);
        if (listener != null) {
            listener.onParseError(error);
        }
    }
    
    /**
     * Очистка ресурсов
     */
    public void cleanup() {
        // Listeners are stopped before their own cleanup, and both are stopped before the
        // executor, so no new messages are queued while the pool drains.
        stopAndroidNMEAListener();
        stopGPSLocationListener();
        if (androidNmeaListener != null) {
            androidNmeaListener.cleanup();
        }
        if (gpsLocationListener != null) {
            gpsLocationListener.cleanup();
        }
        
        // Безопасное завершение ExecutorService
        if (executor != null && !executor.isShutdown()) {
            // shutdown lets queued parse tasks finish. shutdownNow after the 2-second wait
            // interrupts tasks that are still running.
            executor.shutdown();
            try {
                // Ждем завершения задач до 2 секунд
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Thread pool did not terminate gracefully, forcing shutdown");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Thread pool shutdown interrupted: " + e.getMessage());
                executor.shutdownNow();
                // This restores the interrupt flag that awaitTermination cleared, so the thread
                // calling cleanup can still see it.
                Thread.currentThread().interrupt();
            }
        }
        
        Log.i(TAG, "NMEA Controller очищен");
    }
}
