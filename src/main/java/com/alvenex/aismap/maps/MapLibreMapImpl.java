package com.alvenex.aismap.maps;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.VesselPathController;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.view.CursorOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;

public class MapLibreMapImpl implements MapInterface {
    private static final String TAG = "MapLibreMapImpl";

    private MapLibreMap maplibreMap;
    private Style style;
    private final MapView mapView;
    private final Context context;
    private Vessel ownVessel;
    private VesselPathController pathController;
    private AppCoordinator appCoordinator;

    private final SettingsManager settingsManager;
    // Отладочный режим (читается из SettingsManager)
    private boolean debugMode = true;

    private CursorOverlay cursorOverlay;

    // Слушатели
    private MarkerClickListener markerClickListener;
    private MapUserInteractionListener mapUserInteractionListener;
    
    private RectF lastSearchRect = null;

    // Кэш для своего корабля
    private Vessel lastOwnVessel = null;

    /**
     * All handlers use the main looper. The feature maps below are unsynchronized HashMaps, and
     * the shown code touches them only from callbacks on that looper.
     */
    private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler staleHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.os.Handler mapUpdateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private boolean mapUpdatePending = false;
    private Vessel pendingVesselUpdate = null;
    private Runnable mapUpdateRunnable;
    private final android.os.Handler geoJsonUpdateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private boolean geoJsonUpdatePending = false;
    private Runnable geoJsonUpdateRunnable;
    /**
     * At most one batched own-vessel redraw per 500 ms window.
     */
    private static final long MAP_UPDATE_DELAY = 500; // 500ms задержка
    private static final long GEOJSON_UPDATE_DELAY = 1000; // 1000ms задержка для GeoJSON
    private static final String SOURCE_VESSELS = "vessels_source";

    private static final String LAYER_VESSELS = "vessels_layer";
    private static final String LAYER_AIS_PREDICTIONS = "ais_predictions_layer";

    // Источники/слои для путей и предикшного пути
    private static final String SOURCE_OWN_PATH = "own_path_source";
    private static final String SOURCE_OWN_PRED = "own_prediction_source";
    private static final String SOURCE_AIS_PATHS = "ais_paths_source";
    private static final String SOURCE_AIS_PREDICTIONS = "ais_predictions_source";
    private static final String LAYER_OWN_PATH = "own_path_layer";
    private static final String LAYER_OWN_PRED = "own_prediction_layer";
    private static final String LAYER_AIS_PATHS = "ais_paths_layer";
    private static final boolean PATH_FEATURES_ENABLED = true;

    private static final String SOURCE_NAVIGATION_AIDS = "navigation_aids_source";
    private static final String LAYER_NAVIGATION_AIDS = "navigation_aids_layer";
    
    // Слой для цветных статусов внутри маркера
    private static final String LAYER_STATUS_OVERLAY = "vessels_layer_status";

    // Слои для оптимизации отображения
    private static final String LAYER_VESSELS_WARNING_HALO = "vessels_warning_halo";
    private static final String LAYER_VESSELS_STALE = "vessels_layer_stale";

    // Источник и слои для seamarks
    private static final String SOURCE_SEAMARKS = "seamarks_source";
    private static final String LAYER_SEAMARKS = "seamarks_layer";

    // Имена изображений маркеров
    private static final String IMAGE_BASE_STATION = "base_station";
    private static final String IMAGE_BEACON = "beacon";
    private static final String IMAGE_BEACON_ISOLATED_DANGER = "beacon_isolated_danger";
    private static final String IMAGE_BEACON_SAFE_WATER = "beacon_safe_water";
    private static final String IMAGE_BEACON_SPECIAL = "beacon_special";
    private static final String IMAGE_BUOY_CARDINAL = "buoy_cardinal";
    private static final String IMAGE_BUOY_CARDINAL_E = "buoy_cardinal_e";
    private static final String IMAGE_BUOY_CARDINAL_N = "buoy_cardinal_n";
    private static final String IMAGE_BUOY_CARDINAL_S = "buoy_cardinal_s";
    private static final String IMAGE_BUOY_CARDINAL_W = "buoy_cardinal_w";
    private static final String IMAGE_BUOY_PORT = "buoy_port";
    private static final String IMAGE_BUOY_PREFERRED_PORT = "buoy_preferred_port";
    private static final String IMAGE_BUOY_PREFERRED_STARBOARD = "buoy_preferred_starboard";
    private static final String IMAGE_BUOY_STARBOARD = "buoy_starboard";
    private static final String IMAGE_LIGHT = "light";
    private static final String IMAGE_LIGHT_LEADING_FRONT = "light_leading_front";
    private static final String IMAGE_LIGHT_LEADING_REAR = "light_leading_rear";
    private static final String IMAGE_LIGHT_SECTOR = "light_sector";
    private static final String IMAGE_LIGHT_VESSEL = "light_vessel";
    private static final String IMAGE_NAVIGATION_AID = "navigation_aid";
    private static final String IMAGE_PLATFORM = "platform";
    private static final String IMAGE_RACON = "racon";
    private static final String IMAGE_REFERENCE_POINT = "reference_point";
    private static final String IMAGE_VESSEL_A = "vessel_icon_a";
    private static final String IMAGE_VESSEL_B = "vessel_icon_b";
    private static final String IMAGE_VESSEL_LOSING = "vessel_icon_losing";
    private static final String IMAGE_VESSEL_OWN = "ownship";

    // Статусы судна
    private static final String STATUS_AT_ANCHOR = "achor";
    private static final String STATUS_FISHING = "fishing";
    private static final String STATUS_MOORED = "moored";
    private static final String STATUS_SAILING = "sail";
    private static final String STATUS_UNDER_WAY_ENGINE = "engine";

    // Типы судов
    private static final String TYPE_CARGO = "cargo";
    private static final String TYPE_FISHING = "fishing";
    private static final String TYPE_NAVY = "navy";
    private static final String TYPE_OTHER = "other";
    private static final String TYPE_PASSENGER = "passenger";
    private static final String TYPE_PLEASURE = "pleasure";
    private static final String TYPE_TANKER = "tanker";
    private static final String TYPE_TUG = "tug";

    // Кольца дальности
    private static final double RANGE_EARTH_RADIUS_M = 6.371E06;
    private static final int RANGE_RING_VERTICES = 64;
    /**
     * The source, fill-layer and line-layer arrays are parallel. Index 0 is danger, 1 warning, 2
     * filter, and all three must stay in the same order.
     */
    private static final String[] RANGE_RING_SOURCES = {"range_ring_danger_source", "range_ring_warning_source",
            "range_ring_filter_source"};
    private static final String[] RANGE_RING_FILL_LAYERS = {"range_ring_danger_fill", "range_ring_warning_fill",
            "range_ring_filter_fill"};
    private static final String[] RANGE_RING_LINE_LAYERS = {"range_ring_danger_line", "range_ring_warning_line",
            "range_ring_filter_line"};

    /**
     * Runs on the main looper every 10 s. It first collects vessels past the remove threshold,
     * then flips the "stale" flag on the rest. Sources are rebuilt only when something actually
     * changed.
     */
    private final Runnable staleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean changed = false;
                List<String> toRemove = new ArrayList<>();
                final int warnMin = settingsManager.getDataStaleWarningMinutes();
                final int removeMin = settingsManager.getDataStaleRemoveMinutes();
                // Removals are gathered in toRemove and applied after the loop, because removing
                // from idToAisVessel while iterating its entrySet throws
                // ConcurrentModificationException.
                for (Map.Entry<String, AISVessel> e : idToAisVessel.entrySet()) {
                    String mmsi = e.getKey();
                    AISVessel v = e.getValue();
                    if (v == null) continue;
                    // если пора удалить — помечаем на удаление и пропускаем дальнейшую обработку
                    if (v.shouldBeRemoved(removeMin)) {
                        toRemove.add(mmsi);
                        continue;
                    }
                    // иначе обновляем флаг stale для отображения предупреждения
                    boolean stale = v.isDataStale(warnMin);
                    JSONObject f = idToFeature.get(mmsi);
                    if (f != null) {
                        try {
                            JSONObject props = f.getJSONObject("properties");
                            boolean prev = props.optBoolean("stale", false);
                            // A missing "stale" property counts as false. Only a real transition
                            // sets changed, so a quiet pass triggers no refresh.
                            if (prev != stale) {
                                props.put("stale", stale);
                                changed = true;
                            }
                        } catch (Exception ignored) {}
                    }
                }
                if (!toRemove.isEmpty()) {
                    // Everything keyed by the MMSI is dropped: marker feature, vessel, its path
                    // controller's points, and the cached path and prediction features. Otherwise
                    // its track would linger after the marker disappears.
                    for (String m : toRemove) {
                        idToFeature.remove(m);
                        idToAisVessel.remove(m);
                        if (appCoordinator != null) {
                            VesselPathController c = appCoordinator.getAISVesselPathController(m);
                            if (c != null) c.clearPath();
                        }
                        aisPathFeatures.remove(m);
                        aisPredictionFeatures.remove(m);
                    }
                    changed = true;
                }
                if (changed) {
                    // All three refreshes run together in one later main-thread message, so
                    // markers, paths and predictions are rebuilt from the same state.
                    uiHandler.post(() -> {
                        refreshGeoJson();
                        refreshAISPathsSource();
                        refreshAISPredictionsSource();
                    });
                }
                logMemoryUsage();
            } finally {
                // Rescheduled in finally so an exception in one pass does not stop the loop. Only
                // removeCallbacks in initialize or cleanup ends it.
                staleHandler.postDelayed(this, 10000); // пересчет stale каждые 10с
            }
        }
    };

    // Храним фичи в памяти и пересобираем коллекцию
    private final Map<String, JSONObject> idToFeature = new HashMap<>();
    private final Map<String, AISVessel> idToAisVessel = new HashMap<>();
    private final Map<String, AISNavigationAid> idToNavigationAid = new HashMap<>();
    
    // Путь текущего судна
    private final JSONArray ownPathCoords = new JSONArray();

    // Кэши фич для AIS путей и предикшнов
    private final Map<String, JSONObject> aisPathFeatures = new HashMap<>();
    private final Map<String, JSONObject> aisPredictionFeatures = new HashMap<>();

    // Отложенные координаты центрирования (используются, если стиль еще не загружен)
    private Double pendingCenterLat = null;
    private Double pendingCenterLon = null;

    private volatile double warningRadiusMeters = 0.0;
    /**
     * NaN marks an own position that has not been set yet.
     */
    private volatile double warningOwnLat = Double.NaN;
    private volatile double warningOwnLon = Double.NaN;

    // Обработчик клика: выбирает ближайшее к точке клика судно в пределах адаптивного радиуса
    private final MapLibreMap.OnMapClickListener onMapClickListener = point -> {
        if (this.maplibreMap == null || this.style == null) return false;
        try {
            PointF screenPoint = this.maplibreMap.getProjection().toScreenLocation(point);
            double zoom;
            try {
                // Reading the camera can throw once the MapView is destroyed. In that case the
                // click is left unhandled.
                zoom = this.maplibreMap.getCameraPosition().zoom;
            } catch (Exception e) {
                Log.w(TAG, "onMapClickListener: MapView may be destroyed: " + e.getMessage());
                return false;
            }
            // Uses 80% of the adaptive radius. For example, an adaptive radius of 50 gives 40 px.
            float pixelRadius = calculateAdaptivePixelRadius(zoom) * 0.8f;
            List<Feature> features = this.maplibreMap.queryRenderedFeatures(new RectF(screenPoint.x - pixelRadius,
                    screenPoint.y - pixelRadius, screenPoint.x + pixelRadius, screenPoint.y + pixelRadius),
                    LAYER_VESSELS);
            if (features == null || features.isEmpty()) return false;

            String closestId = null;
            double minDistance = Double.MAX_VALUE;
            for (Feature feature : features) {
                String id = feature.id();
                if (id == null) continue;
                LatLng vesselLatLng;
                // If lastOwnVessel is still null, the own marker falls through to the AIS lookup,
                // finds nothing and is skipped.
                if ("own_vessel".equals(id) && this.lastOwnVessel != null) {
                    vesselLatLng = new LatLng(this.lastOwnVessel.getLatitude(), this.lastOwnVessel.getLongitude());
                } else {
                    AISVessel vessel = this.idToAisVessel.get(id);
                    // Rendered features whose vessel was already removed from idToAisVessel are
                    // ignored.
                    if (vessel == null) continue;
                    vesselLatLng = new LatLng(vessel.getLatitude(), vessel.getLongitude());
                }
                PointF vesselScreenPoint = this.maplibreMap.getProjection().toScreenLocation(vesselLatLng);
                double distance = Math.sqrt(Math.pow(screenPoint.x - vesselScreenPoint.x, 2.0)
                        + Math.pow(screenPoint.y - vesselScreenPoint.y, 2.0));
                if (distance < minDistance) {
                    minDistance = distance;
                    closestId = id;
                }
            }
            // Returning true consumes the click. Returning false lets other map click listeners
            // handle it.
            if (closestId != null && minDistance <= pixelRadius) {
                if ("own_vessel".equals(closestId)) {
                    if (this.markerClickListener != null) {
                        this.markerClickListener.onOwnVesselClick(this.lastOwnVessel);
                    }
                } else if (this.markerClickListener != null) {
                    this.markerClickListener.onAISVesselClick(this.idToAisVessel.get(closestId));
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    };

    public MapLibreMapImpl(android.content.Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        this.settingsManager = new SettingsManager(context);
        this.pathController = null; // Будет установлен позже через setVesselPathController
        this.cursorOverlay = new CursorOverlay(context);
        
        // Читаем настройку отладки из конфигов
        this.debugMode = settingsManager.isDebugEnabled();
        
        // Добавляем overlay для отображения курсора поверх карты
        if (mapView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mapView.getParent();
            
            // Удаляем ВСЕ старые CursorOverlay перед добавлением нового
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                View child = parent.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && "cursor_overlay".equals(tag)) {
                    parent.removeViewAt(i);
                }
            }
            
            View v = cursorOverlay.getView();
            // Добавляем overlay только если он еще не добавлен
            if (v.getParent() != parent) {
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                // Добавляем overlay в родительский контейнер, но поверх mapView
                int mapIndex = parent.indexOfChild(mapView);
                // Places the overlay directly after the map view. The min only clamps the index to
                // the valid range.
                int insertIndex = Math.min(mapIndex + 1, parent.getChildCount());
                parent.addView(v, insertIndex, lp);
            }
            // Убеждаемся, что overlay поверх mapView
            v.bringToFront();
            v.setTranslationZ(2f);
        }

        // The throttling runnables are created here, before any position update can schedule them.
        setupMapThrottling(); // Инициализируем throttling
    }

    /**
     * Устанавливает VesselPathController для интеграции с маршрутом
     */
    public void setVesselPathController(VesselPathController pathController) {
        this.pathController = pathController;
        Log.i(TAG, "VesselPathController установлен в MapLibreMapImpl");
    }
    
    /**
     * Устанавливает AppCoordinator
     */
    public void setAppCoordinator(AppCoordinator appCoordinator) {
        this.appCoordinator = appCoordinator;
        Log.i(TAG, "AppCoordinator установлен в MapLibreMapImpl");
    }

    /**
     * Настраивает throttling для оптимизации обновлений карты
     */
    private void setupMapThrottling() {
        // Инициализируем runnable для отложенных обновлений
        mapUpdateRunnable = () -> {
            // The flag is cleared before the batch runs, so an update arriving during or after it
            // opens a new 500 ms window.
            mapUpdatePending = false;
            updateMapBatched(pendingVesselUpdate);
            pendingVesselUpdate = null;
        };
        
        // Инициализируем runnable для отложенных GeoJSON обновлений
        geoJsonUpdateRunnable = () -> {
            // Clears the flag first so a refresh requested while this one runs is scheduled again
            // rather than dropped.
            geoJsonUpdatePending = false;
            refreshGeoJsonInternal();
        };
    }


    @Override
    public void initialize() {
        try {
            // Инициализируем асинхронно через MapView.getMapAsync
            mapView.getMapAsync(map -> {
                // Every style-dependent step below waits for the style callback. Until then style
                // is null and the click handler returns false.
                maplibreMap = map;

                // Отключаем встроенный компас и водяные знаки (attribution/logo), чтобы убрать надписи снизу
                try {
                    if (maplibreMap.getUiSettings() != null) {
                        maplibreMap.getUiSettings().setCompassEnabled(false);
                        // Скрываем строку атрибутов
                        maplibreMap.getUiSettings().setAttributionEnabled(false);
                        // Скрываем логотип MapLibre
                        maplibreMap.getUiSettings().setLogoEnabled(false);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Не удалось настроить UI MapLibre: " + e.getMessage());
                }

                // Карта в стиле CARTO Positron
                maplibreMap.setStyle("https://basemaps.cartocdn.com/gl/positron-gl-style/style.json", loadedStyle -> {
                    // Сохраняем актуальный стиль
                    style = loadedStyle;
                    // Инициализируем источники и слои
                    ensureSourcesAndLayers();
                    // Первая отрисовка коллекции
                    refreshGeoJson();
                    // Устанавливаем обработчик кликов по карте
                    setupClickListener();
                    // Настраиваем обработчик движения карты
                    setupMapMovementListener();
                    // Обновляем размеры экрана для cursor overlay, когда карта готова
                    if (cursorOverlay != null && mapView != null) {
                        // Width and height are 0 until layout, so the size is read in a posted
                        // message and forwarded only if positive.
                        mapView.post(() -> {
                            int width = mapView.getWidth();
                            int height = mapView.getHeight();
                            if (width > 0 && height > 0) {
                                cursorOverlay.setScreenDimensions(width, height);
                                Log.d(TAG, String.format("Установлены размеры экрана для курсора: %dx%d", width, height));
                            }
                        });
                    }
                    // Запускаем периодический пересчет stale в UI-потоке
                    staleHandler.removeCallbacks(staleRunnable);
                    staleHandler.postDelayed(staleRunnable, 5000);

                    // Если ранее пришла команда центрирования до загрузки стиля — выполним сейчас
                    if (pendingCenterLat != null && pendingCenterLon != null) {
                        // Copied into locals because the fields are cleared before the posted
                        // lambda runs.
                        final double lat = pendingCenterLat;
                        final double lon = pendingCenterLon;
                        // Сбрасываем буфер и центрируем карту
                        pendingCenterLat = null;
                        pendingCenterLon = null;
                        uiHandler.post(() -> centerOnPosition(lat, lon));
                    }
                });
            });
        } catch (Exception e) {
            Log.e(TAG, "Ошибка инициализации MapLibre: " + e.getMessage(), e);
        }
    }

    @Override
    public void cleanup() {
        try {
            if (maplibreMap != null) {
                maplibreMap.removeOnMapClickListener(onMapClickListener);
            }
            // Удаляем CursorOverlay, чтобы избежать дублирования при следующей инициализации
            if (mapView != null) {
                android.view.ViewParent parent = mapView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    // Удаляем все View с тегом "cursor_overlay"
                    for (int i = parentGroup.getChildCount() - 1; i >= 0; i--) {
                        View child = parentGroup.getChildAt(i);
                        Object tag = child.getTag();
                        if (tag != null && "cursor_overlay".equals(tag)) {
                            parentGroup.removeViewAt(i);
                        }
                    }
                }
                mapView.onStop();
            }
            // Останавливаем периодический пересчет stale
            staleHandler.removeCallbacks(staleRunnable);
            // Останавливаем throttling обновления
            if (mapUpdateHandler != null && mapUpdateRunnable != null) {
                mapUpdateHandler.removeCallbacks(mapUpdateRunnable);
            }
            // Останавливаем throttling обновления GeoJSON
            if (geoJsonUpdateHandler != null && geoJsonUpdateRunnable != null) {
                geoJsonUpdateHandler.removeCallbacks(geoJsonUpdateRunnable);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void addOwnVesselMarker(Vessel vessel) {
        this.ownVessel = vessel;
        if (cursorOverlay != null) {
            cursorOverlay.setOwnVessel(vessel);
        }
        
        // Используем единый метод обновления позиции
        updateOwnVesselPosition(vessel);
    }


    /**
     * Обновляет позицию своего корабля
     */
    @Override
    public void updateOwnVesselPosition(Vessel vessel) {
        // A null vessel is ignored and leaves the previous position in place.
        if (vessel == null) return;
        this.ownVessel = vessel;
        if (cursorOverlay != null) {
            cursorOverlay.setOwnVessel(vessel);
        }
        // The click handler reads this to locate and report the own marker.
        this.lastOwnVessel = vessel;
        // Обновляем в in-memory коллекции
        try {
            // The marker feature is rebuilt on every call, even when the redraw below is
            // throttled, so the next refresh always has the latest position.
            JSONObject feature = buildFeature("own_vessel", vessel.getLongitude(), vessel.getLatitude(), vessel.getCourse(), true);
            idToFeature.put("own_vessel", feature);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка создания feature для собственного судна: " + e.getMessage(), e);
        }
        
        // Используем throttling для оптимизации производительности
        updateMapThrottled(vessel);
    }
    
    /**
     * Throttled обновление карты для оптимизации производительности
     */
    private void updateMapThrottled(Vessel vessel) {
        // Calls inside a pending window only update the marker feature. The path and prediction
        // use the vessel from the first call in the window. For example, updates at 0, 100 and 300
        // ms give one batch near 500 ms with the 0 ms vessel, and an update at 600 ms starts a new
        // batch near 1100 ms.
        if (!mapUpdatePending) {
            mapUpdatePending = true;
            pendingVesselUpdate = vessel;
            
            // Используем Handler.postDelayed для throttling
            mapUpdateHandler.removeCallbacks(mapUpdateRunnable);
            mapUpdateHandler.postDelayed(mapUpdateRunnable, MAP_UPDATE_DELAY);
        }
    }

    /**
     * Оптимальное обновление карты (для throttling)
     */
    private void updateMapBatched(Vessel vessel) {
        if (vessel == null) return;
        
        try {
            // Выполняем обновление в UI потоке
            uiHandler.post(() -> {
                try {
                    // Обновляем путь, если есть
                    if (pathController != null && pathController.getPathPointsCount() >= 2) {
                        JSONArray pathCoords = pathController.getPathCoordinatesWithSpeed();
                        updateOwnVesselPathSource("own_vessel", pathCoords);
                    }

                    // Обновляем предсказание одним вызовом
                    updateOwnVesselPredictionSource("own_vessel", vessel);

                    // Обновляем GeoJSON для маркера
                    refreshGeoJson();

                    Log.d(TAG, "Карта обновлена батчом");
                } catch (Exception e) {
                    Log.e(TAG, "Ошибка в updateMapBatched: " + e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при подготовке updateMapBatched: " + e.getMessage(), e);
        }
    }

    @Override
    public void addAISVesselMarker(AISVessel vessel) { updateAISVesselPosition(vessel); }
}
