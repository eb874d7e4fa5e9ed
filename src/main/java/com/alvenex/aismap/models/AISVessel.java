/*
 * Holds one AIS target's latest state, keyed by an MMSI that is fixed at construction. The
 * constructor marks heading and rate of turn as unknown (NaN), stamps lastUpdate with the local
 * clock and marks the vessel active. The updatePosition overloads overwrite the motion fields and
 * restamp lastUpdate. isDataStale and shouldBeRemoved compare that stamp against a threshold in
 * minutes and differ only in how they treat a null stamp. The remaining fields are plain values
 * with unchecked setters.
 */
package com.alvenex.aismap.models;

import java.time.LocalDateTime;

/**
 * Модель данных для AIS судна (цели), ключ - MMSI.
 */
public class AISVessel {

    // Совпадает со значением по умолчанию data_stale_warning_minutes в SettingsManager
    private static final int DEFAULT_STALE_MINUTES = 5;

    /**
     * Final, so the key cannot change once the object exists; a null MMSI is not rejected.
     */
    private final String mmsi;
    private String vesselName;
    private String callSign;
    /**
     * Stays 0 until setImo is called.
     */
    private int imo;
    private String vesselType;
    /**
     * Latitude and longitude are 0.0 until the first position arrives, so a new vessel sits at 0,0
     * until then.
     */
    private double latitude;
    private double longitude;
    private double course; // COG, градусы; 0 = неизвестно для UI
    private double speed; // SOG, узлы
    /**
     * NaN means unknown, so a merge from a source without heading keeps the stored value.
     */
    private double heading;
    private double rateOfTurn; // градусы/мин, NaN = нет данных
    private double length;
    private double width;
    private double draft;
    private String destination;
    /**
     * Null until a report sets it.
     */
    private LocalDateTime eta;
    private String navigationalStatus;
    private boolean positionAccuracy; // true = высокая (DGPS)
    private int signalStrength;
    private String vesselClass;
    private String vendorId;
    private String lastSafetyMessage;
    /**
     * Set by the constructor and by every updatePosition call. setLastUpdate(null) changes the
     * staleness checks: such a vessel counts as stale but is never due for removal.
     */
    private LocalDateTime lastUpdate;
    /**
     * Only the constructor and setActive write this field; staleness does not clear it.
     */
    private boolean isActive;

    /**
     * False on creation.
     */
    private boolean selected; // Флаг выбора объекта

    public AISVessel(String mmsi) {
        this.mmsi = mmsi;
        // NaN rather than 0, because 0 is a valid north heading.
        this.heading = Double.NaN;
        this.rateOfTurn = Double.NaN;
        // Stamped at creation, so a vessel reads as fresh before its first position report.
        this.lastUpdate = LocalDateTime.now();
        this.isActive = true;
    }

    // Геттеры и сеттеры
    public String getMmsi() { return mmsi; }

    public String getVesselName() { return vesselName; }
    public void setVesselName(String vesselName) { this.vesselName = vesselName; }

    public String getCallSign() { return callSign; }
    public void setCallSign(String callSign) { this.callSign = callSign; }

    public int getImo() { return imo; }
    public void setImo(int imo) { this.imo = imo; }

    public String getVesselType() { return vesselType; }
    public void setVesselType(String vesselType) { this.vesselType = vesselType; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getCourse() { return course; }
    public void setCourse(double course) { this.course = course; }

    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }

    public double getHeading() { return heading; }
    /**
     * Accepts NaN, which marks the heading unknown again.
     */
    public void setHeading(double heading) { this.heading = heading; }

    public double getRateOfTurn() { return rateOfTurn; }
    public void setRateOfTurn(double rateOfTurn) { this.rateOfTurn = rateOfTurn; }

    public double getLength() { return length; }
    public void setLength(double length) { this.length = length; }

    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }

    public double getDraft() { return draft; }
    public void setDraft(double draft) { this.draft = draft; }

    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }

    public LocalDateTime getEta() { return eta; }
    public void setEta(LocalDateTime eta) { this.eta = eta; }

    public String getNavigationalStatus() { return navigationalStatus; }
    public void setNavigationalStatus(String navigationalStatus) { this.navigationalStatus = navigationalStatus; }

    public boolean isPositionAccuracy() { return positionAccuracy; }
    public void setPositionAccuracy(boolean positionAccuracy) { this.positionAccuracy = positionAccuracy; }

    public int getSignalStrength() { return signalStrength; }
    public void setSignalStrength(int signalStrength) { this.signalStrength = signalStrength; }

    public String getVesselClass() { return vesselClass; }
    public void setVesselClass(String vesselClass) { this.vesselClass = vesselClass; }

    public String getVendorId() { return vendorId; }
    public void setVendorId(String vendorId) { this.vendorId = vendorId; }

    public String getLastSafetyMessage() { return lastSafetyMessage; }
    public void setLastSafetyMessage(String lastSafetyMessage) { this.lastSafetyMessage = lastSafetyMessage; }

    public LocalDateTime getLastUpdate() { return lastUpdate; }
    public void setLastUpdate(LocalDateTime lastUpdate) { this.lastUpdate = lastUpdate; }

    public boolean isActive() { return isActive; }
    /**
     * The field is named isActive, so the setter has to assign it without this.
     */
    public void setActive(boolean active) { isActive = active; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    /**
     * Обновляет позицию судна
     */
    public void updatePosition(double latitude, double longitude, double course, double speed) {
        // Heading and rate of turn are left as they were.
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.speed = speed;
        // Uses the receipt time on the local clock, not any time carried in the AIS message.
        this.lastUpdate = LocalDateTime.now();
    }

    /**
     * Обновляет позицию судна вместе со скоростью поворота (сообщения типов 1-3)
     */
    public void updatePosition(double latitude, double longitude, double course, double speed, double rateOfTurn) {
        // Heading is untouched here; a NaN rate of turn passes through and marks it as unknown.
        updatePosition(latitude, longitude, course, speed);
        this.rateOfTurn = rateOfTurn;
    }

    /**
     * Проверяет, устарели ли данные (warning threshold настраивается)
     */
    public boolean isDataStale(int warningMinutes) {
        // Strict comparison, as in AISNavigationAid. A vessel without lastUpdate counts as stale.
        if (lastUpdate == null) return true;
        // With warningMinutes = 5 and lastUpdate at 12:00:00, the check at 12:05:00 compares
        // 12:00:00 isAfter 12:00:00, which is false, so the vessel is not stale; one second later
        // it is stale.
        return LocalDateTime.now().minusMinutes(warningMinutes).isAfter(lastUpdate);
    }

    /**
     * Проверяет, устарели ли данные (порог по умолчанию 5 минут)
     */
    public boolean isDataStale() {
        // 5 minutes, the same figure as the settings default.
        return isDataStale(DEFAULT_STALE_MINUTES);
    }

    /**
     * Проверяет, нужно ли удалить объект (remove threshold настраивается)
     */
    public boolean shouldBeRemoved(int removeMinutes) {
        // The same comparison as isDataStale with the remove threshold. Without lastUpdate the
        // vessel is kept.
        if (lastUpdate == null) return false;
        // For example, with removeMinutes = 10, a vessel last updated at 12:00 becomes removable
        // only after 12:10, strictly after.
        return LocalDateTime.now().minusMinutes(removeMinutes).isAfter(lastUpdate);
    }

    @Override
    public String toString() {
        // Prints only identity and motion; an unknown heading or rate of turn does not appear.
        return "AISVessel{" +
                "mmsi='" + mmsi + '\'' +
                ", name='" + vesselName + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", cog=" + course +
                ", sog=" + speed +
                '}';
    }
}
