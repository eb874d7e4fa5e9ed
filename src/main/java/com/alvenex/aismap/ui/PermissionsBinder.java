/*
 * Checks and requests single runtime permissions for one Activity and routes the result to
 * callbacks. ensurePermission returns true only when the permission is already granted. Otherwise
 * it starts the system request, and the answer arrives later in the Activity's
 * onRequestPermissionsResult. That method should forward the answer to
 * handleOnRequestPermissionsResult with the same request code.
 */
package com.alvenex.aismap.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Обработка запросов разрешений.
 */
public class PermissionsBinder {

    private static final String TAG = "PermissionsBinder";

    private final Activity activity;

    public PermissionsBinder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Проверка разрешения; если не выдано — запрос
     * @return true если разрешение уже есть, иначе false (запрос отправлен)
     */
    public boolean ensurePermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        Log.d(TAG, "Requesting permission: " + permission);
        // The request code passed here must equal the expectedRequestCode given later, or the
        // result handler ignores the answer.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Универсальный обработчик onRequestPermissionsResult для конкретного кода запроса
     */
    public boolean handleOnRequestPermissionsResult(int requestCode,
                                                    String[] permissions,
                                                    int[] grantResults,
                                                    int expectedRequestCode,
                                                    Runnable onGranted,
                                                    Runnable onDenied) {
        // Returns false for other codes so the caller can try other handlers. A true return means
        // this code was consumed, whether granted or denied.
        if (requestCode != expectedRequestCode) return false;
        // Only the first result is read, which matches the single-permission array sent by
        // ensurePermission. A null or empty array, as when the request is cancelled, counts as
        // denied.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            if (onGranted != null) onGranted.run();
        } else {
            if (onDenied != null) onDenied.run();
        }
        return true;
    }
}
