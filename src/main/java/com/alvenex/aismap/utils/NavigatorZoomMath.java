package com.alvenex.aismap.utils;

/**
 * Pure zoom / speed / bearing curves for navigator mode.
 */
public final class NavigatorZoomMath {

    private NavigatorZoomMath() {}

    /**
     * Linear mapping from {@code zoomAtZeroSpeed} to {@code zoomAtMaxSpeed} over
     * {@code 0 .. maxSpeedKnots} (saturating when speed exceeds max).
     *
     * @param maxSpeedKnots must be &gt; 0; if ≤ 0, returns {@code clampZoom(zoomAtZeroSpeed)}.
     */
    public static float zoomForSpeed(double speedKnots, float zoomAtZeroSpeed, float zoomAtMaxSpeed,
                                     float maxSpeedKnots) {
        float z0 = clampZoom(zoomAtZeroSpeed);
        float zMax = clampZoom(zoomAtMaxSpeed);
        // Guards the division below against zero and negative limits.
        if (maxSpeedKnots <= 0) {
            return z0;
        }
        double s = speedKnots;
        // Negative or non-finite speed counts as stationary, so a bad reading yields the
        // zero-speed zoom.
        if (s < 0 || Double.isNaN(s) || Double.isInfinite(s)) {
            s = 0;
        }
        // Example: 15 kn with a max of 30 gives t = 0.5, so a zoom range of 16 to 12 returns 14.
        // Speeds above the max stay at zMax.
        double t = Math.min(1.0, s / maxSpeedKnots);
        return (float) (z0 + (zMax - z0) * t);
    }

    /**
     * Clamp zoom to the range [2, 20] and treat non-finite as {@code 14f}.
     */
    public static float clampZoom(float zoom) {
        if (Float.isNaN(zoom) || Float.isInfinite(zoom)) {
            return 14f;
        }
        if (zoom < 2f) {
            return 2f;
        }
        if (zoom > 20f) {
            return 20f;
        }
        return zoom;
    }

    public static double lerp(double a, double b, double t) {
        return a + t * (b - a);
    }

    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    /**
     * Cubic ease-out for frame-based animation fraction (f in [0,1]).
     */
    public static float easeOutCubic(float f) {
        if (f <= 0f) {
            return 0f;
        }
        if (f >= 1f) {
            return 1f;
        }
        float t = 1f - f;
        return 1f - t * t * t;
    }

    /**
     * Shortest-arc bearing interpolation in degrees, result in [0, 360).
     */
    public static float lerpBearing(float aFrom, float aTo, float f) {
        if (f <= 0f) {
            return normalizeBearing360(aFrom);
        }
        if (f >= 1f) {
            return normalizeBearing360(aTo);
        }
        float from = normalizeBearing360(aFrom);
        float to = normalizeBearing360(aTo);
        // Delta is folded into [-180, 180] so the turn takes the short way: 350 to 10 gives +20,
        // not -340.
        float delta = to - from;
        if (delta > 180f) {
            delta -= 360f;
        }
        if (delta < -180f) {
            delta += 360f;
        }
        return normalizeBearing360(from + delta * f);
    }

    public static float normalizeBearing360(float deg) {
        // Java % keeps the sign of the dividend, so -30 % 360 is -30 and needs the +360 to become
        // 330.
        float x = deg % 360f;
        if (x < 0f) {
            x += 360f;
        }
        return x;
    }
}
