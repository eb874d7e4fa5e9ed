/*
 * Wraps a NotificationService and reports each notification attempt to an optional listener. Every
 * notify method first checks that the service exists and reports notifications as enabled, and
 * returns quietly if not. New AIS targets and safety messages are passed to the service. GPS
 * status and connection errors only log and inform the listener. Any exception is caught, logged
 * and sent to onNotificationError, so it never reaches the caller.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.util.Log;

import com.alvenex.aismap.services.NotificationService;

/**
 * Контроллер уведомлений для управления показом напоминаний о новых событиях.
 * Отвечает за вызов системных уведомлений при получении новых данных.
 */
public class NotificationController {

    private static final String TAG = "NotificationController";

    private Context context;
    /**
     * Created once in the constructor, so each notify method and the status methods work against
     * this single instance.
     */
    private NotificationService notificationService;
    /**
     * Optional; while it is null, results are only logged. A later setListener call replaces the
     * earlier listener.
     */
    private NotificationControllerListener listener;

    /**
     * The first argument of onNotificationShown is a fixed key such as "new_ais_target", not
     * display text. onNotificationError receives the exception's message, which may be null.
     */
    public interface NotificationControllerListener {
        void onNotificationShown(String title, String message);
        void onNotificationError(String error);
    }

    public NotificationController(Context context) {
        this.context = context;
        this.notificationService = new NotificationService(context);
        Log.i(TAG, "Notification Controller инициализирован");
    }

    public void setListener(NotificationControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Уведомление о новой AIS цели
     */
    public void notifyNewAISTarget() {
        // When notifications are disabled, the listener hears nothing, neither shown nor error.
        if (notificationService == null || !notificationService.areNotificationsEnabled()) {
            Log.d(TAG, "Уведомления отключены или сервис недоступен");
            return;
        }

        try {
            notificationService.notifyNewAISTarget();
            Log.i(TAG, "🔔 Уведомление о новой AIS цели показано");

            // Reached only if the service call returned without throwing, so the listener never
            // gets both callbacks for one call.
            if (listener != null) {
                listener.onNotificationShown("new_ais_target", "Новая AIS цель обнаружена");
            }

        } catch (Exception e) {
            // Catches every Exception from the service, so a failing notification never interrupts
            // the caller's data processing.
            Log.e(TAG, "Ошибка показа уведомления о новой AIS цели: " + e.getMessage(), e);
            if (listener != null) {
                listener.onNotificationError(e.getMessage());
            }
        }
    }

    /**
     * Уведомление о новом safety-сообщении
     */
    public void notifySafetyMessage(String senderMMSI, String message) {
        if (notificationService == null || !notificationService.areNotificationsEnabled()) {
            Log.d(TAG, "Уведомления отключены или сервис недоступен");
            return;
        }

        try {
            notificationService.notifySafetyMessage(senderMMSI, message);
            Log.i(TAG, "🔔 Safety-сообщение показано для MMSI: " + senderMMSI);

            if (listener != null) {
                // The sender is concatenated as given, so a null senderMMSI appears as "null" in
                // the listener text.
                listener.onNotificationShown("safety_message", "Safety-сообщение от " + senderMMSI);
            }

        } catch (Exception e) {
            Log.e(TAG, "Ошибка показа safety-сообщения: " + e.getMessage(), e);
            if (listener != null) {
                listener.onNotificationError(e.getMessage());
            }
        }
    }

    /**
     * Уведомление об изменении статуса GPS
     */
    public void notifyGPSStatus(String status) {
        // Unlike the AIS and safety methods, the disabled case returns without a debug log.
        if (notificationService == null || !notificationService.areNotificationsEnabled()) {
            return;
        }

        try {
            // Системное уведомление не показывается: только лог и оповещение слушателя
            Log.i(TAG, "🔔 GPS статус: " + status);

            if (listener != null) {
                listener.onNotificationShown("gps_status", "GPS статус: " + status);
            }

        } catch (Exception e) {
            Log.e(TAG, "Ошибка показа GPS уведомления: " + e.getMessage(), e);
            if (listener != null) {
                listener.onNotificationError(e.getMessage());
            }
        }
    }

    /**
     * Уведомление об ошибке соединения
     */
    public void notifyConnectionError(String error) {
        if (notificationService == null || !notificationService.areNotificationsEnabled()) {
            return;
        }

        try {
            // Системное уведомление не показывается: только лог и оповещение слушателя
            Log.i(TAG, "🔔 Ошибка соединения: " + error);

            if (listener != null) {
                listener.onNotificationShown("connection_error", "Ошибка соединения: " + error);
            }

        } catch (Exception e) {
            Log.e(TAG, "Ошибка показа уведомления об ошибке: " + e.getMessage(), e);
            if (listener != null) {
                listener.onNotificationError(e.getMessage());
            }
        }
    }

    /**
     * Проверка, включены ли уведомления
     */
    public boolean areNotificationsEnabled() {
        // A missing service counts as disabled, so getNotificationStatus then reports "выключены".
        return notificationService != null && notificationService.areNotificationsEnabled();
    }

    /**
     * Включение/выключение уведомлений
     */
    public void setNotificationsEnabled(boolean enabled) {
        // Without a service this silently does nothing, and nothing is logged.
        if (notificationService != null) {
            notificationService.setNotificationsEnabled(enabled);
            Log.i(TAG, "Уведомления: " + (enabled ? "включены" : "выключены"));
        }
    }

    /**
     * Получение статуса уведомлений
     */
    public String getNotificationStatus() {
        return "Уведомления: " + (areNotificationsEnabled() ? "включены" : "выключены");
    }

    /**
     * Получение NotificationService
     */
    public NotificationService getNotificationService() {
        // Returns the same instance the controller uses, so settings changed through it are seen
        // by the notify methods here.
        return notificationService;
    }

    /**
     * Очистка ресурсов
     */
    public void cleanup() {
        // Only the service is cleaned up; the listener reference is kept.
        if (notificationService != null) {
            notificationService.cleanup();
        }
        Log.i(TAG, "Notification Controller очищен");
    }
}
