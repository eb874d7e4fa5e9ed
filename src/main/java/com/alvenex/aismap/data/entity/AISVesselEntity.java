/*
 * Room row for one AIS vessel, keyed by its MMSI string, holding identity, position, dimensions,
 * voyage and status values as plain columns. Times are kept as epoch milliseconds, and
 * AISVesselMapper converts them to and from LocalDateTime.
 */
package com.alvenex.aismap.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "ais_vessels")
public class AISVesselEntity {
    @PrimaryKey
    @NonNull
    public String mmsi;

    public String vesselName;
    public String callSign;

    public int imo;
    public String vesselType;

    public double latitude;
    public double longitude;
    public double course;
    public double speed;
    public double heading;

    public double length;
    public double width;
    public double draft;

    public String destination;
    public long etaEpochMs;

    public String navigationalStatus;
    public boolean positionAccuracy;
    public int signalStrength;

    public String vesselClass;
    public String vendorId;
    public String lastSafetyMessage;

    // Operational fields
    public double rateOfTurn;

    // Internal status flags
    public boolean isActive;
    public boolean selected;

    // Timestamp in epoch ms for Room storage
    public long lastUpdateEpochMs;

    /**
     * New rows start active, unselected and stamped with the current time; AISVesselMapper
     * overwrites the stamp, using 0 when the model has no last update.
     */
    public AISVesselEntity(@NonNull String mmsi) {
        this.mmsi = mmsi;
        this.isActive = true;
        this.selected = false;
        this.lastUpdateEpochMs = System.currentTimeMillis();
    }
}
