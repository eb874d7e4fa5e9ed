package com.alvenex.aismap.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * While ENABLED is false every public method returns immediately. No scheduler starts, nothing is
 * buffered, and getBufferSize reports 0.
 */
public class LogSender {
    private static final String TAG = "LogSender";
    private static final String BASE_URL = "https://logs.example";
    
    // Глобальный флаг включения/выключения отправки логов
    private static final boolean ENABLED = false;
    
    // Цветовая схема для разных типов логов
    private static final String COLOR_SOFT_BLUE = "#8AB4F8";    // Обычные логи
    private static final String COLOR_SOFT_RED = "#FF8A80";     // Ошибки
    
    // Настройки палитры цветов для разных типов судов
    private static final float VESSEL_COLOR_SATURATION = 0.4f;  // Приглушенные цвета (0.0 - 1.0)
    private static final float VESSEL_COLOR_VALUE = 0.75f;      // Яркость (0.0 - 1.0)
    
    /**
     * Always accessed under bufferLock.
     */
    private static final List<LogEntry> logBuffer = new ArrayList<>();

    private static final Object bufferLock = new Object();
    /**
     * volatile lets startScheduler and shutdown read these outside the lock in their
     * double-checked pattern.
     */
    private static volatile ScheduledExecutorService scheduler = null;
    private static volatile boolean schedulerStarted = false;
    
    private static class LogEntry {
        String type;
        String message;
        String color;
        long timestamp;
        
        LogEntry(String type, String message, String color) {
            this.type = type;
            this.message = message;
            this.color = color;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * The unlocked first check keeps the per-log path cheap. The second check inside the lock
     * stops two threads from each creating an executor. schedulerStarted is written last, so a
     * thread that sees true also sees scheduler.
     */
    private static void startScheduler() {
        if (!ENABLED) return;
        if (!schedulerStarted) {
            synchronized (LogSender.class) {
                if (!schedulerStarted) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    // The first drain runs after 1 s, then every 1 s. A single thread means
                    // scheduled drains never overlap.
                    scheduler.scheduleAtFixedRate(() -> sendBufferedLogs(), 1, 1, TimeUnit.SECONDS);
                    schedulerStarted = true;
                }
            }
        }
    }
    
    /**
     * Логирование сообщения NMEA
     */
    public static void logNMEA(String nmeaMessage) {
        if (!ENABLED) {
            return;
        }
        startScheduler();
        addToBuffer("nmea", nmeaMessage, COLOR_SOFT_BLUE);
    }
    
    /**
     * Логирование информации о судне с MMSI и поисковой ссылкой
     */
    public static void logShipUpdate(String mmsi, String vesselInfo) {
        logShipUpdate(mmsi, vesselInfo, null);
    }
    
    /**
     * Логирование информации о судне с указанием цвета
     */
    public static void logShipUpdate(String mmsi, String vesselInfo, String color) {
        if (!ENABLED) {
            return;
        }
        
        startScheduler();
        
        // An explicit color wins. Otherwise the color comes from the MMSI, so the same vessel
        // always gets the same color.
        String finalColor = color != null ? color : generateVesselColor(mmsi);
        
        // Создаем markdown ссылку на поиск в MarineTraffic
        String marineTrafficUrl = "https://www.marinetraffic.com/en/ais/index/search?keyword=" + mmsi;
        String shipMessage = vesselInfo + " [" + mmsi + "](" + marineTrafficUrl + ")";
        
        addToBuffer("ship", shipMessage, finalColor);
    }
    
    /**
     * Логирование кастомного типа со своим цветом
     */
    public static void logCustom(String logName, String message, String color) {
        if (!ENABLED) {
            return;
        }
        startScheduler();
        addToBuffer(logName, message, color);
    }
    
    /**
     * Генерация уникального цвета для судна на основе MMSI
     */
    private static String generateVesselColor(String mmsi) {
        if (mmsi == null || mmsi.trim().isEmpty()) {
            return COLOR_SOFT_BLUE; // Fallback цвет по умолчанию
        }
        
        try {
            // Используем MMSI для генерации стабильного цвета
            long mmsiLong = Long.parseLong(mmsi);
            
            // Генерируем цвета HSV для лучшего распределения
            // Используем простую хеш-функцию для распределения по цветовому кругу
            int hue = (int)(mmsiLong % 360);
            
            // Преобразуем HSV в RGB
            float[] rgb = hsvToRgb(hue / 360.0f, VESSEL_COLOR_SATURATION, VESSEL_COLOR_VALUE);
            
            // Конвертируем в hex цвет
            int r = Math.round(rgb[0] * 255);
            int g = Math.round(rgb[1] * 255);
            int b = Math.round(rgb[2] * 255);
            
            return String.format("#%02X%02X%02X", r, g, b);
            
        } catch (NumberFormatException e) {
            // Если MMSI не является числом, генерируем цвет на основе hashCode
            int hash = Math.abs(mmsi.hashCode());
            int hue = hash % 360;
            
            float[] rgb = hsvToRgb(hue / 360.0f, VESSEL_COLOR_SATURATION, VESSEL_COLOR_VALUE);
            int r = Math.round(rgb[0] * 255);
            int g = Math.round(rgb[1] * 255);
            int b = Math.round(rgb[2] * 255);
            
            return String.format("#%02X%02X%02X", r, g, b);
        }
    }
    
    /**
     * Конвертация HSV в RGB
     * @param h Hue (0.0 - 1.0)
     * @param s Saturation (0.0 - 1.0) 
     * @param v Value (0.0 - 1.0)
     * @return массив {r, g, b} где каждый компонент в диапазоне 0.0 - 1.0
     */
    private static float[] hsvToRgb(float h, float s, float v) {
        float[] rgb = new float[3];
        
        // Never reached from this class, because hsvToRgb is only called with saturation 0.4.
        if (s == 0) {
            // Монохромный цвет
            rgb[2] = v;
            rgb[1] = v;
            rgb[0] = v;
        } else {
            // Хрома, промежуточная компонента и смещение яркости
            float c = v * s;
            // 6h % 2 ramps from 0 to 2 over each pair of 60° sectors, so x rises and then falls
            // within them.
            float x = (1 - Math.abs(6 * h % 2 - 1)) * c;
            float m = v - c;
            
            // Сектор цветового круга по 60°
            if (h < 1.0f / 6) {
                rgb[0] = c; rgb[1] = x; rgb[2] = 0;
            } else if (h < 1.0f / 3) {
                rgb[0] = x; rgb[1] = c; rgb[2] = 0;
            } else if (h < 0.5f) {
                rgb[0] = 0; rgb[1] = c; rgb[2] = x;
            } else if (h < 2.0f / 3) {
                rgb[0] = 0; rgb[1] = x; rgb[2] = c;
            } else if (h < 5.0f / 6) {
                rgb[0] = x; rgb[1] = 0; rgb[2] = c;
            } else {
                rgb[0] = c; rgb[1] = 0; rgb[2] = x;
            }
            
            // Adding m lifts every channel so that the largest one equals v.
            rgb[0] += m;
            rgb[1] += m;
            rgb[2] += m;
        }
        
        return rgb;
    }
    
    /**
     * Логирование ошибки с указанием типа
     */
    public static void logError(String errorType, String message, String details) {
        if (!ENABLED) {
            return;
        }
        
        startScheduler();
        
        // A null errorType drops the prefix. A null message is concatenated as "null".
        String errorMessage = (errorType != null ? "[" + errorType + "] " : "") + message;
        if (details != null && !details.isEmpty()) {
            errorMessage += "\n" + details;
        }
        
        addToBuffer("error", errorMessage, COLOR_SOFT_RED);
    }
        
    
    /**
     * Логирование отброшенных данных - сырые данные в чате, причина в логах/терминале
     */
    public static void logDroppedNMEA(String reason, String nmeaMessage, String details) {
        if (!ENABLED) {
            return;
        }
         
        startScheduler();
         
        // Отправляем сырые данные в чат NMEA
        addToBuffer("nmea", nmeaMessage, COLOR_SOFT_BLUE);
         
        // Причина и детали в logcat для отладки
        String logMessage = reason;
        if (details != null && !details.isEmpty()) {
            logMessage += " - " + details;
        }
        Log.d(TAG, "DROPPED: " + logMessage);
    }
    
    /**
     * Логирование ошибки парсинга AIS с указанием почему не удалось распарсить
     */
    public static void logAISParseError(String error, String aisMessage, String details) {
        if (!ENABLED) {
            return;
        }
        
        startScheduler();
        
        String errorMessage = "AIS Parse Error: " + error;
        if (details != null && !details.isEmpty()) {
            errorMessage += "\nDetails: " + details;
        }
        if (aisMessage != null && !aisMessage.isEmpty()) {
            errorMessage += "\nAIS Payload: " + aisMessage;
        }
        
        addToBuffer("error", errorMessage, COLOR_SOFT_RED);
    }
    
    /**
     * Логирование ошибки парсинга AIS с полным содержимым отброшенного NMEA предложения
     */
    public static void logAISParseErrorWithFullNMEA(String error, String fullNMEAMessage, String aisPayload, String details) {
        if (!ENABLED) {
            return;
        }
        
        startScheduler();
        
        String errorMessage = "AIS Parse Error: " + error;
        if (details != null && !details.isEmpty()) {
            errorMessage += "\nDetails: " + details;
        }
        if (aisPayload != null && !aisPayload.isEmpty()) {
            errorMessage += "\nAIS Payload: " + aisPayload;
        }
        if (fullNMEAMessage != null && !fullNMEAMessage.isEmpty()) {
            errorMessage += "\nFull Dropped NMEA sentence: " + fullNMEAMessage;
        }
        
        addToBuffer("error", errorMessage, COLOR_SOFT_RED);
    }
    
    /**
     * Логирование ошибки BLE с указанием типа устройства
     */
    public static void logBLEError(String error, String deviceMac, String details) {
        if (!ENABLED) {
            return;
        }
        
        startScheduler();
        
        String errorMessage = "BLE";
        if (deviceMac != null && !deviceMac.isEmpty()) {
            errorMessage += " Device: " + deviceMac;
        }
        // The error is always appended, so a null error appears as "null".
        errorMessage += " Error: " + error;
        if (details != null && !details.isEmpty()) {
            errorMessage += " - " + details;
        }
        
        addToBuffer("error", errorMessage, COLOR_SOFT_RED);
    }
    
    /**
     * Логирование порции данных из BLE для отладки
     */
    public static void logBLEDataChunk(String deviceMac, String dataChunk) {
        if (!ENABLED) {
            return;
        }
        
        startScheduler();
        
        String message = "BLE Data";
        if (deviceMac != null && !deviceMac.isEmpty()) {
            message += " from " + deviceMac;
        }
        message += ": " + dataChunk;
        
        addToBuffer("ble", message, COLOR_SOFT_BLUE);
    }
    
    private static void addToBuffer(String type, String message, String color) {
        if (!ENABLED) return;
        synchronized (bufferLock) {
            // Entries keep call order. The timestamp is taken when the entry is created, not when
            // it is sent.
            logBuffer.add(new LogEntry(type, message, color));
        }
    }

    private static void sendBufferedLogs() {
        if (!ENABLED) return;
        List<LogEntry> toSend;
        // Copy and clear under the lock so that sending happens without holding it. Entries added
        // meanwhile go into the next batch.
        synchronized (bufferLock) {
            if (logBuffer.isEmpty()) return;
            toSend = new ArrayList<>(logBuffer);
            logBuffer.clear();
        }
        sendLogsBatch(toSend);
    }

    private static void sendLogsBatch(List<LogEntry> logs) {
        if (!ENABLED) return;
    }

    public static int getBufferSize() {
        return 0; // Логирование отключено
    }
    
    /**
     * Принудительная отправка всех логов (для тестирования/завершения)
     */
    public static void flushLogs() {
        if (!ENABLED) return;
        // Runs on the caller's thread and may race with a scheduled drain. The lock still ensures
        // each entry is taken exactly once.
        sendBufferedLogs();
    }
    
    /**
     * Остановка планировщика (при завершении приложения)
     */
    public static void shutdown() {
        if (!ENABLED) return;
        // shutdown does not send pending entries, so call flushLogs first. Resetting
        // schedulerStarted lets the next log call start a fresh executor.
        if (scheduler != null && !scheduler.isShutdown()) {
            synchronized (LogSender.class) {
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.shutdown();
                    schedulerStarted = false;
                }
            }
        }
    }
    
    /**
     * Тестирование палитры цветов для разных MMSI
     */
    public static void testVesselColors() {
        if (!ENABLED) return;
        String[] testMMSIs = {
            "273456789", "228039210", "235111222", "244650123", "636019456",
            "636092789", "477553120", "538005411", "232456789", "205432109"
        };
        
        // All test MMSIs are numeric, so only the parseLong path is exercised.
        for (String mmsi : testMMSIs) {
            String color = generateVesselColor(mmsi);
            logShipUpdate(mmsi, "Test vessel", color);
        }
    }
}
