package com.alvenex.aismap.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.VesselPathController;
import com.alvenex.aismap.models.AISVessel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.sources.GeoJsonSource;

public class MapLibreMapImpl implements MapInterface {

    private final Context context;

    private MapLibreMap maplibreMap;
    private Style style;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final JSONArray ownPathCoords = new JSONArray();

    private final Map<String, JSONObject> aisPathFeatures = new HashMap<>();

    private AppCoordinator appCoordinator;

    private VesselPathController pathController;

    /**
     * Keeps one Feature per MMSI in aisPathFeatures, with the MMSI as the feature id. A path with
     * fewer than two points removes that vessel's entry, because a GeoJSON LineString needs at
     * least two positions.
     */
    private void updateAISPathSource(String mmsi) {
        if (style == null) {
            Log.d("MapLibreMapImpl", "updateAISPathSource: style is null for " + mmsi);
            return;
        }
        VesselPathController pathController = null;
        if (appCoordinator != null) {
            try {
                pathController = appCoordinator.getAISVesselPathController(mmsi);
            } catch (Exception ignored) {}
        }
        if (pathController == null) {
            Log.d("MapLibreMapImpl", "updateAISPathSource: no VesselPathController for " + mmsi);
            return;
        }
        JSONArray coords = pathController.getPathCoordinates();
        if (coords == null || coords.length() < 2) {
            Log.d("MapLibreMapImpl", "updateAISPathSource: not enough points (" + (coords != null ? coords.length() : 0) + ") for " + mmsi);
            aisPathFeatures.remove(mmsi);
            refreshAISPathsSource();
            return;
        }
        try {
            JSONObject line = new JSONObject();
            line.put("type", "Feature");
            line.put("id", mmsi);
            JSONObject geom = new JSONObject();
            geom.put("type", "LineString");
            geom.put("coordinates", coords);
            line.put("geometry", geom);
            aisPathFeatures.put(mmsi, line);
            refreshAISPathsSource();
            Log.d("MapLibreMapImpl", "updateAISPathSource: updated path for " + mmsi + " with " + coords.length() + " points");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error in updateAISPathSource for " + mmsi, e);
        }
    }

    private Expression colorIntToRgba(int argb) {
        // The mask is needed because >> sign-extends. For 0x80FF0000 the alpha byte would
        // otherwise come out negative. With the mask that value gives a=128, r=255, g=0, b=0 and
        // af=128/255≈0.502.
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        float af = a / 255f;
        Log.d("MapLibreMapImpl", "colorIntToRgba: argb=0x" + Integer.toHexString(argb) + " -> rgba(" + r + "," + g + "," + b + "," + af + ")");
        return Expression.rgba(r, g, b, af);
    }

    private Bitmap getBitmapByName(String name) {
        try {
            int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable of that name exists.
            if (resId == 0) return null;
            Drawable d = context.getResources().getDrawable(resId, null);
            if (d == null) return null;
            // Drawables with no intrinsic size report -1, and createBitmap rejects a width or
            // height below 1. The drawable is stretched to at least 1x1 instead.
            int w = Math.max(1, d.getIntrinsicWidth());
            int h = Math.max(1, d.getIntrinsicHeight());
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            return bmp;
        } catch (Throwable t) {
            // Any failure, including a decoding error, is reported as "no bitmap", so callers only
            // need a null check.
            return null;
        }
    }

    /**
     * Requires style to be non-null, since it is not checked here. An id that already exists keeps
     * its first bitmap.
     */
    private void addImageIfAbsent(String id, Bitmap bmp) {
        if (bmp == null) return;
        if (style.getImage(id) == null) {
            style.addImage(id, bmp);
        }
    }

    /**
     * The first matching keyword wins, so order matters: "Fishing tanker" yields "tanker". Pilot
     * vessels map to "tug" and law enforcement to "navy". A null input gives null, unlike
     * normalizeTypeToken, which gives "other".
     */
    private String normalizeVesselType(String raw) {
        if (raw == null) return null;
        String r = raw.toLowerCase();
        if (r.contains("cargo")) return "cargo";
        if (r.contains("tanker")) return "tanker";
        if (r.contains("fishing")) return "fishing";
        if (r.contains("passenger")) return "passenger";
        if (r.contains("pleasure") || r.contains("sailing")) return "pleasure";
        if (r.contains("tug") || r.contains("towing")) return "tug";
        if (r.contains("military") || r.contains("navy")) return "navy";
        if (r.contains("pilot")) return "tug";
        if (r.contains("law enforcement")) return "navy";
        if (r.contains("high speed craft") || r.contains("hsc")) return "passenger";
        if (r.contains("other")) return "other";
        return "other";
    }

    /**
     * The returned names are image ids and are used as they stand. "Under way sailing" matches
     * neither engine test, so it reaches "sail". Any status containing "fishing" maps to "fishing"
     * before the sailing check.
     */
    private String mapStatusToIcon(String raw) {
        if (raw == null) return null;
        String r = raw.toLowerCase();
        if (r.contains("under way using engine") || r.equals("under way")) return "engine";
        if (r.contains("at anchor")) return "achor";
        if (r.contains("moored")) return "moored";
        if (r.contains("engaged in fishing") || r.contains("fishing")) return "fishing";
        if (r.contains("under way sailing") || r.contains("sailing")) return "sail";
        // Для остальных статусов специальной иконки нет
        return null;
    }

    private void setupClickListener() {
        if (maplibreMap != null) {
            maplibreMap.addOnMapClickListener(onMapClickListener);
        }
    }

    private void preloadImageIfMissing(String drawableName) {
        if (style == null) return;
        if (style.getImage(drawableName) != null) return; // уже добавлено
        Bitmap bmp = getBitmapByName(drawableName);
        if (bmp != null) {
            style.addImage(drawableName, bmp);
            Log.d("MapLibreMapImpl", "Added style image: " + drawableName + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
        } else {
            Log.w("MapLibreMapImpl", "Drawable not found: " + drawableName);
        }
    }

    private void preloadClassTypeIcons(String klass) {
        // This list must cover every value normalizeTypeToken can return. Otherwise
        // pickIconNameFor could name an image that was never added, for example target_b_tug.
        String[] types = new String[]{"cargo", "tanker", "fishing", "passenger", "pleasure", "tug", "navy", "other"};
        for (String t : types) {
            String name = "target_" + klass + "_" + t;
            preloadImageIfMissing(name);
        }
    }

    private String pickIconNameFor(AISVessel vessel) {
        // Приоритетно обрабатываем класс "navigation aid" и "base station"
        try {
            String vesselClass = vessel.getVesselClass();
            if (vesselClass != null) {
                String cls = vesselClass.trim().toLowerCase();
                // Base station is checked before navigation aid, so a class containing both gets
                // the base station icon.
                if (cls.contains("base station")) return "base_station";
                if (cls.contains("navigation aid") || cls.contains("aid-to-navigation") || cls.contains("aton")) return "green_buey";
            }
            // Дополнительно проверим тип корабля, если явно указан AtoN
            String vesselType = vessel.getVesselType();
            if (vesselType != null && vesselType.trim().toLowerCase().contains("aid-to-navigation")) return "green_buey";
        } catch (Exception ignored) {}
        // Only a class equal to "class a", after trimming and ignoring case, counts as A. A null
        // or any other class is drawn as B.
        boolean isClassA = vessel.getVesselClass() != null && vessel.getVesselClass().trim().equalsIgnoreCase("class a");
        String klass = isClassA ? "a" : "b";
        String norm;
        norm = normalizeTypeToken(vessel.getVesselType());
        String name = "target_" + klass + "_" + norm;
        Log.d("MapLibreMapImpl", "pickIconNameFor mmsi=" + vessel.getMmsi() + ", class=" + (isClassA ? "A" : "B") + ", type=" + norm + " -> " + name);
        return name;
    }

    /**
     * Same keyword order as normalizeVesselType, but null and unmatched input both give "other".
     * The result is always one of the eight preloaded types.
     */
    private String normalizeTypeToken(String raw) {
        if (raw == null) return "other";
        String r = raw.toLowerCase();
        if (r.contains("cargo")) return "cargo";
        if (r.contains("tanker")) return "tanker";
        if (r.contains("fishing")) return "fishing";
        if (r.contains("passenger")) return "passenger";
        if (r.contains("pleasure") || r.contains("sailing")) return "pleasure";
        if (r.contains("tug") || r.contains("towing")) return "tug";
        if (r.contains("military") || r.contains("navy")) return "navy";
        if (r.contains("pilot")) return "tug";
        if (r.contains("law enforcement")) return "navy";
        if (r.contains("high speed craft") || r.contains("hsc")) return "passenger";
        return "other";
    }

    /**
     * Callers post this to the main looper because it touches the map style.
     */
    private void updateOwnVesselPathSource(String serverId, JSONArray ownCoords) {
        try {
            if (maplibreMap == null || maplibreMap.getStyle() == null) {
                Log.w("MapLibreMapImpl", "MapLibre map или style is null, cannot update path source");
                return;
            }
            Style style = maplibreMap.getStyle();
            
            String sourceId = "path_line_source";
            GeoJsonSource src = (GeoJsonSource) style.getSource(sourceId);
            if (src == null) {
                Log.w("MapLibreMapImpl", "Источник пути не найден!");
                return;
            }
            
            // Формируем LineString из координат пути
            if (ownCoords.length() < 2) {
                // A single point leaves the previously drawn line in place. Only an empty array
                // clears the line, by writing an empty FeatureCollection.
                if (ownCoords.length() == 0) {
                    // Пустой путь: убираем линию с карты
                    src.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}");
                }
                Log.d("MapLibreMapImpl", "Недостаточно точек пути для отображения: " + ownCoords.length() + " (нужно минимум 2)");
                return;
            }
            
            JSONObject line = new JSONObject();
            line.put("type", "Feature");
            JSONObject geom = new JSONObject();
            geom.put("type", "LineString");
            geom.put("coordinates", ownCoords);
            line.put("geometry", geom);
            
            src.setGeoJson(line.toString());
            Log.d("MapLibreMapImpl", "✓ Обновлена линия пути: " + ownCoords.length() + " точек");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка обновления линии пути", e);
        }
    }
    
    /**
     * Every call replaces the whole shared "ais_paths_source" with this one vessel's line, so
     * after a loop over several vessels the source holds only the last one written. Runs quietly,
     * logging and returning, when the map, style or source is missing.
     */
    private void updateAISVesselPathSource(String mmsi, JSONArray pathCoordinates) {
        try {
            if (maplibreMap == null || maplibreMap.getStyle() == null) {
                Log.w("MapLibreMapImpl", "MapLibre map или style is null, cannot update AIS path source");
                return;
            }
            
            Style style = maplibreMap.getStyle();
            
            // Используем общий источник для всех путей АИС судов
            String sourceId = "ais_paths_source";
            GeoJsonSource src = (GeoJsonSource) style.getSource(sourceId);
            if (src == null) {
                Log.w("MapLibreMapImpl", "Источник путей AIS не найден!");
                return;
            }
            
            // Формируем LineString из координат пути
            if (pathCoordinates.length() < 2) {
                Log.d("MapLibreMapImpl", "Недостаточно точек пути для AIS судна " + mmsi + ": " + pathCoordinates.length() + " (нужно минимум 2)");
                return;
            }
            
            JSONObject line = new JSONObject();
            line.put("type", "Feature");
            JSONObject geom = new JSONObject();
            geom.put("type", "LineString");
            geom.put("coordinates", pathCoordinates);
            line.put("geometry", geom);
            
            // Добавляем свойства для идентификации судна
            JSONObject properties = new JSONObject();
            properties.put("mmsi", mmsi);
            properties.put("vessel_type", "ais");
            line.put("properties", properties);
            
            src.setGeoJson(line.toString());
            Log.d("MapLibreMapImpl", "Путь AIS судна " + mmsi + " обновлен: " + pathCoordinates.length() + " точек");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка обновления пути AIS судна " + mmsi + ": " + e.getMessage(), e);
        }
    }

    public void saveVesselPath() {
        // Только журналирует состояние пути
        if (pathController != null) {
            Log.d("MapLibreMapImpl", "Сохранение пути судна: " + pathController.getPathInfo());
        }
    }

    public void restoreVesselPath() {
        // Восстанавливаем путь из контроллера пути
        if (pathController != null && pathController.getPathPointsCount() >= 2) {
            // Coordinates are read on the calling thread. Only the map update is deferred to the
            // UI thread.
            JSONArray pathCoords = pathController.getPathCoordinatesWithSpeed();
            uiHandler.post(() -> updateOwnVesselPathSource("own_vessel", pathCoords));
            Log.d("MapLibreMapImpl", "Восстановлен путь судна: " + pathController.getPathInfo());
        } else if (pathController != null) {
            Log.d("MapLibreMapImpl", "Недостаточно точек для восстановления пути: " + pathController.getPathPointsCount() + " (нужно минимум 2)");
        }
    }

    @Override
    public void clearVesselPath() {
        Log.i("MapLibreMapImpl", "MapLibreMapImpl.clearVesselPath() вызван");
        
        if (pathController != null) {
            Log.i("MapLibreMapImpl", "Очищаем VesselPathController");
            pathController.clearPath();
            // Сбрасываем буфер координат
            synchronized (ownPathCoords) {
                int coordsCount = ownPathCoords.length();
                while (ownPathCoords.length() > 0) {
                    ownPathCoords.remove(0);
                }
                Log.i("MapLibreMapImpl", "Очищено " + coordsCount + " координат из буфера ownPathCoords");
            }
            // Очищаем источник на карте
            JSONArray emptyCoords = new JSONArray();
            // An empty array makes updateOwnVesselPathSource write an empty FeatureCollection,
            // which removes the line from the map.
            uiHandler.post(() -> updateOwnVesselPathSource("own_vessel", emptyCoords));
            Log.i("MapLibreMapImpl", "Путь судна очищен из памяти, SharedPreferences и карты");
        } else {
            Log.w("MapLibreMapImpl", "pathController is null, не можем очистить путь");
        }
    }

    @Override
    public void updateAllVesselPaths() {
        Log.d("MapLibreMapImpl", "MapLibreMapImpl.updateAllVesselPaths() вызван");
        if (pathController != null) {
            restoreVesselPath();
        }
        updateAISVesselPaths();
        Log.d("MapLibreMapImpl", "Все пути судов обновлены");
    }

    private void updateAISVesselPaths() {
        if (appCoordinator == null) {
            Log.w("MapLibreMapImpl", "appCoordinator is null, не можем обновить пути AIS судов");
            return;
        }
        try {
            List<AISVessel> aisVessels = appCoordinator.getAISVessels();
            Log.d("MapLibreMapImpl", "Обновляем пути для " + aisVessels.size() + " AIS судов");
            for (AISVessel vessel : aisVessels) {
                String mmsi = vessel.getMmsi();
                VesselPathController aisPathController = appCoordinator.getAISVesselPathController(mmsi);
                if (aisPathController != null) {
                    updateAISVesselPath(mmsi, aisPathController);
                }
                // The prediction is updated even for vessels without a path controller. An
                // exception from any vessel stops the loop for the remaining ones.
                updateAISVesselPredictionSource(mmsi, vessel);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка обновления путей AIS судов: " + e.getMessage(), e);
        }
    }

    private void updateAISVesselPath(String mmsi, VesselPathController pathController) {
        try {
            JSONArray pathCoords = pathController.getPathCoordinates();
            // Paths with fewer than two points are skipped, which leaves whatever the shared
            // source already shows.
            if (pathCoords != null && pathCoords.length() >= 2) {
                updateAISVesselPathSource(mmsi, pathCoords);
                Log.d("MapLibreMapImpl", "Путь AIS судна " + mmsi + " обновлен: " + pathCoords.length() + " точек");
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка обновления пути AIS судна " + mmsi + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Получает информацию о пути судна
     */
    public String getVesselPathInfo() {
        if (pathController != null) {
            return pathController.getPathInfo();
        }
        // Returned instead of null when no path controller has been set.
        return "Контроллер пути не инициализирован";
    }

}
