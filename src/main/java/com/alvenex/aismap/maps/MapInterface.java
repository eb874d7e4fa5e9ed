package com.alvenex.aismap.maps;

import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;

import java.util.List;

/**
 * Map backend abstraction; default methods give instant fallbacks and NaN for unknown centers.
 */
public interface MapInterface {
    void initialize();
    void cleanup();

    void addOwnVesselMarker(Vessel vessel);
    void updateOwnVesselPosition(Vessel vessel);

    void addAISVesselMarker(AISVessel vessel);
    void updateAISVesselPosition(AISVessel vessel);
    void updateAISVesselPositions(List<AISVessel> vessels);
    void removeAISVesselMarker(String mmsi);
    void clearAISVesselMarkers();

    void centerOnPosition(double latitude, double longitude);
    void setZoom(float zoom);
    float getZoom();
    void setBearing(float bearing);
    float getBearing();
    /**
     * Instantly jump the camera to the given center, zoom and bearing.
     * Implementations should set both camera center and bearing atomically when possible.
     */
    default void setCameraView(double latitude, double longitude, float zoom, float bearingDegrees) {
        // Fallback: separate center, zoom and (if given) bearing calls
        centerOnPosition(latitude, longitude);
        setZoom(zoom);
        // NaN means leave the bearing unchanged; the moveCameraSmooth fallback relies on this.
        if (!Float.isNaN(bearingDegrees)) {
            setBearing(bearingDegrees);
        }
    }

    /**
     * Smoothly animate camera from current position to the target center/zoom/bearing over durationMs.
     * Implementations should keep the camera center and bearing in sync and respect zoom easing.
     */
    default void moveCameraSmooth(double latitude, double longitude, float zoom, long durationMs) {
        // Fallback: instant transition
        setCameraView(latitude, longitude, zoom, Float.NaN);
    }

    /** Returns current map center coordinates; NaN if unavailable. */
    default double getCenterLatitude() { return Double.NaN; }
    /**
     * Both default to NaN, so callers must handle NaN as no known center.
     */
    default double getCenterLongitude() { return Double.NaN; }

    void addLayer(String layerId, Object layerData);
    void removeLayer(String layerId);

    void setMarkerClickListener(MarkerClickListener listener);

    // Vessel path visualization methods
    void updateAllVesselPaths();
    void clearVesselPath();

    // Cursor and zoom methods
    void showCursor();
    void hideCursor();
    void updateCursorCoordinates(double latitude, double longitude);
    void updateCursorFromMapCenter();

    // AIS vessel info display methods
    void setAisVesselInfo(AISVessel vessel);
    void clearAisVesselInfo();

    // Map interaction listener
    default void setMapUserInteractionListener(MapUserInteractionListener listener) { /* no-op default */ }

    /**
     * Render own-ship range rings centered at the given position,
     * with the given radii, colors and visibility per ring.
     */
    default void setOwnShipRangeRings(double lat, double lon, double[] radiiMeters, int[] strokeColors, int[] fillColors, boolean[] visible) {
        // Default no-op for implementations that don't support it
    }

    /** Clear any existing own-ship range rings (if supported). */
    default void clearOwnShipRangeRings() {
        // No-op by default
    }

    /**
     * Callbacks for taps on the own-vessel marker and on AIS vessel markers.
     */
    interface MarkerClickListener {
        void onOwnVesselClick(Vessel vessel);
        void onAISVesselClick(AISVessel vessel);
    }

    // Simple callback for user-initiated interactions (pan/drag)
    interface MapUserInteractionListener {
        /**
         * Called on user touch interactions with the map.
         */
        void onUserMapInteraction();
    }
}
