/*
 * Keeps the app running as a foreground service with a persistent notification that reopens
 * MainActivity and carries a stop button. onCreate creates the notification channel, builds the
 * notification and promotes the service to the foreground, in that order, because the notification
 * names the channel ID. The stop button sends ACTION_STOP_SERVICE back to this service, and
 * onStartCommand then removes the notification and stops the service. The service cannot be bound.
 */
package com.alvenex.aismap.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;

/**
 * Foreground Service для фоновой работы приложения
 */
public class AISForegroundService extends Service {
    /**
     * Used by both createNotificationChannel and buildNotification, because a notification is only
     * shown under a channel created with this same ID.
     */
    public static final String CHANNEL_ID = "aismap_foreground";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * The intent behind the notification's stop button carries this action, and onStartCommand
     * matches it.
     */
    public static final String ACTION_STOP_SERVICE = "com.alvenex.aismap.STOP_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("AISForegroundService", "onCreate() вызван");
        // Any exception here is only logged, so the service keeps running without foreground
        // status instead of crashing.
        try {
            createNotificationChannel();
            Notification notification = buildNotification("Работа в фоне: обновление AIS/GPS");
            Log.i("AISForegroundService", "Уведомление создано: " + notification);
            startForeground(NOTIFICATION_ID, notification);
            Log.i("AISForegroundService", "Сервис запущен в форграунд режиме");
        } catch (Exception e) {
            Log.e("AISForegroundService", "Ошибка при запуске сервиса: " + e.getMessage(), e);
        }
    }

    /**
     * Обрабатывает команду запуска/остановки сервиса
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a sticky service with a null intent, so a null intent falls
        // through to START_STICKY instead of stopping the service.
        if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            // Passing true removes the ongoing notification before the service stops itself.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Вызывается при уничтожении сервиса
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        Log.i("AISForegroundService", "Сервис остановлен");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service runs only when it is started.
        return null;
    }

    /**
     * Создает канал уведомлений для foreground сервиса
     */
    private void createNotificationChannel() {
        Log.i("AISForegroundService", "Создание канала уведомлений...");
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "AISMap Background",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Фоновые обновления AIS и GPS");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(channel);
            Log.i("AISForegroundService", "Канал уведомлений создан: " + CHANNEL_ID);
        } else {
            Log.e("AISForegroundService", "NotificationManager равен null!");
        }
    }

    /**
     * Строит notification для foreground сервиса
     */
    private Notification buildNotification(String content) {
        Log.i("AISForegroundService", "Создание уведомления с текстом: " + content);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // The stop intent below reuses request code 0 without clashing, because activity and
        // service PendingIntents are kept apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, 
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent stopIntent = new Intent(this, AISForegroundService.class);
        stopIntent.setAction(ACTION_STOP_SERVICE);
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Log.i("AISForegroundService", "Создание уведомления с кнопкой остановки");
        // setOngoing stops the user from swiping the notification away, which leaves its stop
        // action as the way to end the service from the notification.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AISMap")
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Остановить", stopPendingIntent)
            .build();
    }
}
