/*
 * Adapts a Mapsforge MapView to MapInterface. Own-ship and AIS vessels become Marker overlays in
 * the view's layer list, and AIS markers are tracked by MMSI so later updates move the existing
 * marker instead of adding another. The constructor attaches a CursorOverlay view, which then
 * receives own-vessel, cursor-coordinate and AIS-info updates. Camera calls read and write the
 * model's mapViewPosition directly, and smooth moves pass start and target to
 * NavigatorCameraController with a main-looper handler. initialize must be called before touches
 * reach the MapUserInteractionListener.
 */
package com.alvenex.aismap.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.NavigatorCameraController;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.view.CursorOverlay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

public class MapForgeImpl implements MapInterface {
    private Context context;
    private MapView mapView;

    /**
     * Single own-ship marker, replaced by addOwnVesselMarker and moved in place by
     * updateOwnVesselPosition.
     */
    private Marker ownVesselMarker;

    /**
     * AIS markers by MMSI; each marker here is also in layers, and removeAISVesselMarker and
     * clearAISVesselMarkers take it out of both.
     */
    private Map<String, Marker> aisMarkers;
    /**
     * Layer list of the map view's layer manager, read once here and used by every marker add and
     * remove.
     */
    private Layers layers;

    /**
     * Held for the interface; this class only stores it.
     */
    private MarkerClickListener markerClickListener;

    // Cursor overlay for center crosshair
    private CursorOverlay cursorOverlay;

    // Last known own vessel
    private Vessel ownVessel;

    /**
     * Handler bound to the main looper, given to the smooth camera transition so it can schedule
     * work on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Interaction listener
    private MapUserInteractionListener mapUserInteractionListener;

    /**
     * The MapView must have a layer manager. The overlay's view is added only if no view with id
     * cursor_cross is already found inside the map view.
     */
    public MapForgeImpl(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        this.aisMarkers = new HashMap<>();
        this.layers = mapView.getLayerManager().getLayers();

        this.cursorOverlay = new CursorOverlay(context);
        if (mapView instanceof ViewGroup) {
            if (((ViewGroup) mapView).findViewById(R.id.cursor_cross) == null) {
                ((ViewGroup) mapView).addView(cursorOverlay.getView());
            }
        }
    }

    @Override
    public void initialize() {
        setupMapMovementListener();
    }

    /**
     * Destroys the MapView; markers and the AIS marker map are not cleared first.
     */
    @Override
    public void cleanup() {
        if (mapView != null) {
            mapView.destroy();
        }
    }

    /**
     * Any previous own-ship marker is removed first, so repeated calls leave one own-ship marker
     * in the layers. Call this before updateOwnVesselPosition, which only moves a marker that
     * already exists.
     */
    @Override
    public void addOwnVesselMarker(Vessel vessel) {
        if (ownVesselMarker != null) {
            layers.remove(ownVesselMarker);
        }

        // Store own vessel
        this.ownVessel = vessel;

        // Update cursor overlay with own vessel
        cursorOverlay.setOwnVessel(vessel);

        LatLong position = new LatLong(vessel.getLatitude(), vessel.getLongitude());
        Bitmap vesselIcon = createMapForgeIcon(Color.BLUE, vessel.getCourse());

        ownVesselMarker = new Marker(position, vesselIcon, 0, 0);
        layers.add(ownVesselMarker);
    }

    @Override
    public void updateOwnVesselPosition(Vessel vessel) {
        // Without an earlier addOwnVesselMarker the marker is null and nothing is drawn, but the
        // vessel is still stored and passed to the overlay below.
        if (ownVesselMarker != null) {
            LatLong newPosition = new LatLong(vessel.getLatitude(), vessel.getLongitude());
            ownVesselMarker.setLatLong(newPosition);

            Bitmap vesselIcon = createMapForgeIcon(Color.BLUE, vessel.getCourse());
            ownVesselMarker.setBitmap(vesselIcon);
        }

        // Update stored own vessel
        this.ownVessel = vessel;
        cursorOverlay.setOwnVessel(vessel);
    }

    @Override
    public void addAISVesselMarker(AISVessel vessel) {
        LatLong position = new LatLong(vessel.getLatitude(), vessel.getLongitude());
        // A heading of 0 or less falls back to course: heading 0 with course 95 gives 95, while
        // heading 270 gives 270.
        double heading = vessel.getHeading() > 0 ? vessel.getHeading() : vessel.getCourse();
        Bitmap vesselIcon = createMapForgeIcon(Color.RED, heading);

        Marker marker = new Marker(position, vesselIcon, 0, 0);
        layers.add(marker);

        // Keyed by MMSI; updateAISVesselPosition looks markers up here.
        aisMarkers.put(vessel.getMmsi(), marker);
    }

    @Override
    public void updateAISVesselPosition(AISVessel vessel) {
        // A known MMSI has its marker moved and its icon rebuilt in place; an unknown MMSI goes to
        // addAISVesselMarker, so this method also inserts.
        Marker marker = aisMarkers.get(vessel.getMmsi());
        if (marker != null) {
            LatLong newPosition = new LatLong(vessel.getLatitude(), vessel.getLongitude());
            marker.setLatLong(newPosition);

            double heading = vessel.getHeading() > 0 ? vessel.getHeading() : vessel.getCourse();
            Bitmap vesselIcon = createMapForgeIcon(Color.RED, heading);
            marker.setBitmap(vesselIcon);
        } else {
            addAISVesselMarker(vessel);
        }
    }

    @Override
    public void updateAISVesselPositions(List<AISVessel> vessels) {
        // A null list is ignored; each element goes through the per-vessel update, which adds a
        // marker for any new MMSI.
        if (vessels == null) return;
        for (AISVessel v : vessels) {
            updateAISVesselPosition(v);
        }
    }

    @Override
    public void removeAISVesselMarker(String mmsi) {
        // Map.remove returns null for an unknown MMSI, which makes the call a no-op.
        Marker marker = aisMarkers.remove(mmsi);
        if (marker != null) {
            layers.remove(marker);
        }
    }

    @Override
    public void clearAISVesselMarkers() {
        // Each marker is removed from the layers before the map is emptied.
        for (Marker marker : aisMarkers.values()) {
            layers.remove(marker);
        }
        aisMarkers.clear();
    }

    @Override
    public void centerOnPosition(double latitude, double longitude) {
        LatLong position = new LatLong(latitude, longitude);
        mapView.getModel().mapViewPosition.setCenter(position);
    }

    @Override
    public void setZoom(float zoom) {
        // The cast drops the fraction, so 12.7 becomes 12, and values above 127 wrap when narrowed
        // to a byte.
        mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
    }

    @Override
    public float getZoom() {
        // Returns whole levels only, so setZoom(12.7f) reads back as 12.0.
        return (float) mapView.getModel().mapViewPosition.getZoomLevel();
    }

    @Override
    public void setBearing(float bearing) {
        // No-op for MapForge
    }

    @Override
    public float getBearing() {
        // Bearing is not supported here
        return 0.0f;
    }

    @Override
    public void addLayer(String layerId, Object layerData) {
        // No-op for MapForge
    }

    @Override
    public void removeLayer(String layerId) {
        // No-op for MapForge
    }

    @Override
    public void setMarkerClickListener(MarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    @Override
    public void clearVesselPath() {
        // Path clearing is not implemented for MapForge
    }

    @Override
    public void updateAllVesselPaths() {
        // Path updating is not implemented for MapForge
    }

    private Bitmap createMapForgeIcon(int color, double course) {
        // Icon creation is not implemented; markers get no bitmap
        return null;
    }

    @Override
    public void showCursor() {
        // No-op for MapForge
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
        // Copies the current map center into the overlay's coordinate readout.
        if (cursorOverlay != null && mapView != null) {
            LatLong center = mapView.getModel().mapViewPosition.getCenter();
            cursorOverlay.updateCursorCoordinates(center.latitude, center.longitude);
        }
    }

    @Override
    public void setMapUserInteractionListener(MapUserInteractionListener listener) {
        this.mapUserInteractionListener = listener;
    }

    /**
     * Called from initialize and replaces any touch listener set earlier on the view. It fires on
     * down, pointer-down and every move event, so a single drag reports many interactions.
     */
    private void setupMapMovementListener() {
        // Best-effort: notify on user touch interactions (pan/drag/zoom)
        if (mapView == null) return;
        mapView.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // The listener field is read on each event, so it can be set before or after
            // initialize.
            if (mapUserInteractionListener != null &&
                    (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN)) {
                mapUserInteractionListener.onUserMapInteraction();
            }
            // Return false to not interfere with default Mapsforge handling
            return false;
        });
    }

    @Override
    public double getCenterLatitude() {
        // Returns NaN when the view or its center is missing or when reading the position throws,
        // so callers can test the result with Double.isNaN.
        if (mapView == null) return Double.NaN;
        try {
            LatLong center = mapView.getModel().mapViewPosition.getCenter();
            return center != null ? center.latitude : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    @Override
    public double getCenterLongitude() {
        if (mapView == null) return Double.NaN;
        try {
            LatLong center = mapView.getModel().mapViewPosition.getCenter();
            return center != null ? center.longitude : Double.NaN;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    @Override
    public void setCameraView(double latitude, double longitude, float zoom, float bearingDegrees) {
        // Zoom is truncated to a byte as in setZoom, so 14.9 gives 14.
        if (mapView == null) return;
        // Non-animated for MapForge; bearing is not supported
        LatLong latLong = new LatLong(latitude, longitude);
        mapView.getModel().mapViewPosition.setCenter(latLong);
        mapView.getModel().mapViewPosition.setZoomLevel((byte) zoom);
    }

    @Override
    public void moveCameraSmooth(double latitude, double longitude, float zoom, long durationMs) {
        if (mapView == null) return;
        // NaN from either getter means there is no usable center; the start is then set to the
        // target, so the transition starts where it ends.
        double startLat = getCenterLatitude();
        double startLon = getCenterLongitude();
        float startZoom = getZoom();
        if (Double.isNaN(startLat) || Double.isNaN(startLon)) {
            // If no current center, start from the target itself
            startLat = latitude;
            startLon = longitude;
            startZoom = zoom;
        }
        NavigatorCameraController.runSmoothTransition(
                this,
                startLat, startLon, startZoom,
                latitude, longitude, zoom,
                durationMs,
                uiHandler,
                null
        );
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

    /**
     * Gives callers the wrapped MapView for Mapsforge-specific calls.
     */
    public MapView getMapView() {
        return mapView;
    }
}
