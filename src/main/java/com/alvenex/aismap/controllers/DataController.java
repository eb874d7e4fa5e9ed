/*
 * Persists own-vessel positions, AIS targets and navigation aids through a Repository and restores
 * them, running every database call on the one thread of a single-thread executor so tasks run in
 * the order they were submitted. A restore first deletes stale AIS rows, then rebuilds the models
 * and hands them to the listener. Navigation aids share the AIS table and are told apart by the
 * vesselClass marker "Navigation Aid", with extra fields packed into destination and parsed back
 * on load. Periodic cleanup is timed on the main looper, and each run is handed to the executor,
 * which re-arms the next run. cleanup() stops the timer and shuts the executor down, after which
 * new submissions are rejected.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvenex.aismap.data.Repository;
import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.data.entity.VesselEntity;
import com.alvenex.aismap.data.mapper.AISVesselMapper;
import com.alvenex.aismap.models.AISNavigationAid;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.SettingsManager;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Контроллер данных приложения
 * Управляет сохранением и восстановлением данных
 * Обеспечивает фоновое сохранение данных и периодическую очистку БД
 */
public class DataController {
    private static final String TAG = "DataController";
    /**
     * 60 000 ms, one minute, measured from the end of the previous cleanup task, because the next
     * run is posted only after that task finishes.
     */
    private static final long DB_CLEANUP_INTERVAL = 60_000L;
    
    private Context context;
    private Repository repository;
    private SettingsManager settingsManager;
    /**
     * Holds the single worker thread, so a restore queued before a save never sees that save's
     * row.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper, so only the timer runs on the UI thread; the deletion itself is
     * passed to the executor.
     */
    private Handler dbCleanupHandler;
    private Runnable dbCleanupRunnable;
    /**
     * Read on the executor thread at every callback, so listener methods run on that background
     * thread.
     */
    private DataControllerListener listener;
    
    /**
     * Every callback is invoked from the executor thread; an implementation that updates UI has to
     * switch threads itself.
     */
    public interface DataControllerListener {
        void onDataRestored(Vessel vessel, List<AISVessel> aisVessels, List<AISNavigationAid> navigationAids);
        void onDataSaved(String dataType, boolean success);
        void onDataCleaned(int removedCount);
    }
    
    public DataController(Context context) {
        this.context = context;
        this.repository = new Repository(context);
        this.settingsManager = new SettingsManager(context);
        this.executor = Executors.newSingleThreadExecutor();
        this.dbCleanupHandler = new Handler(Looper.getMainLooper());
        // Stored once so that removeCallbacks in stopDatabaseCleanup matches the exact instance
        // that was posted; a fresh method reference would not be found.
        this.dbCleanupRunnable = this::performDatabaseCleanup;
        
        Log.i(TAG, "Data Controller инициализирован");
    }
    
    /**
     * Устанавливает слушатель событий
     */
    public void setListener(DataControllerListener listener) {
        this.listener = listener;
    }
    
    /**
     * Асинхронно восстанавливает данные из базы данных
     * Загружает данные судна и AIS целей из БД
     */
    public void restoreDataAsync() {
        Log.i(TAG, "🔄 Запускаем асинхронное восстановление данных из БД...");

        executor.execute(() -> {
            try {
                // Expired targets are deleted before loading so they are never restored; the
                // reason string only goes into the log.
                cleanupStaleAISSync("перед восстановлением");

                Log.d(TAG, "📊 Загружаем данные судна из БД...");
                Vessel restoredVessel = null;
                // Only the latest own-vessel row is used; its position, accuracy and fix time are
                // copied into a new Vessel, and every other field keeps the Vessel defaults.
                VesselEntity lastVesselEntity = repository.getLatestOwnVesselSync();
                
                if (lastVesselEntity != null) {
                    // Создаем временное судно для отображения
                    restoredVessel = new Vessel();
                    restoredVessel.setLatitude(lastVesselEntity.latitude);
                    restoredVessel.setLongitude(lastVesselEntity.longitude);
                    restoredVessel.setAccuracy(lastVesselEntity.accuracy);
                    restoredVessel.setFixTime(lastVesselEntity.fixTime);
                    Log.d(TAG, "✅ Данные судна восстановлены: " + lastVesselEntity.latitude + "," + lastVesselEntity.longitude);
                } else {
                    Log.d(TAG, "ℹ️ Нет данных судна в БД");
                }

                Log.d(TAG, "🚢 Загружаем AIS суда из БД...");
                List<AISVessel> restoredAisVessels = new ArrayList<>();
                List<AISNavigationAid> restoredNavigationAids = new ArrayList<>();
                
                // A null or empty result leaves both lists empty, and the listener still receives
                // those empty, non-null lists.
                List<AISVesselEntity> aisEntities = repository.getAllAISSync();
                
                if (aisEntities != null && !aisEntities.isEmpty()) {
                    // Разделяем AIS цели и навигационные знаки
                    for (AISVesselEntity entity : aisEntities) {
                        // Навигационные знаки определяются по классу цели
                        if ("Navigation Aid".equals(entity.vesselClass)) {
                            // Rows written by saveNavigationAid carry this marker; any other
                            // class, including null, goes through AISVesselMapper as a vessel.
                            AISNavigationAid navigationAid = createNavigationAidFromEntity(entity);
                            restoredNavigationAids.add(navigationAid);
                        } else {
                            AISVessel vessel = AISVesselMapper.toModel(entity);
                            restoredAisVessels.add(vessel);
                        }
                    }
                    Log.i(TAG, "✅ Восстановлено " + restoredAisVessels.size() + " AIS судов и " + 
                          restoredNavigationAids.size() + " навигационных знаков из БД");
                } else {
                    Log.d(TAG, "ℹ️ Нет AIS судов в БД");
                }
                
                if (listener != null) {
                    // Called even when nothing was found, so the vessel argument may be null.
                    listener.onDataRestored(restoredVessel, restoredAisVessels, restoredNavigationAids);
                }
                
            } catch (Exception e) {
                // Any failure, including in the stale cleanup, aborts the whole restore, and the
                // listener gets no callback.
                Log.e(TAG, "❌ Ошибка восстановления данных из БД: " + e.getMessage(), e);
            }
        });
    }
    
    /**
     * Сохраняет позицию собственного судна в БД
     */
    public void saveVesselPosition(Vessel vessel) {
        // Null input returns without queueing a task and without a listener callback.
        if (vessel == null) return;
        
        // The vessel is read when the task runs, not at call time, so changes made to it before
        // the task executes are what gets saved.
        executor.execute(() -> {
            try {
                VesselEntity entity = new VesselEntity();
                entity.latitude = vessel.getLatitude();
                entity.longitude = vessel.getLongitude();
                entity.accuracy = vessel.getAccuracy();
                entity.fixTime = vessel.getFixTime();
                
                repository.upsertOwnVessel(entity);
                
                if (listener != null) {
                    // Each save reports its own type string ("vessel_position", "ais_vessel",
                    // "ais_vessels_batch", "navigation_aid") so one listener can tell them apart.
                    listener.onDataSaved("vessel_position", true);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Ошибка сохранения позиции в БД: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onDataSaved("vessel_position", false);
                }
            }
        });
    }
    
    /**
     * Сохраняет AIS цель в БД
     */
    public void saveAISVessel(AISVessel vessel) {
        if (vessel == null) return;
        
        executor.execute(() -> {
            try {
                AISVesselEntity entity = AISVesselMapper.toEntity(vessel);
                
                repository.upsertAISSync(entity);
                
                Log.d(TAG, "AIS судно сохранено в БД: " + vessel.getMmsi());
                
                if (listener != null) {
                    listener.onDataSaved("ais_vessel", true);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Ошибка апсерта AIS в БД: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onDataSaved("ais_vessel", false);
                }
            }
        });
    }
    
    /**
     * Сохраняет список AIS судов в БД пакетно
     */
    public void saveAISVessels(List<AISVessel> vessels) {
        // A null or empty list returns at once with no callback.
        if (vessels == null || vessels.isEmpty()) {
            return;
        }
        
        executor.execute(() -> {
            try {
                // Null vessels, null MMSIs and null mapper results are skipped, so the batch can
                // be smaller than the input; three vessels with one null MMSI give two entities.
                List<AISVesselEntity> entities = new ArrayList<>(vessels.size());
                for (AISVessel vessel : vessels) {
                    if (vessel == null || vessel.getMmsi() == null) {
                        continue;
                    }
                    AISVesselEntity entity = AISVesselMapper.toEntity(vessel);
                    if (entity != null) {
                        entities.add(entity);
                    }
                }
                // Called even when every entry was skipped, in which case an empty list is passed
                // and success is still reported.
                repository.upsertAISBatchSync(entities);
                
                Log.d(TAG, "Пакетно сохранено AIS судов в БД: " + entities.size());
                
                if (listener != null) {
                    listener.onDataSaved("ais_vessels_batch", true);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Ошибка пакетного апсерта AIS в БД: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onDataSaved("ais_vessels_batch", false);
                }
            }
        });
    }
    
    /**
     * Сохраняет навигационный знак в БД
     */
    public void saveNavigationAid(AISNavigationAid navigationAid) {
        if (navigationAid == null) return;
        
        executor.execute(() -> {
            try {
                // Конвертируем AISNavigationAid в AISVesselEntity для сохранения в БД
                AISVesselEntity entity = new AISVesselEntity(navigationAid.getMmsi());
                entity.mmsi = navigationAid.getMmsi();
                entity.latitude = navigationAid.getLatitude();
                entity.longitude = navigationAid.getLongitude();
                entity.vesselName = navigationAid.getAidName();
                // Указываем класс цели для навигационных знаков
                entity.vesselClass = "Navigation Aid";
                // vesselType carries the aid's type description, which the restore maps back to
                // setAidTypeDescription; the numeric type travels only in destination.
                entity.vesselType = navigationAid.getAidTypeDescription();
                entity.length = navigationAid.getLength();
                entity.width = navigationAid.getWidth();
                entity.draft = navigationAid.getDraft();
                entity.positionAccuracy = navigationAid.isPositionAccuracy();
                
                // Время
                if (navigationAid.getLastUpdate() != null) {
                    // The LocalDateTime is read in the device's current zone; the restore converts
                    // back with the same zone. When lastUpdate is null, the field keeps its entity
                    // default.
                    entity.lastUpdateEpochMs = navigationAid.getLastUpdate()
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli();

                }
                
                // Дополнительные данные навигационного знака сохраняем в destination
                StringBuilder infoBuilder = new StringBuilder();
                // Builds "Type: <aidType> (<description>)" plus optional " - Off Position" and " -
                // RAIM Active"; aid type 5 with description D and RAIM set gives "Type: 5 (D) -
                // RAIM Active". createNavigationAidFromEntity depends on this exact layout.
                infoBuilder.append("Type: ").append(navigationAid.getAidType())
                          .append(" (").append(navigationAid.getAidTypeDescription()).append(")");
                
                if (navigationAid.isOffPositionIndicator()) {
                    infoBuilder.append(" - Off Position");
                }
                if (navigationAid.isRaimFlag()) {
                    infoBuilder.append(" - RAIM Active");
                }
                entity.destination = infoBuilder.toString();
                
                repository.upsertAISSync(entity);
                
                Log.d(TAG, "Навигационный знак сохранен в БД: " + navigationAid.getMmsi());
                
                if (listener != null) {
                    listener.onDataSaved("navigation_aid", true);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Ошибка сохранения навигационного знака в БД: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onDataSaved("navigation_aid", false);
                }
            }
        });
    }
    
    /**
     * Создает AISNavigationAid из AISVesselEntity
     */
    private AISNavigationAid createNavigationAidFromEntity(AISVesselEntity entity) {
        // Reverses the field mapping of saveNavigationAid, taking the name from vesselName and the
        // description from vesselType.
        AISNavigationAid navigationAid = new AISNavigationAid(entity.mmsi);
        navigationAid.setLatitude(entity.latitude);
        navigationAid.setLongitude(entity.longitude);
        navigationAid.setAidName(entity.vesselName);
        navigationAid.setAidTypeDescription(entity.vesselType);
        navigationAid.setLength(entity.length);
        navigationAid.setWidth(entity.width);
        navigationAid.setDraft(entity.draft);
        navigationAid.setPositionAccuracy(entity.positionAccuracy);
        
        // Время
        if (entity.lastUpdateEpochMs > 0) {
            // Only values above zero are restored, converted in the system default zone to match
            // the save.
            navigationAid.setLastUpdate(Instant.ofEpochMilli(entity.lastUpdateEpochMs)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime());
        }
        
        // Парсим данные из destination
        if (entity.destination != null && entity.destination.startsWith("Type: ")) {
            try {
                // Парсим тип навигационного знака
                String typeInfo = entity.destination.substring(6); // Убираем "Type: "
                int spaceIndex = typeInfo.indexOf(' ');
                // A value of zero or less means there is no space or there is a leading space, and
                // the aid type is left unset.
                if (spaceIndex > 0) {
                    String typeStr = typeInfo.substring(0, spaceIndex);
                    // Non-numeric text throws NumberFormatException; it is caught below, which
                    // also skips the flag checks that follow.
                    int type = Integer.parseInt(typeStr);
                    navigationAid.setAidType(type);
                }
                
                // Парсим флаги
                if (entity.destination.contains("Off Position")) {
                    navigationAid.setOffPositionIndicator(true);
                }
                if (entity.destination.contains("RAIM Active")) {
                    navigationAid.setRaimFlag(true);
                }
            } catch (Exception e) {
                // Only logged; the aid is returned with the fields already set.
                Log.w(TAG, "Ошибка парсинга destination для навигационного знака: " + entity.destination);
            }
        }
        
        return navigationAid;
    }
    
    /**
     * Запускает периодическую очистку БД от устаревших AIS целей
     */
    public void startDatabaseCleanup() {
        if (dbCleanupHandler == null || dbCleanupRunnable == null) {
            return;
        }
        // The first run comes one interval after this call, not immediately. Each call posts
        // another copy, so two calls give two self-rescheduling chains.
        dbCleanupHandler.postDelayed(dbCleanupRunnable, DB_CLEANUP_INTERVAL);
        Log.i(TAG, "Запущена периодическая очистка БД от устаревших AIS целей");
    }
    
    /**
     * Останавливает периодическую очистку БД от устаревших AIS целей
     */
    public void stopDatabaseCleanup() {
        if (dbCleanupHandler == null || dbCleanupRunnable == null) {
            return;
        }
        // Removes only posts that are still pending; a run already queued on the executor posts
        // the runnable again when it finishes.
        dbCleanupHandler.removeCallbacks(dbCleanupRunnable);
        Log.i(TAG, "Остановлена периодическая очистка БД от устаревших AIS целей");
    }

    private void performDatabaseCleanup() {
        // After cleanup() has shut the executor down, a pending run returns here without
        // re-posting, which ends the chain and avoids a rejected submission on the main thread.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            try {
                int removed = cleanupStaleAISSync(null);
                if (listener != null) {
                    listener.onDataCleaned(removed);
                }
                // Re-posting after the deletion keeps runs from overlapping; an exception skips
                // the re-post and stops periodic cleanup.
                if (dbCleanupHandler != null && dbCleanupRunnable != null) {
                    dbCleanupHandler.postDelayed(dbCleanupRunnable, DB_CLEANUP_INTERVAL);
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка при очистке БД от устаревших AIS целей: " + e.getMessage(), e);
            }
        });
    }

    private int cleanupStaleAISSync(String reason) {
        int staleRemoveMinutes = settingsManager.getDataStaleRemoveMinutes();
        // The threshold is now minus the setting in milliseconds; 30 minutes gives 30·60 = 1800,
        // times 1000L gives 1 800 000 ms in long arithmetic. A setting of 0 makes the threshold
        // the current time.
        long thresholdEpochMs = System.currentTimeMillis() - staleRemoveMinutes * 60 * 1000L;
        int removed = repository.deleteStaleAISSync(thresholdEpochMs);
        String suffix = reason != null ? " " + reason : "";
        Log.i(TAG, "Выполнена очистка БД" + suffix + ": удалено=" + removed +
                ", старше=" + staleRemoveMinutes + " минут");
        return removed;
    }
    
    /**
     * Получает репозиторий
     */
    public Repository getRepository() {
        // Callers using this Repository directly bypass the executor, so their calls are not
        // ordered with the queued tasks.
        return repository;
    }
    
    /**
     * Получает менеджер настроек
     */
    public SettingsManager getSettingsManager() {
        return settingsManager;
    }
    
    /**
     * Выполняет очистку ресурсов
     */
    public void cleanup() {
        // Останавливаем периодическую очистку БД
        stopDatabaseCleanup();
        // Clears everything posted to this handler, not just the cleanup runnable.
        if (dbCleanupHandler != null) {
            dbCleanupHandler.removeCallbacksAndMessages(null);
        }
        
        // Закрываем ExecutorService
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Waits up to two seconds for queued saves, blocking the calling thread meanwhile;
                // shutdownNow then interrupts the running task and drops queued ones, so their
                // data is not written.
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Thread pool did not terminate gracefully, forcing shutdown");
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Thread pool shutdown interrupted: " + e.getMessage());
                executor.shutdownNow();
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
        
        Log.i(TAG, "Data Controller очищен");
    }
}
