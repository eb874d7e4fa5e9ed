/*
 * Keeps Yandex MapKit markers and track lines for the own vessel and for AIS vessels keyed by MMSI
 * in step with incoming positions. Each position update discards the old marker wrapper and builds
 * a new one. The new wrapper's click callback goes to the shared listener, and the position is fed
 * to a per-vessel VesselPathTracker when the vessel counts as moving. After initialize, two
 * main-looper handlers run passes. A 10-second pass drops expired or invalid markers together with
 * their paths, and a 2-second pass rebuilds every marker and restores invalid ones. cleanup stops
 * both loops and removes everything from the map.
 */
package com.alvenex.aismap.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.SettingsManager;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.mapview.MapView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class YandexMarkerManager implements MarkerManager {
    private static final String TAG = "YandexMarkerManager";
    private Context context;
    private MapObjectCollection mapObjects;
    private MapView mapView;

    /**
     * AIS markers by MMSI. A ConcurrentHashMap lets the restore pass put replacement entries while
     * iterating it.
     */
    private Map<String, YandexMarkerWrapper> markerCache = new ConcurrentHashMap<>();
    private YandexMarkerWrapper ownVesselMarker;

    private MapInterface.MarkerClickListener markerClickListener;

    private Handler cleanupHandler;
    private Runnable cleanupRunnable;
    /**
     * Milliseconds between expiry sweeps, used as the postDelayed delay.
     */
    private static final long CLEANUP_INTERVAL = 10000;

    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Milliseconds between full marker rebuilds, used as the postDelayed delay.
     */
    private static final long REFRESH_INTERVAL = 2000;

    /**
     * Trackers are created lazily and only for moving vessels, so a cached marker may have no
     * tracker.
     */
    private Map<String, VesselPathTracker> pathTrackers = new ConcurrentHashMap<>();
    private VesselPathTracker ownVesselPathTracker;
    /**
     * Overwritten from settings in initialize. When false, no tracker is created and no position
     * reaches one.
     */
    private boolean pathTrackingEnabled = true;
    private SettingsManager settingsManager;

    public YandexMarkerManager(Context context, MapObjectCollection mapObjects, MapView mapView, SettingsManager settingsManager) {
        this.context = context;
        this.mapObjects = mapObjects;
        this.mapView = mapView;
        this.settingsManager = settingsManager;

        // Both handlers use the main looper, so the periodic passes run on the UI thread alongside
        // the map calls made elsewhere in this class.
        cleanupHandler = new Handler(Looper.getMainLooper());
        refreshHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void initialize() {
        // Both loops are posted to run on the next looper turn, not after a first interval.
        startPeriodicCleanup();
        startPeriodicRefresh();

        if (settingsManager != null) {
            pathTrackingEnabled = settingsManager.isPathTrackingEnabled();

            // Passes the stored values back through updatePathSettings, which saves them again and
            // applies them to any trackers that already exist.
            updatePathSettings(
                    settingsManager.getPathColor(),
                    settingsManager.getPredictionColor(),
                    settingsManager.getPathWidth(),
                    settingsManager.getPredictionWidth()
            );
        }
    }

        @Override
    public void cleanup() {
        // Timers stop first, so no pass fires during teardown and rebuilds markers that are being
        // removed.
        stopPeriodicCleanup();
        stopPeriodicRefresh();

        for (YandexMarkerWrapper marker : markerCache.values()) {
            marker.remove();
        }
        markerCache.clear();

        if (ownVesselMarker != null) {
            ownVesselMarker.remove();
            ownVesselMarker = null;
        }

        for (VesselPathTracker tracker : pathTrackers.values()) {
            tracker.remove();
        }
        pathTrackers.clear();

        if (ownVesselPathTracker != null) {
            ownVesselPathTracker.remove();
            ownVesselPathTracker = null;
        }
    }

    @Override
    public void updateOwnVesselMarker(Vessel vessel) {
        if (vessel == null) return;

        // NaN or infinite coordinates are ignored and leave the previous marker and path
        // untouched.
        if (Double.isNaN(vessel.getLatitude()) || Double.isNaN(vessel.getLongitude()) ||
                Double.isInfinite(vessel.getLatitude()) || Double.isInfinite(vessel.getLongitude())) {
            return;
        }

        // The own marker is never moved in place. The old wrapper is removed and replaced by one
        // built from the given vessel.
        if (ownVesselMarker != null) {
            ownVesselMarker.remove();
        }

        ownVesselMarker = new YandexMarkerWrapper(context, mapObjects, mapView, vessel, "own_vessel", settingsManager);

        if (markerClickListener != null) {
            // The lambda re-checks the field because the listener can be replaced or cleared after
            // this marker is built. It reports the vessel captured here.
            ownVesselMarker.setClickListener(() -> {
                if (markerClickListener != null) {
                    markerClickListener.onOwnVesselClick(vessel);
                }
            });
        }

        // Called even when tracking is off, because updateOwnVesselPath makes that check itself.
        updateOwnVesselPath(vessel);
    }

        @Override
    public void updateAISVesselMarker(AISVessel vessel) {
        // MMSI is the cache key, so a vessel without one is skipped entirely.
        if (vessel == null || vessel.getMmsi() == null) return;

        if (Double.isNaN(vessel.getLatitude()) || Double.isNaN(vessel.getLongitude()) ||
                Double.isInfinite(vessel.getLatitude()) || Double.isInfinite(vessel.getLongitude())) {
            return;
        }

        String mmsi = vessel.getMmsi();

        YandexMarkerWrapper existingMarker = markerCache.get(mmsi);

        // Removing before creating keeps at most one marker per MMSI on the map. The put below
        // then overwrites the cache entry.
        if (existingMarker != null) {
            existingMarker.remove();
        }

        YandexMarkerWrapper newMarker = new YandexMarkerWrapper(context, mapObjects, mapView, vessel, mmsi, settingsManager);

        markerCache.put(mmsi, newMarker);

        if (markerClickListener != null) {
            newMarker.setClickListener(() -> {
                if (markerClickListener != null) {
                    markerClickListener.onAISVesselClick(vessel);
                }
            });
        }

        // Every call, including the rebuilds done by the refresh and restore passes, feeds the
        // current position to the vessel's tracker.
        updateAISVesselPath(vessel);
    }

        @Override
    public void removeAISVesselMarker(String mmsi) {
        // Marker and path are dropped together. An unknown MMSI is a no-op for both.
        YandexMarkerWrapper marker = markerCache.remove(mmsi);
        if (marker != null) {
            marker.remove();
        }

        VesselPathTracker pathTracker = pathTrackers.remove(mmsi);
        if (pathTracker != null) {
            pathTracker.remove();
        }
    }

    @Override
    public void clearAISVesselMarkers() {
        // The own vessel marker and its path survive this clear.
        for (YandexMarkerWrapper marker : markerCache.values()) {
            marker.remove();
        }
        markerCache.clear();

        for (VesselPathTracker tracker : pathTrackers.values()) {
            tracker.remove();
        }
        pathTrackers.clear();

    }

    @Override
    public void setMarkerClickListener(MapInterface.MarkerClickListener listener) {
        // New markers pick up the listener when created. The loops below rewire existing markers,
        // skipping invalid ones, which get wired when rebuilt.
        this.markerClickListener = listener;

        if (ownVesselMarker != null && ownVesselMarker.isValid()) {
            ownVesselMarker.setClickListener(() -> {
                // Unlike the creation-time lambda, this one reads the vessel from the wrapper at
                // click time.
                if (markerClickListener != null && ownVesselMarker.getVessel() != null) {
                    markerClickListener.onOwnVesselClick(ownVesselMarker.getVessel());
                }
            });
        }

        for (YandexMarkerWrapper marker : markerCache.values()) {
            if (marker.isValid()) {
                marker.setClickListener(() -> {
                    if (markerClickListener != null && marker.getAISVessel() != null) {
                        markerClickListener.onAISVesselClick(marker.getAISVessel());
                    }
                });
            }
        }
    }

        @Override
    public void refreshAllMarkers() {
        // Without a map collection or view no marker can be rebuilt, so the pass does nothing.
        if (mapObjects == null || mapView == null) {
            return;
        }

        if (ownVesselMarker != null) {
            Vessel ownVessel = ownVesselMarker.getVessel();
            if (ownVessel != null) {
                ownVesselMarker.remove();
                updateOwnVesselMarker(ownVessel);
            }
        }

        // Vessels are collected and the cache is cleared before rebuilding, so each MMSI is
        // rebuilt once from its last AISVessel. Wrappers without a vessel are dropped by the
        // clear.
        Map<String, AISVessel> vesselsToRecreate = new HashMap<>();
        for (Map.Entry<String, YandexMarkerWrapper> entry : markerCache.entrySet()) {
            YandexMarkerWrapper marker = entry.getValue();
            AISVessel vessel = marker.getAISVessel();
            if (vessel != null) {
                // A failing remove is swallowed, so one broken map object does not stop the others
                // from being rebuilt.
                try {
                    marker.remove();
                } catch (RuntimeException e) {

                }
                vesselsToRecreate.put(entry.getKey(), vessel);
            }
        }

        markerCache.clear();

        for (Map.Entry<String, AISVessel> entry : vesselsToRecreate.entrySet()) {
            // If recreating one vessel throws, it is left out of the cache and the loop moves on.
            try {
                updateAISVesselMarker(entry.getValue());
            } catch (RuntimeException e) {
            }
        }
    }

        @Override
    public void checkAndRestoreMarkers() {
        // Only invalid markers are rebuilt here. Unlike refreshAllMarkers, valid ones are left
        // alone.
        if (ownVesselMarker != null && !ownVesselMarker.isValid()) {
            Vessel vessel = ownVesselMarker.getVessel();
            if (vessel != null) {
                ownVesselMarker.remove();
                updateOwnVesselMarker(vessel);
            }
        }

        Set<String> toRemove = new HashSet<>();
        for (Map.Entry<String, YandexMarkerWrapper> entry : markerCache.entrySet()) {
            YandexMarkerWrapper marker = entry.getValue();
            if (!marker.isValid()) {
                AISVessel vessel = marker.getAISVessel();
                if (vessel != null) {
                    marker.remove();

                    // Replaces the cache entry with a freshly created marker
                    updateAISVesselMarker(vessel);
                } else {
                    // Invalid markers with no vessel to rebuild from are dropped from the cache
                    // after the loop.
                    toRemove.add(entry.getKey());
                }
            }
        }

        for (String mmsi : toRemove) {
            markerCache.remove(mmsi);
        }
    }

    @Override
    public int getActiveMarkerCount() {
        // Counts only wrappers whose isValid is true. For example, a valid own marker plus three
        // cached markers, one of them invalid, gives 3.
        int count = 0;
        if (ownVesselMarker != null && ownVesselMarker.isValid()) {
            count++;
        }
        for (YandexMarkerWrapper marker : markerCache.values()) {
            if (marker.isValid()) {
                count++;
            }
        }
        return count;
    }

        private void startPeriodicCleanup() {
        cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                cleanupExpiredMarkers();

                // Rescheduling after the work means each sweep starts 10 s after the previous one
                // ends, not on a fixed grid.
                cleanupHandler.postDelayed(this, CLEANUP_INTERVAL);
            }
        };
        cleanupHandler.post(cleanupRunnable);
    }

    private void stopPeriodicCleanup() {
        if (cleanupRunnable != null) {
            // removeCallbacks drops the pending post, and nulling the field makes a repeated stop
            // harmless.
            cleanupHandler.removeCallbacks(cleanupRunnable);
            cleanupRunnable = null;
        }
    }

        private void startPeriodicRefresh() {
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the restore step is wrapped here. refreshAllMarkers guards its own
                // per-marker remove and recreate steps.
                refreshAllMarkers();

                try {
                    checkAndRestoreMarkers();
                } catch (Exception e) {
                    Log.e(TAG, "Ошибка при периодическом обновлении маркеров: " + e.getMessage(), e);
                }

                refreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        refreshHandler.post(refreshRunnable);
    }

    private void stopPeriodicRefresh() {
        if (refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
    }

        private void cleanupExpiredMarkers() {
        Set<String> toRemove = new HashSet<>();

        // Keys are gathered during the loop and removed afterwards. Expiry, validity and removal
        // decisions come from the wrapper itself.
        for (Map.Entry<String, YandexMarkerWrapper> entry : markerCache.entrySet()) {
            YandexMarkerWrapper marker = entry.getValue();

            if (marker.isExpired() || !marker.isValid() || marker.shouldBeRemoved()) {
                marker.remove();
                toRemove.add(entry.getKey());
            }
        }

        for (String mmsi : toRemove) {
            markerCache.remove(mmsi);

            // Paths go with their markers, so a dropped vessel leaves no line behind.
            VesselPathTracker pathTracker = pathTrackers.remove(mmsi);
            if (pathTracker != null) {
                pathTracker.remove();
            }
        }

        // The own marker is discarded on expiry or invalidity but not rebuilt. The next
        // updateOwnVesselMarker creates it again.
        if (ownVesselMarker != null && (ownVesselMarker.isExpired() || !ownVesselMarker.isValid())) {
            ownVesselMarker.remove();
            ownVesselMarker = null;
            if (ownVesselPathTracker != null) {
                ownVesselPathTracker.remove();
                ownVesselPathTracker = null;
            }
        }
    }

        /**
         * Works like refreshAllMarkers but without its map null check or error guards. It also
         * removes every AIS tracker, so those tracks restart from the rebuilt positions while the
         * own vessel path is kept.
         */
        public void forceRefreshAllMarkers() {
        if (ownVesselMarker != null) {
            Vessel vessel = ownVesselMarker.getVessel();
            if (vessel != null) {
                ownVesselMarker.remove();
                updateOwnVesselMarker(vessel);
            }
        }

        Map<String, AISVessel> vesselsToRecreate = new HashMap<>();
        for (Map.Entry<String, YandexMarkerWrapper> entry : markerCache.entrySet()) {
            YandexMarkerWrapper marker = entry.getValue();
            AISVessel vessel = marker.getAISVessel();
            if (vessel != null) {
                marker.remove();
                vesselsToRecreate.put(entry.getKey(), vessel);
            }
        }

        markerCache.clear();

        for (VesselPathTracker tracker : pathTrackers.values()) {
            tracker.remove();
        }
        pathTrackers.clear();

        for (Map.Entry<String, AISVessel> entry : vesselsToRecreate.entrySet()) {
            updateAISVesselMarker(entry.getValue());
        }
    }

    @Override
    public void setPathTrackingEnabled(boolean enabled) {
        // The flag gates new trackers and updates. Existing trackers are told through setEnabled,
        // and the choice is saved to settings.
        this.pathTrackingEnabled = enabled;

        if (settingsManager != null) {
            settingsManager.setPathTrackingEnabled(enabled);
        }

        if (ownVesselPathTracker != null) {
            ownVesselPathTracker.setEnabled(enabled);
        }

        for (VesselPathTracker tracker : pathTrackers.values()) {
            tracker.setEnabled(enabled);
        }
    }

    @Override
    public void clearVesselPath(String mmsi) {
        // Clears the line but keeps the tracker, so the path restarts on the next update. Only AIS
        // trackers are searched.
        VesselPathTracker tracker = pathTrackers.get(mmsi);
        if (tracker != null) {
            tracker.clearPath();
        }
    }

        @Override
    public void clearAllPaths() {
        if (ownVesselPathTracker != null) {
            ownVesselPathTracker.clearPath();
        }

        for (VesselPathTracker tracker : pathTrackers.values()) {
            tracker.clearPath();
        }
    }

    @Override
    public void updatePathSettings(int pathColor, int predictionColor, float pathWidth, float predictionWidth) {
        // Values are saved first because trackers created later read their colors and widths from
        // settings.
        if (settingsManager != null) {
            settingsManager.setPathColor(pathColor);
            settingsManager.setPredictionColor(predictionColor);
            settingsManager.setPathWidth(pathWidth);
            settingsManager.setPredictionWidth(predictionWidth);
        }

        if (ownVesselPathTracker != null) {
            ownVesselPathTracker.setPathColor(pathColor);
            ownVesselPathTracker.setPredictionColor(predictionColor);
            ownVesselPathTracker.setLineWidth(pathWidth, predictionWidth);
        }

        for (VesselPathTracker tracker : pathTrackers.values()) {
            tracker.setPathColor(pathColor);
            tracker.setPredictionColor(predictionColor);
            tracker.setLineWidth(pathWidth, predictionWidth);
        }
    }

    private void updateOwnVesselPath(Vessel vessel) {
        if (!pathTrackingEnabled || vessel == null) {
            return;
        }

        // A stationary own vessel adds no points, and its tracker is not created until the vessel
        // first moves.
        if (!isVesselMoving(vessel)) {
            return;
        }

        if (ownVesselPathTracker == null) {
            ownVesselPathTracker = new VesselPathTracker("own_vessel", mapObjects);
            if (settingsManager != null) {
                ownVesselPathTracker.setPathColor(settingsManager.getPathColor());
                ownVesselPathTracker.setPredictionColor(settingsManager.getPredictionColor());
                ownVesselPathTracker.setLineWidth(settingsManager.getPathWidth(), settingsManager.getPredictionWidth());
            }
        }

        ownVesselPathTracker.updatePosition(
                vessel.getLatitude(),
                vessel.getLongitude(),
                vessel.getSpeed(),
                vessel.getCourse()
        );
    }

    private void updateAISVesselPath(AISVessel vessel) {
        if (!pathTrackingEnabled || vessel == null || vessel.getMmsi() == null) {
            return;
        }

        // Anchored, moored, not-under-command or slow vessels add no points and get no tracker.
        if (!isAISVesselMoving(vessel)) {
            return;
        }

        String mmsi = vessel.getMmsi();
        VesselPathTracker tracker = pathTrackers.get(mmsi);

        if (tracker == null) {
            tracker = new VesselPathTracker(mmsi, mapObjects);
            if (settingsManager != null) {
                tracker.setPathColor(settingsManager.getPathColor());
                tracker.setPredictionColor(settingsManager.getPredictionColor());
                tracker.setLineWidth(settingsManager.getPathWidth(), settingsManager.getPredictionWidth());
            }
            pathTrackers.put(mmsi, tracker);
        }

        // The tracker gets the AIS heading when it is usable, otherwise the course, both
        // normalized into 0 to 360.
        double displayCourse = getAISDisplayCourse(vessel);

        tracker.updatePosition(
                vessel.getLatitude(),
                vessel.getLongitude(),
                vessel.getSpeed(),
                displayCourse
        );
    }

    private boolean isVesselMoving(Vessel vessel) {
        if (vessel == null) return false;

        // A speed of exactly 0.5 counts as stationary, since only strictly greater values count as
        // moving.
        return vessel.getSpeed() > 0.5;
    }

        private boolean isAISVesselMoving(AISVessel vessel) {
        if (vessel == null) return false;

        String navStatus = vessel.getNavigationalStatus();
        if (navStatus != null) {
            // Matching is a case-insensitive substring test, so "Moored" or "At anchor" anywhere
            // in the status both count.
            String status = navStatus.toLowerCase();
            if (status.contains("at anchor") || status.contains("moored") || status.contains("not under command")) {
                return false;
            }
        }

        return vessel.getSpeed() > 0.5;
    }

        private double getAISDisplayCourse(AISVessel vessel) {
        try {
            double heading = vessel.getHeading();

            if (isValidHeading(heading)) {
                return normalizeCourse(heading);
            } else {
                return normalizeCourse(vessel.getCourse());
            }
        } catch (Exception e) {
            // Any exception from the getters falls back to a course of 0.0.
            return 0.0;
        }
    }

    private boolean isValidHeading(double heading) {
        if (Double.isNaN(heading) || Double.isInfinite(heading)) {
            return false;
        }

        // 511 means "heading not available" in AIS
        int headingInt = (int) Math.round(heading);
        if (headingInt == 511) {
            return false;
        }

        return headingInt >= 0 && headingInt <= 359;
    }

    private double normalizeCourse(double course) {
        if (Double.isNaN(course) || Double.isInfinite(course)) {
            return 0.0;
        }

        // Java's % keeps the sign of the dividend. So -30 stays -30 and is shifted to 330, 725
        // gives 5, and 360 gives 0.
        double normalized = course % 360.0;
        if (normalized < 0) {
            normalized += 360.0;
        }

        return normalized;
    }
}
