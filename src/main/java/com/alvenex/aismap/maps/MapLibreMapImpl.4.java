package com.alvenex.aismap.maps;

import android.util.Log;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.SettingsManager;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;

/**
 * This class keeps map data as GeoJSON in memory and pushes whole collections into MapLibre
 * sources looked up by fixed string ids. A refresh does nothing when the style or the named source
 * is absent.
 */
public class MapLibreMapImpl implements MapInterface {

    // Navigation Aids data structures - Pure MapLibre approach
    private final Map<String, JSONObject> idToFeature = new HashMap<>(); // id -> GeoJSON Feature
    /**
     * This map is keyed by the same id as idToFeature. refreshNavigationAidsSource walks it and
     * reads each feature from the other map.
     */
    private final Map<String, AISNavigationAid> idToNavigationAid = new HashMap<>(); // id -> AISNavigationAid
    
    /**
     * This holds the own-vessel track as [lon, lat] pairs, oldest first, capped by the path
     * max-points setting.
     */
    private final JSONArray ownPathCoords = new JSONArray();

    // AIS paths and predictions: id -> GeoJSON Feature
    private final Map<String, JSONObject> aisPathFeatures = new HashMap<>();
    private final Map<String, JSONObject> aisPredictionFeatures = new HashMap<>();

    // MapLibre Style and Settings
    private Style style;
    private final SettingsManager settingsManager;
    /**
     * This vessel supplies the position, COG and speed for the prediction line, and while it is
     * null no prediction is drawn.
     */
    private Vessel lastOwnVessel;

    /** Обновляет GeoJSON источника навигационных знаков, используя только MapLibre API */
    private void refreshNavigationAidsSource() {
        // Without a style there is no source to update, but the in-memory maps still hold the data
        // for a later refresh.
        if (style == null) {
            return;
        }
        
        try {
            // 🔍 Проверяем валидность стиля перед вызовом getSource()
            if (!isStyleValid()) {
                Log.w("MapLibreMapImpl", "refreshNavigationAidsSource: стиль не валиден, пропускаем обновление");
                return;
            }
            
            GeoJsonSource source = (GeoJsonSource) style.getSource("navigation_aids_source");
            if (source == null) {
                Log.w("MapLibreMapImpl", "refreshNavigationAidsSource: источник NAVIGATION_AIDS не найден, пропускаем обновление");
                return;
            }
            
            // Создаем FeatureCollection из всех навигационных знаков
            JSONObject featureCollection = new JSONObject();
            featureCollection.put("type", "FeatureCollection");
            JSONArray features = new JSONArray();
            
            // Only ids present in both maps produce a feature, and an aid without a built feature
            // is left out. HashMap iteration makes the feature order in the collection
            // unspecified.
            for (Map.Entry<String, AISNavigationAid> entry : idToNavigationAid.entrySet()) {
                String navAidId = entry.getKey();
                AISNavigationAid navAid = entry.getValue();
                
                // Берем готовый Feature навигационного знака
                JSONObject feature = idToFeature.get(navAidId);
                if (feature != null) {
                    features.put(feature);
                }
            }
            
            featureCollection.put("features", features);
            
            // Обновляем источник данных
            source.setGeoJson(featureCollection.toString());
            
            Log.d("MapLibreMapImpl", "refreshNavigationAidsSource: обновлено " + features.length() + " навигационных знаков");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "refreshNavigationAidsSource: " + e.getMessage(), e);
        }
    }

    /**
     * Снимает показатели использования памяти
     */
    private void logMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        long freeMemory = runtime.freeMemory();
    }
    
    /**
     * Обновляет AIS пути в источнике данных
     */
    private void refreshAISPathsSource() {
        if (style == null) return;
        
        try {
            // 🔍 Проверяем валидность стиля перед вызовом getSource()
            if (!isStyleValid()) {
                Log.w("MapLibreMapImpl", "refreshAISPathsSource: стиль не валиден, пропускаем обновление");
                return;
            }
            
            GeoJsonSource source = (GeoJsonSource) style.getSource("ais_paths_source");
            if (source == null) {
                Log.w("MapLibreMapImpl", "refreshAISPathsSource: источник AIS_PATHS не найден, пропускаем обновление");
                return;
            }
            
            JSONObject fc = new JSONObject();
            fc.put("type", "FeatureCollection");
            JSONArray features = new JSONArray();
            
            // The whole collection is rebuilt and serialized on every refresh, so the cost grows
            // with the number of stored paths.
            for (JSONObject f : aisPathFeatures.values()) features.put(f);
            
            fc.put("features", features);
            source.setGeoJson(fc.toString());
            
            Log.d("MapLibreMapImpl", "refreshAISPathsSource: updated with " + aisPathFeatures.size() + " paths");
            
        } catch (IllegalStateException e) {
            // A style reload is recognized only by this exact message text, and any other
            // IllegalStateException is logged as an error.
            if (e.getMessage() != null && e.getMessage().contains("Calling getSource when a newer style is loading")) {
                Log.w("MapLibreMapImpl", "refreshAISPathsSource: стиль изменяется, пропускаем обновление");
            } else {
                Log.e("MapLibreMapImpl", "refreshAISPathsSource: IllegalStateException " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "refreshAISPathsSource: " + e.getMessage(), e);
        }
    }
    
    /**
     * Обновляет AIS прогнозы в источнике данных
     */
    private void refreshAISPredictionsSource() {
        if (style == null) return;
        
        try {
            // 🔍 Проверяем валидность стиля перед вызовом getSource()
            if (!isStyleValid()) {
                Log.w("MapLibreMapImpl", "refreshAISPredictionsSource: стиль не валиден, пропускаем обновление");
                return;
            }
            
            GeoJsonSource source = (GeoJsonSource) style.getSource("ais_predictions_source");
            if (source == null) {
                Log.w("MapLibreMapImpl", "refreshAISPredictionsSource: источник AIS_PREDICTIONS не найден, пропускаем обновление");
                return;
            }
            
            JSONObject fc = new JSONObject();
            fc.put("type", "FeatureCollection");
            JSONArray features = new JSONArray();
            
            for (JSONObject f : aisPredictionFeatures.values()) features.put(f);
            
            fc.put("features", features);
            source.setGeoJson(fc.toString());
            
            Log.d("MapLibreMapImpl", "refreshAISPredictionsSource: updated with " + aisPredictionFeatures.size() + " predictions");
            
        } catch (IllegalStateException e) {
            // This uses the same message match as refreshAISPathsSource.
            if (e.getMessage() != null && e.getMessage().contains("Calling getSource when a newer style is loading")) {
                Log.w("MapLibreMapImpl", "refreshAISPredictionsSource: стиль изменяется, пропускаем обновление");
            } else {
                Log.e("MapLibreMapImpl", "refreshAISPredictionsSource: IllegalStateException " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "refreshAISPredictionsSource: " + e.getMessage(), e);
        }
    }
    
    /**
     * Создает GeoJSON feature для судна
     */
    private JSONObject buildFeature(String id, double lon, double lat, double bearingDeg, boolean own) throws Exception {
        JSONObject feat = new JSONObject();
        feat.put("type", "Feature");
        feat.put("id", id);
        
        JSONObject geom = new JSONObject();
        geom.put("type", "Point");
        JSONArray coords = new JSONArray();
        // GeoJSON positions are [longitude, latitude], and swapping them would misplace every
        // point.
        coords.put(lon); 
        coords.put(lat);
        geom.put("coordinates", coords);
        feat.put("geometry", geom);
        
        JSONObject props = new JSONObject();
        // The course is stored normalized, so icon rotation sees the same range whatever the input
        // angle.
        props.put("course", normalizeCourse(bearingDeg));
        props.put("own", own);
        // Add icon property for correct icon selection
        String iconName = own ? "ownship" : "target_b_other";
        props.put("icon", iconName);
        feat.put("properties", props);
        
        return feat;
    }
    
    /** Создает GeoJSON feature для навигационного знака */
    private JSONObject buildNavigationAidFeature(AISNavigationAid navAid) throws Exception {
        JSONObject feat = new JSONObject();
        feat.put("type", "Feature");
        // The MMSI serves as the feature id, so two aids with the same MMSI share one id.
        feat.put("id", navAid.getMmsi()); // Use MMSI as ID
        
        JSONObject geom = new JSONObject();
        geom.put("type", "Point");
        JSONArray coords = new JSONArray();
        coords.put(navAid.getLongitude());
        coords.put(navAid.getLatitude());
        geom.put("coordinates", coords);
        feat.put("geometry", geom);
        
        JSONObject props = new JSONObject();
        props.put("mmsi", navAid.getMmsi());
        // A null name becomes "", so the property is always a string.
        props.put("name", navAid.getAidName() != null ? navAid.getAidName() : "");
        props.put("type", navAid.getAidType());
        props.put("typeDescription", navAid.getAidTypeDescription());
        props.put("length", navAid.getLength());
        props.put("width", navAid.getWidth());
        props.put("draft", navAid.getDraft());
        props.put("accuracy", navAid.isPositionAccuracy());
        props.put("offPosition", navAid.isOffPositionIndicator());
        props.put("raim", navAid.isRaimFlag());
        
        // Add icon property for navigation aids
        String iconName = getNavigationAidIcon(navAid.getAidType());
        props.put("icon", iconName);
        
        feat.put("properties", props);
        
        return feat;
    }
    
    /** Определяет иконку для навигационного знака по типу */
    private String getNavigationAidIcon(int aidType) {
        // Types 19–29 reuse the icon names of types 8–18. Any type outside 0–30 falls back to the
        // default, which is the same name as type 3.
        switch (aidType) {
            case 0: return "reference_point";
            case 1: return "racon";
            case 2: return "platform";
            case 3: return "green_buey";
            case 4: return "light";
            case 5: return "light_sector";
            case 6: return "light_leading_front";
            case 7: return "light_leading_rear";
            case 8: return "buoy_cardinal_n";
            case 9: return "buoy_cardinal_e";
            case 10: return "buoy_cardinal_s";
            case 11: return "buoy_cardinal_w";
            case 12: return "buoy_port";
            case 13: return "buoy_starboard";
            case 14: return "buoy_preferred_port";
            case 15: return "buoy_preferred_starboard";
            case 16: return "beacon_isolated_danger";
            case 17: return "beacon_safe_water";
            case 18: return "beacon_special";
            case 19: return "buoy_cardinal_n";
            case 20: return "buoy_cardinal_e";
            case 21: return "buoy_cardinal_s";
            case 22: return "buoy_cardinal_w";
            case 23: return "buoy_port";
            case 24: return "buoy_starboard";
            case 25: return "buoy_preferred_port";
            case 26: return "buoy_preferred_starboard";
            case 27: return "beacon_isolated_danger";
            case 28: return "beacon_safe_water";
            case 29: return "beacon_special";
            case 30: return "light_vessel";
            default: return "green_buey";
        }
    }
    
    /** Создает временный AISVessel из AISNavigationAid для использования в диалоге информации */
    private AISVessel createTempVesselFromNavigationAid(AISNavigationAid navAid) {
        // A new object is built on each call for display, and nothing is written back to the aid.
        AISVessel tempVessel = new AISVessel(navAid.getMmsi());
        
        // Установим основные данные из AISNavigationAid
        tempVessel.setLatitude(navAid.getLatitude());
        tempVessel.setLongitude(navAid.getLongitude());
        tempVessel.setVesselName(navAid.getAidName());
        
        // Mark this as a navigation aid for identification
        tempVessel.setVesselClass("Navigation Aid");
        tempVessel.setVesselType(navAid.getAidTypeDescription());
        
        // Размеры и дополнительные данные
        tempVessel.setLength(navAid.getLength());
        tempVessel.setWidth(navAid.getWidth());
        tempVessel.setDraft(navAid.getDraft());
        tempVessel.setPositionAccuracy(navAid.isPositionAccuracy());
        tempVessel.setLastUpdate(navAid.getLastUpdate());
        
        // Дополнительные навигационные флаги как дополнительная информация
        // AISVessel не имеет поля description, поэтому добавим эту информацию в другие поля
        tempVessel.setDestination("Type: " + navAid.getAidType() + " (" + navAid.getAidTypeDescription() + ")");
        
        if (navAid.isOffPositionIndicator()) {
            tempVessel.setDestination(tempVessel.getDestination() + " - Off Position");
        }
        
        if (navAid.isRaimFlag()) {
            tempVessel.setDestination(tempVessel.getDestination() + " - RAIM Active");
        }
        
        return tempVessel;
    }
    
    /**
     * Возвращает нормализованный курс для поворота иконки:
     * heading, если он доступен, иначе COG (путевой угол).
     */
    private double getDisplayCourse(AISVessel v) {
        double trueHeading = v.getHeading();
        
        // Обработать "не доступен": NaN, Inf или sentinel 511
        boolean headingUnavailable = Double.isNaN(trueHeading) || Double.isInfinite(trueHeading) 
                || (int) Math.round(trueHeading) == 511;
        
        if (headingUnavailable) {
            // Fallback: использовать COG (путевой угол)
            return normalizeCourse(v.getCourse());
        }
        return normalizeCourse(trueHeading);
    }
    
    /**
     * Нормализует курс к диапазону 0-360 градусов
     */
    private double normalizeCourse(double course) {
        return GeoUtils.normalizeAngle(course);
    }
    
    /**
     * Создает пустую коллекцию признаков для символов
     */
    private String emptyFeatureCollection() {
        return "{\"type\":\"FeatureCollection\",\"features\":[]}";
    }
    
    /**
     * Создает вырожденный LineString в точке (0,0) для инициализации источников линий
     */
    private String buildEmptyLineString() {
        // Two identical points at (0,0) form a zero-length LineString, so a line source can start
        // with a line feature.
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[0,0]]}}";
    }
    
    /** Добавляет точку к пути корабля */
    private void appendOwnPathPoint(double lon, double lat) {
        try {
            // Skip zero coordinates
            if (lon == 0.0 && lat == 0.0) {
                Log.d("MapLibreMapImpl", "appendOwnPathPoint: skipping zero coordinates");
                return;
            }
            
            // Check distance from last point
            if (ownPathCoords.length() > 0) {
                // Points are stored as [lon, lat] in GeoJSON order, so index 0 is longitude.
                JSONArray lastCoord = ownPathCoords.getJSONArray(ownPathCoords.length() - 1);
                double lastLon = lastCoord.getDouble(0);
                double lastLat = lastCoord.getDouble(1);
                
                // Пропускаем, если точно те же координаты
                if (lon == lastLon && lat == lastLat) {
                    Log.d("MapLibreMapImpl", "appendOwnPathPoint: exact duplicate coordinates, skipping");
                    return;
                }
                
                double distance = Math.sqrt(Math.pow(lon - lastLon, 2) + Math.pow(lat - lastLat, 2));
                Log.d("MapLibreMapImpl", "appendOwnPathPoint: distance=" + distance + " (threshold=0.00001)");
                // The threshold is in raw degrees and treats lon and lat alike. 1e-5° of latitude
                // is about 1.1 m, but 1e-5° of longitude at 60° latitude is about 0.56 m. A
                // dropped point leaves the last stored point as the reference, so slow drift is
                // recorded once it adds up past the threshold.
                if (distance < 1e-05) {
                    Log.d("MapLibreMapImpl", "appendOwnPathPoint: vessel not moving, distance=" + distance);
                    return; // Not moving enough
                }
            }

            int maxPoints = settingsManager.getPathMaxPoints();
            // Check array size limit before adding
            if (ownPathCoords.length() >= maxPoints) {
                ownPathCoords.remove(0); // Remove oldest point
            }

            // Add new point in single operation
            JSONArray newPoint = new JSONArray();
            newPoint.put(lon);
            newPoint.put(lat);
            ownPathCoords.put(newPoint);
            
            Log.d("MapLibreMapImpl", "appendOwnPathPoint: lon=" + lon + ", lat=" + lat + ", size=" + ownPathCoords.length());
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error in appendOwnPathPoint", e);
        }
    }

    /** Обновляет GeoJSON источник для пути корабля */
    private void updateOwnPathSource() {
        if (style == null) {
            Log.d("MapLibreMapImpl", "updateOwnPathSource: style is null");
            return;
        }
        
        // These lookups run outside the try below, so an exception from getSource, the cast or
        // getLayer reaches the caller.
        GeoJsonSource src = (GeoJsonSource) style.getSource("own_path_source");
        if (src == null) {
            Log.d("MapLibreMapImpl", "updateOwnPathSource: source is null");
            return;
        }
        
        // Check if layer exists
        if (style.getLayer("own_path_layer") == null) {
            Log.e("MapLibreMapImpl", "updateOwnPathSource: LAYER_OWN_PATH layer is null!");
            return;
        }
        
        Log.d("MapLibreMapImpl", "updateOwnPathSource: source and layer exist, proceeding...");
        
        try {
            // Check for minimum points
            if (ownPathCoords.length() < 2) {
                Log.d("MapLibreMapImpl", "updateOwnPathSource: not enough points (" + ownPathCoords.length() + ")");
                return;
            }
            
            // Clean data from duplicates and zero coordinates
            JSONArray cleanedCoords = new JSONArray();
            double lastLon = Double.NaN;
            double lastLat = Double.NaN;
            
            // This pass repeats the (0,0) and consecutive-duplicate filters on the stored array.
            // The NaN start values let the first valid point always pass the duplicate test.
            for (int i = 0; i < ownPathCoords.length(); i++) {
                JSONArray coord = ownPathCoords.getJSONArray(i);
                double lon = coord.getDouble(0);
                double lat = coord.getDouble(1);
                
                // Пропускаем нулевые координаты
                if (lon == 0.0 && lat == 0.0) {
                    continue;
                }
                
                // Пропускаем дубликаты
                if (!Double.isNaN(lastLon) && !Double.isNaN(lastLat) && 
                    lon == lastLon && lat == lastLat) {
                    continue;
                }
                
                cleanedCoords.put(coord);
                lastLon = lon;
                lastLat = lat;
            }
            
            // Проверяем минимум точек после очистки
            if (cleanedCoords.length() < 2) {
                Log.d("MapLibreMapImpl", "updateOwnPathSource: not enough valid points after cleanup (" + cleanedCoords.length() + ")");
                return;
            }
            
            Log.d("MapLibreMapImpl", "updateOwnPathSource: cleaned " + ownPathCoords.length() + " -> " + cleanedCoords.length() + " points");
            
            // Log first and last points
            JSONArray firstPoint = cleanedCoords.getJSONArray(0);
            JSONArray lastPoint = cleanedCoords.getJSONArray(cleanedCoords.length() - 1);
            Log.d("MapLibreMapImpl", "updateOwnPathSource: first point=[" + firstPoint.getDouble(0) + "," + firstPoint.getDouble(1) + "], last point=[" + lastPoint.getDouble(0) + "," + lastPoint.getDouble(1) + "]");
            
            // Create GeoJSON LineString for path
            JSONObject line = new JSONObject();
            line.put("type", "Feature");
            JSONObject geom = new JSONObject();
            geom.put("type", "LineString");
            geom.put("coordinates", cleanedCoords);
            line.put("geometry", geom);
            
            String geoJsonString = line.toString();
            Log.d("MapLibreMapImpl", "updateOwnPathSource: setGeoJson points=" + cleanedCoords.length() + ", geoJson length=" + geoJsonString.length());
            // The preview is capped at 200 characters, and Math.min keeps substring in range for
            // shorter strings.
            Log.d("MapLibreMapImpl", "updateOwnPathSource: geoJson preview=" + geoJsonString.substring(0, Math.min(200, geoJsonString.length())) + "...");
            
            // Update source
            try {
                src.setGeoJson(geoJsonString);
                Log.d("MapLibreMapImpl", "updateOwnPathSource: GeoJSON successfully set to source");
            } catch (Exception e) {
                Log.e("MapLibreMapImpl", "updateOwnPathSource: Error setting GeoJSON to source", e);
            }
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error in updateOwnPathSource", e);
        }
    }
    
    /** Обновляет предсказание позиции собственного корабля */
    private void updateOwnPredictionSource() {
        if (style == null) {
            Log.d("MapLibreMapImpl", "updateOwnPredictionSource: style is null");
            return;
        }
        if (lastOwnVessel == null) {
            Log.d("MapLibreMapImpl", "updateOwnPredictionSource: lastOwnVessel is null");
            return;
        }
        
        GeoJsonSource src = (GeoJsonSource) style.getSource("own_prediction_source");
        if (src == null) {
            Log.d("MapLibreMapImpl", "updateOwnPredictionSource: source is null");
            return;
        }
        
        try {
            double lat = lastOwnVessel.getLatitude();
            double lon = lastOwnVessel.getLongitude();
            
            // Используем COG (курс по дну) вместо HDG (курс носа)
            double cog = lastOwnVessel.getCourse();
            double sog = lastOwnVessel.getSpeed(); // knots
            int horizonSec = settingsManager.getPredictionHorizonSec();
            
            Log.d("MapLibreMapImpl", "updateOwnPredictionSource: lat=" + lat + ", lon=" + lon + 
                  ", course=" + cog + ", speed=" + sog + ", horizon=" + horizonSec);

            // If horizon is zero or no speed → clear source (degenerate LineString)
            if (horizonSec <= 0 || sog <= 0.0) {
                Log.d("MapLibreMapImpl", "updateOwnPredictionSource: clearing prediction (horizon=" + horizonSec + ", speed=" + sog + ")");
                // This is the same string that buildEmptyLineString returns, so keep the two in
                // step.
                src.setGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[0,0]]}}");
                return;
            }

            // Vessel displacement in meters (1 knot = 1852 m/h)
            double distanceMeters = 1852.0 * sog * horizonSec / 3600.0;

            // COG in degrees → radians
            double cogRad = Math.toRadians(cog);

            // IMPORTANT: COG uses compass bearing (0°=North, 180°=South)
            // Therefore: X uses sin (sine), Y uses cos (cosine) - opposite of standard math
            double dLonMeters = Math.sin(cogRad) * distanceMeters;
            double dLatMeters = Math.cos(cogRad) * distanceMeters;

            // Convert meters → degrees (simplified projection, ~111320 m per 1° latitude);
            // longitude is corrected by latitude, the small epsilon avoids division by zero
            double distLon = dLonMeters / (Math.cos(Math.toRadians(lat)) * 111320.0 + 1e-09);
            // A degree of latitude has a fixed length here, so 308.7 m due north adds about
            // 0.00277°.
            double endLat = dLatMeters / 111320.0 + lat;
            double endLon = lon + distLon;

            // Build GeoJSON Feature (LineString: start → predicted point)
            JSONArray coords = new JSONArray();
            coords.put(new JSONArray().put(lon).put(lat));
            coords.put(new JSONArray().put(endLon).put(endLat));

            JSONObject line = new JSONObject();
            line.put("type", "Feature");
            JSONObject geom = new JSONObject();
            geom.put("type", "LineString");
            geom.put("coordinates", coords);
            line.put("geometry", geom);

            src.setGeoJson(line.toString());
            Log.d("MapLibreMapImpl", "updateOwnPredictionSource: prediction updated, distance=" + distanceMeters + "m");
            
            Log.d("MapLibreMapImpl", "updateOwnPredictionSource: GeoJSON successfully set to source");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error in updateOwnPredictionSource", e);
        }
    }
}
