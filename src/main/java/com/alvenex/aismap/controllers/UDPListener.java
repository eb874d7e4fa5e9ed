package com.alvenex.aismap.controllers;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Класс для прослушивания UDP-данных от AIS приемников.
 */
public class UDPListener {

    private static final String TAG = "UDPListener";
    /**
     * Datagrams longer than this are cut to 1024 bytes without any error, so a longer payload
     * reaches the callback truncated.
     */
    private static final int BUFFER_SIZE = 1024;

    private int port;
    private DatagramSocket socket;
    private ExecutorService executor;
    // Отдельный поток для отправки: основной занят циклом приема
    private ExecutorService sendExecutor;
    private AtomicBoolean isRunning;
    private UDPListenerCallback callback;

    public interface UDPListenerCallback {
        void onDataReceived(String data, String sourceAddress, int sourcePort);
        void onUDPError(String error);
    }

    public UDPListener(int port) {
        this.port = port;
        this.executor = Executors.newSingleThreadExecutor();
        this.sendExecutor = Executors.newSingleThreadExecutor();
        this.isRunning = new AtomicBoolean(false);
    }

    public void setCallback(UDPListenerCallback callback) {
        this.callback = callback;
    }

    /**
     * Запускает прослушивание UDP
     */
    public void start() {
        if (!isRunning.compareAndSet(false, true)) {
            Log.w(TAG, "UDP слушатель уже запущен");
            return;
        }

        // isRunning is claimed here, before the socket is bound on the executor thread, so a
        // second start() while the first is still queued does nothing, and a stop() before the
        // bind leaves the task nothing to bind. Until the bind, sendData drops its data.
        executor.execute(() -> {
            if (!isRunning.get()) return;
            DatagramSocket s = null;
            try {
                s = new DatagramSocket(port);
                socket = s;

                Log.i(TAG, "UDP слушатель запущен на порту " + port);

                while (isRunning.get() && !s.isClosed()) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                    try {
                        s.receive(packet);

                        // Only getLength() bytes are decoded, using the platform default charset.
                        String data = new String(packet.getData(), 0, packet.getLength());
                        String sourceAddress = packet.getAddress().getHostAddress();
                        int sourcePort = packet.getPort();

                        if (callback != null) {
                            // The callback runs on the receive thread. While it runs, further
                            // datagrams wait in the socket.
                            callback.onDataReceived(data, sourceAddress, sourcePort);
                        }

                        Log.d(TAG, "Получены данные от " + sourceAddress + ":" + sourcePort + ": " + data);

                    } catch (IOException e) {
                        // stop() closes the socket, which makes the blocked receive throw. This
                        // check keeps that expected exception from being reported as an error,
                        // also when a new start() has already set the flag again.
                        if (isRunning.get() && !s.isClosed()) {
                            Log.e(TAG, "Ошибка при получении UDP пакета: " + e.getMessage());
                            if (callback != null) {
                                callback.onUDPError("Ошибка UDP: " + e.getMessage());
                            }
                        }
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, "Ошибка при создании UDP сокета: " + e.getMessage());
                if (callback != null) {
                    callback.onUDPError("Не удалось создать UDP сокет: " + e.getMessage());
                }
            } finally {
                // This runs on every exit, including a failed bind, so this task's socket is always
                // closed, and the flag is reset unless a later start() already took over.
                if (socket == s) {
                    stop();
                } else if (s != null) {
                    s.close();
                }
            }
        });
    }

    /**
     * Останавливает прослушивание UDP
     */
    public void stop() {
        isRunning.set(false);

        if (socket != null && !socket.isClosed()) {
            socket.close();
            socket = null;
        }

        Log.i(TAG, "UDP слушатель остановлен");
    }

    /**
     * Отправляет данные по UDP
     */
    public void sendData(String data, String targetAddress, int targetPort) {
        // Sending reuses the listening socket, so packets leave from the listening port. Before
        // start or after stop, the data is dropped with only a warning.
        DatagramSocket s = socket;
        if (s == null || s.isClosed()) {
            Log.w(TAG, "UDP сокет не создан");
            return;
        }

        sendExecutor.execute(() -> {
            try {
                byte[] buffer = data.getBytes();
                InetAddress address = InetAddress.getByName(targetAddress);

                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, targetPort);
                s.send(packet);

                Log.d(TAG, "Отправлены данные на " + targetAddress + ":" + targetPort + ": " + data);

            } catch (IOException e) {
                Log.e(TAG, "Ошибка при отправке UDP пакета: " + e.getMessage());
                if (callback != null) {
                    callback.onUDPError("Ошибка отправки UDP: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Проверяет, запущен ли слушатель
     */
    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Получает текущий порт
     */
    public int getPort() {
        return port;
    }

    /**
     * Устанавливает новый порт (только если слушатель не запущен)
     */
    public void setPort(int port) {
        if (isRunning.get()) {
            Log.w(TAG, "Нельзя изменить порт во время работы");
            return;
        }
        // A new port takes effect at the next start().
        this.port = port;
    }

    /**
     * Освобождает ресурсы
     */
    public void cleanup() {
        stop();
        // shutdown() does not interrupt running tasks. The receive task ends because stop() has
        // already closed its socket.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (sendExecutor != null && !sendExecutor.isShutdown()) {
            sendExecutor.shutdown();
        }
    }
}
