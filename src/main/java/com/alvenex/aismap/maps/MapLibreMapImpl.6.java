package com.alvenex.aismap.maps;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.view.CursorOverlay;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;

/**
 * A MapInterface implementation on MapLibre. AIS paths and predictions are kept per MMSI so that
 * one vessel can change without rebuilding the others.
 */
public class MapLibreMapImpl implements MapInterface {

    private final Context context;
    private final MapView mapView;
    private MapLibreMap maplibreMap;
    private Style style;
    private CursorOverlay cursorOverlay;
    private final SettingsManager settingsManager;

    // Хранилище фич GeoJSON для пути/прогнозов AIS с возможностью инкрементальных обновлений
    private final Map<String, JSONObject> aisPathFeatures = new HashMap<>();
    private final Map<String, JSONObject> aisPredictionFeatures = new HashMap<>();

    /**
     * The own vessel writes straight into its single source, while AIS vessels are merged through
     * aisPredictionFeatures.
     */
    private void updateOwnVesselPredictionSource(String vesselId, Vessel vessel) {
        try {
            if (maplibreMap == null || maplibreMap.getStyle() == null || vessel == null) return;
            Style currentStyle = maplibreMap.getStyle();
            String sourceId = "prediction_line_source";
            // The cast assumes the style registered this id as a GeoJsonSource; any other type
            // fails into the catch below.
            GeoJsonSource source = (GeoJsonSource) currentStyle.getSource(sourceId);
            if (source == null) {
                Log.w("MapLibreMapImpl", "Источник прогноза не найден!");
                return;
            }
            double lat = vessel.getLatitude();
            double lon = vessel.getLongitude();
            double course = vessel.getCourse();
            double speed = vessel.getSpeed();
            int horizonSec = settingsManager.getPredictionHorizonSec();
            // A non-positive horizon or a stopped vessel has no forward line, so the prediction is
            // cleared.
            if (horizonSec <= 0 || speed <= 0) {
                Log.d("MapLibreMapImpl", "Очищаем прогноз (horizon=" + horizonSec + ", speed=" + speed + ")");
                // The source is kept and overwritten with a zero-length line at 0,0 instead of
                // being removed, so later updates can reuse it.
                source.setGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[0,0]]}}");
                return;
            }
            // Speed is taken as knots: 1852 m per nautical mile, scaled by the horizon in hours.
            // For example, 10 kn over 600 s gives 10 * 1852 * 600 / 3600 ≈ 3087 m.
            double distanceMeters = speed * 1852.0 * horizonSec / 3600.0;
            double courseRad = Math.toRadians(course);
            // Course is clockwise from north, so sin gives the east component and cos gives the
            // north component.
            double deltaLonMeters = Math.sin(courseRad) * distanceMeters;
            double deltaLatMeters = Math.cos(courseRad) * distanceMeters;
            // This is a flat-earth step, good for short distances. One degree of longitude is
            // 111320 m at the equator, shrinking by cos(lat): at 60° it is about 55660 m. The 1e-9
            // keeps the divisor non-zero at the poles.
            double deltaLon = deltaLonMeters / (111320.0 * Math.cos(Math.toRadians(lat)) + 1e-9);
            double deltaLat = deltaLatMeters / 111320.0;
            double toLat = lat + deltaLat;
            double toLon = lon + deltaLon;
            JSONArray coords = new JSONArray();
            // GeoJSON positions are [longitude, latitude], not lat/lon.
            JSONArray start = new JSONArray(); start.put(lon); start.put(lat);
            JSONArray end = new JSONArray(); end.put(toLon); end.put(toLat);
            coords.put(start); coords.put(end);
            JSONObject feature = new JSONObject();
            feature.put("type", "Feature");
            JSONObject geometry = new JSONObject();
            geometry.put("type", "LineString");
            geometry.put("coordinates", coords);
            feature.put("geometry", geometry);
            source.setGeoJson(feature.toString());
            Log.d("MapLibreMapImpl", "✓ Обновлена линия прогноза: расстояние=" + distanceMeters + "м");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка обновления линии прогноза", e);
        }
    }

    private void updateAISVesselPredictionSource(String mmsi, AISVessel vessel) {
        try {
            if (maplibreMap == null || maplibreMap.getStyle() == null || vessel == null) return;
            double lat = vessel.getLatitude();
            double lon = vessel.getLongitude();
            double course = getDisplayCourse(vessel);
            double speed = vessel.getSpeed();
            int horizonSec = settingsManager.getPredictionHorizonSec();
            // The stale entry is dropped rather than stored as an empty line.
            if (horizonSec <= 0 || speed <= 0) {
                Log.d("MapLibreMapImpl", "Очищаем прогноз для AIS " + mmsi + " (horizon=" + horizonSec + ", speed=" + speed + ")");
                aisPredictionFeatures.remove(mmsi);
                refreshAISPredictionsSource();
                return;
            }
            double distanceMeters = speed * 1852.0 * horizonSec / 3600.0;
            double courseRad = Math.toRadians(course);
            double deltaLonMeters = Math.sin(courseRad) * distanceMeters;
            double deltaLatMeters = Math.cos(courseRad) * distanceMeters;
            double deltaLon = deltaLonMeters / (111320.0 * Math.cos(Math.toRadians(lat)) + 1e-9);
            double deltaLat = deltaLatMeters / 111320.0;
            double toLat = lat + deltaLat;
            double toLon = lon + deltaLon;
            JSONArray coords = new JSONArray();
            JSONArray start = new JSONArray(); start.put(lon); start.put(lat);
            JSONArray end = new JSONArray(); end.put(toLon); end.put(toLat);
            coords.put(start); coords.put(end);
            JSONObject feature = new JSONObject();
            feature.put("type", "Feature");
            // The MMSI is the feature id and the map key, so each vessel has at most one
            // prediction and put replaces the old one.
            feature.put("id", mmsi);
            JSONObject geometry = new JSONObject();
            geometry.put("type", "LineString");
            geometry.put("coordinates", coords);
            feature.put("geometry", geometry);
            aisPredictionFeatures.put(mmsi, feature);
            refreshAISPredictionsSource();
            Log.d("MapLibreMapImpl", "✓ Обновлена линия прогноза для AIS " + mmsi + ": расстояние=" + distanceMeters + "м");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка обновления линии прогноза для AIS " + mmsi, e);
        }
    }

    private void removeAISVesselPath(String mmsi) {
        try {
            aisPathFeatures.remove(mmsi);
            refreshAISPathsSource();
            Log.d("MapLibreMapImpl", "Removed AIS path for " + mmsi);
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка удаления пути для AIS " + mmsi, e);
        }
    }

    private void removeAISVesselPrediction(String mmsi) {
        try {
            aisPredictionFeatures.remove(mmsi);
            refreshAISPredictionsSource();
            Log.d("MapLibreMapImpl", "Removed AIS prediction for " + mmsi);
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка удаления прогноза для AIS " + mmsi, e);
        }
    }

    private void clearAllAISVesselPaths() {
        try {
            aisPathFeatures.clear();
            refreshAISPathsSource();
            Log.d("MapLibreMapImpl", "All AIS vessel paths cleared");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка очистки всех путей AIS судов", e);
        }
    }

    private void clearAllAISVesselPredictions() {
        try {
            aisPredictionFeatures.clear();
            refreshAISPredictionsSource();
            Log.d("MapLibreMapImpl", "All AIS vessel predictions cleared");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка очистки всех прогнозов AIS судов", e);
        }
    }

    /**
     * Returns true only for a non-null, fully loaded style whose sources can be read. Any
     * exception counts as not ready.
     */
    private boolean isStyleValid() {
        try {
            if (style == null) return false;
            if (!style.isFullyLoaded()) return false;
            // Accessing sources throws while the style is still loading
            style.getSources();
            return true;
        } catch (IllegalStateException e) {
            Log.d("MapLibreMapImpl", "isStyleValid: стиль в процессе загрузки: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.d("MapLibreMapImpl", "isStyleValid: ошибка проверки стиля: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void showCursor() {
        try {
            if (cursorOverlay == null) {
                cursorOverlay = new CursorOverlay(context);
            }
            if (mapView instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) mapView;
                View v = cursorOverlay.getView();
                // A view can have only one parent, and addView throws if it is still attached
                // elsewhere, so it is detached first.
                if (v.getParent() != parent) {
                    if (v.getParent() instanceof ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    parent.addView(v, lp);
                }
                // Raising the overlay both in child order and in Z keeps it above the map surface.
                v.bringToFront();
                v.setTranslationZ(1f);
            }
            cursorOverlay.showCursor();
            // Screen dimensions are refreshed before the cursor is placed from the camera center.
            updateScreenDimensions();
            updateCursorFromMapCenter();
            setupMapMovementListener();
            forceCheckAisVesselUnderCursor();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void hideCursor() {
        if (cursorOverlay != null) {
            cursorOverlay.hideCursor();
            // Vessel info tied to the cursor position is cleared together with the cursor.
            clearAisVesselInfo();
        }
    }

    @Override
    public void updateCursorCoordinates(double latitude, double longitude) {
        if (cursorOverlay != null) {
            cursorOverlay.updateCursorCoordinates(latitude, longitude);
        }
    }

    @Override
    public void updateCursorFromMapCenter() {
        if (cursorOverlay != null && mapView != null) {
            try {
                // The center is null until the map is ready. In that case the log shows 0,0 and
                // the cursor is not moved.
                LatLng center = (maplibreMap != null) ? maplibreMap.getCameraPosition().target : null;
                Log.d("MapLibreMapImpl", String.format("updateCursorFromMapCenter: center=%.6f,%.6f", center != null ? center.getLatitude() : 0.0, center != null ? center.getLongitude() : 0.0));
                if (center != null) {
                    cursorOverlay.updateCursorCoordinates(center.getLatitude(), center.getLongitude());
                    checkAisVesselUnderCursor(center);
                }
            } catch (Exception e) {
                Log.w("MapLibreMapImpl", "updateCursorFromMapCenter: MapView may be destroyed: " + e.getMessage());
            }
        } else {
            Log.d("MapLibreMapImpl", "updateCursorFromMapCenter: cursorOverlay или mapView равны null");
        }
    }

    /**
     * Removes views tagged "cursor_overlay" both beside the MapView and inside it, since either
     * parent may hold one.
     */
    public void removeCursorOverlay() {
        try {
            if (cursorOverlay != null) {
                cursorOverlay.hideCursor();
            }
            if (mapView != null) {
                if (mapView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) mapView.getParent();
                    // The loop walks backwards so removeViewAt does not shift indices that are
                    // still to be visited.
                    for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                        View child = parent.getChildAt(i);
                        if (child.getTag() != null && "cursor_overlay".equals(child.getTag())) {
                            parent.removeViewAt(i);
                        }
                    }
                }
                if (mapView instanceof ViewGroup) {
                    ViewGroup mv = (ViewGroup) mapView;
                    for (int i = mv.getChildCount() - 1; i >= 0; i--) {
                        View child = mv.getChildAt(i);
                        if (child.getTag() != null && "cursor_overlay".equals(child.getTag())) {
                            mv.removeViewAt(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

}
