/*
 * Plays a short vibration and tone and posts high-importance system notifications for AIS events.
 * Each effect is gated by a flag read from SettingsManager at the time of the call. The
 * constructor creates the alert channel and gets the vibrator and tone generator; if any step
 * throws, isInitialized stays false and both notify methods return without doing anything.
 * notifyNewAISTarget only vibrates and beeps, while notifySafetyMessage also posts a notification
 * that opens MainActivity. cleanup releases the tone generator and clears isInitialized, so the
 * object cannot notify afterwards.
 */
package com.alvenex.aismap.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.utils.SettingsManager;

/**
 * Сервис для управления уведомлениями приложения
 * Обеспечивает вибрацию и звуковые уведомления
 */
public class NotificationService {
    private static final String TAG = "NotificationService";
    private static final String ALERT_CHANNEL_ID = "aismap_alerts";
    
    private Context context;
    private Vibrator vibrator;
    private ToneGenerator toneGenerator;
    private SettingsManager settingsManager;
    /**
     * Both notify methods check this first. It becomes true only when initializeService finishes
     * without an exception, and cleanup sets it false again.
     */
    private boolean isInitialized = false;

    /**
     * Конструктор сервиса уведомлений
     * @param context Контекст приложения
     */
    public NotificationService(Context context) {
        this.context = context;
        this.settingsManager = new SettingsManager(context);
        initializeService();
    }

    /**
     * Инициализирует сервис уведомлений
     */
    private void initializeService() {
        // One try block covers every step, so an exception from a null VibratorManager or from the
        // ToneGenerator constructor disables the whole service, not just that one feature.
        try {
            // Создаем канал уведомлений
            createAlertChannel();
            
            // Инициализируем вибратор
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            
            // Инициализируем генератор звука
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            
            isInitialized = true;
            Log.i(TAG, "Сервис уведомлений инициализирован успешно");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка инициализации сервиса уведомлений: " + e.getMessage(), e);
            isInitialized = false;
        }
    }

    /**
     * Создает канал уведомлений для AIS событий
     */
    private void createAlertChannel() {
        // IMPORTANCE_HIGH lets safety messages appear as heads-up notifications. Creating an
        // existing channel again with the same ID changes only its name and description, so
        // calling this again is harmless.
        NotificationChannel channel = new NotificationChannel(
            ALERT_CHANNEL_ID,
            "AIS Alerts",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Сообщения безопасности AIS и предупреждения");
        
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Уведомляет о появлении новой AIS цели
     * Воспроизводит вибрацию и звук если включены в настройках
     */
    public void notifyNewAISTarget() {
        if (!isInitialized) {
            Log.w(TAG, "Сервис уведомлений не инициализирован");
            return;
        }

        // Воспроизводим вибрацию если включена
        if (settingsManager.isVibrationEnabled()) {
            // The settings flags are read on every call, so turning vibration or sound on or off
            // takes effect at the next event.
            playVibration();
        }

        // Воспроизводим звук если включен
        if (settingsManager.isSoundEnabled()) {
            playSound();
        }

        Log.i(TAG, "Уведомление о новой AIS цели воспроизведено");
    }

    /**
     * Воспроизводит вибрацию
     */
    private void playVibration() {
        try {
            // hasVibrator covers devices without vibration hardware. Failures are only logged and
            // never reach the caller, so the sound still plays after a vibration error.
            if (vibrator != null && vibrator.hasVibrator()) {
                // Создаем паттерн вибрации: 0ms, 200ms, 100ms, 100ms
                long[] pattern = {0, 200, 100, 100};
                // Waveform timings alternate off and on, starting with off, so this vibrates for
                // 200 ms, pauses for 100 ms and vibrates for 100 ms. A repeat index of -1 plays
                // the pattern once.
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
                vibrator.vibrate(effect);
                Log.d(TAG, "Вибрация воспроизведена");
            } else {
                Log.w(TAG, "Вибратор недоступен");
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка воспроизведения вибрации: " + e.getMessage(), e);
        }
    }

    /**
     * Воспроизводит звуковое уведомление
     */
    private void playSound() {
        try {
            // The tone lasts 500 ms on the notification stream, at the volume of 100 set in
            // initializeService, the top of ToneGenerator's 0–100 range.
            if (toneGenerator != null) {
                // Воспроизводим звук уведомления
                toneGenerator.startTone(93, 500);
                Log.d(TAG, "Звуковое уведомление воспроизведено");
            } else {
                Log.w(TAG, "Генератор тонов недоступен");
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка воспроизведения звука: " + e.getMessage(), e);
        }
    }

    /**
     * Проверяет, включены ли уведомления в настройках
     * @return true если уведомления включены
     */
    public boolean areNotificationsEnabled() {
        return settingsManager.areNotificationsEnabled();
    }

    /**
     * Устанавливает состояние уведомлений
     * @param enabled true для включения уведомлений
     */
    public void setNotificationsEnabled(boolean enabled) {
        settingsManager.setNotificationsEnabled(enabled);
        Log.i(TAG, "Уведомления: " + (enabled ? "включены" : "выключены"));
    }

    /**
     * Проверяет, включена ли вибрация
     * @return true если вибрация включена
     */
    public boolean isVibrationEnabled() {
        return settingsManager.isVibrationEnabled();
    }

    /**
     * Проверяет, включен ли звук
     * @return true если звук включен
     */
    public boolean isSoundEnabled() {
        return settingsManager.isSoundEnabled();
    }

    /**
     * Показывает системное уведомление о новом safety-сообщении
     * @param mmsi MMSI отправителя
     * @param text Текст сообщения
     */
    public void notifySafetyMessage(String mmsi, String text) {
        // Uses the same gate, vibration and sound as notifyNewAISTarget, then posts a system
        // notification. That step has its own try block, so a failure there is logged after the
        // vibration and sound have already played.
        if (!isInitialized) {
            Log.w(TAG, "Сервис уведомлений не инициализирован");
            return;
        }

        // Воспроизводим вибрацию если включена
        if (settingsManager.isVibrationEnabled()) {
            playVibration();
        }

        // Воспроизводим звук если включен
        if (settingsManager.isSoundEnabled()) {
            playSound();
        }

        // Показать системное уведомление
        try {
            // Убедимся, что канал уведомлений существует
            createAlertChannel();
            // Tapping the notification opens MainActivity. With request code 0 and
            // FLAG_UPDATE_CURRENT, every safety notification shares one PendingIntent.
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            String title = "AIS Safety message";
            // Null or empty text falls back to naming the sender: text "" with mmsi "273123456"
            // shows "Сообщение от 273123456", and a null mmsi there shows "Сообщение от null".
            String contentText = (text != null && !text.isEmpty()) ? text : ("Сообщение от " + mmsi);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
            // Показываем системное уведомление
            int notificationId = SAFETY_NOTIFICATION_ID_BASE + (mmsi != null ? (mmsi.hashCode() & 0xFFF) : 0);
            // The ID is 2000 plus the low 12 bits of the MMSI's hash code, which gives 2000 to
            // 6095, or exactly 2000 for a null MMSI. A later message from the same MMSI replaces
            // the earlier notification instead of adding another.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
            Log.i(TAG, "Показано системное уведомление о safety-сообщении: MMSI=" + mmsi);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка показа системного уведомления: " + e.getMessage(), e);
        }
    }

    /**
     * Base for the per-sender notification IDs built in notifySafetyMessage. Java allows a static
     * field to be declared below its use. The resulting range stays clear of the foreground
     * service's ID 1001.
     */
    private static final int SAFETY_NOTIFICATION_ID_BASE = 2000;

    /**
     * Освобождает ресурсы сервиса
     */
    public void cleanup() {
        // Releases the tone generator and sets it to null so playSound would skip it. The vibrator
        // reference is kept, and only any vibration in progress is cancelled.
        try {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
            
            if (vibrator != null) {
                vibrator.cancel();
            }
            
            // Clearing the flag makes both notify methods return early from now on, because
            // outside the constructor nothing in this class sets it true again.
            isInitialized = false;
            Log.i(TAG, "Ресурсы сервиса уведомлений освобождены");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при освобождении ресурсов сервиса уведомлений: " + e.getMessage(), e);
        }
    }
}
