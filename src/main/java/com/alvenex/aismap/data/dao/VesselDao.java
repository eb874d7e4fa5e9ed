/*
 * Room DAO for the own_vessel table: upsert returns the stored row's id, update rewrites a row by
 * its id, and getLatest returns the row with the largest id, or null when the table is empty.
 */
package com.alvenex.aismap.data.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.alvenex.aismap.data.entity.VesselEntity;

@Dao
public interface VesselDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long upsert(VesselEntity vessel);

    @Update
    void update(VesselEntity vessel);

    @Query("SELECT * FROM own_vessel ORDER BY id DESC LIMIT 1")
    VesselEntity getLatest();
}
