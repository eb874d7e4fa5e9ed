package com.alvenex.aismap.maps;
import android.graphics.PointF;
import android.util.Log;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.view.CursorOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Point;

/**
 * Cursor lookups are keyed by the GeoJSON feature id. A feature only resolves to an object if the
 * same id is present in idToAisVessel or idToNavigationAid.
 */
public class MapLibreMapImpl implements MapInterface {

    private final MapView mapView;
    private MapLibreMap maplibreMap;
    private Style style;

    private final Map<String, AISVessel> idToAisVessel = new HashMap<>();
    private final Map<String, AISNavigationAid> idToNavigationAid = new HashMap<>();

    // Ссылка на объект для отображения информации о курсоре
    private CursorOverlay cursorOverlay;

    /**
     * Проверяет наличие АИС-судна под курсором
     */
    private void checkAisVesselUnderCursor(LatLng cursorPosition) {
        // The cursor lookup needs both the map and a loaded style. Until then calls are ignored
        // and the overlay keeps whatever it showed before.
        if (maplibreMap == null || style == null) {
            Log.d("MapLibreMapImpl", "checkAisVesselUnderCursor: maplibreMap или style равны null");
            return;
        }
        
        // Проверяем готовность стиля перед поиском
        if (!isStyleValid()) {
            Log.d("MapLibreMapImpl", "checkAisVesselUnderCursor: стиль не готов, пропускаем поиск");
            return;
        }
        
        try {
            // Вычисляем экранные координаты курсора
            PointF cursorScreenPos = maplibreMap.getProjection().toScreenLocation(cursorPosition);
            
            // Адаптивный радиус поиска на основе масштаба карты
            double currentZoom;
            try {
                currentZoom = maplibreMap.getCameraPosition().zoom;
            } catch (Exception e) {
                // Returns without clearing the overlay, so the last shown vessel stays visible.
                // The outer catch clears it instead.
                Log.w("MapLibreMapImpl", "checkAisVesselUnderCursor: MapView may be destroyed: " + e.getMessage());
                return;
            }
            
            // Вычисляем радиус поиска в зависимости от масштаба
            float adaptiveRadius = calculateAdaptivePixelRadius(currentZoom);
            
            Log.d("MapLibreMapImpl", String.format(
                "checkAisVesselUnderCursor: center=%.6f,%.6f, screen=%.1f,%.1f, zoom=%.2f, radius=%.1f", 
                cursorPosition.getLatitude(), cursorPosition.getLongitude(),
                cursorScreenPos.x, cursorScreenPos.y, currentZoom, adaptiveRadius));
            
            // Создаем область поиска вокруг курсора
            android.graphics.RectF searchRect = new android.graphics.RectF(
                cursorScreenPos.x - adaptiveRadius, cursorScreenPos.y - adaptiveRadius,
                cursorScreenPos.x + adaptiveRadius, cursorScreenPos.y + adaptiveRadius
            );
            
            // Отладка: сохраняем прямоугольник поиска и обновляем визуализацию
            if (debugMode) {
                // Stores a copy, so the debug outline keeps this search's bounds.
                lastSearchRect = new android.graphics.RectF(searchRect);
                updateDebugVisualization();
            }
            
            Log.d("MapLibreMapImpl", String.format(
                "checkAisVesselUnderCursor: searchRect=[%.1f,%.1f,%.1f,%.1f]", 
                searchRect.left, searchRect.top, searchRect.right, searchRect.bottom));
            
            // Ищем features вокруг курсора
            List<org.maplibre.geojson.Feature> vesselFeatures = maplibreMap.queryRenderedFeatures(
                searchRect, "vessels_layer");
            
            List<org.maplibre.geojson.Feature> navigationAidFeatures = maplibreMap.queryRenderedFeatures(
                searchRect, "navigation_aids_layer");
            
            // Объединяем результаты
            List<org.maplibre.geojson.Feature> allFeatures = new ArrayList<>();
            // Each layer query may return null, and a null list adds nothing.
            if (vesselFeatures != null) allFeatures.addAll(vesselFeatures);
            if (navigationAidFeatures != null) allFeatures.addAll(navigationAidFeatures);
            
            Log.d("MapLibreMapImpl", String.format(
                "checkAisVesselUnderCursor: найдено %d судов и %d навигационных знаков в основном поиске", 
                vesselFeatures != null ? vesselFeatures.size() : 0,
                navigationAidFeatures != null ? navigationAidFeatures.size() : 0));
            
            // Если основной поиск не дал результатов, попробуем расширенный поиск
            if (allFeatures.isEmpty() && adaptiveRadius < 150) {
                android.graphics.RectF expandedSearchRect = new android.graphics.RectF(
                    cursorScreenPos.x - 150, cursorScreenPos.y - 150,
                    cursorScreenPos.x + 150, cursorScreenPos.y + 150
                );
                
                vesselFeatures = maplibreMap.queryRenderedFeatures(expandedSearchRect, "vessels_layer");
                navigationAidFeatures = maplibreMap.queryRenderedFeatures(expandedSearchRect, "navigation_aids_layer");
                
                // Clears the empty primary result before refilling, so only the expanded search's
                // features are scored.
                allFeatures.clear();
                if (vesselFeatures != null) allFeatures.addAll(vesselFeatures);
                if (navigationAidFeatures != null) allFeatures.addAll(navigationAidFeatures);
                
                Log.d("MapLibreMapImpl", String.format(
                    "checkAisVesselUnderCursor: найдено %d судов и %d навигационных знаков в расширенном поиске", 
                    vesselFeatures != null ? vesselFeatures.size() : 0,
                    navigationAidFeatures != null ? navigationAidFeatures.size() : 0));
            }
            
            if (!allFeatures.isEmpty()) {
                Log.d("MapLibreMapImpl", "checkAisVesselUnderCursor: обрабатываем найденные features");
                
                // Находим ближайший объект к курсору
                AISVessel closestVessel = null;
                // MAX_VALUE ensures the first candidate is always taken, since closestVessel is
                // null at that point.
                double minScreenDistance = Double.MAX_VALUE;
                double minGeoDistance = Double.MAX_VALUE;
                
                for (org.maplibre.geojson.Feature feature : allFeatures) {
                    String mmsi = feature.id();
                    Log.d("MapLibreMapImpl", String.format(
                        "checkAisVesselUnderCursor: проверяем feature с id=%s", mmsi));
                    
                    // Features with no id cannot be looked up and are skipped, as is the own
                    // vessel, so the cursor never reports the user's own ship.
                    if (mmsi != null && !"own_vessel".equals(mmsi)) {
                        // Проверяем АИС-судно
                        AISVessel vessel = idToAisVessel.get(mmsi);
                        if (vessel != null) {
                            // Вычисляем расстояние в метрах
                            double geoDistance = GeoUtils.calculateDistance(
                                cursorPosition.getLatitude(), cursorPosition.getLongitude(),
                                vessel.getLatitude(), vessel.getLongitude()
                            );
                            
                            // Вычисляем расстояние в пикселях на экране
                            PointF vesselScreenPos = maplibreMap.getProjection().toScreenLocation(
                                new LatLng(vessel.getLatitude(), vessel.getLongitude())
                            );
                            // Straight-line pixel distance between the cursor and the object's
                            // projected position. It is compared with the pixel radius, not the
                            // rectangle edges, so corner hits are farther than the radius.
                            double screenDistance = Math.sqrt(
                                Math.pow(cursorScreenPos.x - vesselScreenPos.x, 2) + 
                                Math.pow(cursorScreenPos.y - vesselScreenPos.y, 2)
                            );
                            
                            Log.d("MapLibreMapImpl", String.format(
                                "checkAisVesselUnderCursor: судно %s - geoDistance=%.1f м, screenDistance=%.1f пикс", 
                                mmsi, geoDistance, screenDistance));
                            
                            // Критерии выбора ближайшего объекта
                            boolean isBetterCandidate = false;
                            
                            if (closestVessel == null) {
                                isBetterCandidate = true;
                            } else {
                                // Приоритет по экранному расстоянию,
                                // но только если разница значительная (более 20%)
                                if (screenDistance < minScreenDistance * 0.8) {
                                    isBetterCandidate = true;
                                } else if (screenDistance <= minScreenDistance * 1.2 && geoDistance < minGeoDistance) {
                                    isBetterCandidate = true;
                                }
                            }
                            
                            if (isBetterCandidate) {
                                Log.d("MapLibreMapImpl", String.format(
                                    "checkAisVesselUnderCursor: выбираем судно %s как лучший кандидат", mmsi));
                                minScreenDistance = screenDistance;
                                minGeoDistance = geoDistance;
                                closestVessel = vessel;
                            }
                        } else {
                            Log.d("MapLibreMapImpl", String.format(
                                "checkAisVesselUnderCursor: судно с id=%s не найдено в idToAisVessel", mmsi));
                        }
                        
                        // Проверяем навигационный знак
                        AISNavigationAid aid = idToNavigationAid.get(mmsi);
                        if (aid != null) {
                            // Вычисляем расстояние в метрах
                            double geoDistance = GeoUtils.calculateDistance(
                                cursorPosition.getLatitude(), cursorPosition.getLongitude(),
                                aid.getLatitude(), aid.getLongitude()
                            );
                            
                            // Вычисляем расстояние в пикселях на экране
                            PointF aidScreenPos = maplibreMap.getProjection().toScreenLocation(
                                new LatLng(aid.getLatitude(), aid.getLongitude())
                            );
                            double screenDistance = Math.sqrt(
                                Math.pow(cursorScreenPos.x - aidScreenPos.x, 2) + 
                                Math.pow(cursorScreenPos.y - aidScreenPos.y, 2)
                            );
                            
                            Log.d("MapLibreMapImpl", String.format(
                                "checkAisVesselUnderCursor: навигационный знак %s - geoDistance=%.1f м, screenDistance=%.1f пикс", 
                                mmsi, geoDistance, screenDistance));
                            
                            // Критерии выбора ближайшего объекта
                            boolean isBetterCandidate = false;
                            
                            if (closestVessel == null) {
                                isBetterCandidate = true;
                            } else {
                                // Приоритет по экранному расстоянию,
                                // но только если разница значительная (более 20%)
                                if (screenDistance < minScreenDistance * 0.8) {
                                    isBetterCandidate = true;
                                } else if (screenDistance <= minScreenDistance * 1.2 && geoDistance < minGeoDistance) {
                                    isBetterCandidate = true;
                                }
                            }
                            
                            if (isBetterCandidate) {
                                Log.d("MapLibreMapImpl", String.format(
                                    "checkAisVesselUnderCursor: выбираем навигационный знак %s как лучший кандидат", mmsi));
                                minScreenDistance = screenDistance;
                                minGeoDistance = geoDistance;
                                // Создаем временный AISVessel объект для отображения
                                closestVessel = createTempVesselFromNavigationAid(aid);
                            }
                        }
                    } else if ("own_vessel".equals(mmsi)) {
                        Log.d("MapLibreMapImpl", "checkAisVesselUnderCursor: пропускаем собственное судно");
                    }
                }
                
                // Проверяем разумность найденного объекта:
                // 1. Экранное расстояние до полутора радиусов поиска
                // 2. Или географическое расстояние в пределах адаптивного радиуса
                Log.d("MapLibreMapImpl", String.format(
                    "checkAisVesselUnderCursor: лучший кандидат - screenDistance=%.1f (лимит %.1f), geoDistance=%.1f (лимит %.1f)", 
                    minScreenDistance, adaptiveRadius * 1.5, minGeoDistance, calculateAdaptiveGeoRadius(currentZoom)));
                
                // Either test is enough. A candidate up to 1.5 search radii away on screen is
                // accepted even if it is far away in metres, and the reverse also holds. At zoom
                // 12 that means 120 px or 200 m.
                if (closestVessel != null && 
                    (minScreenDistance <= adaptiveRadius * 1.5 || minGeoDistance <= calculateAdaptiveGeoRadius(currentZoom))) {
                    Log.d("MapLibreMapImpl", String.format(
                        "checkAisVesselUnderCursor: показываем информацию о судне %s", closestVessel.getMmsi()));
                    setAisVesselInfo(closestVessel);
                } else {
                    Log.d("MapLibreMapImpl", "checkAisVesselUnderCursor: судно не прошло проверку расстояния, очищаем информацию");
                    clearAisVesselInfo();
                }
            } else {
                // Очищаем информацию о судне
                Log.d("MapLibreMapImpl", "checkAisVesselUnderCursor: features пустой, очищаем информацию");
                clearAisVesselInfo();
            }
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "checkAisVesselUnderCursor: ошибка при поиске судна", e);
            clearAisVesselInfo();
        }
    }

    /**
     * Вычисляет радиус поиска в пикселях в зависимости от уровня зума
     */
    private float calculateAdaptivePixelRadius(double zoom) {
        // Базовый радиус в пикселях для зума 12
        float baseRadius = 80;
        
        // 80 px at zoom 12, scaled by 1.2 per zoom level. Zoom 16 gives 80 * 2.07 ≈ 166 px, and
        // zoom 8 gives ≈ 38.6 px, which is raised to 40. The result is always between 40 and 200.
        float zoomFactor = (float) Math.pow(1.2, zoom - 12.0);
        
        float adaptiveRadius = baseRadius * zoomFactor;
        
        // Ограничиваем радиус разумными пределами (40-200 пикселей)
        return Math.max(40, Math.min(200, adaptiveRadius));
    }

    /**
     * Создает адаптивный радиус поиска в зависимости от уровня зума
     */
    private double calculateAdaptiveGeoRadius(double zoom) {
        // Базовый радиус в метрах для зума 12 (обычный масштаб)
        double baseRadius = 200; // метров
        
        // Коэффициент масштабирования в зависимости от зума
        // Чем выше зум (больше деталей), тем меньше радиус
        // Чем ниже зум (больше обзор), тем больше радиус
        double zoomFactor = Math.pow(0.7, zoom - 12.0); // Плавное изменение
        
        // 200 m at zoom 12, scaled by 0.7 per zoom level. Zoom 14 gives 98 m, zoom 8 gives ≈ 833
        // m, and zoom 16 gives ≈ 48 m, which is raised to 50. The result is always between 50 and
        // 2000 m.
        double adaptiveRadius = baseRadius * zoomFactor;
        
        // Ограничиваем радиус разумными пределами
        // Минимум 50м для высоких зумов, максимум 2000м для низких зумов
        adaptiveRadius = Math.max(50, Math.min(2000, adaptiveRadius));
        
        return adaptiveRadius;
    }

    /**
     * Отображает информацию о выбранном АИС-судне
     */
    @Override
    public void setAisVesselInfo(AISVessel vessel) {
        Log.d("MapLibreMapImpl", String.format(
            "setAisVesselInfo: устанавливаем информацию о судне %s", 
            vessel != null ? vessel.getMmsi() : "null"));
        // A null vessel is passed through to the overlay. Without an overlay the call only logs.
        if (cursorOverlay != null) {
            cursorOverlay.setAisVesselInfo(vessel);
        } else {
            Log.d("MapLibreMapImpl", "setAisVesselInfo: cursorOverlay равен null");
        }
    }

    /**
     * Очищает информацию о выбранном судне
     */
    @Override
    public void clearAisVesselInfo() {
        Log.d("MapLibreMapImpl", "clearAisVesselInfo: очищаем информацию о судне");
        if (cursorOverlay != null) {
            cursorOverlay.clearAisVesselInfo();
        } else {
            Log.d("MapLibreMapImpl", "clearAisVesselInfo: cursorOverlay равен null");
        }
    }
    
    /**
     * Принудительно проверяет информацию о судне под курсором
     */
    public void forceCheckAisVesselUnderCursor() {
        if (maplibreMap != null) {
            try {
                // The camera target is used as the cursor position, so the check describes
                // whatever sits at the map centre.
                LatLng currentCenter = maplibreMap.getCameraPosition().target;
                Log.d("MapLibreMapImpl", String.format(
                    "forceCheckAisVesselUnderCursor: принудительная проверка центра=%.6f,%.6f", 
                    currentCenter.getLatitude(), currentCenter.getLongitude()));
                // Returns quietly if the map or style is not ready, and clears the overlay if
                // nothing qualifies.
                checkAisVesselUnderCursor(currentCenter);
            } catch (Exception e) {
                Log.w("MapLibreMapImpl", "forceCheckAisVesselUnderCursor: MapView may be destroyed: " + e.getMessage());
            }
        } else {
            Log.d("MapLibreMapImpl", "forceCheckAisVesselUnderCursor: maplibreMap равен null");
        }
    }
    
    /**
     * Обновляет размеры экрана для курсора
     */
    public void updateScreenDimensions() {
        if (cursorOverlay != null && mapView != null) {
            // Используем post чтобы убедиться, что MapView уже измерен
            mapView.post(() -> {
                int width = mapView.getWidth();
                int height = mapView.getHeight();
                
                if (width > 0 && height > 0) {
                    cursorOverlay.setScreenDimensions(width, height);
                    Log.d("MapLibreMapImpl", String.format(
                        "Обновлены размеры экрана для курсора: %dx%d", width, height));
                }
            });
        }
    }

    /**
     * While this is true, every cursor check rebuilds the red outline layer on the map.
     */
    private boolean debugMode = true; // Можно включить/выключить отладку
    private android.graphics.RectF lastSearchRect = null;

    /**
     * Обновляет визуализацию области поиска для отладки
     */
    private void updateDebugVisualization() {
        if (!debugMode || lastSearchRect == null || maplibreMap == null || style == null) {
            return;
        }
        
        // Проверяем готовность стиля
        if (!isStyleValid()) {
            Log.d("MapLibreMapImpl", "updateDebugVisualization: стиль не готов, пропускаем визуализацию");
            return;
        }
        
        try {
            // Удаляем предыдущие отладочные слои
            if (style.getLayer("debug-search-area") != null) {
                style.removeLayer("debug-search-area");
            }
            if (style.getSource("debug-search-area") != null) {
                style.removeSource("debug-search-area");
            }
            
            // Углы прямоугольника поиска на экране
            android.graphics.PointF topLeft = new android.graphics.PointF(lastSearchRect.left, lastSearchRect.top);
            android.graphics.PointF topRight = new android.graphics.PointF(lastSearchRect.right, lastSearchRect.top);
            android.graphics.PointF bottomRight = new android.graphics.PointF(lastSearchRect.right, lastSearchRect.bottom);
            android.graphics.PointF bottomLeft = new android.graphics.PointF(lastSearchRect.left, lastSearchRect.bottom);
            
            // Конвертируем в географические координаты
            LatLng topLeftGeo = maplibreMap.getProjection().fromScreenLocation(topLeft);
            LatLng topRightGeo = maplibreMap.getProjection().fromScreenLocation(topRight);
            LatLng bottomRightGeo = maplibreMap.getProjection().fromScreenLocation(bottomRight);
            LatLng bottomLeftGeo = maplibreMap.getProjection().fromScreenLocation(bottomLeft);
            
            // Создаем полигон для отображения
            List<Point> points = new ArrayList<>();
            points.add(Point.fromLngLat(topLeftGeo.getLongitude(), topLeftGeo.getLatitude()));
            points.add(Point.fromLngLat(topRightGeo.getLongitude(), topRightGeo.getLatitude()));
            points.add(Point.fromLngLat(bottomRightGeo.getLongitude(), bottomRightGeo.getLatitude()));
            points.add(Point.fromLngLat(bottomLeftGeo.getLongitude(), bottomLeftGeo.getLatitude()));
            // A GeoJSON polygon ring must end on its first point. The LineLayer then draws it as a
            // closed outline.
            points.add(Point.fromLngLat(topLeftGeo.getLongitude(), topLeftGeo.getLatitude())); // Замыкаем
            
            List<List<Point>> coordinates = new ArrayList<>();
            coordinates.add(points);
            
            org.maplibre.geojson.Polygon polygon = org.maplibre.geojson.Polygon.fromLngLats(coordinates);
            org.maplibre.geojson.Feature debugFeature = org.maplibre.geojson.Feature.fromGeometry(polygon);
            
            // Добавляем источник и слой
            org.maplibre.android.style.sources.GeoJsonSource debugSource = 
                new org.maplibre.android.style.sources.GeoJsonSource("debug-search-area", debugFeature);
            // The source is added before the layer, which refers to it by id.
            style.addSource(debugSource);
            
            org.maplibre.android.style.layers.LineLayer debugLayer = 
                new org.maplibre.android.style.layers.LineLayer("debug-search-area", "debug-search-area");
            debugLayer.setProperties(
                org.maplibre.android.style.layers.PropertyFactory.lineColor(0xFFFF0000), // Красный
                org.maplibre.android.style.layers.PropertyFactory.lineWidth(2f),
                org.maplibre.android.style.layers.PropertyFactory.lineOpacity(0.8f)
            );
            style.addLayer(debugLayer);
            
            Log.d("MapLibreMapImpl", "updateDebugVisualization: отладочный квадрат добавлен на карту");
            
        } catch (Exception e) {
            // Drawing errors are logged only and never affect the cursor lookup.
            Log.e("MapLibreMapImpl", "updateDebugVisualization: ошибка при добавлении отладочной визуализации", e);
        }
    }
}
