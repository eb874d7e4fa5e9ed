package com.alvenex.aismap.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alvenex.aismap.R;
import com.alvenex.aismap.utils.SettingsManager;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;

/**
 * Implements MapInterface on a MapLibre Style. Vessel features are kept in memory by id and pushed
 * to vessels_source at most once per scheduled update.
 */
public class MapLibreMapImpl implements MapInterface {
    private final Context context;
    private Style style;
    private final SettingsManager settingsManager;

    /**
     * Holds one feature per id. A refresh sends every stored feature and no others.
     */
    private final Map<String, JSONObject> idToFeature = new HashMap<>();

    /**
     * Runnables are posted to the main looper, so the delayed GeoJSON update runs on the main
     * thread.
     */
    private final Handler geoJsonUpdateHandler =
            new Handler(Looper.getMainLooper());
    private Runnable geoJsonUpdateRunnable;
    private boolean geoJsonUpdatePending = false;

    private void ensureSourcesAndLayers() {
        if (style == null) {
            Log.d("MapLibreMapImpl", "ensureSourcesAndLayers: style is null");
            return;
        }

        Log.d("MapLibreMapImpl", "ensureSourcesAndLayers: starting...");

        try {
            // When the ownship bitmap cannot be loaded, the platform compass drawable stands in so
            // the image id always exists.
            if (style.getImage("ownship") == null) {
                final Bitmap bmp = getBitmapByName("ownship");
                if (bmp != null) {
                    style.addImage("ownship", bmp, false);
                } else {
                    final Bitmap fallbackIcon = BitmapFactory.decodeResource(
                            context.getResources(), android.R.drawable.ic_menu_compass);
                    style.addImage("ownship", fallbackIcon, false);
                }
            }

            preloadClassTypeIcons("a");
            preloadClassTypeIcons("b");
            if (style.getImage("vessel_icon_losing") == null) {
                final Bitmap bmp = getBitmapByName("losingtarget");
                if (bmp != null) {
                    style.addImage("vessel_icon_losing", bmp);
                }
            }

            preloadImageIfMissing("engine");
            preloadImageIfMissing("achor");
            preloadImageIfMissing("moored");
            preloadImageIfMissing("fishing");
            preloadImageIfMissing("sail");
            preloadImageIfMissing("green_buey");
            preloadImageIfMissing("base_station");

        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "Не удалось добавить иконки: " + e.getMessage());
        }

        // Each source and layer is added only when absent, so repeated calls on the same style do
        // not duplicate them.
        if (style.getSource("vessels_source") == null) {
            final GeoJsonSource source = new GeoJsonSource("vessels_source", emptyFeatureCollection());
            style.addSource(source);
        }

        if (style.getSource("navigation_aids_source") == null) {
            final GeoJsonSource source = new GeoJsonSource("navigation_aids_source", emptyFeatureCollection());
            style.addSource(source);
        }

        // The halo is added before vessels_layer, so when both are created in one pass the circles
        // sit beneath the icons.
        if (style.getLayer("vessels_warning_halo") == null) {
            try {
                final int warningZoneColor =
                        ContextCompat.getColor(context, R.color.range_target_warning_halo);
                final CircleLayer warningLayer = new CircleLayer("vessels_warning_halo", "vessels_source")
                        .withFilter(Expression.eq(Expression.get("warning_zone"), true))
                        .withProperties(
                                PropertyFactory.circleColor(warningZoneColor),
                                PropertyFactory.circleOpacity(0.55f),
                                PropertyFactory.circleStrokeColor(warningZoneColor),
                                PropertyFactory.circleStrokeOpacity(0.95f),
                                PropertyFactory.circleStrokeWidth(2.0f),
                                PropertyFactory.circleRadius(
                                        Expression.interpolate(
                                                Expression.linear(),
                                                Expression.zoom(),
                                                Expression.stop(5, 6.0f),
                                                Expression.stop(8, 9.0f),
                                                Expression.stop(12, 14.0f),
                                                Expression.stop(15, 20.0f),
                                                Expression.stop(17, 26.0f)))
                        );
                style.addLayer(warningLayer);
            } catch (Throwable t) {
                Log.w("MapLibreMapImpl", "Failed to add warning halo layer: " + t.getMessage());
            }
        }

        if (style.getLayer("vessels_layer") == null) {
            final SymbolLayer layer = new SymbolLayer("vessels_layer", "vessels_source").withProperties(
                    PropertyFactory.iconImage(
                            Expression.coalesce(
                                    Expression.get("icon"),
                                    Expression.literal("target_b_other")
                            )
                    ),
                    PropertyFactory.iconAnchor("center"),
                    PropertyFactory.iconRotationAlignment("map"),
                    PropertyFactory.iconRotate(Expression.get("course")),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(
                            Expression.interpolate(
                                    Expression.linear(),
                                    Expression.zoom(),
                                    Expression.stop(5, 0.085f),
                                    Expression.stop(8, 0.115f),
                                    Expression.stop(12, 0.165f),
                                    Expression.stop(15, 0.235f),
                                    Expression.stop(17, 0.300f)
                            )
                    )
            );
            style.addLayer(layer);
        }
        if (style.getLayer("navigation_aids_layer") == null) {
            final SymbolLayer navigationAidsLayer = new SymbolLayer("navigation_aids_layer", "navigation_aids_source").withProperties(
                    PropertyFactory.iconImage(
                            Expression.coalesce(
                                    Expression.get("icon"),
                                    Expression.literal("green_buey")
                            )
                    ),
                    PropertyFactory.iconAnchor("center"),
                    PropertyFactory.iconRotationAlignment("map"),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconSize(
                            Expression.interpolate(
                                    Expression.linear(),
                                    Expression.zoom(),
                                    Expression.stop(5, 0.080f),
                                    Expression.stop(8, 0.100f),
                                    Expression.stop(12, 0.150f),
                                    Expression.stop(15, 0.200f),
                                    Expression.stop(17, 0.250f)
                            )
                    )
            );
            style.addLayer(navigationAidsLayer);
        }

        // Its icon is fixed to vessel_icon_losing, so the layer is created only once that image is
        // registered. If the bitmap was not found, stale features draw only through vessels_layer.
        if (style.getLayer("vessels_layer_stale") == null && style.getImage("vessel_icon_losing") != null) {
            final SymbolLayer staleLayer = new SymbolLayer("vessels_layer_stale", "vessels_source")
                    .withFilter(Expression.eq(Expression.get("stale"), true))
                    .withProperties(
                            PropertyFactory.iconImage("vessel_icon_losing"),
                            PropertyFactory.iconAnchor("center"),
                            PropertyFactory.iconRotationAlignment("viewport"),
                            PropertyFactory.iconRotate(0f),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.iconSize(
                                    Expression.interpolate(
                                            Expression.linear(),
                                            Expression.zoom(),
                                            Expression.stop(5, 0.085f),
                                            Expression.stop(8, 0.115f),
                                            Expression.stop(12, 0.165f),
                                            Expression.stop(15, 0.235f),
                                            Expression.stop(17, 0.300f)
                                    )
                            )
                    );
            if (style.getLayer("vessels_layer") != null) {
                // The stale marker sits directly above the vessel icon, so a losing target shows
                // over its normal symbol.
                style.addLayerAbove(staleLayer, "vessels_layer");
            } else {
                style.addLayer(staleLayer);
            }
        }

        if (style.getLayer("vessels_layer_status") == null) {
            final SymbolLayer statusLayer = new SymbolLayer("vessels_layer_status", "vessels_source")
                    .withFilter(Expression.has("status_icon"))
                    .withProperties(
                            PropertyFactory.iconImage(Expression.get("status_icon")),
                            PropertyFactory.iconAnchor("center"),
                            PropertyFactory.iconRotationAlignment("viewport"),
                            PropertyFactory.iconRotate(0f),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.iconSize(
                                    Expression.interpolate(
                                            Expression.linear(),
                                            Expression.zoom(),
                                            Expression.stop(5, 0.085f),
                                            Expression.stop(8, 0.115f),
                                            Expression.stop(12, 0.165f),
                                            Expression.stop(15, 0.235f),
                                            Expression.stop(17, 0.300f)
                                    )
                            )
                    );
            // Status icons go above the stale layer, else above the vessel layer
            if (style.getLayer("vessels_layer_stale") != null) {
                style.addLayerAbove(statusLayer, "vessels_layer_stale");
            } else if (style.getLayer("vessels_layer") != null) {
                style.addLayerAbove(statusLayer, "vessels_layer");
            } else {
                style.addLayer(statusLayer);
            }
        }
        // Tracing layers are placed below vessels_layer, so they must be created after it.
        createVesselTracingSources();
        restoreVesselPath();
        updateAdditionalLayers();
        Log.d("MapLibreMapImpl", "ensureSourcesAndLayers: completed");
    }

    private void createVesselTracingSources() {
        Log.d("MapLibreMapImpl", "=== СОЗДАНИЕ СЛОЕВ ТРАССИРОВКИ ===");

        try {
            final int pathColor = settingsManager.getPathColor();
            final float pathWidth = settingsManager.getPathWidth();
            final int predictionColor = settingsManager.getPredictionColor();
            final float predictionWidth = settingsManager.getPredictionWidth();
            
            Log.d("MapLibreMapImpl", "Настройки линий: path=" + String.format("#%08X", pathColor) + ":" + pathWidth + 
                         ", prediction=" + String.format("#%08X", predictionColor) + ":" + predictionWidth);

            Log.d("MapLibreMapImpl", "Создаем линию пути...");
            // Degenerate two-point placeholder line
            final String emptyLineGeoJson = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-1.9931215,-0.16609],[-1.9931215,-0.16609]]}}";
            final GeoJsonSource pathLineSource = new GeoJsonSource("path_line_source", emptyLineGeoJson);
            style.addSource(pathLineSource);
            
            // Split the ARGB color into channels
            final int pathAlpha = (pathColor >> 24) & 0xFF;
            final int pathRed = (pathColor >> 16) & 0xFF;
            final int pathGreen = (pathColor >> 8) & 0xFF;
            final int pathBlue = pathColor & 0xFF;
            
            final LineLayer pathLineLayer = new LineLayer("path_line_layer", "path_line_source")
                    .withProperties(
                            PropertyFactory.lineColor(Expression.rgba(pathRed, pathGreen, pathBlue, (double) pathAlpha / 255.0)),
                            PropertyFactory.lineWidth(pathWidth),
                            PropertyFactory.lineDasharray(new Float[]{5f, 5f})
                    );
            // This anchors below vessels_layer, so paths draw under the vessel icons. It relies on
            // ensureSourcesAndLayers having added vessels_layer before calling this method.
            style.addLayerBelow(pathLineLayer, "vessels_layer");
            Log.d("MapLibreMapImpl", "✓ Линия пути создана: цвет=" + String.format("#%08X", pathColor) + ", ширина=" + pathWidth);
            
            Log.d("MapLibreMapImpl", "Создаем линию прогноза...");
            final GeoJsonSource predictionLineSource = new GeoJsonSource("prediction_line_source", emptyLineGeoJson);
            style.addSource(predictionLineSource);
            
            final int predictionAlpha = (predictionColor >> 24) & 0xFF;
            final int predictionRed = (predictionColor >> 16) & 0xFF;
            final int predictionGreen = (predictionColor >> 8) & 0xFF;
            final int predictionBlue = predictionColor & 0xFF;
            
            final LineLayer predictionLineLayer = new LineLayer("prediction_line_layer", "prediction_line_source")
                    .withProperties(
                            PropertyFactory.lineColor(Expression.rgba(predictionRed, predictionGreen, predictionBlue, (double) predictionAlpha / 255.0)),
                            PropertyFactory.lineWidth(predictionWidth)
                    );
            style.addLayerBelow(predictionLineLayer, "vessels_layer");
            Log.d("MapLibreMapImpl", "✓ Линия прогноза создана: цвет=" + String.format("#%08X", predictionColor) + ", ширина=" + predictionWidth);

            Log.d("MapLibreMapImpl", "Создаем общие слои для AIS судов...");
            
            if (style.getSource("ais_paths_source") == null) {
                final GeoJsonSource aisPathsSource = new GeoJsonSource("ais_paths_source", emptyFeatureCollection());
                style.addSource(aisPathsSource);
                Log.d("MapLibreMapImpl", "Created AIS paths source: ais_paths_source");
            }
            
            if (style.getLayer("ais_paths_layer") == null) {
                final LineLayer aisPathsLayer = new LineLayer("ais_paths_layer", "ais_paths_source")
                        .withProperties(
                                PropertyFactory.lineColor(Expression.rgba(pathRed, pathGreen, pathBlue, (double) pathAlpha / 255.0)),
                                PropertyFactory.lineWidth(pathWidth),
                                PropertyFactory.lineCap("round"),
                                PropertyFactory.lineJoin("round"),
                                PropertyFactory.lineDasharray(new Float[]{5f, 5f})
                        );
                style.addLayerBelow(aisPathsLayer, "vessels_layer");
                Log.d("MapLibreMapImpl", "✓ Общий слой путей AIS создан: ais_paths_layer");
            }
            
            if (style.getSource("ais_predictions_source") == null) {
                final GeoJsonSource aisPredictionsSource = new GeoJsonSource("ais_predictions_source", emptyFeatureCollection());
                style.addSource(aisPredictionsSource);
                Log.d("MapLibreMapImpl", "Created AIS predictions source: ais_predictions_source");
            }
            
            if (style.getLayer("ais_predictions_layer") == null) {
                final LineLayer aisPredictionsLayer = new LineLayer("ais_predictions_layer", "ais_predictions_source")
                        .withProperties(
                                PropertyFactory.lineColor(Expression.rgba(predictionRed, predictionGreen, predictionBlue, (double) predictionAlpha / 255.0)),
                                PropertyFactory.lineWidth(predictionWidth)
                        );
                style.addLayerBelow(aisPredictionsLayer, "vessels_layer");
                Log.d("MapLibreMapImpl", "✓ Общий слой прогнозов AIS создан: ais_predictions_layer");
            }
            
            Log.d("MapLibreMapImpl", "=== ВСЕ СЛОИ СОЗДАНЫ УСПЕШНО ===");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "ОШИБКА при создании слоев: " + e.getMessage(), e);
        }
    }

    private void refreshGeoJson() {
        if (!geoJsonUpdatePending) {
            geoJsonUpdatePending = true;
            geoJsonUpdateHandler.removeCallbacks(geoJsonUpdateRunnable);
            // Only the first call while an update is pending schedules one. Later calls are folded
            // into that run, which reads idToFeature when it fires, so many changes within a
            // second cause a single setGeoJson.
            geoJsonUpdateHandler.postDelayed(geoJsonUpdateRunnable, 1000);
            Log.d("MapLibreMapImpl", "GeoJSON update запланирован на 1000мс");
        }
    }

    private void refreshGeoJsonInternal() {
        // Without a style there is nothing to update, and the scheduled call does nothing.
        if (style == null) return;
        try {
            if (!isStyleValid()) {
                Log.w("MapLibreMapImpl", "refreshGeoJson: стиль не валиден, пропускаем обновление");
                return;
            }

            // The update is skipped if the source is missing, for example before
            // ensureSourcesAndLayers has run on the current style.
            final GeoJsonSource vesselsSource = (GeoJsonSource) style.getSource("vessels_source");
            if (vesselsSource == null) {
                Log.w("MapLibreMapImpl", "refreshGeoJson: источник VESSELS не найден, пропускаем обновление");
                return;
            }

            long startTime = System.currentTimeMillis();
            final JSONObject fc = new JSONObject();
            fc.put("type", "FeatureCollection");
            final JSONArray arr = new JSONArray();
            // The whole collection is rebuilt on every update. Feature order follows HashMap
            // iteration and is unspecified.
            for (JSONObject f : idToFeature.values()) arr.put(f);
            fc.put("features", arr);
            
            vesselsSource.setGeoJson(fc.toString());
            long dt = System.currentTimeMillis() - startTime;

            logMemoryUsage();
        } catch (IllegalStateException e) {
            // This message means a new style is loading. The update is skipped quietly, and other
            // IllegalStateExceptions are logged as errors.
            if (e.getMessage() != null && e.getMessage().contains("Calling getSource when a newer style is loading")) {
                Log.w("MapLibreMapImpl", "refreshGeoJson: стиль изменяется, пропускаем обновление");
            } else {
                Log.e("MapLibreMapImpl", "refreshGeoJson: IllegalStateException " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "refreshGeoJson: " + e.getMessage(), e);
        }
    }

}
