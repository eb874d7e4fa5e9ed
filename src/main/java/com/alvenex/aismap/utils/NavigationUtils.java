package com.alvenex.aismap.utils;

/**
 * Navigation calculation utility class for AIS data
 * Uses the centralized GeoUtils class for all geographic calculations
 */
public class NavigationUtils {

    /**
     * Calculate distance between two points
     * @return distance in meters, or -1 if invalid coordinates
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // -1 is a sentinel, not a distance; callers must test for it before formatting or
        // comparing.
        if (!GeoUtils.isValidCoordinates(lat1, lon1) || !GeoUtils.isValidCoordinates(lat2, lon2)) {
            return -1;
        }
        return GeoUtils.calculateDistance(lat1, lon1, lat2, lon2);
    }

    /**
     * Calculate initial bearing from point 1 to point 2
     * @return bearing in degrees, or -1 if invalid coordinates
     */
    public static double calculateBearing(double lat1, double lon1, double lat2, double lon2) {
        // -1 marks invalid input; check for it before using the result as an angle, since wrapping
        // it into a circle would read as 359 degrees.
        if (!GeoUtils.isValidCoordinates(lat1, lon1) || !GeoUtils.isValidCoordinates(lat2, lon2)) {
            return -1;
        }
        return GeoUtils.calculateBearing(lat1, lon1, lat2, lon2);
    }

    /**
     * Calculate relative bearing (angle from our bow)
     * @param ourCourse Our current course
     * @param targetBearing Absolute bearing to target
     * @return Relative bearing
     */
    public static double calculateRelativeBearing(double ourCourse, double targetBearing) {
        // There is no coordinate check here; the inputs are already angles and pass straight to
        // GeoUtils.
        return GeoUtils.calculateRelativeBearing(ourCourse, targetBearing);
    }

    /**
     * Format distance for display
     */
    public static String formatDistance(double distanceMeters) {
        return GeoUtils.formatDistance(distanceMeters);
    }

    /**
     * Format angle for display
     */
    public static String formatRelativeBearing(double relativeBearing) {
        return GeoUtils.formatRelativeBearing(relativeBearing);
    }
}
