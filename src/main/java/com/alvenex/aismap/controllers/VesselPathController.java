/*
 * Keeps one vessel's track as a bounded, ordered list of points and stores it as a JSON string in
 * a preferences file for that vessel. A new position is kept only if its coordinates are valid and
 * it is far enough in distance and time from the last kept point. Construction starts a background
 * read of the stored track, and saves are skipped until that read finishes. The result is merged
 * on the main thread: stored points come first, then points accepted in the meantime, and the list
 * is trimmed to the limit from settings. Every synchronized block locks on the list object itself.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.aismap.models.VesselPathPoint;
import com.alvenex.aismap.utils.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VesselPathController {
    private static final String TAG = "VesselPathController";
    /**
     * The vessel id is appended to this prefix, so each vessel gets its own preferences file and
     * tracks never share a key space.
     */
    private static final String PREFS_NAME_PREFIX = "VesselPathData_";
    private static final String KEY_PATH_POINTS = "path_points";
    private static final String KEY_LAST_UPDATE = "last_update";

    // Параметры для фильтрации точек
    private static final double MIN_DISTANCE_METERS = 1.0; // Минимум 1 метр
    /**
     * A point is rejected when timeDifferenceSeconds reports less than this, so two points whose
     * difference rounds to zero seconds cannot both be kept.
     */
    private static final long MIN_TIME_SECONDS = 1; // Минимум 1 секунда
    private static final int MAX_PATH_POINTS = 1000; // УСТАРЕЛО: Используем SettingsManager

    private Context context;
    private SettingsManager settingsManager;
    private SharedPreferences prefs;
    /**
     * Serves as the lock for every synchronized block here; it is cleared and refilled in place
     * and never reassigned, so all threads keep locking the same object.
     */
    private List<VesselPathPoint> pathPoints;
    /**
     * Reference point for the distance and time filters; null means the next valid position is
     * accepted with no filtering, which happens at start, after clearPath, or when nothing was
     * stored.
     */
    private VesselPathPoint lastPoint;
    private String vesselId;
    private Handler uiHandler;
    /**
     * Written by the loader thread or the main thread and read by any thread that adds points,
     * hence volatile; while false, savePathPoints does nothing, so an empty or partial list cannot
     * overwrite the stored track.
     */
    private volatile boolean pathLoaded = false;

    public VesselPathController(Context context, SettingsManager settingsManager) {
        // With no id given, points are stored under the id "own_vessel", i.e. in the preferences
        // file VesselPathData_own_vessel.
        this(context, settingsManager, "own_vessel");
    }

    // Конструктор с ID конкретного судна
    public VesselPathController(Context context, SettingsManager settingsManager, String vesselId) {
        this.context = context;
        this.settingsManager = settingsManager;
        this.vesselId = vesselId;
        this.prefs = context.getSharedPreferences(PREFS_NAME_PREFIX + vesselId, Context.MODE_PRIVATE);
        this.pathPoints = new ArrayList<>();
        // Bound to the main looper whatever thread builds the controller, so the posted merge of
        // loaded points always runs on the main thread.
        this.uiHandler = new Handler(Looper.getMainLooper());

        // The load finishes later on the main thread and puts the stored points before any
        // points added in the meantime.
        loadPathPointsAsync();
        Log.i(TAG, "VesselPathController инициализирован для судна " + vesselId);
    }

    /**
     * Добавляет новую точку пути если она отличается от предыдущей
     */
    public boolean addPathPoint(double longitude, double latitude, float speed) {
        // Валидация координат в точке входа
        if (!isValidCoordinates(latitude, longitude)) {
            Log.d(TAG, "addPathPoint: invalid coordinates " + latitude + "," + longitude + " - skipping");
            return false;
        }
        VesselPathPoint newPoint = new VesselPathPoint(longitude, latitude, speed);

        // The filter runs before the lock is taken; the add, the lastPoint update and the trim
        // then happen together under the lock, so no reader sees the new point before the trim.
        if (shouldAddPoint(newPoint)) {
            // КРИТИЧЕСКАЯ СЕКЦИЯ: Атомарное добавление точки
            synchronized (pathPoints) {
                pathPoints.add(newPoint);
                lastPoint = newPoint;

                // Ограничиваем количество точек
                limitPathPoints();
            }

            // Runs after the lock is released; savePathPoints takes the lock again for its own
            // snapshot and then writes through apply().
            savePathPoints();
            Log.d(TAG, "Добавлена точка пути: " + newPoint + ", всего точек: " + pathPoints.size());
            return true;
        }
        return false;
    }

    /**
     * Проверяет минимальное расстояние и минимальный интервал времени от предыдущей точки
     */
    private boolean shouldAddPoint(VesselPathPoint newPoint) {
        if (lastPoint == null) {
            return true; // Первая точка всегда добавляется
        }

        // Проверяем минимальное расстояние
        double distance = lastPoint.distanceTo(newPoint);
        if (distance < MIN_DISTANCE_METERS) {
            Log.d(TAG, "Точка пропущена: расстояние слишком мало (" + distance + "м)");
            return false;
        }

        // Проверяем минимальный интервал времени
        long timeDiff = lastPoint.timeDifferenceSeconds(newPoint);
        if (timeDiff < MIN_TIME_SECONDS) {
            Log.d(TAG, "Точка пропущена: время слишком мало (" + timeDiff + "с)");
            return false;
        }

        return true;
    }

    /**
     * Использует настраиваемое ограничение из SettingsManager
     */
    private void limitPathPoints() {
        // Получаем ограничение из настроек приложения
        int maxPointsFromSettings = settingsManager.getPathMaxPoints();

        Log.d(TAG, "limitPathPoints: текущих точек=" + pathPoints.size() +
              ", лимит=" + maxPointsFromSettings);

        if (pathPoints.size() > maxPointsFromSettings) {
            int excess = pathPoints.size() - maxPointsFromSettings;
            for (int i = 0; i < excess; i++) {
                // Each removal at index 0 shifts every remaining element down by one.
                pathPoints.remove(0); // Удаляем самые старые точки
            }
            Log.d(TAG, "Удалено " + excess + " старых точек пути, осталось: " + pathPoints.size());
        }
    }

    /**
     * Возвращает все точки пути как JSONArray
     */
    public JSONArray getPathCoordinates() {
        // Each entry is a two-element array in longitude, latitude order, the same order GeoJSON
        // uses; an empty path gives an empty array.
        JSONArray coordinates = new JSONArray();
        try {
            // КРИТИЧЕСКАЯ СЕКЦИЯ: Атомарное чтение всех точек
            synchronized (pathPoints) {
                for (VesselPathPoint point : pathPoints) {
                    JSONArray coord = new JSONArray();
                    coord.put(point.getLongitude());
                    coord.put(point.getLatitude());
                    coordinates.put(coord);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Ошибка создания координат пути", e);
        }
        return coordinates;
    }

    /**
     * Возвращает точки пути вместе со скоростью
     */
    public JSONArray getPathCoordinatesWithSpeed() {
        JSONArray coordinates = new JSONArray();
        try {
            // КРИТИЧЕСКАЯ СЕКЦИЯ: Атомарное чтение всех точек
            synchronized (pathPoints) {
                for (VesselPathPoint point : pathPoints) {
                    JSONArray coord = new JSONArray();
                    coord.put(point.getLongitude());
                    coord.put(point.getLatitude());
                    // Same layout as getPathCoordinates, with the speed added as a third element
                    // of each entry.
                    coord.put(point.getSpeed());
                    coordinates.put(coord);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Ошибка создания координат пути с скоростью", e);
        }
        return coordinates;
    }

    /**
     * Вычисляет среднюю скорость по пути
     */
    public float getAverageSpeed() {
        // With fewer than two points the result is 0; otherwise it is the plain mean of the stored
        // speeds, e.g. 4, 6 and 8 give 6.0.
        if (pathPoints.size() < 2) return 0f;

        float totalSpeed = 0f;
        for (VesselPathPoint point : pathPoints) {
            totalSpeed += point.getSpeed();
        }
        return totalSpeed / pathPoints.size();
    }

    /**
     * Возвращает последнюю точку пути
     */
    public VesselPathPoint getLastPoint() {
        // Null before the first accepted point or after clearPath; after loading, it is the last
        // point of the merged list.
        return lastPoint;
    }

    /**
     * Возвращает количество точек в пути
     */
    public int getPathPointsCount() {
        synchronized (pathPoints) {
            return pathPoints.size();
        }
    }

    /**
     * Очищает все точки пути
     */
    public void clearPath() {
        Log.i(TAG, "clearPath() вызван");

        // КРИТИЧЕСКАЯ СЕКЦИЯ: Атомарная очистка точек
        synchronized (pathPoints) {
            int pointsCount = pathPoints.size();
            pathPoints.clear();
            lastPoint = null;
            Log.i(TAG, "Очищено " + pointsCount + " точек из памяти");
        }

        // Удаляем из SharedPreferences
        prefs.edit()
            .remove(KEY_PATH_POINTS)
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply();

        Log.i(TAG, "Путь очищен из памяти и SharedPreferences");
    }

    /**
     * Сохраняет точки пути в SharedPreferences
     */
    private void savePathPoints() {
        // Nothing is written until the stored path has been read back.
        if (!pathLoaded) return;
        try {
            JSONArray jsonArray = new JSONArray();

            // Создаем snapshot точек для безопасной обработки
            synchronized (pathPoints) {
                for (VesselPathPoint point : pathPoints) {
                    JSONObject jsonPoint = new JSONObject();
                    jsonPoint.put("longitude", point.getLongitude());
                    jsonPoint.put("latitude", point.getLatitude());
                    jsonPoint.put("speed", point.getSpeed());
                    jsonPoint.put("timestamp", point.getTimestamp());
                    jsonArray.put(jsonPoint);
                }
            }

            prefs.edit()
                .putString(KEY_PATH_POINTS, jsonArray.toString())
                .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
                .apply();

            Log.d(TAG, "Сохранено " + pathPoints.size() + " точек пути");
        } catch (JSONException e) {
            Log.e(TAG, "Ошибка сохранения точек пути", e);
        }
    }

    /**
     * Асинхронная загрузка из SharedPreferences
     */
    private void loadPathPointsAsync() {
        new Thread(() -> {
            try {
                // This read and the parse below run on the background thread; only the change to
                // the list is moved to the main thread.
                String jsonString = prefs.getString(KEY_PATH_POINTS, null);
                if (jsonString == null || jsonString.isEmpty()) {
                    Log.d(TAG, "Нет сохраненных точек пути");
                    // With nothing stored, the flag is set here on the background thread, and any
                    // points accepted during the read are saved so they reach storage.
                    pathLoaded = true;
                    if (getPathPointsCount() > 0) savePathPoints();
                    return;
                }

                // A malformed string, or any entry missing one of the four keys, throws into the
                // catch below, so the whole stored track is dropped rather than kept in part.
                JSONArray jsonArray = new JSONArray(jsonString);
                List<VesselPathPoint> loadedPoints = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonPoint = jsonArray.getJSONObject(i);
                    VesselPathPoint point = new VesselPathPoint(
                        jsonPoint.getDouble("longitude"),
                        jsonPoint.getDouble("latitude"),
                        (float) jsonPoint.getDouble("speed"),
                        jsonPoint.getLong("timestamp")
                    );
                    loadedPoints.add(point);
                }

                // Обновляем список в главном потоке
                uiHandler.post(() -> {
                    boolean hasNewPoints;
                    // КРИТИЧЕСКАЯ СЕКЦИЯ: Атомарная замена всех точек
                    synchronized (pathPoints) {
                        // Example: 3 stored points and 2 accepted during the read give the stored
                        // 3 followed by the new 2, then trimmed oldest first; lastPoint becomes
                        // the newest of the new points.
                        List<VesselPathPoint> addedMeanwhile = new ArrayList<>(pathPoints);
                        hasNewPoints = !addedMeanwhile.isEmpty();
                        pathPoints.clear();
                        pathPoints.addAll(loadedPoints);
                        pathPoints.addAll(addedMeanwhile);
                        limitPathPoints();
                        if (!pathPoints.isEmpty()) {
                            lastPoint = pathPoints.get(pathPoints.size() - 1);
                        }
                        pathLoaded = true;
                    }
                    // The merged list is written back only when points arrived during the read;
                    // otherwise storage already holds the loaded points.
                    if (hasNewPoints) savePathPoints();

                    Log.d(TAG, "Загружено " + loadedPoints.size() + " точек пути для судна " + vesselId);
                });

            } catch (Exception e) {
                Log.e(TAG, "Ошибка загрузки точек пути", e);
                // After a failed read the flag is still set, so later saves go ahead, and any
                // points already in memory are written over the stored value.
                pathLoaded = true;
                if (getPathPointsCount() > 0) savePathPoints();
            }
        }).start();
    }

    /**
     * Загружает точки пути из SharedPreferences синхронно
     */
    private void loadPathPoints() {
        // Synchronous variant: it fills the list in place without taking the lock, and on a JSON
        // error it leaves the list empty.
        try {
            String jsonString = prefs.getString(KEY_PATH_POINTS, null);
            if (jsonString == null || jsonString.isEmpty()) {
                Log.d(TAG, "Нет сохраненных точек пути");
                return;
            }

            JSONArray jsonArray = new JSONArray(jsonString);
            pathPoints.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonPoint = jsonArray.getJSONObject(i);
                VesselPathPoint point = new VesselPathPoint(
                    jsonPoint.getDouble("longitude"),
                    jsonPoint.getDouble("latitude"),
                    (float) jsonPoint.getDouble("speed"),
                    jsonPoint.getLong("timestamp")
                );
                pathPoints.add(point);
            }

            if (!pathPoints.isEmpty()) {
                lastPoint = pathPoints.get(pathPoints.size() - 1);
            }

            Log.i(TAG, "Загружено " + pathPoints.size() + " точек пути");
        } catch (JSONException e) {
            Log.e(TAG, "Ошибка загрузки точек пути", e);
            // Если произошла ошибка, начинаем с чистого списка
            pathPoints.clear();
        }
    }

    /**
     * Возвращает информацию о пути
     */
    public String getPathInfo() {
        synchronized (pathPoints) {
            if (pathPoints.isEmpty()) {
                return "Путь пуст";
            }

            VesselPathPoint first = pathPoints.get(0);
            VesselPathPoint last = pathPoints.get(pathPoints.size() - 1);

            // String.format uses the default locale, so the one-decimal speed may use a comma as
            // the decimal separator.
            return String.format("Путь: %d точек, от %s до %s, средняя скорость: %.1f узлов",
                pathPoints.size(),
                first.toString(),
                last.toString(),
                getAverageSpeed());
        }
    }

    // Валидация координат
    private boolean isValidCoordinates(double latitude, double longitude) {
        // Проверяем на разумность координат (не нулевые и не placeholder)
        if (latitude == 0.0 && longitude == 0.0) {
            return false; // Нулевые координаты - placeholder или ошибка
        }
        if (latitude == 91.0 && longitude == 181.0) {
            return false; // Значение-заглушка
        }
        // The bounds are inclusive: latitude ±90 and longitude ±180 are accepted.
        if (latitude < -90.0 || latitude > 90.0) {
            return false; // Невозможная широта
        }
        if (longitude < -180.0 || longitude > 180.0) {
            return false; // Невозможная долгота
        }
        return true; // Валидные координаты
    }

    /**
     * Очистка ресурсов
     */
    public void cleanup() {
        if (uiHandler != null) {
            // Dropping every pending message also drops a load merge that has not yet run, so its
            // stored points are never applied to this controller.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        Log.d(TAG, "VesselPathController очищен для судна " + vesselId);
    }
}
