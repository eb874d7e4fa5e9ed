/*
 * Keeps a bounded, time- and distance-filtered history of one vessel's positions and draws it on a
 * map collection as a polyline, plus a short straight segment projecting where the vessel will be
 * one minute ahead. Each accepted updatePosition call appends a PathPoint, trims the queue, then
 * updatePathDisplay removes both old lines and redraws them, ending with createPredictionLine. Any
 * RuntimeException from adding or removing map objects turns isEnabled off, after which updates
 * are ignored until setEnabled(true). The setters change stored colours and widths and apply them
 * at once to lines already drawn.
 */
package com.alvenex.aismap.maps;

import android.util.Log;

import com.alvenex.aismap.utils.GeoUtils;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PolylineMapObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VesselPathTracker {
    private static final String TAG = "VesselPathTracker";
    /**
     * Upper bound on stored points; once exceeded, the oldest points are dropped first.
     */
    private static final int MAX_PATH_POINTS = 100;
    /**
     * Milliseconds that must pass since the last accepted point; because lastUpdateTime starts at
     * 0, the first call always passes this check.
     */
    private static final long MIN_TIME_BETWEEN_POINTS = 1000L;
    /**
     * Compared directly with the value GeoUtils.calculateDistance returns for the previous and new
     * positions.
     */
    private static final double MIN_DISTANCE_BETWEEN_POINTS = 10;
    
    private String vesselId;
    private ConcurrentLinkedQueue<PathPoint> pathHistory;
    private PolylineMapObject pathLine;
    private PolylineMapObject predictionLine;
    private MapObjectCollection mapObjects;
    /**
     * ARGB colour ints: opaque cyan for the history line, opaque yellow for the prediction
     * segment.
     */
    private int pathColor = 0xFF00FFFF;
    private int predictionColor = 0xFFFFFF00;
    private float pathWidth = 3.0f;
    private float predictionWidth = 2.0f;
    /**
     * Advanced only when a point is accepted, so rejected calls do not restart the throttle;
     * clearPath leaves it unchanged.
     */
    private long lastUpdateTime;
    /**
     * Null before the first point and after clearPath, which makes shouldAddPoint skip the
     * distance check.
     */
    private Point lastPosition;
    private boolean isEnabled = true;
    
    /**
     * Immutable snapshot of one accepted fix; only the newest point's speed and course are read,
     * by createPredictionLine.
     */
    private static class PathPoint {
        public final Point position;
        public final long timestamp;
        public final double speed;
        public final double course;
        
        public PathPoint(Point position, long timestamp, double speed, double course) {
            this.position = position;
            this.timestamp = timestamp;
            this.speed = speed;
            this.course = course;
        }
    }
    
    public VesselPathTracker(String vesselId, MapObjectCollection mapObjects) {
        this.vesselId = vesselId;
        this.mapObjects = mapObjects;
        this.pathHistory = new ConcurrentLinkedQueue<>();
        this.lastUpdateTime = 0;
        
        Log.d(TAG, "Created VesselPathTracker for vessel: " + vesselId + ", mapObjects: " + (mapObjects != null ? "not null" : "null"));
    }
    
    /**
     * Drops the fix when disabled or filtered out; otherwise stores it and rebuilds both map
     * lines.
     */
    public void updatePosition(double latitude, double longitude, double speed, double course) {
        if (!isEnabled) {
            Log.d(TAG, "VesselPathTracker disabled for vessel: " + vesselId);
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        Point newPosition = new Point(latitude, longitude);
        Log.d(TAG, "updatePosition called for vessel: " + vesselId + ", lat: " + latitude + ", lon: " + longitude + ", speed: " + speed + ", course: " + course);
        if (shouldAddPoint(newPosition, currentTime)) {
            PathPoint newPoint = new PathPoint(newPosition, currentTime, speed, course);
            pathHistory.offer(newPoint);
            
            // With 100 points stored, the 101st offer makes size 101 and one poll removes the
            // oldest, keeping the newest 100.
            while (pathHistory.size() > MAX_PATH_POINTS) {
                pathHistory.poll();
            }
            
            lastPosition = newPosition;
            lastUpdateTime = currentTime;
            
            Log.d(TAG, "Added new point to path for vessel: " + vesselId + ", total points: " + pathHistory.size());
            updatePathDisplay();
        } else {
            Log.d(TAG, "Point not added for vessel: " + vesselId + " (time or distance filter)");
        }
    }
    
    /**
     * Example: a fix 800 ms after the last accepted one is rejected whatever its distance; a fix
     * 1500 ms later is rejected only if it lies closer than the distance threshold.
     */
    private boolean shouldAddPoint(Point newPosition, long currentTime) {
        if (currentTime - lastUpdateTime < MIN_TIME_BETWEEN_POINTS) {
            return false;
        }
        
        if (lastPosition != null) {
            double distance = calculateDistance(lastPosition, newPosition);
            if (distance < MIN_DISTANCE_BETWEEN_POINTS) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Rebuilds from scratch on every call, so at most one path line and one prediction line are on
     * the map at a time.
     */
    private void updatePathDisplay() {
        Log.d(TAG, "updatePathDisplay called for vessel: " + vesselId);
        
        if (pathHistory.isEmpty()) {
            Log.d(TAG, "Path history is empty for vessel: " + vesselId);
            return;
        }
        
        if (mapObjects == null) {
            Log.d(TAG, "MapObjects is null for vessel: " + vesselId);
            return;
        }
        
        List<Point> pathPoints = new ArrayList<>();
        for (PathPoint point : pathHistory) {
            pathPoints.add(point.position);
        }
        
        Log.d(TAG, "Creating path line with " + pathPoints.size() + " points for vessel: " + vesselId);
        
        // Безопасное удаление старых линий
        try {
            // Old lines are removed before new ones are added; if removal throws, tracking is
            // disabled and nothing new is drawn.
            if (pathLine != null) {
                Log.d(TAG, "Removing old path line for vessel: " + vesselId);
                mapObjects.remove(pathLine);
                pathLine = null;
            }
            if (predictionLine != null) {
                Log.d(TAG, "Removing old prediction line for vessel: " + vesselId);
                mapObjects.remove(predictionLine);
                predictionLine = null;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Error removing old lines for vessel: " + vesselId, e);
            // Отключаем отслеживание пути при ошибке
            isEnabled = false;
            return;
        }
        
        // With a single point there is no path line, but the prediction segment is still attempted
        // below.
        if (pathPoints.size() > 1) {
            try {
                Log.d(TAG, "Adding new path line for vessel: " + vesselId);
                pathLine = mapObjects.addPolyline(new Polyline(pathPoints));
                
                if (pathLine != null) {
                    pathLine.setStrokeColor(pathColor);
                    pathLine.setStrokeWidth(pathWidth);
                    Log.d(TAG, "Path line created successfully for vessel: " + vesselId + ", color: " + Integer.toHexString(pathColor) + ", width: " + pathWidth);
                } else {
                    Log.e(TAG, "Failed to create path line for vessel: " + vesselId);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Error creating path line for vessel: " + vesselId, e);
                // Отключаем отслеживание пути при ошибке
                isEnabled = false;
                return;
            }
        } else {
            Log.d(TAG, "Not enough points for path line for vessel: " + vesselId + " (need at least 2, have " + pathPoints.size() + ")");
        }
        
        createPredictionLine();
    }
    
    private void createPredictionLine() {
        Log.d(TAG, "createPredictionLine called for vessel: " + vesselId);
        
        if (pathHistory.isEmpty()) {
            Log.d(TAG, "Path history is empty for prediction line for vessel: " + vesselId);
            return;
        }
        
        if (mapObjects == null) {
            Log.d(TAG, "MapObjects is null for prediction line for vessel: " + vesselId);
            return;
        }
        
        // ConcurrentLinkedQueue has no direct access to its tail, so the whole queue is walked to
        // reach the newest point.
        PathPoint lastPoint = null;
        for (PathPoint point : pathHistory) {
            lastPoint = point;
        }
        
        // With zero or negative speed no prediction is drawn, and the earlier one was already
        // removed in updatePathDisplay.
        if (lastPoint == null || lastPoint.speed <= 0) {
            Log.d(TAG, "Cannot create prediction line for vessel: " + vesselId + " (lastPoint: " + (lastPoint != null ? "not null" : "null") + ", speed: " + (lastPoint != null ? lastPoint.speed : "N/A") + ")");
            return;
        }
        
        double predictionTimeMinutes = 1.0;
        // Speed is multiplied by 60 seconds and used against an earth radius in metres, so it is
        // treated as metres per second; speed 5 gives 300 m.
        double predictionDistance = lastPoint.speed * predictionTimeMinutes * 60;
        
        Log.d(TAG, "Creating prediction line for vessel: " + vesselId + ", speed: " + lastPoint.speed + ", course: " + lastPoint.course + ", prediction distance: " + predictionDistance + "m");
        
        double courseRad = Math.toRadians(lastPoint.course);
        double earthRadius = 6371000; // метры
        
        double lat1 = Math.toRadians(lastPoint.position.getLatitude());
        double lon1 = Math.toRadians(lastPoint.position.getLongitude());
        
        // Great-circle destination on a sphere: course 0 moves north and 90 moves east. Example at
        // the equator heading north for 300 m gives an angular distance of 300/6371000 ≈ 4.71e-5
        // rad, so the latitude rises by about 0.0027 degrees.
        double lat2 = Math.asin(
            Math.sin(lat1) * Math.cos(predictionDistance / earthRadius) +
            Math.cos(lat1) * Math.sin(predictionDistance / earthRadius) * Math.cos(courseRad)
        );
        
        double lon2 = lon1 + Math.atan2(
            Math.sin(courseRad) * Math.sin(predictionDistance / earthRadius) * Math.cos(lat1),
            Math.cos(predictionDistance / earthRadius) - Math.sin(lat1) * Math.sin(lat2)
        );
        
        // The segment runs from the newest recorded position to the projected point.
        Point predictionPoint = new Point(Math.toDegrees(lat2), Math.toDegrees(lon2));
        
        List<Point> predictionPoints = new ArrayList<>();
        predictionPoints.add(lastPoint.position);
        predictionPoints.add(predictionPoint);
        
        try {
            Log.d(TAG, "Adding prediction line for vessel: " + vesselId);
            predictionLine = mapObjects.addPolyline(new Polyline(predictionPoints));
            
            if (predictionLine != null) {
                predictionLine.setStrokeColor(predictionColor);
                predictionLine.setStrokeWidth(predictionWidth);
                Log.d(TAG, "Prediction line created successfully for vessel: " + vesselId + ", color: " + Integer.toHexString(predictionColor) + ", width: " + predictionWidth);
            } else {
                Log.e(TAG, "Failed to create prediction line for vessel: " + vesselId);
            }
        } catch (RuntimeException e) {
            // A failure here disables tracking but leaves the path line already drawn on the map.
            Log.e(TAG, "Error creating prediction line for vessel: " + vesselId, e);
            // Отключаем отслеживание пути при ошибке
            isEnabled = false;
        }
    }
    
    private double calculateDistance(Point point1, Point point2) {
        return GeoUtils.calculateDistance(
            point1.getLatitude(), point1.getLongitude(),
            point2.getLatitude(), point2.getLongitude()
        );
    }
    
    /**
     * Removal errors are swallowed so the history is always emptied; isEnabled and lastUpdateTime
     * are left as they are.
     */
    public void clearPath() {
        try {
            if (pathLine != null && mapObjects != null) {
                mapObjects.remove(pathLine);
                pathLine = null;
            }
            if (predictionLine != null && mapObjects != null) {
                mapObjects.remove(predictionLine);
                predictionLine = null;
            }
        } catch (RuntimeException e) {
            // Игнорируем ошибки при удалении
        }
        pathHistory.clear();
        lastPosition = null;
    }
    
    /**
     * Same effect as clearPath, so the tracker can still take new points afterwards.
     */
    public void remove() {
        clearPath();
    }
    
    /**
     * Disabling erases the lines and history; re-enabling draws nothing until the next accepted
     * point.
     */
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
        if (!enabled) {
            clearPath();
        }
    }
    
    /**
     * Stored for future lines and applied to the current path line if one exists.
     */
    public void setPathColor(int color) {
        this.pathColor = color;
        if (pathLine != null) {
            pathLine.setStrokeColor(color);
        }
    }
    
    public void setPredictionColor(int color) {
        this.predictionColor = color;
        if (predictionLine != null) {
            predictionLine.setStrokeColor(color);
        }
    }
    
    public void setLineWidth(float pathWidth, float predictionWidth) {
        this.pathWidth = pathWidth;
        this.predictionWidth = predictionWidth;
        if (pathLine != null) {
            pathLine.setStrokeWidth(pathWidth);
        }
        if (predictionLine != null) {
            predictionLine.setStrokeWidth(predictionWidth);
        }
    }
    
    /**
     * False once disabled, including after a map error, or while no point has been accepted.
     */
    public boolean isActive() {
        return isEnabled && !pathHistory.isEmpty();
    }
    
    public int getPathPointCount() {
        return pathHistory.size();
    }
}
