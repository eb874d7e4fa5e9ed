/*
 * Declares marker management for own and AIS vessels: initialize and cleanup, marker updates and
 * removal by MMSI, a click listener of the MapInterface type, refresh, restore and count of
 * markers, and path-tracking switches with tunable path settings.
 */
package com.alvenex.aismap.maps;

import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;

public interface MarkerManager {
    void initialize();
    void cleanup();

    void updateOwnVesselMarker(Vessel vessel);

    void updateAISVesselMarker(AISVessel vessel);
    void removeAISVesselMarker(String mmsi);
    void clearAISVesselMarkers();

    void setMarkerClickListener(MapInterface.MarkerClickListener listener);

    void refreshAllMarkers();
    void checkAndRestoreMarkers();
    int getActiveMarkerCount();

    void setPathTrackingEnabled(boolean enabled);
    void clearAllPaths();
    void clearVesselPath(String mmsi);

    // Path settings update
    void updatePathSettings(int maxPathPoints, int updateIntervalSeconds, float minMovementNm, float zoomThreshold);
}
