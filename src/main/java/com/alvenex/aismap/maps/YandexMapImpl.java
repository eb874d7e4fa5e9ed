/*
 * Adapts a Yandex MapKit MapView to MapInterface: marker and path work is forwarded to
 * YandexMarkerManager, a crosshair CursorOverlay tracks the camera center, camera changes go
 * through MapKit move calls with smooth animations, and own-ship range rings and per-vessel
 * warning halos are drawn as circles in a child MapObjectCollection. The constructor builds the
 * overlay, the collection and the marker manager; initialize() must follow to attach the camera
 * and input listeners and start the marker manager, and cleanup() undoes that and stops the view.
 * Warning halos depend on state set by setWarningZoneParams and are re-evaluated for a vessel only
 * when that vessel's marker is added or updated.
 */
package com.alvenex.aismap.maps;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alvenex.aismap.R;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.view.CursorOverlay;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.mapview.MapView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YandexMapImpl implements MapInterface {

    private MapView mapView;
    private YandexMarkerManager markerManager;
    private Context context;
    private MarkerClickListener markerClickListener;
    private CursorOverlay cursorOverlay;
    /**
     * Child collection created in the constructor; it holds the range rings and warning halos and
     * is also handed to the marker manager. It stays null if initialization failed, and every ring
     * and halo method then does nothing.
     */
    private MapObjectCollection mapObjects;
    private Vessel ownVessel;

    private MapUserInteractionListener mapUserInteractionListener;
    private InputListener inputListener;
    // MapKit holds camera listeners weakly, so strong references are kept here.
    private CameraListener markerCameraListener;
    private CameraListener movementCameraListener;

    private float lastMapAzimuth = 0f;

    // Own ship range/warning rings (Yandex MapKit: MapObjectCollection + Circle)
    private static final double WARNING_HALO_RADIUS_M = 250.0;

    /**
     * One slot per ring index of the arrays passed to setOwnShipRangeRings, so at most three rings
     * are drawn; a null slot means that ring is not on the map.
     */
    private final CircleMapObject[] rangeRingObjects = new CircleMapObject[3];
    /**
     * Keyed by MMSI; an entry exists only while that vessel was inside the warning zone at its
     * last update.
     */
    private final Map<String, CircleMapObject> warningHalos = new HashMap<>();

    // Warning zone params
    private volatile double warningRadiusMeters = 0.0;
    private volatile double warningOwnLat = Double.NaN;
    private volatile double warningOwnLon = Double.NaN;

    public YandexMapImpl(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;

        // Cursor (crosshair) overlay
        this.cursorOverlay = new CursorOverlay(context);
        
        // Add the overlay only if the layout does not already contain it
        if (mapView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mapView;
            if (parent.findViewById(R.id.cursor_cross) == null) {
                // The overlay is added as a child only when the MapView is a ViewGroup and no view
                // with the cursor_cross id exists yet, so the layout never ends up with two
                // crosshairs.
                parent.addView(this.cursorOverlay.getView());
            }
        }

        try {
            // If this or the marker manager creation throws, mapObjects and markerManager may stay
            // null; the methods below check for null, leaving camera control working without
            // markers, rings or halos.
            this.mapObjects = mapView.getMap().getMapObjects().addCollection();

            SettingsManager settingsManager = new SettingsManager(context);
            this.markerManager = new YandexMarkerManager(context, mapObjects, mapView, settingsManager);
        } catch (Exception e) {
            // Map initialization failed
        }
    }

    @Override
    public void initialize() {
        // Listeners are attached before the marker manager starts, so camera events from the start
        // are routed to marker refreshes.
        setupCameraListener();
        setupMapMovementListener();
        if (markerManager != null) {
            markerManager.initialize();
        }
    }

    @Override
    public void cleanup() {
        // Teardown order: marker manager first, then the stored input listener, then the child
        // collection (which takes the rings and halos with it), and finally onStop on the view.
        if (markerManager != null) {
            markerManager.cleanup();
        }

        if (inputListener != null && mapView != null) {
            mapView.getMap().removeInputListener(inputListener);
        }

        if (mapObjects != null) {
            mapView.getMap().getMapObjects().remove(mapObjects);
        }

        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void addOwnVesselMarker(Vessel vessel) {
        // Same body as updateOwnVesselPosition; calling either repeatedly just updates the one
        // own-vessel marker and the overlay's reference vessel.
        this.ownVessel = vessel;
        // The cursor overlay needs the own vessel to compute values relative to the map center
        if (cursorOverlay != null) {
            cursorOverlay.setOwnVessel(vessel);
        }
        if (markerManager != null) {
            markerManager.updateOwnVesselMarker(vessel);
        }
    }

    @Override
    public void updateOwnVesselPosition(Vessel vessel) {
        this.ownVessel = vessel;
        // The cursor overlay needs the own vessel to compute values relative to the map center
        if (cursorOverlay != null) {
            cursorOverlay.setOwnVessel(vessel);
        }
        if (markerManager != null) {
            markerManager.updateOwnVesselMarker(vessel);
        }
    }

    @Override
    public void addAISVesselMarker(AISVessel aisVessel) {
        if (markerManager != null) {
            markerManager.updateAISVesselMarker(aisVessel);
        }
        // The halo is evaluated even when there is no marker manager, using whatever zone
        // parameters were last set.
        updateWarningHaloForVessel(aisVessel);
    }

    @Override
    public void updateAISVesselPosition(AISVessel aisVessel) {
        if (markerManager != null) {
            markerManager.updateAISVesselMarker(aisVessel);
        }
        updateWarningHaloForVessel(aisVessel);
    }

    @Override
    public void updateAISVesselPositions(List<AISVessel> aisVessels) {
        // Unlike the single-vessel methods, this batch path returns early without a marker
        // manager, so halos are also not updated then.
        if (aisVessels == null || markerManager == null) return;
        for (AISVessel v : aisVessels) {
            markerManager.updateAISVesselMarker(v);
            updateWarningHaloForVessel(v);
        }
    }

    @Override
    public void removeAISVesselMarker(String mmsi) {
        if (markerManager != null) {
            markerManager.removeAISVesselMarker(mmsi);
        }
        // Halo removal runs independently of the marker manager; a vessel with no halo is simply
        // skipped.
        if (mmsi != null) {
            CircleMapObject halo = warningHalos.remove(mmsi);
            if (halo != null && mapObjects != null) {
                try { mapObjects.remove(halo); } catch (Throwable ignored) {}
            }
        }
    }

    @Override
    public void clearAISVesselMarkers() {
        if (markerManager != null) {
            markerManager.clearAISVesselMarkers();
        }
        clearAllWarningHalos();
    }

    @Override
    public void centerOnPosition(double latitude, double longitude) {
        // Zoom is fixed at 13 and azimuth and tilt are reset to 0, so centering also undoes any
        // map rotation; the move animates over one second.
        com.yandex.mapkit.geometry.Point target = new com.yandex.mapkit.geometry.Point(latitude, longitude);
        com.yandex.mapkit.map.CameraPosition cameraPosition =
                new com.yandex.mapkit.map.CameraPosition(target, 13.0f, 0.0f, 0.0f);
        
        mapView.getMap().move(
                cameraPosition,
                new Animation(Animation.Type.SMOOTH, 1),
                null
        );
    }

    @Override
    public void setZoom(float zoom) {
        // Keeps the current target, azimuth and tilt and changes only the zoom, animated over half
        // a second.
        com.yandex.mapkit.map.CameraPosition currentPosition = mapView.getMap().getCameraPosition();
        com.yandex.mapkit.geometry.Point currentTarget = currentPosition.getTarget();
        com.yandex.mapkit.map.CameraPosition newPosition =
                new com.yandex.mapkit.map.CameraPosition(
                        currentTarget, zoom, currentPosition.getAzimuth(), currentPosition.getTilt());
        
        mapView.getMap().move(
                newPosition,
                new Animation(Animation.Type.SMOOTH, 0.5f),
                null
        );
    }

    @Override
    public float getZoom() {
        return mapView.getMap().getCameraPosition().getZoom();
    }

    @Override
    public double getCenterLatitude() {
        // NaN signals that the camera center could not be read, instead of throwing to the caller.
        try {
            com.yandex.mapkit.geometry.Point t = mapView.getMap().getCameraPosition().getTarget();
            return t != null ? t.getLatitude() : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    @Override
    public double getCenterLongitude() {
        try {
            com.yandex.mapkit.geometry.Point t = mapView.getMap().getCameraPosition().getTarget();
            return t != null ? t.getLongitude() : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    @Override
    public void setCameraView(double latitude, double longitude, float zoom, float bearingDegrees) {
        try {
            com.yandex.mapkit.geometry.Point target = new com.yandex.mapkit.geometry.Point(latitude, longitude);

            // If bearing is NaN, keep current azimuth.
            com.yandex.mapkit.map.CameraPosition current = mapView.getMap().getCameraPosition();
            // A NaN bearing keeps the present rotation, e.g. setCameraView(lat, lon, 12f,
            // Float.NaN) moves and zooms while keeping the heading-up angle.
            float azimuth = Float.isNaN(bearingDegrees) ? current.getAzimuth() : bearingDegrees;

            com.yandex.mapkit.map.CameraPosition pos =
                    new com.yandex.mapkit.map.CameraPosition(target, zoom, azimuth, current.getTilt());

            mapView.getMap().move(
                    pos,
                    new Animation(Animation.Type.SMOOTH, 0.35f),
                    null
            );
        } catch (Exception e) {
            // Fallback: apply position, zoom and bearing separately
            centerOnPosition(latitude, longitude);
            // In this path centerOnPosition first resets zoom to 13 and azimuth to 0, then
            // separate animated moves apply the requested zoom and, only for a non-NaN bearing,
            // the requested azimuth.
            setZoom(zoom);
            if (!Float.isNaN(bearingDegrees)) {
                setBearing(bearingDegrees);
            }
        }
    }

    @Override
    public void moveCameraSmooth(double latitude, double longitude, float zoom, long durationMs) {
        try {
            com.yandex.mapkit.geometry.Point target = new com.yandex.mapkit.geometry.Point(latitude, longitude);
            // Duration in seconds: zero or negative gives 0.1 s, otherwise milliseconds divided by
            // 1000 and capped at 3 s; 500 ms becomes 0.5 s and 5000 ms becomes 3.0 s.
            float durationSec = durationMs <= 0 ? 0.1f : Math.min(3.0f, (float) (durationMs / 1000.0f));

            com.yandex.mapkit.map.CameraPosition current = mapView.getMap().getCameraPosition();
            com.yandex.mapkit.map.CameraPosition pos =
                    new com.yandex.mapkit.map.CameraPosition(target, zoom, current.getAzimuth(), current.getTilt());

            mapView.getMap().move(
                    pos,
                    new Animation(Animation.Type.SMOOTH, durationSec),
                    null
            );
        } catch (Exception e) {
            // fallback
            setCameraView(latitude, longitude, zoom, Float.NaN);
        }
    }

    @Override
    public void setBearing(float bearing) {
        // Any failure is swallowed, so the bearing simply stays unchanged.
        try {
            com.yandex.mapkit.map.CameraPosition currentPosition = mapView.getMap().getCameraPosition();
            com.yandex.mapkit.geometry.Point currentTarget = currentPosition.getTarget();
            com.yandex.mapkit.map.CameraPosition newPosition =
                    new com.yandex.mapkit.map.CameraPosition(
                            currentTarget, currentPosition.getZoom(), bearing, currentPosition.getTilt());

            mapView.getMap().move(
                    newPosition,
                    new Animation(Animation.Type.SMOOTH, 0.5f),
                    null
            );
        } catch (Exception ignored) {
        }
    }

    @Override
    public float getBearing() {
        try {
            return mapView.getMap().getCameraPosition().getAzimuth();
        } catch (Exception e) {
            // Zero, i.e. north up, is returned when the camera cannot be read.
            return 0f;
        }
    }

    @Override
    public void addLayer(String layerId, Object layerData) {
        // Not supported for Yandex MapKit
    }

    @Override
    public void removeLayer(String layerId) {
        // Not supported for Yandex MapKit
    }

    @Override
    public void setMarkerClickListener(MarkerClickListener listener) {
        // Stored here and forwarded; when there is no marker manager, only the field is set.
        this.markerClickListener = listener;
        if (markerManager != null) {
            markerManager.setMarkerClickListener(listener);
        }
    }

    /**
     * Re-checks the markers and restores their click handlers.
     */
    public void refreshMarkerClickListeners() {
        if (markerManager != null) {
            markerManager.checkAndRestoreMarkers();
        }
    }

    public void refreshAllMarkers() {
        if (markerManager != null) {
            markerManager.refreshAllMarkers();
        }
    }

    /**
     * Called when the map is rotated; refreshes the markers for the new angle.
     */
    public void onMapRotationChanged() {
        // Same manager call as refreshAllMarkers and forceRefreshMarkers.
        if (markerManager != null) {
            markerManager.refreshAllMarkers();
        }
    }

    public void forceRefreshMarkers() {
        if (markerManager != null) {
            markerManager.refreshAllMarkers();
        }
    }
    
    /**
     * Forces all markers to be refreshed after a zoom change.
     */
    public void forceRefreshMarkersOnZoomChange() {
        if (markerManager != null) {
            // Uses the manager's forceRefreshAllMarkers, a different call from the
            // refreshAllMarkers used by the rotation and plain refresh methods.
            markerManager.forceRefreshAllMarkers();
        }
    }

    public void checkAndRestoreMarkers() {
        if (markerManager != null) {
            markerManager.checkAndRestoreMarkers();
        }
    }

    /**
     * Returns the number of active markers on the map.
     */
    public int getActiveMarkerCount() {
        if (markerManager != null) {
            return markerManager.getActiveMarkerCount();
        }
        return 0;
    }

    /**
     * Enables or disables path display.
     */
    public void setPathTrackingEnabled(boolean enabled) {
        if (markerManager != null) {
            markerManager.setPathTrackingEnabled(enabled);
        }
    }

    /**
     * Clears the path of a single vessel.
     */
    public void clearVesselPath(String vesselId) {
        if (markerManager != null) {
            markerManager.clearVesselPath(vesselId);
        }
    }

    /**
     * Clears the own vessel path.
     */
    @Override
    public void clearVesselPath() {
        if (markerManager != null) {
            // The own vessel's path is addressed in the marker manager by the fixed id
            // "own_vessel".
            markerManager.clearVesselPath("own_vessel");
        }
    }

    /**
     * Own ship range/warning rings (MapKit).
     */
    @Override
    public void setOwnShipRangeRings(double centerLat,
                                     double centerLon,
                                     double[] radiiMeters,
                                     int[] strokeColors,
                                     int[] fillColors,
                                     boolean[] ringsVisible) {
        // Each guard returns with existing rings left untouched, so a null array or NaN center
        // does not clear what is already drawn.
        if (mapObjects == null) return;
        if (radiiMeters == null || strokeColors == null || fillColors == null || ringsVisible == null) return;
        if (Double.isNaN(centerLat) || Double.isNaN(centerLon)) return;

        int maxRings = rangeRingObjects.length;
        // Only indices present in every array and below three are processed; e.g. five radii with
        // two colour entries update rings 0 and 1, and ring 2 keeps its previous state.
        int n = Math.min(maxRings, Math.min(radiiMeters.length, Math.min(strokeColors.length, Math.min(fillColors.length, ringsVisible.length))));
        for (int i = 0; i < n; i++) {
            try {
                // A hidden ring or a radius of zero or less removes that ring's circle and frees
                // its slot, so a later visible call recreates it.
                if (!ringsVisible[i] || radiiMeters[i] <= 0) {
                    if (rangeRingObjects[i] != null) {
                        try { mapObjects.remove(rangeRingObjects[i]); } catch (Throwable ignored) {}
                        rangeRingObjects[i] = null;
                    }
                    continue;
                }

                // The radius is passed to MapKit in meters as a float.
                Circle circle = new Circle(new Point(centerLat, centerLon), (float) radiiMeters[i]);
                // Circles are created once per slot and afterwards updated in place; colours and
                // width are reapplied on every call so changed settings take effect.
                if (rangeRingObjects[i] == null) {
                    rangeRingObjects[i] = mapObjects.addCircle(circle);
                    try {
                        rangeRingObjects[i].setStrokeColor(strokeColors[i]);
                        rangeRingObjects[i].setStrokeWidth(2f);
                        rangeRingObjects[i].setFillColor(fillColors[i]);
                    } catch (Throwable ignored) {}
                } else {
                    try {
                        rangeRingObjects[i].setGeometry(circle);
                        rangeRingObjects[i].setStrokeColor(strokeColors[i]);
                        rangeRingObjects[i].setStrokeWidth(2f);
                        rangeRingObjects[i].setFillColor(fillColors[i]);
                    } catch (Throwable t) {
                        // Fallback: recreate the circle.
                        try { mapObjects.remove(rangeRingObjects[i]); } catch (Throwable ignored) {}
                        rangeRingObjects[i] = mapObjects.addCircle(circle);
                        try {
                            rangeRingObjects[i].setStrokeColor(strokeColors[i]);
                            rangeRingObjects[i].setStrokeWidth(2f);
                            rangeRingObjects[i].setFillColor(fillColors[i]);
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable t) {
                // On an unexpected failure the warning is logged and the remaining rings are not
                // processed in this call.
                Log.w("YandexMapImpl", "setOwnShipRangeRings: " + t.getMessage());
                return;
            }
        }
    }

    @Override
    public void clearOwnShipRangeRings() {
        if (mapObjects == null) return;
        // Every slot is cleared, including ones beyond what the last setOwnShipRangeRings call
        // covered.
        for (int i = 0; i < rangeRingObjects.length; i++) {
            if (rangeRingObjects[i] != null) {
                try { mapObjects.remove(rangeRingObjects[i]); } catch (Throwable ignored) {}
                rangeRingObjects[i] = null;
            }
        }
    }

    public void setWarningZoneParams(double ownLat, double ownLon, double warningRadiusMeters) {
        this.warningOwnLat = ownLat;
        this.warningOwnLon = ownLon;
        this.warningRadiusMeters = warningRadiusMeters;
        // The negated test also catches NaN; disabling removes all halos at once, whereas a new
        // positive radius changes halos only as each vessel is next updated.
        if (!(warningRadiusMeters > 0)) {
            clearAllWarningHalos();
        }
    }

    private boolean isInWarningZone(double targetLat, double targetLon) {
        double r = warningRadiusMeters;
        if (!(r > 0)) return false;
        double oLat = warningOwnLat;
        double oLon = warningOwnLon;
        if (Double.isNaN(oLat) || Double.isNaN(oLon)) return false;
        try {
            // The distance is compared directly with the radius, so both must share a unit; the
            // boundary counts as inside, and any exception counts as outside.
            double dist = GeoUtils.calculateDistance(oLat, oLon, targetLat, targetLon);
            return dist <= r;
        } catch (Throwable t) {
            return false;
        }
    }

    private void updateWarningHaloForVessel(AISVessel aisVessel) {
        if (aisVessel == null || aisVessel.getMmsi() == null) return;
        if (mapObjects == null) return;

        String mmsi = aisVessel.getMmsi();
        // Zone membership is computed from the vessel's current position on each call and not
        // cached.
        boolean inZone = isInWarningZone(aisVessel.getLatitude(), aisVessel.getLongitude());
        CircleMapObject existing = warningHalos.get(mmsi);

        try {
            // A vessel leaving the zone loses its halo and its map entry, so re-entry creates a
            // fresh circle.
            if (!inZone) {
                if (existing != null) {
                    try { mapObjects.remove(existing); } catch (Throwable ignored) {}
                    warningHalos.remove(mmsi);
                }
                return;
            }

            // The colour is read from resources on each update so it follows the current theme's
            // value.
            int strokeColor = ContextCompat.getColor(context, R.color.range_target_warning_halo);
            // Same hue as the stroke, semi-transparent fill
            int fillColor = (0x55 << 24) | (strokeColor & 0x00FFFFFF);

            // The halo is centred on the target vessel, not on the own ship.
            Circle circle = new Circle(new Point(aisVessel.getLatitude(), aisVessel.getLongitude()), (float) WARNING_HALO_RADIUS_M);
            if (existing == null) {
                existing = mapObjects.addCircle(circle);
                try {
                    existing.setStrokeColor(strokeColor);
                    existing.setStrokeWidth(2f);
                    existing.setFillColor(fillColor);
                } catch (Throwable ignored) {}
                warningHalos.put(mmsi, existing);
            } else {
                try {
                    // An existing halo is only moved; its colours are set at creation and not
                    // reapplied here.
                    existing.setGeometry(circle);
                } catch (Throwable t) {
                    try { mapObjects.remove(existing); } catch (Throwable ignored) {}
                    existing = mapObjects.addCircle(circle);
                    try {
                        existing.setStrokeColor(strokeColor);
                        existing.setStrokeWidth(2f);
                        existing.setFillColor(fillColor);
                    } catch (Throwable ignored) {}
                    warningHalos.put(mmsi, existing);
                }
            }
        } catch (Throwable t) {
            Log.w("YandexMapImpl", "updateWarningHalo: " + t.getMessage());
        }
    }

    private void clearAllWarningHalos() {
        // Without a collection there is nothing on the map to remove, so only the bookkeeping is
        // dropped.
        if (mapObjects == null) {
            warningHalos.clear();
            return;
        }
        for (CircleMapObject obj : warningHalos.values()) {
            if (obj == null) continue;
            try { mapObjects.remove(obj); } catch (Throwable ignored) {}
        }
        warningHalos.clear();
    }

    @Override
    public void updateAllVesselPaths() {
    }

    /**
     * Clears the paths of all vessels.
     */
    public void clearAllPaths() {
        if (markerManager != null) {
            markerManager.clearAllPaths();
        }
    }

    /**
     * Updates the path display settings.
     */
    public void updatePathSettings(int historyColor, int predictionColor,
                                  float historyWidth, float predictionWidth) {
        if (markerManager != null) {
            markerManager.updatePathSettings(historyColor, predictionColor,
                                           historyWidth, predictionWidth);
        }
    }


    public MapView getMapView() {
        return mapView;
    }

    private void setupCameraListener() {
        try {
            // Kept in a field so cleanup can detach it; its tap handlers are empty.
            inputListener = new com.yandex.mapkit.map.InputListener() {
                @Override
                public void onMapTap(@NonNull com.yandex.mapkit.map.Map map, @NonNull com.yandex.mapkit.geometry.Point point) {}

                @Override
                public void onMapLongTap(@NonNull com.yandex.mapkit.map.Map map, @NonNull com.yandex.mapkit.geometry.Point point) {}
            };
            mapView.getMap().addInputListener(inputListener);
            // Rotation gestures are enabled so the user can turn the map; rotation changes also
            // reach the camera listeners below.
            mapView.getMap().setRotateGesturesEnabled(true);
            
            // Track camera changes to keep markers up to date (throttled)
            markerCameraListener = new com.yandex.mapkit.map.CameraListener() {
                private static final long UPDATE_THROTTLE = 200;
                private long lastUpdateTime = 0;
                // Starting at -1 makes the first event at any zoom above 0 count as a zoom change
                // and trigger a forced refresh.
                private float lastZoom = -1;

                @Override
                public void onCameraPositionChanged(@NonNull com.yandex.mapkit.map.Map map, 
                    @NonNull com.yandex.mapkit.map.CameraPosition cameraPosition,
                    @NonNull com.yandex.mapkit.map.CameraUpdateReason reason, 
                    boolean finished) {
                    long currentTime = System.currentTimeMillis();
                    float currentZoom = cameraPosition.getZoom();
                    // A zoom change means more than one level since the last processed event; e.g.
                    // 12.0 to 13.5 forces a refresh immediately, while 12.0 to 12.8 only triggers
                    // a check-and-restore once 200 ms have passed.
                    boolean zoomChanged = Math.abs(currentZoom - lastZoom) > 1.0f;
                    
                    if (currentTime - lastUpdateTime >= UPDATE_THROTTLE || zoomChanged) {
                        if (zoomChanged) {
                            // Force marker refresh on zoom change
                            forceRefreshMarkersOnZoomChange();
                        } else {
                            checkAndRestoreMarkers();
                        }
                        // Time and zoom are recorded only for processed events, so skipped events
                        // do not reset the throttle window or the zoom baseline.
                        lastUpdateTime = currentTime;
                        lastZoom = currentZoom;
                    }
                }
            };
            mapView.getMap().addCameraListener(markerCameraListener);
            
            mapView.getMap().addInputListener(new com.yandex.mapkit.map.InputListener() {
                private static final long GESTURE_THROTTLE = 100;
                private long lastGestureTime = 0;

                @Override
                public void onMapTap(@NonNull com.yandex.mapkit.map.Map map, @NonNull com.yandex.mapkit.geometry.Point point) {}

                @Override
                public void onMapLongTap(@NonNull com.yandex.mapkit.map.Map map, @NonNull com.yandex.mapkit.geometry.Point point) {}
            });
        } catch (Exception e) {
            // Listener setup failed
        }
    }

    @Override
    public void showCursor() {
        if (cursorOverlay != null) {
            cursorOverlay.showCursor();
        }
    }

    @Override
    public void hideCursor() {
        if (cursorOverlay != null) {
            cursorOverlay.hideCursor();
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
            com.yandex.mapkit.geometry.Point centerPoint = mapView.getMap().getCameraPosition().getTarget();
            cursorOverlay.updateCursorCoordinates(centerPoint.getLatitude(), centerPoint.getLongitude());
        }
    }

    @Override
    public void setAisVesselInfo(AISVessel vessel) {
        if (cursorOverlay != null) {
            cursorOverlay.setAisVesselInfo(vessel);
        }
    }

    @Override
    public void clearAisVesselInfo() {
        if (cursorOverlay != null) {
            cursorOverlay.clearAisVesselInfo();
        }
    }

    @Override
    public void setMapUserInteractionListener(MapUserInteractionListener listener) {
        this.mapUserInteractionListener = listener;
    }

    private void setupMapMovementListener() {
        if (mapView != null) {
            // Stored in a field for the same reason as the marker camera listener above.
            movementCameraListener = new CameraListener() {
                @Override
                public void onCameraPositionChanged(@NonNull com.yandex.mapkit.map.Map map, 
                                                  @NonNull CameraPosition cameraPosition, 
                                                  @NonNull CameraUpdateReason cameraUpdateReason, 
                                                  boolean finished) {
                    // Update cursor coordinates on any camera movement
                    updateCursorFromMapCenter();
                    // Only gesture-driven moves notify the interaction listener; moves started by
                    // the camera methods in this class report other reasons and do not, and the
                    // callback runs on every gesture frame without throttling.
                    if (cameraUpdateReason == CameraUpdateReason.GESTURES && mapUserInteractionListener != null) {
                        mapUserInteractionListener.onUserMapInteraction();
                    }
                }
            };
            mapView.getMap().addCameraListener(movementCameraListener);
        }
    }
}
