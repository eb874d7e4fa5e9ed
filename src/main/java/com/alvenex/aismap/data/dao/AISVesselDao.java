/*
 * Room DAO for the ais_vessels table, keyed by MMSI. It reads active vessels newest first, either
 * once or as LiveData, upserts one vessel or a batch with REPLACE, updates a row in place and
 * deletes rows by age.
 */
package com.alvenex.aismap.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.alvenex.aismap.data.entity.AISVesselEntity;

import java.util.List;

@Dao
public interface AISVesselDao {
    @Query("SELECT * FROM ais_vessels WHERE isActive = 1 ORDER BY lastUpdateEpochMs DESC")
    List<AISVesselEntity> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<AISVesselEntity> entities);

    /**
     * Removes rows whose last update is older than threshold, in epoch ms, whether or not they are
     * active, and returns how many were deleted.
     */
    @Query("DELETE FROM ais_vessels WHERE lastUpdateEpochMs < :threshold")
    int deleteStale(long threshold);

    @Query("SELECT * FROM ais_vessels WHERE mmsi = :mmsi LIMIT 1")
    AISVesselEntity getByMmsi(String mmsi);

    @Query("SELECT * FROM ais_vessels WHERE isActive = 1 ORDER BY lastUpdateEpochMs DESC")
    LiveData<List<AISVesselEntity>> observeAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(AISVesselEntity vessel);

    @androidx.room.Update
    void update(AISVesselEntity vessel);
}
