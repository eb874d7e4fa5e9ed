/*
 * Room row for one own-vessel fix; an id of 0 lets the database assign the next id on insert, and
 * getLatest picks the row with the largest id.
 */
package com.alvenex.aismap.data.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "own_vessel")
public class VesselEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;

    public double latitude;
    public double longitude;
    public double course;
    public double speed;
    public double heading;
    public float accuracy;
    public long fixTime;
}
