package com.alvenex.aismap.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.VesselPathController;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.SettingsManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;

/**
 * Map backend over MapLibre. Vessel and aid features are cached in the maps below, keyed by MMSI,
 * and pushed to the map by refresh calls. The single-vessel methods post their map work to the
 * main looper. The batch method does the same work on whatever thread calls it.
 */
public class MapLibreMapImpl implements MapInterface {
    private final MapView mapView;
    private final SettingsManager settingsManager;
    private MapLibreMap maplibreMap;
    private Style style;
    private AppCoordinator appCoordinator;

    /**
     * Bound to the main looper, so posted work runs on the UI thread in posting order. A refresh
     * posted after the path and prediction posts therefore runs after them.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void updateAISVesselPosition(AISVessel vessel) {
        // MMSI is the key for every cache, so a vessel without one cannot be stored or removed.
        if (vessel == null || vessel.getMmsi() == null) return;
        
        // Защита от некорректных координат - не строим линию пути и не добавляем маркер
        if (!GeoUtils.isValidCoordinates(vessel.getLatitude(), vessel.getLongitude())) {
            Log.d("MapLibreMapImpl", "updateAISVesselPosition: AIS vessel " + vessel.getMmsi() + 
                " has invalid coordinates " + vessel.getLatitude() + "," + vessel.getLongitude() + 
                " - skipping marker and path update");
            return;
        }
        
        try {
            Log.d("MapLibreMapImpl", "updateAISVesselPosition: AIS vessel " + vessel.getMmsi() +
                " at " + vessel.getLatitude() + "," + vessel.getLongitude() + 
                ", speed=" + vessel.getSpeed() + ", course=" + vessel.getCourse());
            // Проверка на автоудаление старых данных
            if (vessel.shouldBeRemoved(settingsManager.getDataStaleRemoveMinutes())) {
                removeAISVesselMarker(vessel.getMmsi());
                return;
            }
            idToAisVessel.put(vessel.getMmsi(), vessel);
            Log.d("MapLibreMapImpl", "PATH_FEATURES_ENABLED=true, updating AIS path and prediction for " + vessel.getMmsi());
            // Posted rather than called directly, unlike the batch method, which runs these on the
            // caller's thread.
            uiHandler.post(() -> updateAISPathSource(vessel.getMmsi()));
            uiHandler.post(() -> updateAISVesselPredictionSource(vessel.getMmsi(), vessel));
            final double useHeading = getDisplayCourse(vessel);
            JSONObject feature = buildFeature(vessel.getMmsi(), vessel.getLongitude(), vessel.getLatitude(), useHeading, false);
            try {
                boolean stale = vessel.isDataStale(settingsManager.getDataStaleWarningMinutes());
                JSONObject props = feature.getJSONObject("properties");
                String iconName = pickIconNameFor(vessel);
                props.put("icon", iconName);
                props.put("stale", stale);
                props.put("warning_zone", isInWarningZone(vessel.getLatitude(), vessel.getLongitude()));
                String statusIcon = mapStatusToIcon(vessel.getNavigationalStatus());
                if (statusIcon != null) {
                    props.put("status_icon", statusIcon);
                } else {
                    // A vessel with no mapped status ends up with no status_icon key at all,
                    // rather than a null value.
                    props.remove("status_icon");
                }
            } catch (Exception ignore) {}
            idToFeature.put(vessel.getMmsi(), feature);
            uiHandler.post(() -> refreshGeoJson());
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "updateAISVesselPosition: " + e.getMessage(), e);
        }
    }

    @Override
    public void updateAISVesselPositions(List<AISVessel> vessels) {
        // An empty or null list returns before the refresh, so the map is not redrawn.
        if (vessels == null || vessels.isEmpty()) return;
        try {
            int updated = 0, removed = 0, skipped = 0;
            for (AISVessel vessel : vessels) {
                if (vessel == null || vessel.getMmsi() == null) { skipped++; continue; }
                if (!GeoUtils.isValidCoordinates(vessel.getLatitude(), vessel.getLongitude())) { skipped++; continue; }
                if (vessel.shouldBeRemoved(settingsManager.getDataStaleRemoveMinutes())) {
                    String id = vessel.getMmsi();
                    // Stale vessels only leave the caches here. Unlike removeAISVesselMarker, no
                    // path controller is cleared and no removal is posted.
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
                // Called synchronously on the caller's thread, with no post to uiHandler.
                updateAISPathSource(mmsi);
                updateAISVesselPredictionSource(mmsi, vessel);
                updated++;
            }
            // One refresh for the whole batch instead of one per vessel.
            refreshGeoJson();
            Log.d("MapLibreMapImpl", "AIS batch update: updated=" + updated + ", removed=" + removed + ", skipped=" + skipped);
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "updateAISVesselPositions: " + e.getMessage(), e);
        }
    }

    // Warning zone state
    private volatile double warningRadiusMeters = 0.0;
    private volatile double warningOwnLat = Double.NaN;
    private volatile double warningOwnLon = Double.NaN;

    public void setWarningZoneParams(double ownLat, double ownLon, double warningRadiusMeters) {
        this.warningOwnLat = ownLat;
        this.warningOwnLon = ownLon;
        this.warningRadiusMeters = warningRadiusMeters;
        // Обновим пин warning_zone для существующих AIS-фич
        try {
            for (Map.Entry<String, JSONObject> e : idToFeature.entrySet()) {
                String id = e.getKey();
                // The own vessel is never flagged. Navigation aids are skipped by the null check
                // below, because they have no AISVessel entry.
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
            uiHandler.post(this::refreshGeoJson);
        } catch (Throwable ignore) {}
    }

    private boolean isInWarningZone(double lat, double lon) {
        double radius = warningRadiusMeters;
        // Written as !(radius > 0) so that a NaN radius also counts as disabled.
        if (!(radius > 0)) return false;
        double ownLat = warningOwnLat;
        double ownLon = warningOwnLon;
        if (Double.isNaN(ownLat) || Double.isNaN(ownLon)) return false;
        if (!GeoUtils.isValidCoordinates(lat, lon)) return false;
        try {
            // Inclusive: a vessel exactly at the radius counts as inside.
            double d = GeoUtils.calculateDistance(ownLat, ownLon, lat, lon);
            return d <= radius;
        } catch (Throwable ignore) {
            return false;
        }
    }

    @Override
    public void removeAISVesselMarker(String mmsi) {
        if (mmsi == null) return;
        
        idToFeature.remove(mmsi);
        idToAisVessel.remove(mmsi);
        
        if (appCoordinator != null) {
            try {
                // Failures here are swallowed so that the cache and map removal below still
                // happen.
                VesselPathController c = appCoordinator.getAISVesselPathController(mmsi);
                if (c != null) {
                    c.clearPath();
                }
            } catch (Exception e) {
                // Игнорируем ошибки
            }
        }
        
        // Path and prediction removal is posted before the refresh, so the redraw already sees
        // them gone.
        uiHandler.post(() -> {
            removeAISVesselPath(mmsi);
            removeAISVesselPrediction(mmsi);
        });
        uiHandler.post(() -> refreshGeoJson());
    }

    @Override
    public void clearAISVesselMarkers() {
        // Keeps only the own vessel. Navigation aid entries in idToFeature are dropped too, but
        // idToNavigationAid is left as it is.
        idToFeature.entrySet().removeIf(e -> !"own_vessel".equals(e.getKey()));
        idToAisVessel.clear();
        
        if (appCoordinator != null) {
            try {
                // Paths are cleared for the vessels the coordinator lists, not for the cache
                // entries just removed.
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

    public void updateNavigationAidPosition(AISNavigationAid navigationAid) {
        // Without a valid style the aid is not cached either, so the update is lost, not deferred.
        if (!isStyleValid()) {
            Log.w("MapLibreMapImpl", "Style not ready, skipping updateNavigationAidPosition");
            return;
        }
        
        try {
            String mmsi = navigationAid.getMmsi();
            
            Log.d("MapLibreMapImpl", "updateNavigationAidPosition: Navigation aid " + mmsi +
                " at " + navigationAid.getLatitude() + "," + navigationAid.getLongitude() + 
                ", type=" + navigationAid.getAidType() + ", name='" + navigationAid.getAidName() + "'");
            
            JSONObject feature = buildNavigationAidFeature(navigationAid);
            idToFeature.put(mmsi, feature);
            idToNavigationAid.put(mmsi, navigationAid);
            refreshNavigationAidsSource();
            Log.d("MapLibreMapImpl", "Navigation aid " + mmsi + " updated on map");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error updating navigation aid position: " + e.getMessage(), e);
        }
    }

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
            // idToFeature stay.
            GeoJsonSource source = (GeoJsonSource) style.getSourceAs("navigation_aids_source");
            if (source != null) {
                source.setGeoJson(emptyFeatureCollection());
            }
            idToNavigationAid.clear();
            Log.d("MapLibreMapImpl", "Navigation aid markers cleared");
            
        } catch (Exception e) {
            Log.e("MapLibreMapImpl", "Error clearing navigation aid markers: " + e.getMessage(), e);
        }
    }

    @Override
    public void centerOnPosition(double latitude, double longitude) {
        // Each early call starts its own retry loop at 300 ms intervals, with no limit, until both
        // map and style exist. Several early calls keep retrying independently of each other.
        if (maplibreMap == null || style == null) {
            pendingCenterLat = latitude;
            pendingCenterLon = longitude;
            try {
                if (uiHandler != null) {
                    uiHandler.postDelayed(() -> centerOnPosition(latitude, longitude), 300);
                }
            } catch (Exception ignored) {}
            return;
        }
        
        try {
            CameraPosition current = maplibreMap.getCameraPosition();
            float targetZoom = (float) current.zoom;
            
            // Если текущий зум меньше 5 (неправильное значение), принудительно устанавливаем стартовый
            if (targetZoom < 5.0f) {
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
            maplibreMap.setCameraPosition(position);
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "centerOnPosition: MapView may be destroyed: " + e.getMessage());
        }
    }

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

    @Override
    public float getBearing() {
        if (maplibreMap == null) return 0f;
        
        try {
            // Returns 0 when there is no map or the camera cannot be read. The center getters
            // return NaN in the same case.
            return (float) maplibreMap.getCameraPosition().bearing;
        } catch (Exception e) {
            Log.w("MapLibreMapImpl", "getBearing: MapView may be destroyed: " + e.getMessage());
            return 0f;
        }
    }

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

    @Override
    public void setCameraView(double latitude, double longitude, float zoom, float bearingDegrees) {
        // Before the map exists only the center is remembered. Zoom and bearing are dropped, and
        // unlike centerOnPosition no retry is scheduled.
        if (maplibreMap == null || mapView == null) {
            pendingCenterLat = latitude;
            pendingCenterLon = longitude;
            return;
        }
        
        try {
            CameraPosition current = maplibreMap.getCameraPosition();
            // A NaN bearing means "keep the current bearing". moveCameraSmooth relies on this.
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

    @Override
    public void moveCameraSmooth(double latitude, double longitude, float zoom, long durationMs) {
        if (maplibreMap == null) return;
        
        // A zero or negative duration jumps straight to the target instead of animating.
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
            // If the animation fails, the camera still ends at the target through an instant jump.
            setCameraView(latitude, longitude, zoom, Float.NaN);
        }
    }

    // Layer management methods
    @Override
    public void addLayer(String layerId, Object layerData) {
        // Before the style is ready the request is only logged. Only "seamarks" is recognized, and
        // other ids are just logged.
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
        this.markerClickListener = listener;
    }

    // Helpers for immediate single-marker refresh
    private final Map<String, JSONObject> idToFeature = new HashMap<>();
    private final Map<String, AISVessel> idToAisVessel = new HashMap<>();
    private final Map<String, AISNavigationAid> idToNavigationAid = new HashMap<>();
    private final Map<String, JSONObject> aisPathFeatures = new HashMap<>();
    private final Map<String, JSONObject> aisPredictionFeatures = new HashMap<>();

    private MapInterface.MarkerClickListener markerClickListener;
    /**
     * Null means no center is pending.
     */
    private Double pendingCenterLat = null;
    private Double pendingCenterLon = null;

}
