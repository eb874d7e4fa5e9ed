/*
 * Receives UDP data through one UDPListener bound to a configurable port (10110 by default) and
 * passes each packet and error on to a single NetworkControllerListener. Starting and stopping the
 * listener are submitted as tasks to a cached thread pool, so the calling thread does not run
 * them. The enabled flag is set before any start and is checked again inside the pooled task. A
 * port change replaces the listener with a new instance and starts it again only when UDP is
 * enabled. After cleanup shuts the pool down, startUDPListener returns without doing anything.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Controller для управления сетевыми операциями
 * Отвечает за UDP слушатель и сетевые настройки
 */
public class NetworkController implements UDPListener.UDPListenerCallback {

    private static final String TAG = "NetworkController";
    
    private UDPListener udpListener;
    private ExecutorService executor;
    private Context context;
    
    // Настройки сети
    private int udpPort = 10110;
    /**
     * Volatile because the start task reads it on a pool thread while setUDPEnabled writes it on
     * the caller's thread.
     */
    private volatile boolean isUDPEnabled = false;
    private boolean isUDPNMEAEnabled = false;
    
    // Callback для получателя данных
    private NetworkControllerListener listener;
    
    public interface NetworkControllerListener {
        void onDataReceived(String data, String sourceAddress, int sourcePort);
        void onUDPError(String error);
    }
    
    public NetworkController(Context context) {
        this.context = context;
        // The cached pool creates threads on demand; each start or stop is one short task.
        this.executor = Executors.newCachedThreadPool();
        initializeUDPListener();
    }
    
    /**
     * Инициализация UDP слушателя
     */
    private void initializeUDPListener() {
        // The listener keeps the port it was built with, so a later port change needs a new
        // instance (see restartUDPListener).
        udpListener = new UDPListener(udpPort);
        udpListener.setCallback(this);
        
        Log.i(TAG, "Network Controller инициализирован с портом: " + udpPort);
    }
    
    /**
     * Установка слушателя для callback'ов
     */
    public void setListener(NetworkControllerListener listener) {
        this.listener = listener;
    }
    
    /**
     * Включение/отключение UDP слушателя
     */
    public void setUDPEnabled(boolean enabled) {
        this.isUDPEnabled = enabled;
        
        // Acts only on a change of state: enabling an already running listener, or disabling a
        // stopped one, just stores the flag and logs.
        if (enabled && !udpListener.isRunning()) {
            startUDPListener();
        } else if (!enabled && udpListener.isRunning()) {
            stopUDPListener();
        }
        
        Log.i(TAG, "UDP слушатель: " + (enabled ? "включен" : "выключен"));
    }
    
    /**
     * Запуск UDP слушателя
     */
    public void startUDPListener() {
        // When disabled or after cleanup, no task is submitted at all.
        if (!isUDPEnabled || executor == null || executor.isShutdown()) {
            return;
        }
        
        try {
            executor.execute(() -> {
                // Checked again inside the task because UDP may be disabled between submission and
                // execution; the check after start catches a disable that happened during start
                // and stops the listener at once.
                if (!isUDPEnabled) {
                    return;
                }
                udpListener.start();
                if (!isUDPEnabled) {
                    udpListener.stop();
                    return;
                }
                Log.i(TAG, "UDP слушатель запущен на порту: " + udpPort);
            });
        } catch (RejectedExecutionException e) {
            // Пул уже закрывается — только предупреждение в лог
            Log.w(TAG, "Thread pool is shutting down, cannot start UDP listener: " + e.getMessage());
        }
    }
    
    /**
     * Остановка UDP слушателя
     */
    public void stopUDPListener() {
        // If the listener is not running, no stop task is queued.
        if (!udpListener.isRunning()) {
            return;
        }
        
        executor.execute(() -> {
            udpListener.stop();
            Log.i(TAG, "UDP слушатель остановлен");
        });
    }
    
    /**
     * Отправка данных через UDP
     */
    public void sendUDPData(String data, String address, int port) {
        if (udpListener != null) {
            udpListener.sendData(data, address, port);
        }
    }
    
    /**
     * Установка UDP порта
     */
    public void setUDPPort(int port) {
        // Valid range is 1..65535; an out-of-range value keeps the old port and only logs a
        // warning.
        if (port < 1 || port > 65535) {
            Log.w(TAG, "Некорректный UDP порт: " + port);
            return;
        }
        
        this.udpPort = port;
        Log.i(TAG, "UDP порт установлен: " + port);
        
        // Проверяем, нужно ли перезапустить UDP слушатель
        if (udpListener != null && udpListener.getPort() != port) {
            Log.i(TAG, "UDP порт изменен, потребуется перезапуск UDP слушателя");
            // Перезапускаем UDP слушатель с новым портом
            restartUDPListener();
        }
    }
    
    /**
     * Перезапуск UDP слушателя с новым портом
     */
    public void restartUDPListener() {
        if (udpListener != null) {
            Log.i(TAG, "Перезапускаем UDP слушатель с портом: " + udpPort);
            
            // Останавливаем текущий слушатель
            udpListener.stop();
            udpListener.cleanup();
            
            // Создаем новый слушатель с новым портом
            udpListener = new UDPListener(udpPort);
            udpListener.setCallback(this);
            
            // Запускаем если UDP был включен
            if (isUDPEnabled) {
                // Start goes through the pool as usual, so it also re-checks the enabled flag on
                // the worker thread.
                startUDPListener();
                Log.i(TAG, "UDP слушатель перезапущен на порту: " + udpPort);
            }
        }
    }
    
    /**
     * Включение/отключение UDP NMEA
     */
    public void setUDPNMEAEnabled(boolean enabled) {
        this.isUDPNMEAEnabled = enabled;
        Log.i(TAG, "UDP NMEA: " + (enabled ? "включен" : "выключен"));
    }
    
    /**
     * Получение статуса UDP
     */
    public boolean isUDPEnabled() {
        return isUDPEnabled;
    }
    
    /**
     * Получение статуса UDP NMEA
     */
    public boolean isUDPNMEAEnabled() {
        return isUDPNMEAEnabled;
    }
    
    /**
     * Получение UDP порта
     */
    public int getUDPPort() {
        return udpPort;
    }
    
    /**
     * Получение статуса сети
     */
    public String getNetworkStatus() {
        return String.format("UDP: порт=%d, включен=%s, NMEA=%s",
                udpPort,
                isUDPEnabled ? "да" : "нет",
                isUDPNMEAEnabled ? "включен" : "выключен");
    }

    /**
     * Starts at 0, so the first packet is always logged, since current epoch milliseconds are far
     * above 10000.
     */
    private long lastServiceLogTime = 0;
    
    @Override
    public void onDataReceived(String data, String sourceAddress, int sourcePort) {
        // Периодический лог о входящих данных
        long currentTime = System.currentTimeMillis();
        // Throttles only the log: if a packet was logged at time T, the next log line needs a
        // packet arriving after T+10000 ms, while every packet is still forwarded below.
        if (currentTime - lastServiceLogTime > 10000) { // Каждые 10 секунд
            Log.d(TAG, "📡 UDP данные получены от " + sourceAddress + ":" + sourcePort);
            lastServiceLogTime = currentTime;
        }
        
        // Передаем результат через callback
        if (listener != null) {
            listener.onDataReceived(data, sourceAddress, sourcePort);
        }
    }
    
    @Override
    public void onUDPError(String error) {
        Log.e(TAG, "UDP ошибка: " + error);
        
        // Передаем ошибку через callback
        if (listener != null) {
            listener.onUDPError(error);
        }
    }
    
    /**
     * Очистка ресурсов
     */
    public void cleanup() {
        // Останавливаем UDP слушатель
        stopUDPListener();
        if (udpListener != null) {
            udpListener.cleanup();
        }
        
        // Закрываем thread pool
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Waits up to 2 s for queued tasks such as the stop, then interrupts the remaining
                // ones; on interruption the thread's interrupt flag is restored after forcing
                // shutdown.
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Thread pool did not terminate gracefully, forcing shutdown");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Thread pool shutdown interrupted: " + e.getMessage());
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        
        Log.i(TAG, "Network Controller очищен");
    }
}
