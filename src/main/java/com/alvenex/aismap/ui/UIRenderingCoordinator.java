/*
 * Batches map redraws on the main thread into three channels: own vessel, AIS vessels and vessel
 * paths. In each channel, the first request in a quiet period posts a delayed runnable, and later
 * requests only overwrite the pending data until that runnable fires. The runnable clears its
 * flag, pushes the latest data to the current MapInterface and empties the pending state.
 * flushPendingOperations cancels the timers and runs all three channels at once. When
 * onMapInterfaceChanged supplies a new map, pending work is replayed on it, and when it supplies
 * null, pending work is dropped. Range rings are redrawn after every own-vessel update, but only
 * after setSettingsManager has supplied settings and a context.
 */
package com.alvenex.aismap.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alvenex.aismap.R;
import com.alvenex.aismap.maps.MapInterface;
import com.alvenex.aismap.maps.MapInterfaceChangeListener;
import com.alvenex.aismap.maps.MapLibreMapImpl;
import com.alvenex.aismap.maps.YandexMapImpl;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * UIRenderingCoordinator - координирует UI обновления с throttling и pending операциями
 *
 * - Группирует частые обновления в порции
 * - Предотвращает flood очереди UI обновлений
 */
public class UIRenderingCoordinator implements UIDataChangeNotifier, MapInterfaceChangeListener {
    private static final String TAG = "UIRenderingCoordinator";
    
    // Throttling intervals (в миллисекундах)
    public static final long VESSEL_UPDATE_THROTTLE = 500;  // Максимум 2 раза в секунду для GPS
    /**
     * The delay counts from the first request of a batch, not the last. For example, reports for
     * one MMSI at t=0, 300 and 900 ms produce a single map update at t=1000 carrying the t=900
     * object.
     */
    public static final long AIS_UPDATE_THROTTLE = 1000;    // Максимум 1 раз в секунду для AIS
    public static final long PATH_UPDATE_THROTTLE = 2000;   // Максимум 1 раз в 2 секунды для путей
    
    // Менеджер настроек (для получения параметров колец дальности)
    private SettingsManager settingsManager;
    private Context appContext;
    
    // Pending operations
    private Vessel pendingVesselUpdate;
    /**
     * Keyed by MMSI, so several reports for the same vessel within one window collapse into the
     * most recent one.
     */
    private final Map<String, AISVessel> pendingAISUpdates = new HashMap<>();
    /**
     * requestAISRemoval takes the MMSI out of pendingAISUpdates, but a later requestAISUpdate in
     * the same window puts it back. Because removals run before updates, the marker is then
     * redrawn.
     */
    private final Set<String> pendingAISRemovals = new HashSet<>();
    
    // Throttling state
    private boolean vesselUpdatePending = false;
    /**
     * Each flag is true from scheduling until its runnable fires. While a flag is true, the
     * request methods only store data and do not post again.
     */
    private boolean aisUpdatePending = false;
    private boolean pathUpdatePending = false;
    
    // UI компоненты
    private MapInterface mapInterface;
    private Handler uiHandler;
    
    // Throttling runnables
    private Runnable vesselUpdateRunnable;
    private Runnable aisUpdateRunnable;
    private Runnable pathUpdateRunnable;
    
    /**
     * Конструктор
     */
    public UIRenderingCoordinator(MapInterface mapInterface) {
        this.mapInterface = mapInterface;
        // The handler is bound to the main looper, so every delayed or posted execution runs on
        // the UI thread, whatever thread made the request.
        this.uiHandler = new Handler(Looper.getMainLooper());

        setupThrottling();

        Log.i(TAG, "UIRenderingCoordinator инициализирован");
    }

    /**
     * Установка SettingsManager и контекста для отрисовки колец дальности
     */
    public void setSettingsManager(Context context, SettingsManager settingsManager) {
        // Only the application context is kept, and ring colours are read from it. A null context
        // leaves appContext null, and applyRangeRingsAround then returns without drawing or
        // clearing rings.
        this.appContext = (context != null) ? context.getApplicationContext() : null;
        this.settingsManager = settingsManager;
    }
    
    /**
     * Настройка throttling runnables
     */
    private void setupThrottling() {
        // Each flag is cleared before its execute method runs, so a request that arrives
        // afterwards opens a new window instead of being absorbed into a batch that has already
        // been sent.
        vesselUpdateRunnable = () -> {
            vesselUpdatePending = false;
            executeVesselUpdate();
        };
        
        aisUpdateRunnable = () -> {
            aisUpdatePending = false;
            executeAISUpdates();
        };
        
        pathUpdateRunnable = () -> {
            pathUpdatePending = false;
            executePathUpdates();
        };
    }
    
    /**
     * Запрос UI обновления собственного судна (с throttling)
     */
    public void requestVesselUpdate(Vessel vessel) {
        if (vessel == null) return;
        
        // Сохраняем последние данные
        pendingVesselUpdate = vessel;
        
        // Если операция уже запланирована, просто обновляем данные
        if (vesselUpdatePending) {
            return;
        }
        
        // Планируем обновление с throttling
        vesselUpdatePending = true;
        // Removing the runnable first keeps at most one copy of it in the handler queue.
        uiHandler.removeCallbacks(vesselUpdateRunnable);
        uiHandler.postDelayed(vesselUpdateRunnable, VESSEL_UPDATE_THROTTLE);
        
        Log.d(TAG, "Vessel update запланирован на " + VESSEL_UPDATE_THROTTLE + "мс");
    }
    
    /**
     * Запрос AIS судна для обновления (с throttling)
     */
    public void requestAISUpdate(AISVessel aisVessel) {
        // A null MMSI is rejected because MMSI is the key of the pending map.
        if (aisVessel == null || aisVessel.getMmsi() == null) return;
        
        // Добавляем/обновляем в pending updates
        pendingAISUpdates.put(aisVessel.getMmsi(), aisVessel);
        
        // Если операция уже запланирована, просто обновляем данные
        if (aisUpdatePending) {
            return;
        }
        
        // Планируем обновление с throttling
        aisUpdatePending = true;
        uiHandler.removeCallbacks(aisUpdateRunnable);
        uiHandler.postDelayed(aisUpdateRunnable, AIS_UPDATE_THROTTLE);
        
        Log.d(TAG, "AIS update запланирован на " + AIS_UPDATE_THROTTLE + "мс");
    }
    
    /**
     * Запрос удаления AIS судна с карты
     */
    public void requestAISRemoval(String mmsi) {
        if (mmsi == null) return;
        
        // Добавляем в removals и убираем из updates
        pendingAISRemovals.add(mmsi);
        pendingAISUpdates.remove(mmsi);
        
        // Планируем обновление
        if (!aisUpdatePending) {
            aisUpdatePending = true;
            uiHandler.removeCallbacks(aisUpdateRunnable);
            uiHandler.postDelayed(aisUpdateRunnable, AIS_UPDATE_THROTTLE);
            
            Log.d(TAG, "AIS removal запланирован на " + AIS_UPDATE_THROTTLE + "мс");
        }
    }
    
    /**
     * Выполнение vessel update
     */
    private void executeVesselUpdate() {
        // When no map is attached, the pending vessel is kept rather than cleared.
        // transferPendingOperationsToNewMap can then replay it once a map arrives.
        if (mapInterface == null || pendingVesselUpdate == null) {
            return;
        }
        
        try {
            Log.d(TAG, "Выполняем vessel update: " +
                    pendingVesselUpdate.getLatitude() + "," + pendingVesselUpdate.getLongitude());
            
            // The rings are recentred on the same vessel object right after the marker moves. The
            // pending vessel is cleared afterwards even if this throws, so a failing update is not
            // retried.
            mapInterface.updateOwnVesselPosition(pendingVesselUpdate);
            // Мгновенно обновляем кольца дальности
            applyRangeRingsAround(pendingVesselUpdate);
            
            Log.d(TAG, "Vessel update выполнен успешно");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка vessel update: " + e.getMessage(), e);
        }
        
        // Очищаем pending данные
        pendingVesselUpdate = null;
    }

    /**
     * Применить все активные кольца вокруг текущего судна:
     * - Опасный
     * - Предупреждающий
     * - Активации фильтра (если включен фильтр)
     */
    private void applyRangeRingsAround(Vessel vessel) {
        if (mapInterface == null) return;
        if (settingsManager == null || appContext == null) return;

        try {
            double ownLat = vessel != null ? vessel.getLatitude() : Double.NaN;
            double ownLon = vessel != null ? vessel.getLongitude() : Double.NaN;

            // Rings are drawn only if the setting is on and the coordinates pass
            // GeoUtils.isValidCoordinates. A null vessel supplies NaN coordinates to that check.
            boolean hasValidOwn = settingsManager.isRangeRingsEnabled()
                    && GeoUtils.isValidCoordinates(ownLat, ownLon);
            if (!hasValidOwn) {
                // Скрываем кольца, если они выключены или нет корректных координат собственного судна
                mapInterface.clearOwnShipRangeRings();
                // setWarningZoneParams is not called through MapInterface, so the two known
                // implementations are cast and given a radius of 0. Any other implementation gets
                // only clearOwnShipRangeRings.
                if (mapInterface instanceof MapLibreMapImpl) {
                    ((MapLibreMapImpl) mapInterface).setWarningZoneParams(ownLat, ownLon, 0);
                } else if (mapInterface instanceof YandexMapImpl) {
                    ((YandexMapImpl) mapInterface).setWarningZoneParams(ownLat, ownLon, 0);
                }
                return;
            }

            double dangerM = settingsManager.getDangerRadiusMeters();
            double warningM = settingsManager.getWarningRadiusMeters();
            double filterM = settingsManager.getFilterRadiusMeters();

            // Цвета из ресурсов
            int strokeDanger = ContextCompat.getColor(appContext, R.color.range_ring_danger_stroke);
            int fillDanger = ContextCompat.getColor(appContext, R.color.range_ring_danger_fill);
            int strokeWarning = ContextCompat.getColor(appContext, R.color.range_ring_warning_stroke);
            int fillWarning = ContextCompat.getColor(appContext, R.color.range_ring_warning_fill);
            int strokeFilter = ContextCompat.getColor(appContext, R.color.range_ring_filter_stroke);
            int fillFilter = ContextCompat.getColor(appContext, R.color.range_ring_filter_fill);

            // The three parallel arrays share indexes: 0 is danger, 1 is warning and 2 is filter.
            // A radius of 0 or less hides its ring, and the filter ring also needs the range
            // filter enabled. For example, danger 500, warning 1000 and filter 0 give show =
            // {true, true, false}.
            double[] rings = new double[]{ dangerM, warningM, filterM };
            int[] strokes = new int[]{ strokeDanger, strokeWarning, strokeFilter };
            int[] fills = new int[]{ fillDanger, fillWarning, fillFilter };
            boolean[] show = new boolean[]{ dangerM > 0, warningM > 0, filterM > 0 && settingsManager.isRangeFilterEnabled() };

            // Обновляем все кольца одновременно
            mapInterface.setOwnShipRangeRings(ownLat, ownLon, rings, strokes, fills, show);

            // Для реализаций MapLibre/Yandex дополнительно обновляем warning zone
            if (mapInterface instanceof MapLibreMapImpl) {
                ((MapLibreMapImpl) mapInterface).setWarningZoneParams(ownLat, ownLon, warningM);
            } else if (mapInterface instanceof YandexMapImpl) {
                ((YandexMapImpl) mapInterface).setWarningZoneParams(ownLat, ownLon, warningM);
            }
        } catch (Throwable t) {
            // Catching Throwable also covers resource lookup failures. Such errors are only
            // logged, and the vessel marker has already been moved by then.
            Log.w(TAG, "applyRangeRingsAround: " + t.getMessage());
        }
    }
    
    /**
     * Выполнение AIS updates
     */
    private void executeAISUpdates() {
        // Pending AIS data is left in place when no map is attached, so a later map change can
        // replay it.
        if (mapInterface == null) {
            return;
        }
        
        try {
            // Удаляем суда
            for (String mmsi : pendingAISRemovals) {
                Log.d(TAG, "Удаляем AIS судно: " + mmsi);
                mapInterface.removeAISVesselMarker(mmsi);
            }
            
            // Обновляем суда
            List<AISVessel> updatedVessels = new ArrayList<>(pendingAISUpdates.values());
            if (!updatedVessels.isEmpty()) {
                mapInterface.updateAISVesselPositions(updatedVessels);
            }
            
            Log.d(TAG, "AIS updates выполнены: удалено=" + pendingAISRemovals.size() + 
                  ", обновлено=" + pendingAISUpdates.size());
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка AIS updates: " + e.getMessage(), e);
        }
        
        // Очищаем pending данные
        pendingAISUpdates.clear();
        pendingAISRemovals.clear();
    }
    
    /**
     * Выполнение path updates
     */
    private void executePathUpdates() {
        // Path updates carry no data: the MMSI passed to onVesselPathChanged is not used, and
        // every path is redrawn.
        if (mapInterface == null) {
            return;
        }
        
        try {
            // Обновляем все пути судов на карте
            mapInterface.updateAllVesselPaths();
            
            Log.d(TAG, "Path updates выполнены");
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка path updates: " + e.getMessage(), e);
        }
    }
    
    /**
     * Принудительное выполнение всех pending операций
     */
    public void flushPendingOperations() {
        Log.i(TAG, "Принудительное выполнение всех pending операций");
        
        // Отменяем текущие throttling таймеры
        if (uiHandler != null) {
            // The timers are cancelled so the runnables do not fire again later on pending data
            // that this flush has already emptied.
            uiHandler.removeCallbacks(vesselUpdateRunnable);
            uiHandler.removeCallbacks(aisUpdateRunnable);
            uiHandler.removeCallbacks(pathUpdateRunnable);
        }
        
        // Сбрасываем признаки pending
        vesselUpdatePending = false;
        aisUpdatePending = false;
        pathUpdatePending = false;
        
        // Выполняем все операции немедленно
        executeVesselUpdate();
        executeAISUpdates();
        executePathUpdates();
        
        Log.i(TAG, "Все pending операции выполнены");
    }
    
    /**
     * Очистка компонента
     */
    public void cleanup() {
        Log.i(TAG, "Очистка UIRenderingCoordinator");
        
        // Отменяем все запланированные задачи
        if (uiHandler != null) {
            // removeCallbacksAndMessages(null) drops everything queued on this handler, including
            // pending centering and map-transfer posts, not just the three throttle runnables.
            uiHandler.removeCallbacksAndMessages(null);
        }
        
        // Выполняем последние pending операции
        flushPendingOperations();
        
        // The flush above runs before the map reference is dropped, so the final pending data
        // still reaches the map. Requests made after cleanup still schedule runnables, but the
        // execute methods then return early.
        mapInterface = null;
        
        Log.i(TAG, "UIRenderingCoordinator очищен");
    }
    
    // === UIDataChangeNotifier Implementation ===
    
    @Override
    public void onVesselPositionChanged(Vessel vessel) {
        requestVesselUpdate(vessel);
    }
    
    /**
     * GPS quality changes use the vessel channel, so they replace any pending position with this
     * vessel object.
     */
    @Override
    public void onGPSQualityChanged(Vessel vessel) {
        requestVesselUpdate(vessel);
    }
    
    @Override
    public void onAISVesselChanged(AISVessel aisVessel) {
        requestAISUpdate(aisVessel);
    }
    
    @Override
    public void onAISVesselRemoved(String mmsi) {
        requestAISRemoval(mmsi);
    }
    
    @Override
    public void onVesselPathChanged(String mmsi) {
        // Пути обновляются реже, используем отдельный throttling
        if (!pathUpdatePending) {
            // The path channel stores no data: only the flag and the timer decide whether a redraw
            // is queued.
            pathUpdatePending = true;
            uiHandler.removeCallbacks(pathUpdateRunnable);
            uiHandler.postDelayed(pathUpdateRunnable, PATH_UPDATE_THROTTLE);
            
            Log.d(TAG, "Path update запланирован на " + PATH_UPDATE_THROTTLE + "мс");
        }
    }
    
    @Override
    public void onRequestCenterMap(double latitude, double longitude) {
        // Centering is posted to the main thread. The map reference is checked when the runnable
        // runs, not when it is posted, so a map swapped in between is the one centred.
        uiHandler.post(() -> {
            if (mapInterface != null) {
                mapInterface.centerOnPosition(latitude, longitude);
                Log.d(TAG, "Карта отцентрирована на " + latitude + "," + longitude);
            }
        });
    }
    
    /**
     * The azimuth is only logged and does not reach the map.
     */
    @Override
    public void onCompassUpdate(float azimuth) {
        // Здесь компас только логируется
        Log.d(TAG, "Compass update: " + azimuth + "° - требует специальной обработки в MainActivity");
    }
    
    // === MapInterfaceChangeListener Implementation ===
    
    /**
     * Уведомление об изменении MapInterface
     */
    @Override
    public void onMapInterfaceChanged(MapInterface oldInterface, MapInterface newInterface) {
        Log.i(TAG, "🔄 MapInterface изменен в UIRenderingCoordinator");
        Log.i(TAG, "  Старый: " + (oldInterface != null ? oldInterface.getClass().getSimpleName() : "null"));
        Log.i(TAG, "  Новый: " + (newInterface != null ? newInterface.getClass().getSimpleName() : "null"));
        
        // Обновляем ссылку на новый MapInterface
        this.mapInterface = newInterface;
        
        // A non-null map gets the queued work, and a null map causes everything pending to be
        // discarded.
        if (newInterface != null) {
            Log.i(TAG, "✅ UIRenderingCoordinator обновлен с новым MapInterface");
            
            // Если есть pending операции, выполняем их на новой карте
            transferPendingOperationsToNewMap();
        } else {
            Log.w(TAG, "⚠️ Новый MapInterface равен null - очищаем pending операции");
            clearPendingOperations();
        }
    }
    
    /**
     * Перенос pending операций на новый MapInterface
     */
    private void transferPendingOperationsToNewMap() {
        if (mapInterface == null) {
            Log.w(TAG, "⚠️ MapInterface равен null, нельзя перенести операции");
            return;
        }
        
        Log.i(TAG, "🔄 Перенос pending операций на новую карту");
        
        // Выполняем pending vessel update
        uiHandler.post(() -> {
            // The throttle timers are not cancelled here. When they fire later, they find the data
            // already cleared by these execute calls and do nothing for that channel.
            try {
                if (pendingVesselUpdate != null) {
                    Log.d(TAG, "📍 Выполняем pending vessel update");
                    executeVesselUpdate();
                }
                
                // Выполняем pending AIS updates
                if (!pendingAISUpdates.isEmpty()) {
                    Log.d(TAG, "🚢 Выполняем " + pendingAISUpdates.size() + " pending AIS updates");
                    executeAISUpdates();
                }
                
                // Выполняем pending AIS removals
                if (!pendingAISRemovals.isEmpty()) {
                    // The executeAISUpdates call above has already emptied both collections, so
                    // this branch runs only when the batch held removals and no updates.
                    Log.d(TAG, "🗑️ Выполняем " + pendingAISRemovals.size() + " pending AIS removals");
                    executeAISUpdates(); // executeAISUpdates обрабатывает и удаления
                }
                
                Log.i(TAG, "✅ Pending операции перенесены на новую карту");
            } catch (Exception e) {
                Log.e(TAG, "❌ Ошибка при переносе pending операций: " + e.getMessage(), e);
            }
        });
    }
    
    /**
     * Очистка всех pending операций (когда новый MapInterface равен null)
     */
    private void clearPendingOperations() {
        Log.i(TAG, "🧹 Очистка всех pending операций");
        
        // Data, flags and timers are reset together, so the next request opens a fresh window on
        // whatever map is attached later.
        pendingVesselUpdate = null;
        pendingAISUpdates.clear();
        pendingAISRemovals.clear();
        
        // Сбрасываем флаги pending операций
        vesselUpdatePending = false;
        aisUpdatePending = false;
        pathUpdatePending = false;
        
        // Отменяем все запланированные throttling задачи
        uiHandler.removeCallbacks(vesselUpdateRunnable);
        uiHandler.removeCallbacks(aisUpdateRunnable);
        uiHandler.removeCallbacks(pathUpdateRunnable);
        
        Log.i(TAG, "✅ Pending операции очищены");
    }
}
