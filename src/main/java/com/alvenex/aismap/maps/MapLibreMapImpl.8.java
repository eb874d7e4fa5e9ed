package com.alvenex.aismap.maps;
import android.util.Log;
import com.alvenex.aismap.utils.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * MapLibre-backed map that manages optional overlay layers: OpenSeaMap seamarks, three own-ship
 * range rings and a debug search area. Every style change is skipped while the style is null or
 * invalid.
 */
public class MapLibreMapImpl implements MapInterface {

    /**
     * These three arrays are parallel. Index i in each names the source, fill layer and line layer
     * of the same ring.
     */
    private static final String[] RANGE_RING_SOURCES = {
        "range_ring_danger_source",
        "range_ring_warning_source",
        "range_ring_filter_source"
    };
    private static final String[] RANGE_RING_FILL_LAYERS = {
        "range_ring_danger_fill",
        "range_ring_warning_fill",
        "range_ring_filter_fill"
    };
    private static final String[] RANGE_RING_LINE_LAYERS = {
        "range_ring_danger_line",
        "range_ring_warning_line",
        "range_ring_filter_line"
    };

    private MapLibreMap maplibreMap;
    private Style style;
    private final SettingsManager settingsManager;
    private MapUserInteractionListener mapUserInteractionListener;
    /**
     * Defaults to on, so debug visuals are allowed until setDebugMode(false) is called.
     */
    private boolean debugMode = true; // Флаг для отлаживочной визуализации

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        
        // Debug visuals are removed only when switching off. Turning the mode on adds nothing
        // here.
        if (!debugMode && style != null && isStyleValid()) {
            try {
                // The layer goes first because its source cannot be removed while it is in use.
                if (style.getLayer("debug-search-area") != null) {
                    style.removeLayer("debug-search-area");
                }
                if (style.getSource("debug-search-area") != null) {
                    style.removeSource("debug-search-area");
                }
                Log.d("MapLibreMapImpl", "setDebugMode: отладочная визуализация удалена");
            } catch (Exception e) {
                Log.e("MapLibreMapImpl", "setDebugMode: ошибка при удалении отладочной визуализации", e);
            }
        }
    }

    // Методы для работы с дополнительными слоями
    private void addSeamarksLayer() {
        // Calls that come before the style is ready are dropped, not queued.
        if (style == null || !isStyleValid()) {
            Log.w("MapLibreMapImpl", "addSeamarksLayer: стиль не готов");
            return;
        }

        try {
            // Проверяем, не добавлен ли уже слой
            if (style.getLayer("seamarks_layer") != null) {
                Log.d("MapLibreMapImpl", "addSeamarksLayer: слой уже существует");
                return;
            }

            // Пробуем несколько URL форматов для OpenSeaMap
            String[] seamarksUrls = {
                "http://t1.openseamap.org/seamark/{z}/{x}/{y}.png",
                "http://tiles.openseamap.org/seamark/{z}/{x}/{y}.png"
            };
            
            boolean sourceAdded = false;
            
            // URLs are tried in order, and the first one whose source is accepted wins. The loop
            // breaks so that "seamarks_source" is added only once.
            for (String url : seamarksUrls) {
                try {
                    Log.d("MapLibreMapImpl", "addSeamarksLayer: пробуем TileSet URL " + url);
                    // "2.1.0" is the TileJSON spec version. 256 is the tile size in pixels.
                    TileSet tileSet = new TileSet("2.1.0", url);
                    RasterSource seamarksSource = new RasterSource("seamarks_source", tileSet, 256);
                    style.addSource(seamarksSource);
                    Log.d("MapLibreMapImpl", "addSeamarksLayer: источник добавлен успешно через TileSet " + url);
                    sourceAdded = true;
                    break;
                } catch (Exception urlError) {
                    Log.w("MapLibreMapImpl", "addSeamarksLayer: TileSet не удалось для URL " + url + ": " + urlError.getMessage());
                }
            }
            
            // If no URL was accepted, the info layer takes over the same ids. The seamarks layer
            // then exists, so updateAdditionalLayers does not try again.
            if (!sourceAdded) {
                Log.w("MapLibreMapImpl", "addSeamarksLayer: ни один TileSet не подошел, пробуем информационный слой");
                createSeamarksInfoLayer();
                return;
            }

            // Создаем растровый слой для морских знаков
            RasterLayer seamarksLayer = new RasterLayer("seamarks_layer", "seamarks_source");
            
            // Настраиваем свойства слоя
            seamarksLayer.setProperties(
                PropertyFactory.rasterOpacity(0.8f) // Прозрачность для лучшей видимости
            );

            // Добавляем слой поверх остальных
            style.addLayer(seamarksLayer);
            
            Log.d("MapLibreMapImpl", "addSeamarksLayer: слой добавлен успешно");
            Log.i("MapLibreMapImpl", "✓ Слой морских знаков OpenSeaMap добавлен");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "addSeamarksLayer: ошибка добавления слоя морских знаков", e);
            
            // Fallback - пробуем использовать другой источник
            try {
                Log.d("MapLibreMapImpl", "addSeamarksLayer: пробуем альтернативный сервер tiles.openseamap.org");
                // This uses its own source id so it cannot clash with "seamarks_source" if that
                // was already added before the failure.
                RasterSource fallbackSource = new RasterSource(
                    "seamarks_source_fallback", 
                    "https://tiles.openseamap.org/seamark/{z}/{x}/{y}.png", 
                    256
                );
                style.addSource(fallbackSource);
                
                RasterLayer fallbackLayer = new RasterLayer("seamarks_layer", "seamarks_source_fallback");
                fallbackLayer.setProperties(PropertyFactory.rasterOpacity(0.8f));
                style.addLayer(fallbackLayer);
                
                Log.i("MapLibreMapImpl", "✓ Слой морских знаков добавлен через fallback");
            } catch (Exception fallbackError) {
                Log.e("MapLibreMapImpl", "addSeamarksLayer: fallback тоже не сработал", fallbackError);
            }
        }
    }
    
    private void createSeamarksInfoLayer() {
        try {
            Log.d("MapLibreMapImpl", "createSeamarksInfoLayer: создаем информационный слой");
            
            // Создаем простой источник с информацией
            GeoJsonSource infoSource = new GeoJsonSource("seamarks_source", 
                "{\"type\":\"FeatureCollection\",\"features\":[]}");
            style.addSource(infoSource);
            
            // Добавляем символьный слой с информацией о морских знаках
            SymbolLayer infoLayer = new SymbolLayer("seamarks_layer", "seamarks_source");
            infoLayer.setProperties(
                PropertyFactory.textField("⚓"),
                PropertyFactory.textSize(16f),
                PropertyFactory.textColor(0xFF0000FF),
                PropertyFactory.textOpacity(0.7f)
            );
            
            style.addLayer(infoLayer);
            
            Log.i("MapLibreMapImpl", "✓ Информационный слой морских знаков создан (альтернативный режим)");
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "createSeamarksInfoLayer: ошибка создания информационного слоя", e);
        }
    }

    public void updateAdditionalLayers() {
        if (style == null || !isStyleValid()) {
            Log.w("MapLibreMapImpl", "updateAdditionalLayers: стиль не готов");
            return;
        }

        try {
            // Acts only when the setting and the layer's presence disagree, so repeated calls are
            // harmless.
            boolean seamarksEnabled = settingsManager.isSeamarksEnabled();
            boolean seamarksLayerExists = style.getLayer("seamarks_layer") != null;

            if (seamarksEnabled && !seamarksLayerExists) {
                Log.i("MapLibreMapImpl", "updateAdditionalLayers: включаем морские знаки");
                addSeamarksLayer();
            } else if (!seamarksEnabled && seamarksLayerExists) {
                Log.i("MapLibreMapImpl", "updateAdditionalLayers: выключаем морские знаки");
                removeSeamarksLayer();
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "updateAdditionalLayers: ошибка обновления слоев", e);
        }
    }

    @Override
    public void setMapUserInteractionListener(MapUserInteractionListener listener) {
        this.mapUserInteractionListener = listener;
    }

    private void setupMapMovementListener() {
        if (maplibreMap != null) {
            // Слушатель движения камеры для обновления курсора
            maplibreMap.addOnCameraMoveListener(() -> {
                updateCursorFromMapCenter();
            });
            
            // Слушатель начала движения камеры от пользователя
            maplibreMap.addOnCameraMoveStartedListener(reason -> {
                // Only user gestures are reported. Camera moves started from code, such as
                // animations, do not notify the listener.
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    // Слушателю сообщаются только жесты пользователя
                    if (mapUserInteractionListener != null) {
                        mapUserInteractionListener.onUserMapInteraction();
                    }
                }
            });
        }
    }

    private void removeSeamarksLayer() {
        if (style == null || !isStyleValid()) {
            Log.w("MapLibreMapImpl", "removeSeamarksLayer: стиль не готов");
            return;
        }

        // The layer is removed before the source, since a source still in use by a layer cannot be
        // removed.
        try {
            // Удаляем слой
            if (style.getLayer("seamarks_layer") != null) {
                style.removeLayer("seamarks_layer");
                Log.d("MapLibreMapImpl", "removeSeamarksLayer: слой удален");
            }

            // Удаляем источник
            if (style.getSource("seamarks_source") != null) {
                style.removeSource("seamarks_source");
                Log.d("MapLibreMapImpl", "removeSeamarksLayer: источник удален");
            }

            Log.i("MapLibreMapImpl", "✓ Слой морских знаков OpenSeaMap удален");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "removeSeamarksLayer: ошибка удаления слоя морских знаков", e);
        }
    }



    @Override
    public void setOwnShipRangeRings(double centerLat, double centerLon, double[] radiiMeters,
                                     int[] strokeColors, int[] fillColors, boolean[] visible) {
        if (style == null || !isStyleValid()) return;
        if (radiiMeters == null || strokeColors == null || fillColors == null || visible == null) return;
        // An out-of-range or NaN center returns before any change, so rings from the previous call
        // stay on the map.
        if (Double.isNaN(centerLat) || Double.isNaN(centerLon)
                || centerLat < -90.0 || centerLat > 90.0
                || centerLon < -180.0 || centerLon > 180.0) return;

        // Only as many rings are drawn as the shortest array allows, capped at the three fixed
        // slots. Index 0 is danger, 1 is warning and 2 is filter, matching the order of the id
        // arrays.
        int n = Math.min(RANGE_RING_SOURCES.length,
                Math.min(radiiMeters.length,
                        Math.min(strokeColors.length,
                                Math.min(fillColors.length, visible.length))));
        try {
            for (int i = 0; i < n; i++) {
                String sourceId = RANGE_RING_SOURCES[i];
                String fillId = RANGE_RING_FILL_LAYERS[i];
                String lineId = RANGE_RING_LINE_LAYERS[i];
                // A hidden ring or a radius of zero or less removes that slot's layers and source.
                // Slots beyond n are left as they were.
                if (!visible[i] || radiiMeters[i] <= 0) {
                    removeRangeRingLayers(sourceId, fillId, lineId);
                    continue;
                }

                Polygon circle = buildCirclePolygon(centerLat, centerLon, radiiMeters[i]);
                Feature feature = Feature.fromGeometry(circle);
                // This assumes any existing source under this id is a GeoJsonSource. Anything else
                // throws, and the outer catch ends the loop, leaving later rings untouched for
                // this call.
                GeoJsonSource src = (GeoJsonSource) style.getSource(sourceId);
                if (src == null) {
                    src = new GeoJsonSource(sourceId, feature);
                    style.addSource(src);
                } else {
                    src.setGeoJson(feature);
                }

                if (style.getLayer(fillId) == null) {
                    FillLayer fillLayer = new FillLayer(fillId, sourceId);
                    fillLayer.setProperties(
                            PropertyFactory.fillColor(fillColors[i]),
                            PropertyFactory.fillOpacity(1.0f)
                    );
                    // Rings are inserted directly below the vessel layer so vessel symbols stay on
                    // top. The fill is added before the line, so the line lands between the fill
                    // and the vessels. Without a vessel layer, both go on top of the style.
                    if (style.getLayer("vessels_layer") != null) {
                        style.addLayerBelow(fillLayer, "vessels_layer");
                    } else {
                        style.addLayer(fillLayer);
                    }
                } else {
                    // For an existing layer only the colour is refreshed. Width and opacity keep
                    // the values set when the layer was created.
                    style.getLayer(fillId).setProperties(PropertyFactory.fillColor(fillColors[i]));
                }

                if (style.getLayer(lineId) == null) {
                    LineLayer lineLayer = new LineLayer(lineId, sourceId);
                    lineLayer.setProperties(
                            PropertyFactory.lineColor(strokeColors[i]),
                            PropertyFactory.lineWidth(2.0f),
                            PropertyFactory.lineOpacity(0.95f)
                    );
                    if (style.getLayer("vessels_layer") != null) {
                        style.addLayerBelow(lineLayer, "vessels_layer");
                    } else {
                        style.addLayer(lineLayer);
                    }
                } else {
                    style.getLayer(lineId).setProperties(PropertyFactory.lineColor(strokeColors[i]));
                }
            }
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "setOwnShipRangeRings: " + e.getMessage(), e);
        }
    }

    @Override
    public void clearOwnShipRangeRings() {
        if (style == null || !isStyleValid()) return;
        try {
            // Removes all three slots whatever was last passed to setOwnShipRangeRings.
            for (int i = 0; i < RANGE_RING_SOURCES.length; i++) {
                removeRangeRingLayers(
                        RANGE_RING_SOURCES[i],
                        RANGE_RING_FILL_LAYERS[i],
                        RANGE_RING_LINE_LAYERS[i]
                );
            }
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "clearOwnShipRangeRings: " + e.getMessage(), e);
        }
    }

    /**
     * Layers are removed before their source, because MapLibre does not remove a source that a
     * layer still uses. Each id is checked first, so calling this on an already-empty slot does
     * nothing.
     */
    private void removeRangeRingLayers(String sourceId, String fillId, String lineId) {
        try {
            if (style.getLayer(fillId) != null) {
                style.removeLayer(fillId);
            }
            if (style.getLayer(lineId) != null) {
                style.removeLayer(lineId);
            }
            if (style.getSource(sourceId) != null) {
                style.removeSource(sourceId);
            }
        } catch (Exception ignored) {
            // ошибки удаления игнорируются
        }
    }

    /**
     * Builds a geodesic circle on a sphere of radius 6,371,000 m using the destination-point
     * formula. 65 points are produced for 64 segments, and the last point (bearing 360°) repeats
     * the first so the GeoJSON ring is closed. For example, 1852 m gives an angular distance of
     * about 0.000291 rad.
     */
    private static Polygon buildCirclePolygon(double centerLat, double centerLon, double radiusMeters) {
        double lat1 = Math.toRadians(centerLat);
        double lon1 = Math.toRadians(centerLon);
        double angularDistance = radiusMeters / 6_371_000.0;
        List<Point> ring = new ArrayList<>(65);
        for (int i = 0; i <= 64; i++) {
            double bearing = Math.toRadians(360.0 / 64.0 * i);
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance)
                    + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearing));
            double lon2 = lon1 + Math.atan2(
                    Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat1),
                    Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
            ring.add(Point.fromLngLat(Math.toDegrees(lon2), Math.toDegrees(lat2)));
        }
        List<List<Point>> coords = new ArrayList<>(1);
        coords.add(ring);
        return Polygon.fromLngLats(coords);
    }

}
