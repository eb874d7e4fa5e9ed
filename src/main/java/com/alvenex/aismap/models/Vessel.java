package com.alvenex.aismap.models;

import java.time.LocalDateTime;

/**
 * Модель данных собственного судна (GPS / NMEA / AIS Hub)
 */
public class Vessel {

    // Идентификация (заполняется только из AIS Hub)
    private String mmsi;
    private String vesselName;
    private String callSign;

    private double latitude;
    private double longitude;
    private double course; // COG, градусы; 0 = неизвестно
    private double speed; // SOG, узлы
    /**
     * Only the hub sets it. NaN means unknown, so the CPA code falls back to the course.
     */
    private double heading;
    private double altitude; // метры
    private float magneticCompass; // азимут по датчику устройства, градусы

    // Качество GPS
    private float accuracy; // горизонтальная точность, метры; <= 0 = нет данных
    private long fixTime; // epoch ms
    private String fixTimeNmea; // hhmmss.ss из RMC
    private String fixQuality;
    private int satellites; // в зоне видимости
    private int activeSatellites; // используются в решении
    private double pdop;
    private double hdop;
    private double vdop;

    private LocalDateTime lastUpdate;

    public Vessel() {
        this.heading = Double.NaN;
        this.lastUpdate = LocalDateTime.now();
    }

    // Геттеры и сеттеры
    public void setMmsi(String mmsi) { this.mmsi = mmsi; }

    public void setVesselName(String vesselName) { this.vesselName = vesselName; }

    public void setCallSign(String callSign) { this.callSign = callSign; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getCourse() { return course; }
    public void setCourse(double course) { this.course = course; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    public double getHeading() { return heading; }
    public void setHeading(double heading) { this.heading = heading; }

    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }

    public float getMagneticCompass() { return magneticCompass; }
    public void setMagneticCompass(float magneticCompass) { this.magneticCompass = magneticCompass; }

    public float getAccuracy() { return accuracy; }
    public void setAccuracy(float accuracy) { this.accuracy = accuracy; }

    public long getFixTime() { return fixTime; }
    public void setFixTime(long fixTime) { this.fixTime = fixTime; }

    public String getFixTimeNmea() { return fixTimeNmea; }
    public void setFixTimeNmea(String fixTimeNmea) { this.fixTimeNmea = fixTimeNmea; }

    public String getFixQuality() { return fixQuality; }
    public void setFixQuality(String fixQuality) { this.fixQuality = fixQuality; }

    public int getSatellites() { return satellites; }
    public void setSatellites(int satellites) { this.satellites = satellites; }

    public int getActiveSatellites() { return activeSatellites; }
    public void setActiveSatellites(int activeSatellites) { this.activeSatellites = activeSatellites; }

    public double getPdop() { return pdop; }
    public void setPdop(double pdop) { this.pdop = pdop; }

    public double getHdop() { return hdop; }
    public void setHdop(double hdop) { this.hdop = hdop; }

    public double getVdop() { return vdop; }
    public void setVdop(double vdop) { this.vdop = vdop; }

    public void setLastUpdate(LocalDateTime lastUpdate) { this.lastUpdate = lastUpdate; }

    /**
     * Обновляет информацию о качестве GPS
     */
    public void updateGPSQuality(int satellites, int activeSatellites, double pdop, double hdop, double vdop, float accuracy) {
        // DOPs are stored as given (-1 = unknown). The fix quality is left as the caller set it.
        this.satellites = satellites;
        this.activeSatellites = activeSatellites;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
        this.accuracy = accuracy;
    }

    /**
     * Возвращает описание качества GPS, null если данных нет
     */
    public String getGPSQualityDescription() {
        // Computed from the current fields. The bands match the accuracy colours of
        // CoordinatesDockWidget: 5 m or less is good, up to 20 m is fair, more is poor.
        if ("NO_FIX".equals(fixQuality)) return "Нет фикса";
        if (accuracy <= 0) return null;
        if (accuracy <= 5.0f) return "Хорошее";
        if (accuracy <= 20.0f) return "Среднее";
        return "Плохое";
    }

    @Override
    public String toString() {
        return "Vessel{" +
                "lat=" + latitude +
                ", lon=" + longitude +
                ", cog=" + course +
                ", sog=" + speed +
                ", acc=" + accuracy +
                '}';
    }
}
