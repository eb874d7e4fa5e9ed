package com.alvenex.aismap.models;

import com.alvenex.aismap.utils.GeoUtils;

import java.util.Locale;

/**
 * Точка пути судна (неизменяемая). Аргументы конструктора: сначала долгота, потом широта.
 */
public class VesselPathPoint {

    private final double longitude;
    private final double latitude;
    private final float speed; // узлы
    private final long timestamp; // epoch ms

    public VesselPathPoint(double longitude, double latitude, float speed) {
        this(longitude, latitude, speed, System.currentTimeMillis());
    }

    public VesselPathPoint(double longitude, double latitude, float speed, long timestamp) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
        this.timestamp = timestamp;
    }

    public double getLongitude() { return longitude; }

    public double getLatitude() { return latitude; }

    public float getSpeed() { return speed; }

    public long getTimestamp() { return timestamp; }

    /**
     * Расстояние до другой точки в метрах
     */
    public double distanceTo(VesselPathPoint other) {
        return GeoUtils.calculateDistance(latitude, longitude, other.latitude, other.longitude);
    }

    /**
     * Разница во времени до другой точки в секундах
     */
    public long timeDifferenceSeconds(VesselPathPoint other) {
        // Negative when the other point is older, so such a point fails a minimum-interval check.
        return (other.timestamp - this.timestamp) / 1000;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "(%.6f, %.6f, %.1f kn)", latitude, longitude, speed);
    }
}
