package com.alvenex.aismap.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.alvenex.aismap.data.dao.AISVesselDao;
import com.alvenex.aismap.data.dao.VesselDao;
import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.data.entity.VesselEntity;

/**
 * Room database of the app. One instance per process, so every Repository shares the same
 * invalidation tracker and LiveData sees writes made through any of them.
 */
@Database(entities = {AISVesselEntity.class, VesselEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "aismap.db";

    private static volatile AppDatabase instance;

    public abstract AISVesselDao aisVesselDao();

    public abstract VesselDao vesselDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Application context, so the singleton does not hold on to an activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
