package com.alvenex.aismap.data;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.alvenex.aismap.data.dao.AISVesselDao;
import com.alvenex.aismap.data.dao.VesselDao;
import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.data.entity.VesselEntity;
import com.alvenex.aismap.utils.RangeMath;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Доступ к БД для контроллеров и экранов.
 * The *Sync methods block and must run off the main thread; DataController calls them on its
 * own executor.
 */
public class Repository {
    private final AISVesselDao aisVesselDao;
    private final VesselDao vesselDao;
    private final Executor executor;

    public interface RepositoryCallback<T> {
        void onComplete(T result);
        void onError(Exception e);
    }

    public Repository(Context context) {
        AppDatabase db = AppDatabase.getInstance(context);
        this.aisVesselDao = db.aisVesselDao();
        this.vesselDao = db.vesselDao();
        // Room's shared background executor, so no thread is created per Repository.
        this.executor = db.getQueryExecutor();
    }

    public VesselEntity getLatestOwnVesselSync() {
        return vesselDao.getLatest();
    }

    /**
     * The callback is called on the worker thread, not the main thread.
     */
    public void getLatestOwnVesselAsync(RepositoryCallback<VesselEntity> callback) {
        executor.execute(() -> {
            VesselEntity result;
            try {
                result = vesselDao.getLatest();
            } catch (Exception e) {
                callback.onError(e);
                return;
            }
            callback.onComplete(result);
        });
    }

    /**
     * Synchronous: a failure is thrown to the caller.
     */
    public long upsertOwnVessel(VesselEntity entity) {
        return vesselDao.upsert(entity);
    }

    public List<AISVesselEntity> getAllAISSync() {
        return aisVesselDao.getAll();
    }

    public void upsertAISSync(AISVesselEntity entity) {
        replaceNonFinite(entity);
        aisVesselDao.upsert(entity);
    }

    public void upsertAISBatchSync(List<AISVesselEntity> entities) {
        for (AISVesselEntity entity : entities) {
            replaceNonFinite(entity);
        }
        aisVesselDao.upsertAll(entities);
    }

    public int deleteStaleAISSync(long thresholdEpochMs) {
        return aisVesselDao.deleteStale(thresholdEpochMs);
    }

    public LiveData<List<AISVesselEntity>> observeAllAIS() {
        return aisVesselDao.observeAll();
    }

    /**
     * SQLite binds NaN as NULL and the REAL columns are NOT NULL, so a NaN (e.g. unknown heading)
     * would abort the whole INSERT OR REPLACE. Heading becomes 511 (not available), the rest 0.
     */
    private static void replaceNonFinite(AISVesselEntity e) {
        e.latitude = finiteOr(e.latitude, 0.0);
        e.longitude = finiteOr(e.longitude, 0.0);
        e.course = finiteOr(e.course, 0.0);
        e.speed = finiteOr(e.speed, 0.0);
        e.heading = finiteOr(e.heading, RangeMath.AIS_HDG_NOT_AVAILABLE);
        e.length = finiteOr(e.length, 0.0);
        e.width = finiteOr(e.width, 0.0);
        e.draft = finiteOr(e.draft, 0.0);
        e.rateOfTurn = finiteOr(e.rateOfTurn, 0.0);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
