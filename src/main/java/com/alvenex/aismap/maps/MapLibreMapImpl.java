/*
 * Draws own ship, AIS targets, aids to navigation, tracks, straight predicted-course lines, range
 * rings and a cursor readout on a MapLibre map, holding every feature as a JSONObject in per-id
 * maps and writing whole FeatureCollections into GeoJSON sources. initialize() gets the map
 * asynchronously and, only in the style callback, adds images, sources and layers, registers
 * listeners, starts a 10 s stale sweep and replays a buffered centering request; before that,
 * source updates return early. Vessel reports go into idToFeature and idToAisVessel first, and a 1
 * s debounce rebuilds the vessel source, so many reports collapse into one push. Own-ship reports
 * pass a separate 500 ms throttle that redraws the own track from the injected
 * VesselPathController and a dead-reckoning line from speed and course. The cursor overlay sits
 * above the MapView and, on every camera move, receives the camera center and the rendered target
 * nearest to it.
 */
package com.alvenex.aismap.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.VesselPathController;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.RangeMath;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.view.CursorOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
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
 * Map backend over MapLibre. Vessel and aid features are cached in the maps below, keyed by MMSI,
 * and pushed to the map by refresh calls. The single-vessel methods post their map work to the
 * main looper. The batch method does the same work on whatever thread calls it.
 *
 * Implements MapInterface on a MapLibre Style. Vessel features are kept in memory by id and pushed
 * to vessels_source at most once per scheduled update.
 *
 * This class keeps map data as GeoJSON in memory and pushes whole collections into MapLibre
 * sources looked up by fixed string ids. A refresh does nothing when the style or the named source
 * is absent.
 *
 * A MapInterface implementation on MapLibre. AIS paths and predictions are kept per MMSI so that
 * one vessel can change without rebuilding the others.
 *
 * Cursor lookups are keyed by the GeoJSON feature id. A feature only resolves to an object if the
 * same id is present in idToAisVessel or idToNavigationAid.
 *
 * MapLibre-backed map that manages optional overlay layers: OpenSeaMap seamarks, three own-ship
 * range rings and a debug search area. Every style change is skipped while the style is null or
 * invalid.
 */
public class MapLibreMapImpl implements MapInterface {
    private static final String TAG = "MapLibreMapImpl";

    /**
     * Null until the getMapAsync callback in initialize() assigns it. Until then camera getters
     * return 0 or NaN and camera setters return without effect. Most source work is skipped as
     * well, because it also needs the style.
     */
    private MapLibreMap maplibreMap;
    // MapLibre Style and Settings
    private Style style;
    private final MapView mapView;
    private final Context context;
    private Vessel ownVessel;
    /**
     * Controller for the own ship's track. While it is null the own track line is never drawn,
     * restoreVesselPath does nothing and clearVesselPath only logs a warning. It is a separate
     * object from the per-MMSI controllers that appCoordinator hands out for AIS targets.
     */
    private VesselPathController pathController;
    /**
     * Source of the per-MMSI path controllers and of the coordinator's AIS vessel list. While it
     * is unset, updateAISPathSource leaves tracks as they are and updateAISVesselPaths returns at
     * once. Removals and sweeps still drop features but clear no controller.
     */
    private AppCoordinator appCoordinator;

    /**
     * Settings are read through its getters at each use rather than copied into fields. The
     * exceptions are the debug flag, read once in the constructor, and the line colors and widths,
     * read once when the tracing layers are built.
     */
    private final SettingsManager settingsManager;
    // Отладочный режим (читается из SettingsManager)
    // Можно включить/выключить отладку
    // Флаг для отлаживочной визуализации
    /**
     * While this is true, every cursor check rebuilds the red outline layer on the map.
     *
     * Defaults to on, so debug visuals are allowed until setDebugMode(false) is called.
     */
    private boolean debugMode = true;

    // Ссылка на объект для отображения информации о курсоре
    private CursorOverlay cursorOverlay;

    // Слушатели
    private MarkerClickListener markerClickListener;
    private MapUserInteractionListener mapUserInteractionListener;
    // Карта, на которую уже добавлены слушатели движения камеры
    private MapLibreMap movementListenersMap = null;
    
    /**
     * Copy of the most recent cursor search box, in screen pixels. It is written only while
     * debugMode is on, and updateDebugVisualization turns its four corners back into map
     * coordinates to outline it.
     */
    private RectF lastSearchRect = null;

    // Кэш для своего корабля
    private Vessel lastOwnVessel = null;

    /**
     * All handlers use the main looper. The feature maps below are unsynchronized HashMaps, and
     * the shown code touches them only from callbacks on that looper.
     *
     * Bound to the main looper, so posted work runs on the UI thread in posting order. A refresh
     * posted after the path and prediction posts therefore runs after them.
     */
    private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Carries only staleRunnable, so removeCallbacks on it cancels the sweep without touching work
     * queued on the other main-looper handlers.
     */
    private final android.os.Handler staleHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Carries only mapUpdateRunnable, the own-ship throttle; cleanup() cancels a scheduled redraw
     * through it.
     */
    private final android.os.Handler mapUpdateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * True from the moment an own-ship redraw is scheduled until mapUpdateRunnable starts. While
     * it is true, updateMapThrottled neither reschedules nor replaces pendingVesselUpdate. Later
     * positions in the window therefore reach idToFeature but not the track and prediction redraw.
     */
    private boolean mapUpdatePending = false;
    /**
     * Holds the vessel from the first own-ship update of the current throttle window. It is set
     * back to null once the redraw has been handed off.
     */
    private Vessel pendingVesselUpdate = null;
    /**
     * Created by setupMapThrottling during construction; every post and removeCallbacks call that
     * uses it assumes it is already set.
     */
    private Runnable mapUpdateRunnable;
    private final android.os.Handler geoJsonUpdateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Debounce flag for the vessel source. refreshGeoJson sets it when it schedules a rebuild, and
     * geoJsonUpdateRunnable clears it just before rebuilding, so at most one rebuild is waiting at
     * any time.
     */
    private boolean geoJsonUpdatePending = false;
    private Runnable geoJsonUpdateRunnable;
    /**
     * Own-ship throttle window: the batched track and prediction redraw runs at most once per 500
     * ms, counted from the first update of each window.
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
     *
     * These three arrays are parallel. Index i in each names the source, fill layer and line layer
     * of the same ring.
     */
    private static final String[] RANGE_RING_SOURCES = {"range_ring_danger_source", "range_ring_warning_source",
            "range_ring_filter_source"};
    private static final String[] RANGE_RING_FILL_LAYERS = {"range_ring_danger_fill", "range_ring_warning_fill",
            "range_ring_filter_fill"};
    private static final String[] RANGE_RING_LINE_LAYERS = {"range_ring_danger_line", "range_ring_warning_line",
            "range_ring_filter_line"};

    /**
     * Periodic sweep over idToAisVessel. Targets past the remove threshold are dropped from
     * idToFeature, idToAisVessel and both track stores, and their controller paths are cleared.
     * Every other target has its feature's stale flag rewritten only when the value differs.
     * Track, prediction and vessel sources are rebuilt only when something changed, so a quiet
     * sweep leaves the map untouched.
     */
    private final Runnable staleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean changed = false;
                // Removals are collected during the loop and applied after it, because removing
                // from idToAisVessel while iterating its entrySet would raise
                // ConcurrentModificationException.
                List<String> toRemove = new ArrayList<>();
                // Both thresholds are read once per sweep, so every vessel in one pass is judged
                // against the same minutes.
                final int warnMin = settingsManager.getDataStaleWarningMinutes();
                final int removeMin = settingsManager.getDataStaleRemoveMinutes();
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
                    // A target without a stored feature is skipped here; the sweep only edits
                    // existing features and never creates one.
                    JSONObject f = idToFeature.get(mmsi);
                    if (f != null) {
                        try {
                            JSONObject props = f.getJSONObject("properties");
                            // optBoolean falls back to false, so a feature without the key counts
                            // as fresh and is only marked changed once the vessel turns stale.
                            // Editing props changes the stored feature itself, because
                            // getJSONObject returns the nested object rather than a copy.
                            boolean prev = props.optBoolean("stale", false);
                            if (prev != stale) {
                                props.put("stale", stale);
                                changed = true;
                            }
                        } catch (Exception ignored) {}
                    }
                }
                if (!toRemove.isEmpty()) {
                    for (String m : toRemove) {
                        idToFeature.remove(m);
                        idToAisVessel.remove(m);
                        // Besides the map features, the vessel's controller path is cleared, as
                        // removeAISVesselMarker also does, so both ways of dropping a target leave
                        // the controller empty.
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
                    // This one post rebuilds the track and prediction sources right away.
                    // refreshGeoJson only schedules the vessel source, so removed icons disappear
                    // up to a second after their tracks.
                    uiHandler.post(() -> {
                        refreshGeoJson();
                        refreshAISPathsSource();
                        refreshAISPredictionsSource();
                    });
                }
                logMemoryUsage();
            } finally {
                // Re-posted in finally, so the next run is scheduled on every path out of the
                // body. Runs follow at 10 s intervals after the first, which initialize() posts 5
                // s after the style loads; cleanup() removes the pending run.
                staleHandler.postDelayed(this, 10000); // пересчет stale каждые 10с
            }
        }
    };

    // Храним фичи в памяти и пересобираем коллекцию
    // Helpers for immediate single-marker refresh
    // Navigation Aids data structures - Pure MapLibre approach
    // id -> GeoJSON Feature
    /**
     * Holds one feature per id. The vessel refresh sends every stored feature except navigation
     * aids, and no others.
     */
    private final Map<String, JSONObject> idToFeature = new HashMap<>();
    /**
     * Latest AISVessel per MMSI, the model behind each AIS feature. The click handler and the
     * cursor check turn rendered feature ids back into vessels through it, and the stale sweep and
     * setWarningZoneParams iterate it.
     */
    private final Map<String, AISVessel> idToAisVessel = new HashMap<>();
    // id -> AISNavigationAid
    private final Map<String, AISNavigationAid> idToNavigationAid = new HashMap<>();
    
    // Путь текущего судна
    private final JSONArray ownPathCoords = new JSONArray();

    // Кэши фич для AIS путей и предикшнов
    // AIS paths and predictions: id -> GeoJSON Feature
    // Хранилище фич GeoJSON для пути/прогнозов AIS с возможностью инкрементальных обновлений
    private final Map<String, JSONObject> aisPathFeatures = new HashMap<>();
    /**
     * Predicted-track features per MMSI, each a two-point LineString from the vessel to its
     * projected position. refreshAISPredictionsSource serializes all values into the one shared
     * source.
     */
    private final Map<String, JSONObject> aisPredictionFeatures = new HashMap<>();

    // Отложенные координаты центрирования (используются, если стиль еще не загружен)
    private Double pendingCenterLat = null;
    /**
     * Set together with pendingCenterLat while the map or style is missing. initialize() replays
     * the pair once the style loads. The retry loop in centerOnPosition compares its own request
     * with them to know whether it is still the latest.
     */
    private Double pendingCenterLon = null;

    // Warning zone state
    private volatile double warningRadiusMeters = 0.0;
    /**
     * NaN until setWarningZoneParams runs. While either own coordinate is NaN, isInWarningZone
     * answers false, so no halo is drawn before the first call. The three zone fields are read
     * into locals once per check.
     */
    private volatile double warningOwnLat = Double.NaN;
    private volatile double warningOwnLon = Double.NaN;

    // Обработчик клика: выбирает ближайшее к точке клика судно в пределах адаптивного радиуса
    private final MapLibreMap.OnMapClickListener onMapClickListener = point -> {
        // Returning false leaves the tap to any other click listener; returning true marks it as
        // consumed. Without a map or a style nothing is rendered that could be hit.
        if (this.maplibreMap == null || this.style == null) return false;
        try {
            PointF screenPoint = this.maplibreMap.getProjection().toScreenLocation(point);
            double zoom;
            try {
                zoom = this.maplibreMap.getCameraPosition().zoom;
            } catch (Exception e) {
                Log.w(TAG, "onMapClickListener: MapView may be destroyed: " + e.getMessage());
                return false;
            }
            // The hit radius is 80% of the cursor search radius. At zoom 12 that is 80 × 1.2^0 ×
            // 0.8 = 64 px; at zoom 16 it is 80 × 2.0736 × 0.8 ≈ 132.7 px. Because the 40–200 px
            // clamp is applied first, the result always lies between 32 and 160 px.
            float pixelRadius = calculateAdaptivePixelRadius(zoom) * 0.8f;
            // Only vessels_layer is queried, so aids on navigation_aids_layer never produce a
            // click here. The box is a square of side twice the radius, centered on the tap.
            List<Feature> features = this.maplibreMap.queryRenderedFeatures(new RectF(screenPoint.x - pixelRadius,
                    screenPoint.y - pixelRadius, screenPoint.x + pixelRadius, screenPoint.y + pixelRadius),
                    LAYER_VESSELS);
            if (features == null || features.isEmpty()) return false;

            String closestId = null;
            double minDistance = Double.MAX_VALUE;
            // The nearest vessel is chosen by projecting its stored model position, not the
            // rendered geometry, and measuring the straight-line pixel distance to the tap.
            for (Feature feature : features) {
                String id = feature.id();
                if (id == null) continue;
                LatLng vesselLatLng;
                // The own ship resolves through lastOwnVessel. Until that is set, the own feature
                // falls through to an idToAisVessel lookup and is skipped when nothing matches.
                if ("own_vessel".equals(id) && this.lastOwnVessel != null) {
                    vesselLatLng = new LatLng(this.lastOwnVessel.getLatitude(), this.lastOwnVessel.getLongitude());
                } else {
                    AISVessel vessel = this.idToAisVessel.get(id);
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
            // The box corners reach radius × √2 from the tap, so this check keeps only a round hit
            // area. At zoom 12, a vessel 50 px right of and 50 px below the tap is inside the 64
            // px box but 70.7 px away, so the tap is not handled.
            if (closestId != null && minDistance <= pixelRadius) {
                if ("own_vessel".equals(closestId)) {
                    if (this.markerClickListener != null) {
                        this.markerClickListener.onOwnVesselClick(this.lastOwnVessel);
                    }
                } else if (this.markerClickListener != null) {
                    // The listener receives the AISVessel currently stored for the id. A tap that
                    // hits something still returns true when no listener is set.
                    this.markerClickListener.onAISVesselClick(this.idToAisVessel.get(closestId));
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any projection, query or listener failure is swallowed and reported as not handled.
            return false;
        }
    };

    /**
     * Builds the settings, the cursor overlay and the throttle runnables; the map itself arrives
     * later through initialize(). The stored debug setting overwrites the field's initial true
     * here.
     */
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
            // Overlay placement needs the MapView to already have a ViewGroup parent. Without one
            // nothing is added here, and showCursor() later places the view inside the MapView
            // instead.
            ViewGroup parent = (ViewGroup) mapView.getParent();
            
            // Удаляем ВСЕ старые CursorOverlay перед добавлением нового
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                View child = parent.getChildAt(i);
                Object tag = child.getTag();
                // Tagged overlay views are removed in reverse index order, so no removal shifts a
                // child that is still to be checked. This also clears overlays left behind by an
                // earlier instance on the same parent.
                if (tag != null && "cursor_overlay".equals(tag)) {
                    parent.removeViewAt(i);
                }
            }
            
            View v = cursorOverlay.getView();
            // Добавляем overlay только если он еще не добавлен
            if (v.getParent() != parent) {
                // A view can belong to only one parent, and addView throws otherwise, so the
                // overlay is first detached from any other container.
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                // Добавляем overlay в родительский контейнер, но поверх mapView
                int mapIndex = parent.indexOfChild(mapView);
                // The overlay is placed right after the MapView so it draws above it. Example: in
                // a parent holding [map, toolbar], the map is at 0, the overlay goes to 1 and the
                // toolbar moves to 2. Math.min keeps the index within the child count.
                int insertIndex = Math.min(mapIndex + 1, parent.getChildCount());
                parent.addView(v, insertIndex, lp);
            }
            // Убеждаемся, что overlay поверх mapView
            v.bringToFront();
            // bringToFront moves it to the end of the draw order. The Z translation lifts it above
            // siblings with lower elevation, including ones added later without elevation.
            v.setTranslationZ(2f);
        }

        // The runnables must exist before any update method posts or cancels them, which is why
        // they are set up in the constructor.
        setupMapThrottling(); // Инициализируем throttling
    }

    /**
     * Устанавливает VesselPathController для интеграции с маршрутом
     */
    public void setVesselPathController(VesselPathController pathController) {
        // The controller is only stored. Nothing is redrawn until the next restoreVesselPath,
        // batched own-ship update or updateAllVesselPaths.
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
            // Cleared before the redraw, so an own-ship update that arrives from here on opens a
            // new 500 ms window.
            mapUpdatePending = false;
            updateMapBatched(pendingVesselUpdate);
            // updateMapBatched has already captured the vessel in its posted lambda, so clearing
            // the field here does not affect that redraw.
            pendingVesselUpdate = null;
        };
        
        // Инициализируем runnable для отложенных GeoJSON обновлений
        geoJsonUpdateRunnable = () -> {
            // Cleared before rebuilding, so any refreshGeoJson after this point schedules a new
            // rebuild instead of being absorbed.
            geoJsonUpdatePending = false;
            refreshGeoJsonInternal();
        };
    }


    /**
     * Returns immediately. The map is delivered later by getMapAsync and the style by setStyle,
     * both through callbacks on the main thread. Everything that depends on them is wired inside
     * the style callback: sources, layers, listeners, the stale sweep and a buffered centering.
     */
    @Override
    public void initialize() {
        try {
            // Инициализируем асинхронно через MapView.getMapAsync
            mapView.getMapAsync(map -> {
                // Set before the style loads, so for a while maplibreMap is non-null while style
                // is still null. During that time camera setters work, centerOnPosition still
                // buffers, and source updates return early.
                maplibreMap = map;

                // Отключаем встроенный компас и водяные знаки (attribution/logo), чтобы убрать надписи снизу
                try {
                    // UI settings are adjusted inside their own try, so a failure here does not
                    // stop the style load below.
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
                        // Posted so width and height are read after the view has been laid out. A
                        // zero size leaves the overlay's dimensions unset until
                        // updateScreenDimensions runs.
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
                    // removeCallbacks runs first, so a second style load does not start a second
                    // 10 s chain. The first sweep comes 5 s after the style is ready.
                    staleHandler.postDelayed(staleRunnable, 5000);

                    // Если ранее пришла команда центрирования до загрузки стиля — выполним сейчас
                    if (pendingCenterLat != null && pendingCenterLon != null) {
                        // The values are copied to locals and the fields cleared before posting. A
                        // retry loop still running in centerOnPosition then sees a mismatch and
                        // stops instead of centering a second time.
                        final double lat = pendingCenterLat;
                        final double lon = pendingCenterLon;
                        // Сбрасываем буфер и центрируем карту
                        pendingCenterLat = null;
                        pendingCenterLon = null;
                        // By the time this post runs, map and style are both set, so
                        // centerOnPosition takes its camera branch.
                        uiHandler.post(() -> centerOnPosition(lat, lon));
                    }
                });
            });
        } catch (Exception e) {
            Log.e(TAG, "Ошибка инициализации MapLibre: " + e.getMessage(), e);
        }
    }

    /**
     * Detaches the click listener and the tagged overlay views, stops the MapView, and cancels the
     * sweep and both throttle runnables. The feature maps, the map and style fields, and work
     * already queued on uiHandler are left as they are.
     */
    @Override
    public void cleanup() {
        try {
            if (maplibreMap != null) {
                // Removal needs the same listener instance that setupClickListener added, which
                // the final field provides.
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
                // Cancelling these means a scheduled own-ship redraw or vessel-source rebuild does
                // not run after cleanup.
                mapUpdateHandler.removeCallbacks(mapUpdateRunnable);
            }
            // Останавливаем throttling обновления GeoJSON
            if (geoJsonUpdateHandler != null && geoJsonUpdateRunnable != null) {
                geoJsonUpdateHandler.removeCallbacks(geoJsonUpdateRunnable);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Behaves like updateOwnVesselPosition except with null: here the field and the overlay are
     * set to null before the update method returns early.
     */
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
        // A null vessel is ignored. The stored own feature is replaced at once, but the map shows
        // it only after the throttle and the vessel-source debounce, roughly 500 ms plus 1000 ms
        // in the slowest case.
        if (vessel == null) return;
        this.ownVessel = vessel;
        if (cursorOverlay != null) {
            cursorOverlay.setOwnVessel(vessel);
        }
        // The click handler projects this vessel for the own_vessel feature, and the cursor
        // overlay receives it as well.
        this.lastOwnVessel = vessel;
        // Обновляем в in-memory коллекции
        try {
            // Own-ship rotation uses getCourse as given, while AIS targets go through
            // getDisplayCourse. The own feature keeps the ownship icon from buildFeature and never
            // gets stale, warning_zone or status_icon properties.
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
        // Leading-edge throttle: the first call of a window stores its vessel and schedules the
        // redraw 500 ms out, and later calls in the window are ignored. Example: updates at 0, 200
        // and 400 ms give one redraw at about 500 ms. That redraw uses the 0 ms vessel for the
        // prediction, while idToFeature already holds the 400 ms position.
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
        // When called from mapUpdateRunnable this already runs on the main looper, yet the work is
        // posted once more. Path, prediction and vessel-source request therefore run one queue
        // turn later, in that order.
        if (vessel == null) return;
        
        try {
            // Выполняем обновление в UI потоке
            uiHandler.post(() -> {
                try {
                    // Обновляем путь, если есть
                    if (pathController != null && pathController.getPathPointsCount() >= 2) {
                        JSONArray pathCoords = pathController.getPathCoordinatesWithSpeed();
                        // The own track uses getPathCoordinatesWithSpeed, while AIS tracks use
                        // getPathCoordinates.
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

    /**
     * Adding and updating are one operation; an existing feature for the same MMSI is simply
     * replaced.
     */
    @Override
    public void addAISVesselMarker(AISVessel vessel) { updateAISVesselPosition(vessel); }

    /**
     * Single-target path: validate, drop the target if it has expired, otherwise store the model
     * and a fresh feature. Track and prediction work is posted to the main looper before the
     * vessel-source request. Posts run in order, so the lines are rebuilt first and the icon moves
     * once the 1 s debounce fires.
     */
    @Override
    public void updateAISVesselPosition(AISVessel vessel) {
        // The MMSI is the key in every map and the feature id, so reports without one cannot be
        // stored.
        if (vessel == null || vessel.getMmsi() == null) return;
        
        // Защита от некорректных координат - не строим линию пути и не добавляем маркер
        if (!GeoUtils.isValidCoordinates(vessel.getLatitude(), vessel.getLongitude())) {
            Log.d("MapLibreMapImpl", "updateAISVesselPosition: AIS vessel " + vessel.getMmsi() + 
                " has invalid coordinates " + vessel.getLatitude() + "," + vessel.getLongitude() + 
                " - skipping marker and path update");
            // A feature stored earlier for this MMSI is left untouched, so the target stays at its
            // last valid position.
            return;
        }
        
        try {
            Log.d("MapLibreMapImpl", "updateAISVesselPosition: AIS vessel " + vessel.getMmsi() +
                " at " + vessel.getLatitude() + "," + vessel.getLongitude() + 
                ", speed=" + vessel.getSpeed() + ", course=" + vessel.getCourse());
            // Проверка на автоудаление старых данных
            if (vessel.shouldBeRemoved(settingsManager.getDataStaleRemoveMinutes())) {
                // An expired report removes the target completely, including its features, track,
                // prediction and controller path, instead of drawing it once more.
                removeAISVesselMarker(vessel.getMmsi());
                return;
            }
            // Stored before the posts, so the posted work and any click or cursor lookup already
            // see this report.
            idToAisVessel.put(vessel.getMmsi(), vessel);
            Log.d("MapLibreMapImpl", "PATH_FEATURES_ENABLED=true, updating AIS path and prediction for " + vessel.getMmsi());
            // The track is read from the MMSI's path controller when this post runs, not now. The
            // prediction uses the vessel captured here.
            uiHandler.post(() -> updateAISPathSource(vessel.getMmsi()));
            uiHandler.post(() -> updateAISVesselPredictionSource(vessel.getMmsi(), vessel));
            // A valid heading is used first and course over ground otherwise; the same choice sets
            // the prediction line's direction.
            final double useHeading = getDisplayCourse(vessel);
            JSONObject feature = buildFeature(vessel.getMmsi(), vessel.getLongitude(), vessel.getLatitude(), useHeading, false);
            // Property failures are swallowed, so a feature can still be stored with only
            // buildFeature's defaults: icon target_b_other and no stale or warning flag.
            try {
                boolean stale = vessel.isDataStale(settingsManager.getDataStaleWarningMinutes());
                JSONObject props = feature.getJSONObject("properties");
                String iconName = pickIconNameFor(vessel);
                props.put("icon", iconName);
                props.put("stale", stale);
                // warning_zone feeds the halo layer's filter. It is fixed at this moment and
                // recomputed only by a new report, the batch method or setWarningZoneParams.
                props.put("warning_zone", isInWarningZone(vessel.getLatitude(), vessel.getLongitude()));
                // The status layer filters on has(status_icon), so only statuses with a mapped
                // icon add the key, and the rest show no status glyph.
                String statusIcon = mapStatusToIcon(vessel.getNavigationalStatus());
                if (statusIcon != null) {
                    props.put("status_icon", statusIcon);
                } else {
                    props.remove("status_icon");
                }
            } catch (Exception ignore) {}
            // Replaces any earlier feature for this MMSI, since the map keeps one entry per key.
            idToFeature.put(vessel.getMmsi(), feature);
            uiHandler.post(() -> refreshGeoJson());
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "updateAISVesselPosition: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the same per-vessel steps as updateAISVesselPosition, but inline without posting, and
     * ends with one vessel-source request for the whole list. Each live vessel still rebuilds the
     * full shared track and prediction sources. Expired vessels lose features, track and
     * prediction, but their controller paths are not cleared here. Example: [null, a vessel at
     * invalid coordinates, an expired vessel, a live one] logs updated=1, removed=1, skipped=2.
     */
    @Override
    public void updateAISVesselPositions(List<AISVessel> vessels) {
        // A null or empty list returns before anything is logged.
        if (vessels == null || vessels.isEmpty()) return;
        try {
            int updated = 0, removed = 0, skipped = 0;
            for (AISVessel vessel : vessels) {
                if (vessel == null || vessel.getMmsi() == null) { skipped++; continue; }
                if (!GeoUtils.isValidCoordinates(vessel.getLatitude(), vessel.getLongitude())) { skipped++; continue; }
                // Removed entries leave the track and prediction sources only at the next full
                // rebuild, for instance one triggered by a later live vessel in this list.
                if (vessel.shouldBeRemoved(settingsManager.getDataStaleRemoveMinutes())) {
                    String id = vessel.getMmsi();
                    idToFeature.remove(id);
                    idToAisVessel.remove(id);
                    aisPathFeatures.remove(id);
                    aisPredictionFeatures.remove(id);
                    removed++;
                    continue;
                }
                idToAisVessel.put(vessel.getMmsi(), vessel);
                final double useHeading = getDisplayCourse(vessel);
                JSONObject feature = buildFeature(vessel.getMmsi(), vessel.getLongitude(), vessel.getLatitude(), useHeading, false);
                try {
                    boolean stale = vessel.isDataStale(settingsManager.getDataStaleWarningMinutes());
                    JSONObject props = feature.getJSONObject("properties");
                    props.put("icon", pickIconNameFor(vessel));
                    props.put("stale", stale);
                    props.put("warning_zone", isInWarningZone(vessel.getLatitude(), vessel.getLongitude()));
                    String statusIcon = mapStatusToIcon(vessel.getNavigationalStatus());
                    if (statusIcon != null) {
                        props.put("status_icon", statusIcon);
                    } else {
                        props.remove("status_icon");
                    }
                } catch (Exception ignore) {}
                idToFeature.put(vessel.getMmsi(), feature);
                String mmsi = vessel.getMmsi();
                // Each of these calls serializes its whole shared source, so a batch of n live
                // vessels rebuilds each source n times.
                updateAISPathSource(mmsi);
                updateAISVesselPredictionSource(mmsi, vessel);
                updated++;
            }
            // One debounced request covers every feature changed in the loop.
            refreshGeoJson();
            Log.d("MapLibreMapImpl", "AIS batch update: updated=" + updated + ", removed=" + removed + ", skipped=" + skipped);
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "updateAISVesselPositions: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the halo center and radius, then recomputes warning_zone on every stored AIS feature
     * so halos follow without waiting for new reports. The own feature is skipped, as are entries
     * without an AIS model, such as aids. Example: with a radius of 1852 m, a target 1.5 km away
     * gets true and one 2 km away gets false.
     */
    public void setWarningZoneParams(double ownLat, double ownLon, double warningRadiusMeters) {
        this.warningOwnLat = ownLat;
        this.warningOwnLon = ownLon;
        this.warningRadiusMeters = warningRadiusMeters;
        // Обновим пин warning_zone для существующих AIS-фич
        try {
            for (Map.Entry<String, JSONObject> e : idToFeature.entrySet()) {
                String id = e.getKey();
                if ("own_vessel".equals(id)) continue;
                AISVessel v = idToAisVessel.get(id);
                if (v == null) continue;
                JSONObject f = e.getValue();
                if (f == null) continue;
                try {
                    JSONObject p = f.getJSONObject("properties");
                    p.put("warning_zone", isInWarningZone(v.getLatitude(), v.getLongitude()));
                } catch (Exception ignore) {}
            }
            // Only the vessel source needs rebuilding, since warning_zone lives on the vessel
            // features.
            uiHandler.post(this::refreshGeoJson);
        } catch (Throwable ignore) {}
    }

    /**
     * The zone is off whenever the radius is not above zero, a test that also fails for NaN, or
     * while the own position is still NaN. Invalid target coordinates and any distance failure
     * also answer false.
     */
    private boolean isInWarningZone(double lat, double lon) {
        double radius = warningRadiusMeters;
        if (!(radius > 0)) return false;
        double ownLat = warningOwnLat;
        double ownLon = warningOwnLon;
        if (Double.isNaN(ownLat) || Double.isNaN(ownLon)) return false;
        if (!GeoUtils.isValidCoordinates(lat, lon)) return false;
        try {
            // The limit is inclusive: a target exactly at the radius counts as inside.
            double d = GeoUtils.calculateDistance(ownLat, ownLon, lat, lon);
            return d <= radius;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Drops model and feature at once and clears the controller path. It then posts removal of
     * track and prediction, followed by a vessel-source request. A null MMSI is ignored; an
     * unknown one still causes the posted rebuilds.
     */
    @Override
    public void removeAISVesselMarker(String mmsi) {
        if (mmsi == null) return;
        
        idToFeature.remove(mmsi);
        idToAisVessel.remove(mmsi);
        
        if (appCoordinator != null) {
            try {
                VesselPathController c = appCoordinator.getAISVesselPathController(mmsi);
                if (c != null) {
                    c.clearPath();
                }
            } catch (Exception e) {
                // Игнорируем ошибки
            }
        }
        
        uiHandler.post(() -> {
            removeAISVesselPath(mmsi);
            removeAISVesselPrediction(mmsi);
        });
        uiHandler.post(() -> refreshGeoJson());
    }

    /**
     * Controllers are cleared for the MMSIs in the coordinator's current list, which need not
     * match the ones just dropped from idToAisVessel.
     */
    @Override
    public void clearAISVesselMarkers() {
        // Keeps only the own vessel and the navigation aid entries. idToNavigationAid is left as
        // it is.
        idToFeature.entrySet().removeIf(e -> !"own_vessel".equals(e.getKey())
                && !idToNavigationAid.containsKey(e.getKey()));
        idToAisVessel.clear();
        
        if (appCoordinator != null) {
            try {
                List<AISVessel> list = appCoordinator.getAISVessels();
                if (list != null) {
                    for (AISVessel v : list) {
                        VesselPathController c = appCoordinator.getAISVesselPathController(v.getMmsi());
                        if (c != null) {
                            c.clearPath();
                        }
                    }
                }
            } catch (Exception e) {
                // Игнорируем ошибки
            }
        }
        
        // Track and prediction stores are emptied in the same post that rebuilds their sources;
        // the vessel source follows after its debounce.
        uiHandler.post(() -> {
            clearAllAISVesselPaths();
            clearAllAISVesselPredictions();
        });
        uiHandler.post(() -> refreshGeoJson());
    }

    // Navigation aids methods
    public void addNavigationAidMarker(AISNavigationAid navigationAid) {
        updateNavigationAidPosition(navigationAid);
    }

    /**
     * Unlike vessel updates, an aid update is dropped, not stored, while the style is not fully
     * loaded. When stored, it is pushed at once without the debounce. An aid that shares an MMSI
     * with an AIS target replaces that target's feature in idToFeature.
     */
    public void updateNavigationAidPosition(AISNavigationAid navigationAid) {
        if (!isStyleValid()) {
            Log.w("MapLibreMapImpl", "Style not ready, skipping updateNavigationAidPosition");
            return;
        }
        
        try {
            // A null aid throws here and is only logged.
            String mmsi = navigationAid.getMmsi();
            
            Log.d("MapLibreMapImpl", "updateNavigationAidPosition: Navigation aid " + mmsi +
                " at " + navigationAid.getLatitude() + "," + navigationAid.getLongitude() + 
                ", type=" + navigationAid.getAidType() + ", name='" + navigationAid.getAidName() + "'");
            
            JSONObject feature = buildNavigationAidFeature(navigationAid);
            // The aid feature is kept in idToFeature too. Putting the id in idToNavigationAid
            // keeps it out of the vessel source and puts it into the aid source.
            idToFeature.put(mmsi, feature);
            idToNavigationAid.put(mmsi, navigationAid);
            refreshNavigationAidsSource();
            Log.d("MapLibreMapImpl", "Navigation aid " + mmsi + " updated on map");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error updating navigation aid position: " + e.getMessage(), e);
        }
    }

    /**
     * Gated on the style like updates: while the style is loading, the aid stays in both maps and
     * on the map.
     */
    public void removeNavigationAidMarker(String mmsi) {
        if (!isStyleValid()) {
            Log.w("MapLibreMapImpl", "Style not ready, skipping removeNavigationAidMarker");
            return;
        }
        
        try {
            idToFeature.remove(mmsi);
            idToNavigationAid.remove(mmsi);
            refreshNavigationAidsSource();
            Log.d("MapLibreMapImpl", "Navigation aid " + mmsi + " removed from map");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error removing navigation aid marker: " + e.getMessage(), e);
        }
    }

    public void clearNavigationAidMarkers() {
        if (!isStyleValid()) {
            Log.w("MapLibreMapImpl", "Style not ready, skipping clearNavigationAidMarkers");
            return;
        }
        
        try {
            // Empties the aid source directly and clears idToNavigationAid. Aid entries in
            // idToFeature are removed too.
            GeoJsonSource source = (GeoJsonSource) style.getSourceAs("navigation_aids_source");
            if (source != null) {
                source.setGeoJson(emptyFeatureCollection());
            }
            // removeAll on the keySet view deletes those entries from idToFeature itself. It must
            // run before idToNavigationAid.clear() empties the key set it reads.
            idToFeature.keySet().removeAll(idToNavigationAid.keySet());
            idToNavigationAid.clear();
            Log.d("MapLibreMapImpl", "Navigation aid markers cleared");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error clearing navigation aid markers: " + e.getMessage(), e);
        }
    }

    @Override
    public void centerOnPosition(double latitude, double longitude) {
        // Each early call starts its own retry loop at 300 ms intervals, with no limit, until both
        // map and style exist. A loop stops once a newer request replaces the pending center.
        if (maplibreMap == null || style == null) {
            // Buffered so initialize() can replay the latest request after the style loads.
            pendingCenterLat = latitude;
            pendingCenterLon = longitude;
            try {
                if (uiHandler != null) {
                    uiHandler.postDelayed(() -> {
                        // Double.equals compares exact values. A newer request with other
                        // coordinates ends this loop. Repeating the same coordinates leaves every
                        // loop that matches them running until the map is ready.
                        if (Double.valueOf(latitude).equals(pendingCenterLat)
                                && Double.valueOf(longitude).equals(pendingCenterLon)) {
                            centerOnPosition(latitude, longitude);
                        }
                    }, 300);
                }
            } catch (Exception ignored) {}
            return;
        }
        
        try {
            CameraPosition current = maplibreMap.getCameraPosition();
            float targetZoom = (float) current.zoom;
            
            // Если текущий зум меньше 5 (неправильное значение), принудительно устанавливаем стартовый
            if (targetZoom < 5.0f) {
                // Zooms below 5 are replaced by the configured start zoom. Example: if the setting
                // returns 12, a current zoom of 2.0 becomes 12, while 9.5 stays 9.5.
                float startZoom = settingsManager.getStartZoomLevel();
                targetZoom = startZoom;
                Log.i("MapLibreMapImpl", "Принудительно устанавливаем стартовый зум: " + targetZoom);
            }
            
            CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(targetZoom)
                .tilt(current.tilt)
                .bearing(current.bearing)
                .build();
            // Jumps without animation, keeping tilt and bearing.
            maplibreMap.setCameraPosition(position);
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "centerOnPosition: MapView may be destroyed: " + e.getMessage());
        }
    }

    /**
     * Changes zoom only, keeping target, tilt and bearing. Unlike centerOnPosition, nothing is
     * buffered before the map exists; the call is simply lost.
     */
    @Override
    public void setZoom(float zoom) {
        if (maplibreMap == null || mapView == null) return;
        
        try {
            CameraPosition current = maplibreMap.getCameraPosition();
            CameraPosition position = new CameraPosition.Builder()
                .target(current.target)
                .zoom(zoom)
                .tilt(current.tilt)
                .bearing(current.bearing)
                .build();
            maplibreMap.setCameraPosition(position);
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "setZoom: MapView may be destroyed: " + e.getMessage());
        }
    }

    /**
     * Rotates in place, keeping target, zoom and tilt; before the map exists the call does
     * nothing.
     */
    @Override
    public void setBearing(float bearing) {
        if (maplibreMap == null || mapView == null) return;
        
        try {
            CameraPosition current = maplibreMap.getCameraPosition();
            CameraPosition position = new CameraPosition.Builder()
                .target(current.target)
                .zoom((float) current.zoom)
                .tilt(current.tilt)
                .bearing(bearing)
                .build();
            maplibreMap.setCameraPosition(position);
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "setBearing: MapView may be destroyed: " + e.getMessage());
        }
    }

    /**
     * Returns 0 both before the map exists and when the camera read fails, so callers cannot tell
     * north-up from unavailable.
     */
    @Override
    public float getBearing() {
        if (maplibreMap == null) return 0f;
        
        try {
            return (float) maplibreMap.getCameraPosition().bearing;
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "getBearing: MapView may be destroyed: " + e.getMessage());
            return 0f;
        }
    }

    /**
     * Returns 0 when the map or view is missing or the camera cannot be read.
     */
    @Override
    public float getZoom() {
        if (maplibreMap == null || mapView == null) return 0f;
        
        try {
            return (float) maplibreMap.getCameraPosition().zoom;
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "getZoom: MapView may be destroyed: " + e.getMessage());
            return 0f;
        }
    }

    /**
     * Returns NaN when there is no map, no camera target or a read failure. Test the result with
     * Double.isNaN, since NaN is not equal to itself.
     */
    @Override
    public double getCenterLatitude() {
        if (maplibreMap == null) return Double.NaN;
        
        try {
            CameraPosition cp = maplibreMap.getCameraPosition();
            return cp.target != null ? cp.target.getLatitude() : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    @Override
    public double getCenterLongitude() {
        if (maplibreMap == null) return Double.NaN;
        
        try {
            CameraPosition cp = maplibreMap.getCameraPosition();
            return cp.target != null ? cp.target.getLongitude() : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Before the map exists only the center is buffered, and zoom and bearing are lost.
     * initialize() later replays the center through centerOnPosition, which keeps the current zoom
     * unless it is below 5. This method checks only map and view, not the style.
     */
    @Override
    public void setCameraView(double latitude, double longitude, float zoom, float bearingDegrees) {
        if (maplibreMap == null || mapView == null) {
            pendingCenterLat = latitude;
            pendingCenterLon = longitude;
            return;
        }
        
        try {
            CameraPosition current = maplibreMap.getCameraPosition();
            // NaN means keep the current bearing; moveCameraSmooth passes NaN on each of its
            // fallbacks.
            float bearing = Float.isNaN(bearingDegrees) ? (float) current.bearing : bearingDegrees;
            
            CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(zoom)
                .bearing(bearing)
                .tilt(current.tilt)
                .build();
            maplibreMap.setCameraPosition(position);
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "setCameraView: " + e.getMessage());
        }
    }

    /**
     * Animates target and zoom over durationMs while keeping bearing and tilt. Zero or negative
     * durations, and any failure while starting the animation, fall back to an immediate
     * setCameraView. The cast to int keeps only the low 32 bits, so a duration above
     * Integer.MAX_VALUE ms turns into a different, possibly negative, value.
     */
    @Override
    public void moveCameraSmooth(double latitude, double longitude, float zoom, long durationMs) {
        if (maplibreMap == null) return;
        
        if (durationMs <= 0) {
            setCameraView(latitude, longitude, zoom, Float.NaN);
            return;
        }
        
        try {
            CameraPosition current = maplibreMap.getCameraPosition();
            CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(zoom)
                .bearing(current.bearing)
                .tilt(current.tilt)
                .build();
            maplibreMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(position),
                (int) durationMs
            );
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "moveCameraSmooth: " + e.getMessage());
            setCameraView(latitude, longitude, zoom, Float.NaN);
        }
    }

    // Layer management methods
    @Override
    public void addLayer(String layerId, Object layerData) {
        // Only the id seamarks is recognized, and layerData is not read. Requests made before the
        // style is valid are dropped, not queued. updateAdditionalLayers applies the seamark
        // setting again whenever the style loads.
        if (style == null || !isStyleValid()) {
            Log.w("MapLibreMapImpl", "addLayer: стиль не готов, откладываем добавление слоя " + layerId);
            return;
        }
        
        try {
            if ("seamarks".equals(layerId)) {
                addSeamarksLayer();
            } else {
                Log.w("MapLibreMapImpl", "addLayer: неизвестный тип слоя " + layerId);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "addLayer: ошибка добавления слоя " + layerId, e);
        }
    }

    @Override
    public void removeLayer(String layerId) {
        // Gated the same way as addLayer: unknown ids are only logged and early calls are dropped.
        if (style == null || !isStyleValid()) {
            Log.w("MapLibreMapImpl", "removeLayer: стиль не готов, пропускаем удаление слоя " + layerId);
            return;
        }
        
        try {
            if ("seamarks".equals(layerId)) {
                removeSeamarksLayer();
            } else {
                Log.w("MapLibreMapImpl", "removeLayer: неизвестный тип слоя " + layerId);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "removeLayer: ошибка удаления слоя " + layerId, e);
        }
    }

    @Override
    public void setMarkerClickListener(MapInterface.MarkerClickListener listener) {
        // Read at click time, so it can be replaced or cleared at any point. With null, a tap that
        // hits a vessel is still consumed but nobody is told.
        this.markerClickListener = listener;
    }

    /**
     * Runs after a style loads. Images, the vessel and aid sources and the vessel layers are added
     * only when missing. The stack, bottom to top, becomes halo, vessel icons, stale marker,
     * status glyph, aids, and track layers later slot in below the icons. Tracing sources, the
     * own-track restore and the seamark setting are handled at the end.
     */
    private void ensureSourcesAndLayers() {
        if (style == null) {
            Log.d("MapLibreMapImpl", "ensureSourcesAndLayers: style is null");
            return;
        }

        Log.d("MapLibreMapImpl", "ensureSourcesAndLayers: starting...");

        try {
            // The own-ship image falls back to an Android framework compass icon when no drawable
            // of that name exists, so the own feature's icon name still resolves.
            if (style.getImage("ownship") == null) {
                final Bitmap bmp = getBitmapByName("ownship");
                if (bmp != null) {
                    // The third argument is the SDF flag; false draws the bitmap's own colors.
                    style.addImage("ownship", bmp, false);
                } else {
                    final Bitmap fallbackIcon = BitmapFactory.decodeResource(
                            context.getResources(), android.R.drawable.ic_menu_compass);
                    style.addImage("ownship", fallbackIcon, false);
                }
            }

            // Loads the class A and class B type icons, named target_a_<type> and target_b_<type>,
            // exactly the names pickIconNameFor builds.
            preloadClassTypeIcons("a");
            preloadClassTypeIcons("b");
            // Without this image, the stale layer further down is not created at all.
            if (style.getImage("vessel_icon_losing") == null) {
                // Read from the drawable losingtarget but registered as vessel_icon_losing, the id
                // the stale layer asks for.
                final Bitmap bmp = getBitmapByName("losingtarget");
                if (bmp != null) {
                    style.addImage("vessel_icon_losing", bmp);
                }
            }

            // Status glyphs use the same name for drawable and image, and these are exactly the
            // ids mapStatusToIcon returns, achor included.
            preloadImageIfMissing("engine");
            preloadImageIfMissing("achor");
            preloadImageIfMissing("moored");
            preloadImageIfMissing("fishing");
            preloadImageIfMissing("sail");
            // green_buey is the aid layer's fallback image and the icon pickIconNameFor gives
            // aid-like AIS targets; base_station covers base-station targets.
            preloadImageIfMissing("green_buey");
            preloadImageIfMissing("base_station");

        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "Не удалось добавить иконки: " + e.getMessage());
        }

        // Both point sources start empty; refreshGeoJsonInternal and refreshNavigationAidsSource
        // later replace their whole content.
        if (style.getSource("vessels_source") == null) {
            final GeoJsonSource source = new GeoJsonSource("vessels_source", emptyFeatureCollection());
            style.addSource(source);
        }

        if (style.getSource("navigation_aids_source") == null) {
            final GeoJsonSource source = new GeoJsonSource("navigation_aids_source", emptyFeatureCollection());
            style.addSource(source);
        }

        // The halo goes in first, so the vessel icons added after it draw on top.
        if (style.getLayer("vessels_warning_halo") == null) {
            try {
                final int warningZoneColor =
                        ContextCompat.getColor(context, R.color.range_target_warning_halo);
                // Only features whose warning_zone is true get a halo. The radius follows zoom
                // linearly between stops: at zoom 10 it is halfway from 9 to 14 px, so 11.5 px.
                // Below zoom 5 it stays at 6 px, and above 17 it stays at 26 px.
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

        // Icons fall back to target_b_other when a feature has no icon. They rotate by course with
        // map alignment, so they turn with a rotated map, and they ignore collisions, so crowded
        // targets are not hidden. Size scales the bitmap: at zoom 10 the factor is 0.115 + 0.5 ×
        // 0.05 = 0.14.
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
        // Expression.image yields null for an image the style lacks, so coalesce falls back to
        // green_buey. Of the names getNavigationAidIcon returns, only green_buey is preloaded in
        // this method. The other aid types therefore show that fallback unless the style supplies
        // their images.
        if (style.getLayer("navigation_aids_layer") == null) {
            final SymbolLayer navigationAidsLayer = new SymbolLayer("navigation_aids_layer", "navigation_aids_source").withProperties(
                    PropertyFactory.iconImage(
                            Expression.coalesce(
                                    Expression.image(Expression.get("icon")),
                                    Expression.image(Expression.literal("green_buey"))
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

        // Drawn directly above vessels_layer, the losing-target image overlays targets whose stale
        // flag is true. Viewport alignment with zero rotation keeps it upright whatever the
        // course, and the size curve matches the vessel icons.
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
                style.addLayerAbove(staleLayer, "vessels_layer");
            } else {
                style.addLayer(staleLayer);
            }
        }

        if (style.getLayer("vessels_layer_status") == null) {
            // Filters on has(status_icon), the key set only for statuses that mapStatusToIcon
            // maps. It stays upright like the stale marker and is sized like the vessel icons, so
            // the glyph sits on the target's center.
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
        // The line layers made next are inserted below vessels_layer, so they must come after that
        // layer exists.
        createVesselTracingSources();
        restoreVesselPath();
        updateAdditionalLayers();
        Log.d("MapLibreMapImpl", "ensureSourcesAndLayers: completed");
    }

    /**
     * Creates the own track and own prediction line sources and layers, then the shared AIS track
     * and prediction ones, all below vessels_layer. Colors and widths are read once here, so a
     * later settings change does not restyle existing layers.
     */
    private void createVesselTracingSources() {
        Log.d("MapLibreMapImpl", "=== СОЗДАНИЕ СЛОЕВ ТРАССИРОВКИ ===");

        try {
            // Colors are ARGB ints: the top byte is alpha, followed by red, green and blue.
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
            // Example: 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0, drawn as rgba(255,
            // 0, 0, 0.502). The & 0xFF after >> 24 discards the sign bits that the arithmetic
            // shift copies in when alpha is 128 or more.
            final int pathRed = (pathColor >> 16) & 0xFF;
            final int pathGreen = (pathColor >> 8) & 0xFF;
            final int pathBlue = pathColor & 0xFF;
            
            // The own track is dashed 5 on, 5 off; dash lengths are multiples of the line width.
            final LineLayer pathLineLayer = new LineLayer("path_line_layer", "path_line_source")
                    .withProperties(
                            PropertyFactory.lineColor(Expression.rgba(pathRed, pathGreen, pathBlue, (double) pathAlpha / 255.0)),
                            PropertyFactory.lineWidth(pathWidth),
                            PropertyFactory.lineDasharray(new Float[]{5f, 5f})
                    );
            // Placed below vessels_layer, so tracks never cover the icons.
            style.addLayerBelow(pathLineLayer, "vessels_layer");
            Log.d("MapLibreMapImpl", "✓ Линия пути создана: цвет=" + String.format("#%08X", pathColor) + ", ширина=" + pathWidth);
            
            Log.d("MapLibreMapImpl", "Создаем линию прогноза...");
            final GeoJsonSource predictionLineSource = new GeoJsonSource("prediction_line_source", emptyLineGeoJson);
            style.addSource(predictionLineSource);
            
            final int predictionAlpha = (predictionColor >> 24) & 0xFF;
            final int predictionRed = (predictionColor >> 16) & 0xFF;
            final int predictionGreen = (predictionColor >> 8) & 0xFF;
            final int predictionBlue = predictionColor & 0xFF;
            
            // The own prediction is a solid line in the prediction color and width, placed below
            // the icons like the track.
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
                // AIS tracks reuse the own-track color, width and dash but add round caps and
                // joins.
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

    /**
     * Debounce without reset: the first call schedules a rebuild 1000 ms later, and further calls
     * before it fires are absorbed. Example: calls at 0, 300 and 900 ms produce one rebuild at
     * about 1000 ms. That rebuild still shows all three changes because it reads the maps when it
     * runs.
     */
    private void refreshGeoJson() {
        if (!geoJsonUpdatePending) {
            geoJsonUpdatePending = true;
            geoJsonUpdateHandler.removeCallbacks(geoJsonUpdateRunnable);
            geoJsonUpdateHandler.postDelayed(geoJsonUpdateRunnable, 1000);
            Log.d("MapLibreMapImpl", "GeoJSON update запланирован на 1000мс");
        }
    }

    /**
     * Serializes every feature in idToFeature except aid entries into one FeatureCollection and
     * replaces the whole vessel source. Each rebuild therefore costs time in proportion to the
     * number of targets.
     */
    private void refreshGeoJsonInternal() {
        if (style == null) return;
        try {
            // Skipped while the style is loading. Nothing reschedules it, so the map catches up at
            // the next refreshGeoJson.
            if (!isStyleValid()) {
                Log.w("MapLibreMapImpl", "refreshGeoJson: стиль не валиден, пропускаем обновление");
                return;
            }

            final GeoJsonSource vesselsSource = (GeoJsonSource) style.getSource("vessels_source");
            if (vesselsSource == null) {
                Log.w("MapLibreMapImpl", "refreshGeoJson: источник VESSELS не найден, пропускаем обновление");
                return;
            }

            long startTime = System.currentTimeMillis();
            final JSONObject fc = new JSONObject();
            fc.put("type", "FeatureCollection");
            final JSONArray arr = new JSONArray();
            for (Map.Entry<String, JSONObject> e : idToFeature.entrySet()) {
                // Aid features share idToFeature but belong to the aid source, so ids in
                // idToNavigationAid are left out here.
                if (!idToNavigationAid.containsKey(e.getKey())) arr.put(e.getValue());
            }
            fc.put("features", arr);
            
            vesselsSource.setGeoJson(fc.toString());
            long dt = System.currentTimeMillis() - startTime;

            logMemoryUsage();
        } catch (IllegalStateException e) {
            // A style swap in progress shows up as this message and is logged as a warning rather
            // than an error.
            if (e.getMessage() != null && e.getMessage().contains("Calling getSource when a newer style is loading")) {
                Log.w("MapLibreMapImpl", "refreshGeoJson: стиль изменяется, пропускаем обновление");
            } else {
                Log.e("MapLibreMapImpl", "refreshGeoJson: IllegalStateException " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "refreshGeoJson: " + e.getMessage(), e);
        }
    }

    /** Обновляет GeoJSON источника навигационных знаков, используя только MapLibre API */
    private void refreshNavigationAidsSource() {
        // Pushes every aid at once, without a debounce. Features are looked up in idToFeature by
        // the aid ids, and an aid missing there is left out.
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
        // Serializes every stored track into the shared source. To remove one vessel's track,
        // delete its entry and call this; the source is never edited per feature.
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
            
            // HashMap value order is unspecified, so the drawing order of overlapping tracks can
            // differ between rebuilds.
            for (JSONObject f : aisPathFeatures.values()) features.put(f);
            
            fc.put("features", features);
            source.setGeoJson(fc.toString());
            
            Log.d("MapLibreMapImpl", "refreshAISPathsSource: updated with " + aisPathFeatures.size() + " paths");
            
        } catch (IllegalStateException e) {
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
        // Performs the same rebuild as refreshAISPathsSource, over aisPredictionFeatures and the
        // shared prediction source.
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
        // Builds the base point feature: coordinates in GeoJSON longitude, latitude order, the
        // normalized course, the own flag and a default icon that callers replace for AIS targets.
        // The id goes at the top level of the feature, which is what Feature.id() returns in the
        // click and cursor handlers.
        JSONObject feat = new JSONObject();
        feat.put("type", "Feature");
        feat.put("id", id);
        
        JSONObject geom = new JSONObject();
        geom.put("type", "Point");
        JSONArray coords = new JSONArray();
        // Longitude comes first, as GeoJSON requires. If swapped, a vessel at 59.4 N, 24.7 E would
        // be drawn at 24.7 N, 59.4 E.
        coords.put(lon); 
        coords.put(lat);
        geom.put("coordinates", coords);
        feat.put("geometry", geom);
        
        JSONObject props = new JSONObject();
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
        // Same point shape as buildFeature, plus the aid's details as properties; among them the
        // aid layer reads only icon.
        JSONObject feat = new JSONObject();
        feat.put("type", "Feature");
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
        // A null name becomes an empty string, since org.json drops a key whose value is put as
        // null.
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
        // Types 20–30 reuse the icon names of types 9–19. Any type outside 1–31 falls back to the
        // default, which is the same name as type 4.
        switch (aidType) {
            case 1: return "reference_point";
            case 2: return "racon";
            case 3: return "platform";
            case 4: return "green_buey";
            case 5: return "light";
            case 6: return "light_sector";
            case 7: return "light_leading_front";
            case 8: return "light_leading_rear";
            case 9: return "buoy_cardinal_n";
            case 10: return "buoy_cardinal_e";
            case 11: return "buoy_cardinal_s";
            case 12: return "buoy_cardinal_w";
            case 13: return "buoy_port";
            case 14: return "buoy_starboard";
            case 15: return "buoy_preferred_port";
            case 16: return "buoy_preferred_starboard";
            case 17: return "beacon_isolated_danger";
            case 18: return "beacon_safe_water";
            case 19: return "beacon_special";
            case 20: return "buoy_cardinal_n";
            case 21: return "buoy_cardinal_e";
            case 22: return "buoy_cardinal_s";
            case 23: return "buoy_cardinal_w";
            case 24: return "buoy_port";
            case 25: return "buoy_starboard";
            case 26: return "buoy_preferred_port";
            case 27: return "buoy_preferred_starboard";
            case 28: return "beacon_isolated_danger";
            case 29: return "beacon_safe_water";
            case 30: return "beacon_special";
            case 31: return "light_vessel";
            default: return "green_buey";
        }
    }

    /** Создает временный AISVessel из AISNavigationAid для использования в диалоге информации */
    private AISVessel createTempVesselFromNavigationAid(AISNavigationAid navAid) {
        // Wraps an aid in an AISVessel so the cursor overlay, whose setter takes AISVessel, can
        // show it. The class string marks it as an aid, and type and flags are folded into the
        // destination text. Example: type 14 with both flags set gives Type: 14 (<description>) -
        // Off Position - RAIM Active.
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
        
        // The flags are appended in a fixed order, off position before RAIM.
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
        
        // Rounding catches near-sentinel values too: 510.6 rounds to 511 and falls back to course,
        // while 510.4 rounds to 510 and is used as heading.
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
                src.setGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[0,0]]}}");
                return;
            }

            // Vessel displacement in meters (1 knot = 1852 m/h)
            double distanceMeters = RangeMath.METERS_PER_NM * sog * horizonSec / 3600.0;

            // COG in degrees → radians
            double cogRad = Math.toRadians(cog);

            // IMPORTANT: COG uses compass bearing (0°=North, 180°=South)
            // Therefore: X uses sin (sine), Y uses cos (cosine) - opposite of standard math
            double dLonMeters = Math.sin(cogRad) * distanceMeters;
            double dLatMeters = Math.cos(cogRad) * distanceMeters;

            // Convert meters → degrees (simplified projection, ~111320 m per 1° latitude);
            // longitude is corrected by latitude, the small epsilon avoids division by zero
            double distLon = dLonMeters / (Math.cos(Math.toRadians(lat)) * 111320.0 + 1e-09);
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

    /**
     * Rebuilds one vessel's track from its path controller and pushes the shared track source.
     * With fewer than two points the vessel's track is removed, since a LineString needs two
     * positions. With no controller the stored track is left as it was.
     */
    private void updateAISPathSource(String mmsi) {
        if (style == null) {
            Log.d("MapLibreMapImpl", "updateAISPathSource: style is null for " + mmsi);
            return;
        }
        // This local is the AIS vessel's controller; for the rest of the method it hides the
        // own-ship field of the same name.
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
            // The id is the MMSI, matching the vessel's point feature; this version adds no
            // properties.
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
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        float af = a / 255f;
        Log.d("MapLibreMapImpl", "colorIntToRgba: argb=0x" + Integer.toHexString(argb) + " -> rgba(" + r + "," + g + "," + b + "," + af + ")");
        return Expression.rgba(r, g, b, af);
    }

    /**
     * Finds a drawable by resource name at run time and rasterizes it, so vector and shape
     * drawables can serve as style images. An unknown name or any failure returns null.
     */
    private Bitmap getBitmapByName(String name) {
        try {
            int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            if (resId == 0) return null;
            Drawable d = context.getResources().getDrawable(resId, null);
            if (d == null) return null;
            // Drawables without an intrinsic size report -1. The max yields at least a 1 × 1
            // bitmap, since createBitmap rejects sizes of zero or less.
            int w = Math.max(1, d.getIntrinsicWidth());
            int h = Math.max(1, d.getIntrinsicHeight());
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            // Bounds must be set before draw, or the drawable paints into an empty rectangle.
            d.setBounds(0, 0, w, h);
            d.draw(c);
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    private void addImageIfAbsent(String id, Bitmap bmp) {
        if (bmp == null) return;
        if (style.getImage(id) == null) {
            style.addImage(id, bmp);
        }
    }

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
     * Case-insensitive substring tests where the first match wins. 'Under way sailing' misses the
     * engine phrase, is not exactly 'under way', misses anchor, moored and fishing, and returns
     * sail; a plain 'under way' returns engine. Null and unmatched statuses return null, which
     * means no status glyph.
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

    /**
     * Loads the eight type icons for one class letter, from target_<klass>_cargo to
     * target_<klass>_other; the list matches every token normalizeTypeToken can return.
     */
    private void preloadClassTypeIcons(String klass) {
        String[] types = new String[]{"cargo", "tanker", "fishing", "passenger", "pleasure", "tug", "navy", "other"};
        for (String t : types) {
            String name = "target_" + klass + "_" + t;
            preloadImageIfMissing(name);
        }
    }

    /**
     * Base stations and aid-like classes or types take priority. Otherwise class A gives the
     * target_a_ set and anything else target_b_, followed by the normalized type. Examples: class
     * 'Class A' with type 'Tanker - hazard' gives target_a_tanker; a null class with 'Pilot
     * Vessel' gives target_b_tug.
     */
    private String pickIconNameFor(AISVessel vessel) {
        // Приоритетно обрабатываем класс "navigation aid" и "base station"
        try {
            String vesselClass = vessel.getVesselClass();
            if (vesselClass != null) {
                String cls = vesselClass.trim().toLowerCase();
                if (cls.contains("base station")) return "base_station";
                if (cls.contains("navigation aid") || cls.contains("aid-to-navigation") || cls.contains("aton")) return "green_buey";
            }
            // Дополнительно проверим тип корабля, если явно указан AtoN
            String vesselType = vessel.getVesselType();
            if (vesselType != null && vesselType.trim().toLowerCase().contains("aid-to-navigation")) return "green_buey";
        } catch (Exception ignored) {}
        // An exact match after trimming, ignoring case, so text such as 'Class A SOTDMA' falls
        // into the b set.
        boolean isClassA = vessel.getVesselClass() != null && vessel.getVesselClass().trim().equalsIgnoreCase("class a");
        String klass = isClassA ? "a" : "b";
        String norm;
        norm = normalizeTypeToken(vessel.getVesselType());
        String name = "target_" + klass + "_" + norm;
        Log.d("MapLibreMapImpl", "pickIconNameFor mmsi=" + vessel.getMmsi() + ", class=" + (isClassA ? "A" : "B") + ", type=" + norm + " -> " + name);
        return name;
    }

    /**
     * Substring tests in a fixed order decide overlaps: text naming both fishing and passenger
     * maps to fishing, and 'sailing' maps to pleasure. Null and unmatched text give other.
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
     * Writes the own track into path_line_source, which createVesselTracingSources creates. It
     * reads the style from maplibreMap rather than the style field, so it works whenever the map
     * has a style.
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
                // An empty array clears the line with an empty collection. A single point leaves
                // the earlier line drawn, since a LineString needs two positions.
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
     * Every call stores this vessel's line in aisPathFeatures and rebuilds the shared
     * "ais_paths_source" from all of them, so the other vessels' lines stay. Runs quietly,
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
                // With fewer than two points this returns without touching the stored track,
                // unlike updateAISPathSource, which removes it.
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
            // These properties exist only on tracks written here. updateAISPathSource writes the
            // same aisPathFeatures entry without them, so the last writer decides whether they are
            // present.
            properties.put("mmsi", mmsi);
            properties.put("vessel_type", "ais");
            line.put("properties", properties);
            
            aisPathFeatures.put(mmsi, line);
            refreshAISPathsSource();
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
            // Coordinates are read on the calling thread and drawn in a later main-looper post.
            JSONArray pathCoords = pathController.getPathCoordinatesWithSpeed();
            uiHandler.post(() -> updateOwnVesselPathSource("own_vessel", pathCoords));
            Log.d("MapLibreMapImpl", "Восстановлен путь судна: " + pathController.getPathInfo());
        } else if (pathController != null) {
            Log.d("MapLibreMapImpl", "Недостаточно точек для восстановления пути: " + pathController.getPathPointsCount() + " (нужно минимум 2)");
        }
    }

    @Override
    public void clearVesselPath() {
        // Clears the controller, the local coordinate buffer and the drawn line; with no
        // controller, none of the three is touched.
        Log.i("MapLibreMapImpl", "MapLibreMapImpl.clearVesselPath() вызван");
        
        if (pathController != null) {
            Log.i("MapLibreMapImpl", "Очищаем VesselPathController");
            pathController.clearPath();
            // Сбрасываем буфер координат
            synchronized (ownPathCoords) {
                int coordsCount = ownPathCoords.length();
                // Emptied one element at a time from the front, as this JSONArray has no clear
                // method.
                while (ownPathCoords.length() > 0) {
                    ownPathCoords.remove(0);
                }
                Log.i("MapLibreMapImpl", "Очищено " + coordsCount + " координат из буфера ownPathCoords");
            }
            // Очищаем источник на карте
            JSONArray emptyCoords = new JSONArray();
            // An empty array makes updateOwnVesselPathSource write an empty collection, which
            // removes the line.
            uiHandler.post(() -> updateOwnVesselPathSource("own_vessel", emptyCoords));
            Log.i("MapLibreMapImpl", "Путь судна очищен из памяти, SharedPreferences и карты");
        } else {
            Log.w("MapLibreMapImpl", "pathController is null, не можем очистить путь");
        }
    }

    @Override
    public void updateAllVesselPaths() {
        // Redraws the own track, then each AIS track and prediction named by the coordinator, all
        // directly rather than through the debounce.
        Log.d("MapLibreMapImpl", "MapLibreMapImpl.updateAllVesselPaths() вызван");
        if (pathController != null) {
            restoreVesselPath();
        }
        updateAISVesselPaths();
        Log.d("MapLibreMapImpl", "Все пути судов обновлены");
    }

    private void updateAISVesselPaths() {
        // Works from the coordinator's list rather than idToAisVessel, so the set of vessels
        // redrawn follows the coordinator. A null list throws at size() and is logged below.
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
                updateAISVesselPredictionSource(mmsi, vessel);
            }
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Ошибка обновления путей AIS судов: " + e.getMessage(), e);
        }
    }

    /**
     * Tracks shorter than two points are left as they are, neither updated nor removed.
     */
    private void updateAISVesselPath(String mmsi, VesselPathController pathController) {
        try {
            JSONArray pathCoords = pathController.getPathCoordinates();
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
        return "Контроллер пути не инициализирован";
    }

    /**
     * Draws a straight dead-reckoning line from the vessel's position along its course for the
     * configured horizon into prediction_line_source. With no speed or no horizon it writes a
     * zero-length line at 0,0 instead.
     */
    private void updateOwnVesselPredictionSource(String vesselId, Vessel vessel) {
        try {
            if (maplibreMap == null || maplibreMap.getStyle() == null || vessel == null) return;
            Style currentStyle = maplibreMap.getStyle();
            String sourceId = "prediction_line_source";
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
            if (horizonSec <= 0 || speed <= 0) {
                Log.d("MapLibreMapImpl", "Очищаем прогноз (horizon=" + horizonSec + ", speed=" + speed + ")");
                source.setGeoJson("{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[0,0]]}}");
                return;
            }
            // Speed in knots times meters per nautical mile gives meters per hour, and horizon /
            // 3600 converts seconds to hours. Example: 10 kn over 600 s is 10 × 600 / 3600 ≈ 1.667
            // nautical miles, expressed in meters.
            double distanceMeters = speed * RangeMath.METERS_PER_NM * horizonSec / 3600.0;
            double courseRad = Math.toRadians(course);
            // Compass convention: sine gives the east component and cosine the north component, so
            // 090 points due east and 000 due north.
            double deltaLonMeters = Math.sin(courseRad) * distanceMeters;
            double deltaLatMeters = Math.cos(courseRad) * distanceMeters;
            // A degree of latitude is taken as 111320 m, and a degree of longitude as that times
            // cos(latitude). At 60° latitude, 1000 m east is 1000 / 55660 ≈ 0.018°. The 1e-9 keeps
            // the divisor non-zero at the poles.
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

    /**
     * Uses the same projection as the own-ship line but stores the result per MMSI in
     * aisPredictionFeatures and pushes it with the shared source. Direction comes from
     * getDisplayCourse, so a valid heading, not course over ground, points the line.
     */
    private void updateAISVesselPredictionSource(String mmsi, AISVessel vessel) {
        try {
            if (maplibreMap == null || maplibreMap.getStyle() == null || vessel == null) return;
            double lat = vessel.getLatitude();
            double lon = vessel.getLongitude();
            double course = getDisplayCourse(vessel);
            double speed = vessel.getSpeed();
            int horizonSec = settingsManager.getPredictionHorizonSec();
            // No speed or no horizon removes this vessel's line rather than drawing a zero-length
            // one.
            if (horizonSec <= 0 || speed <= 0) {
                Log.d("MapLibreMapImpl", "Очищаем прогноз для AIS " + mmsi + " (horizon=" + horizonSec + ", speed=" + speed + ")");
                aisPredictionFeatures.remove(mmsi);
                refreshAISPredictionsSource();
                return;
            }
            double distanceMeters = speed * RangeMath.METERS_PER_NM * horizonSec / 3600.0;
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
            // Stored under the MMSI and also carrying it as feature id, like the vessel's point
            // feature.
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

    /**
     * Each single removal rebuilds the whole shared track source.
     */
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

    /**
     * Empties every track at once with a single rebuild.
     */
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
     * Gate used before reading or changing sources: the style must be set, report fully loaded and
     * let getSources() run without throwing. Any exception counts as not ready.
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

    /**
     * Places the overlay view inside the MapView, which is a ViewGroup, whereas the constructor
     * placed it in the MapView's parent; the view is first detached from wherever it sits. It then
     * shows the cursor, refreshes the size, seeds coordinates and target from the camera center,
     * and makes sure the camera listeners exist.
     */
    @Override
    public void showCursor() {
        try {
            if (cursorOverlay == null) {
                cursorOverlay = new CursorOverlay(context);
            }
            if (mapView instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) mapView;
                View v = cursorOverlay.getView();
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
                v.bringToFront();
                // Elevation is 1 here, compared with 2 in the constructor.
                v.setTranslationZ(1f);
            }
            cursorOverlay.showCursor();
            updateScreenDimensions();
            updateCursorFromMapCenter();
            // setupMapMovementListener skips a map it has already wired, so calling it from here
            // adds no second set of listeners.
            setupMapMovementListener();
            forceCheckAisVesselUnderCursor();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void hideCursor() {
        // Target info is cleared along with the cursor, so showing the cursor again starts empty
        // until the next check.
        if (cursorOverlay != null) {
            cursorOverlay.hideCursor();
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
        // Called on every camera move. Each call projects, queries rendered features and, in debug
        // mode, rebuilds the debug outline, so its cost grows with how often the camera moves.
        if (cursorOverlay != null && mapView != null) {
            try {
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
     * Removes tagged overlay views from both places this class inserts the overlay: the MapView's
     * parent and the MapView itself. The CursorOverlay object is kept, so showCursor can add its
     * view again.
     */
    public void removeCursorOverlay() {
        try {
            if (cursorOverlay != null) {
                cursorOverlay.hideCursor();
            }
            if (mapView != null) {
                if (mapView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) mapView.getParent();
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

    /**
     * Проверяет наличие АИС-судна под курсором
     */
    private void checkAisVesselUnderCursor(LatLng cursorPosition) {
        // Finds the AIS target or aid nearest the cursor inside a zoom-scaled box over the vessel
        // and aid layers. If nothing is found it widens once to a fixed box, then shows the result
        // in the overlay or clears the info.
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
                lastSearchRect = new android.graphics.RectF(searchRect);
                // While debug mode is on, this removes and re-adds the outline source and layer on
                // every check.
                updateDebugVisualization();
            }
            
            Log.d("MapLibreMapImpl", String.format(
                "checkAisVesselUnderCursor: searchRect=[%.1f,%.1f,%.1f,%.1f]", 
                searchRect.left, searchRect.top, searchRect.right, searchRect.bottom));
            
            // Ищем features вокруг курсора
            List<org.maplibre.geojson.Feature> vesselFeatures = maplibreMap.queryRenderedFeatures(
                searchRect, "vessels_layer");
            
            // Aids live in their own layer, so both layers are queried and the results merged.
            List<org.maplibre.geojson.Feature> navigationAidFeatures = maplibreMap.queryRenderedFeatures(
                searchRect, "navigation_aids_layer");
            
            // Объединяем результаты
            List<org.maplibre.geojson.Feature> allFeatures = new ArrayList<>();
            if (vesselFeatures != null) allFeatures.addAll(vesselFeatures);
            if (navigationAidFeatures != null) allFeatures.addAll(navigationAidFeatures);
            
            Log.d("MapLibreMapImpl", String.format(
                "checkAisVesselUnderCursor: найдено %d судов и %d навигационных знаков в основном поиске", 
                vesselFeatures != null ? vesselFeatures.size() : 0,
                navigationAidFeatures != null ? navigationAidFeatures.size() : 0));
            
            // Если основной поиск не дал результатов, попробуем расширенный поиск
            if (allFeatures.isEmpty() && adaptiveRadius < 150) {
                // The wider search runs only when the first box was smaller: at zoom 12 the radius
                // is 80 px, so an empty result retries with 150 px on each side. From about zoom
                // 15.45 the radius is at least 150 px and no retry happens.
                android.graphics.RectF expandedSearchRect = new android.graphics.RectF(
                    cursorScreenPos.x - 150, cursorScreenPos.y - 150,
                    cursorScreenPos.x + 150, cursorScreenPos.y + 150
                );
                
                vesselFeatures = maplibreMap.queryRenderedFeatures(expandedSearchRect, "vessels_layer");
                navigationAidFeatures = maplibreMap.queryRenderedFeatures(expandedSearchRect, "navigation_aids_layer");
                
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
                double minScreenDistance = Double.MAX_VALUE;
                double minGeoDistance = Double.MAX_VALUE;
                
                for (org.maplibre.geojson.Feature feature : allFeatures) {
                    String mmsi = feature.id();
                    Log.d("MapLibreMapImpl", String.format(
                        "checkAisVesselUnderCursor: проверяем feature с id=%s", mmsi));
                    
                    // The own ship and id-less features are never candidates; each remaining id is
                    // tried as a vessel and then as an aid.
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
                            double screenDistance = Math.sqrt(
                                Math.pow(cursorScreenPos.x - vesselScreenPos.x, 2) + 
                                Math.pow(cursorScreenPos.y - vesselScreenPos.y, 2)
                            );
                            
                            Log.d("MapLibreMapImpl", String.format(
                                "checkAisVesselUnderCursor: судно %s - geoDistance=%.1f м, screenDistance=%.1f пикс", 
                                mmsi, geoDistance, screenDistance));
                            
                            // Критерии выбора ближайшего объекта
                            boolean isBetterCandidate = false;
                            
                            // Worked example of the rule below, with a current best at 40 px: a
                            // candidate at 30 px wins outright (under 32), one at 45 px wins only
                            // if it is closer in meters (45 ≤ 48), and one at 50 px never replaces
                            // it.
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
                        // Aids are scored with the same rule against the same running best, so the
                        // nearer of a vessel and an aid wins. A chosen aid is handed on as a
                        // temporary AISVessel.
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
                
                // Accepted if close on screen or close on the ground. At zoom 12 that means within
                // 120 px (80 × 1.5) or within 200 m.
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
        
        // 80 px at zoom 12, growing 20% per zoom level and clamped to 40–200 px. Zoom 8 gives 80 /
        // 2.0736 ≈ 38.6, raised to 40; zoom 17 gives 80 × 2.488 ≈ 199.1.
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
        
        // 200 m at zoom 12, multiplied by 0.7 per level zoomed in. Zoom 14 gives 200 × 0.49 = 98
        // m; zoom 17 gives about 33.6 m, raised to 50 m; zoom 5 gives 200 / 0.0824 ≈ 2428 m,
        // capped at 2000 m.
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
        // Runs on demand the same check that a camera move triggers. A null camera target throws
        // on the first coordinate read and is caught.
        if (maplibreMap != null) {
            try {
                LatLng currentCenter = maplibreMap.getCameraPosition().target;
                Log.d("MapLibreMapImpl", String.format(
                    "forceCheckAisVesselUnderCursor: принудительная проверка центра=%.6f,%.6f", 
                    currentCenter.getLatitude(), currentCenter.getLongitude()));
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
     * Обновляет визуализацию области поиска для отладки
     */
    private void updateDebugVisualization() {
        // Turns the four screen corners of the last search box back into coordinates and outlines
        // them as a polygon. With the map rotated or tilted, the outline is the screen square as
        // seen on the map, not a latitude-longitude box.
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
                // The layer goes before its source, because a source still used by a layer cannot
                // be removed.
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
            points.add(Point.fromLngLat(topLeftGeo.getLongitude(), topLeftGeo.getLatitude())); // Замыкаем
            
            List<List<Point>> coordinates = new ArrayList<>();
            coordinates.add(points);
            
            org.maplibre.geojson.Polygon polygon = org.maplibre.geojson.Polygon.fromLngLats(coordinates);
            org.maplibre.geojson.Feature debugFeature = org.maplibre.geojson.Feature.fromGeometry(polygon);
            
            // Добавляем источник и слой
            org.maplibre.android.style.sources.GeoJsonSource debugSource = 
                new org.maplibre.android.style.sources.GeoJsonSource("debug-search-area", debugFeature);
            // Source and layer can both be called debug-search-area because sources and layers
            // have separate id namespaces.
            style.addSource(debugSource);
            
            org.maplibre.android.style.layers.LineLayer debugLayer = 
                new org.maplibre.android.style.layers.LineLayer("debug-search-area", "debug-search-area");
            debugLayer.setProperties(
                org.maplibre.android.style.layers.PropertyFactory.lineColor(0xFFFF0000), // Красный
                org.maplibre.android.style.layers.PropertyFactory.lineWidth(2f),
                org.maplibre.android.style.layers.PropertyFactory.lineOpacity(0.8f)
            );
            // Added on top of every layer, so the outline draws over the vessel icons.
            style.addLayer(debugLayer);
            
            Log.d("MapLibreMapImpl", "updateDebugVisualization: отладочный квадрат добавлен на карту");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "updateDebugVisualization: ошибка при добавлении отладочной визуализации", e);
        }
    }

    public void setDebugMode(boolean debugMode) {
        // Turning debug on draws nothing until the next cursor check. Turning it off removes the
        // outline at once when the style is ready.
        this.debugMode = debugMode;
        
        if (!debugMode && style != null && isStyleValid()) {
            try {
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
        // Adds a raster seamark overlay from a tile URL template; the first source that can be
        // registered wins. addSource only registers the source, and tile downloads happen later,
        // so an unreachable server does not move the loop to the next URL.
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
            
            for (String url : seamarksUrls) {
                try {
                    Log.d("MapLibreMapImpl", "addSeamarksLayer: пробуем TileSet URL " + url);
                    // {z}, {x} and {y} in the template are filled in per tile.
                    TileSet tileSet = new TileSet("2.1.0", url);
                    // 256 is the tile size in pixels.
                    RasterSource seamarksSource = new RasterSource("seamarks_source", tileSet, 256);
                    style.addSource(seamarksSource);
                    Log.d("MapLibreMapImpl", "addSeamarksLayer: источник добавлен успешно через TileSet " + url);
                    sourceAdded = true;
                    break;
                } catch (Exception urlError) {
                    Log.w("MapLibreMapImpl", "addSeamarksLayer: TileSet не удалось для URL " + url + ": " + urlError.getMessage());
                }
            }
            
            // If no source could be registered, an empty placeholder takes the seamark ids
            // instead.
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
                // A different source id avoids clashing with a seamarks_source left by the failed
                // attempt. The layer keeps the seamarks_layer id that updateAdditionalLayers
                // checks.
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
        // Registers an empty GeoJSON source and a symbol layer under the seamark ids, so
        // updateAdditionalLayers finds the layer present. With no features, the anchor text never
        // draws.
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

    /**
     * Brings the seamark overlay in line with the setting, acting only when layer and setting
     * disagree, so repeated calls change nothing.
     */
    public void updateAdditionalLayers() {
        if (style == null || !isStyleValid()) {
            Log.w("MapLibreMapImpl", "updateAdditionalLayers: стиль не готов");
            return;
        }

        try {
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
        // Remembers which map it wired, so calls from the style callback and from showCursor add
        // each listener only once per map instance.
        if (maplibreMap != null && maplibreMap != movementListenersMap) {
            movementListenersMap = maplibreMap;
            // Слушатель движения камеры для обновления курсора
            maplibreMap.addOnCameraMoveListener(() -> {
                updateCursorFromMapCenter();
            });
            
            // Слушатель начала движения камеры от пользователя
            maplibreMap.addOnCameraMoveStartedListener(reason -> {
                // Only gesture-started moves notify the listener; moves started by this class's
                // camera calls report other reasons.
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

        // The layer is removed first, then the source, since a source still used by a layer will
        // not be removed.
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

    /**
     * Draws up to three geodesic circles around one center, one per slot of the range-ring arrays:
     * slot i uses radiiMeters[i], strokeColors[i], fillColors[i] and visible[i]. Sources and
     * layers are created on first use and then updated in place.
     */
    @Override
    public void setOwnShipRangeRings(double centerLat, double centerLon, double[] radiiMeters,
                                     int[] strokeColors, int[] fillColors, boolean[] visible) {
        if (style == null || !isStyleValid()) return;
        if (radiiMeters == null || strokeColors == null || fillColors == null || visible == null) return;
        // A NaN or out-of-range center returns early and leaves any rings already drawn in place.
        if (Double.isNaN(centerLat) || Double.isNaN(centerLon)
                || centerLat < -90.0 || centerLat > 90.0
                || centerLon < -180.0 || centerLon > 180.0) return;

        // Only the shortest length is used. Example: five radii, three of each color and two
        // visible flags draw slots 0 and 1 and leave slot 2 as it was.
        int n = Math.min(RANGE_RING_SOURCES.length,
                Math.min(radiiMeters.length,
                        Math.min(strokeColors.length,
                                Math.min(fillColors.length, visible.length))));
        try {
            for (int i = 0; i < n; i++) {
                String sourceId = RANGE_RING_SOURCES[i];
                String fillId = RANGE_RING_FILL_LAYERS[i];
                String lineId = RANGE_RING_LINE_LAYERS[i];
                // A hidden slot, or a radius of zero or less, removes its source and both layers;
                // a later visible call recreates them.
                if (!visible[i] || radiiMeters[i] <= 0) {
                    removeRangeRingLayers(sourceId, fillId, lineId);
                    continue;
                }

                Polygon circle = buildCirclePolygon(centerLat, centerLon, radiiMeters[i]);
                Feature feature = Feature.fromGeometry(circle);
                // An existing source only receives new geometry; a missing one is created with it.
                GeoJsonSource src = (GeoJsonSource) style.getSource(sourceId);
                if (src == null) {
                    src = new GeoJsonSource(sourceId, feature);
                    style.addSource(src);
                } else {
                    src.setGeoJson(feature);
                }

                // Fill and line are each inserted directly below vessels_layer, so a ring's
                // outline ends up above its fill and both stay under the icons.
                if (style.getLayer(fillId) == null) {
                    FillLayer fillLayer = new FillLayer(fillId, sourceId);
                    // Opacity is 1, so any transparency comes from the fill color's alpha.
                    fillLayer.setProperties(
                            PropertyFactory.fillColor(fillColors[i]),
                            PropertyFactory.fillOpacity(1.0f)
                    );
                    if (style.getLayer("vessels_layer") != null) {
                        style.addLayerBelow(fillLayer, "vessels_layer");
                    } else {
                        style.addLayer(fillLayer);
                    }
                } else {
                    // An existing layer only has its color refreshed; width and opacity keep their
                    // creation values.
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
        // Removes all three slots whether or not they are drawn; missing pieces are skipped inside
        // removeRangeRingLayers.
        if (style == null || !isStyleValid()) return;
        try {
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

    private void removeRangeRingLayers(String sourceId, String fillId, String lineId) {
        try {
            // Layers go first because a source still referenced by a layer cannot be removed.
            // Failures are ignored, so the other slots are still processed.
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

    private static Polygon buildCirclePolygon(double centerLat, double centerLon, double radiusMeters) {
        // Builds a geodesic circle on a sphere of radius 6371 km with the destination-point
        // formula at 65 bearings from 0° to 360°. The last vertex repeats the first and closes the
        // ring as GeoJSON requires. Example: 1852 m gives an angular distance of 1852 / 6371000 ≈
        // 0.000291 rad.
        double lat1 = Math.toRadians(centerLat);
        double lon1 = Math.toRadians(centerLon);
        double angularDistance = radiusMeters / 6_371_000.0;
        List<Point> ring = new ArrayList<>(65);
        for (int i = 0; i <= 64; i++) {
            double bearing = Math.toRadians(360.0 / 64.0 * i);
            double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance)
                    + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearing));
            // atan2 keeps the sign of the east-west offset right on every side of the center.
            // Longitudes are not wrapped, so a ring that crosses ±180° gets values slightly past
            // that range.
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
