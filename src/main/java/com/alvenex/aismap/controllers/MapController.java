/*
 * Chooses and holds the active map backend, a Yandex MapKit view or a MapLibre view, behind
 * MapInterface, and tells registered listeners each time the active interface is replaced.
 * initializeMap and initializeMapLibre set the current interface, then rebuild the marker manager
 * for it, then notify listeners with the old and new interfaces. startMap, stopMap and cleanup
 * forward lifecycle calls to whichever views were supplied, and to MapKitFactory when the static
 * Yandex flag is set. That flag is shared by all instances and must be set through
 * setYandexMapsInitialized before a Yandex interface can be created.
 */
package com.alvenex.aismap.controllers;

import android.content.Context;
import android.util.Log;

import com.alvenex.aismap.maps.MapInterface;
import com.alvenex.aismap.maps.MapInterfaceChangeListener;
import com.alvenex.aismap.maps.MapLibreMapImpl;
import com.alvenex.aismap.maps.MarkerManager;
import com.alvenex.aismap.maps.YandexMapImpl;
import com.alvenex.aismap.maps.YandexMarkerManager;
import com.yandex.mapkit.MapKitFactory;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.MapView;

/**
 * Универсальный контроллер для управления различными типами карт
 * Поддерживает: Yandex Maps и MapLibre
 */
public class MapController {
    private static final String TAG = "MapController";
    
    private Context context;
    /**
     * Holds the Yandex view from the most recent initializeMap call; it is also handed to
     * YandexMapImpl and YandexMarkerManager.
     */
    private com.yandex.mapkit.mapview.MapView mapView;
    private MapInterface currentMapInterface;
    /**
     * Non-null only while a Yandex interface is current; the MapLibre path leaves it null.
     */
    private MarkerManager markerManager;
    /**
     * Keeps registration order and refuses duplicates, so each listener is notified once per
     * change.
     */
    private final List<MapInterfaceChangeListener> listeners = new ArrayList<>();
    
    // Представление карты MapLibre
    private MapView mapLibreView;
    
    /**
     * Static, so one flag covers every MapController in the process; it changes only through
     * setYandexMapsInitialized.
     */
    private static boolean isYandexMapsInitialized = false;
    
    public MapController(Context context) {
        this.context = context;
    }
    
    /**
     * Добавить слушатель изменений MapInterface
     */
    public void addMapInterfaceChangeListener(MapInterfaceChangeListener listener) {
        // Null listeners and listeners that are already registered are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            Log.d(TAG, "Добавлен слушатель изменений MapInterface: " + listener.getClass().getSimpleName());
        }
    }
    
    /**
     * Удалить слушатель изменений MapInterface
     */
    public void removeMapInterfaceChangeListener(MapInterfaceChangeListener listener) {
        // listener.getClass() is reached only when remove returned true, so passing null simply
        // does nothing.
        if (listeners.remove(listener)) {
            Log.d(TAG, "Удален слушатель изменений MapInterface: " + listener.getClass().getSimpleName());
        }
    }
    
    /**
     * Уведомить слушателей об изменении MapInterface
     */
    private void notifyMapInterfaceChanged(MapInterface oldInterface, MapInterface newInterface) {
        Log.i(TAG, "Уведомляем " + listeners.size() + " слушателей о смене MapInterface");
        
        // Each listener is wrapped separately, so one that throws is logged and the rest are still
        // notified. The loop iterates the live list, so listeners must not add or remove
        // themselves during the callback.
        for (MapInterfaceChangeListener listener : listeners) {
            try {
                listener.onMapInterfaceChanged(oldInterface, newInterface);
            } catch (Exception e) {
                Log.e(TAG, "Ошибка при уведомлении слушателя " + listener.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Инициализация карты на основе выбранного типа
     */
    public MapInterface initializeMap(String mapType, com.yandex.mapkit.mapview.MapView mapView) {
        // The Yandex view is stored even if this call then returns null, so startMap and stopMap
        // will still forward to it.
        this.mapView = mapView;
        
        MapInterface oldInterface = currentMapInterface;
        MapInterface newInterface = null;
        
        // Matching ignores case, so "Yandex" and "YANDEX" both select Yandex; a null mapType
        // throws NullPointerException.
        switch (mapType.toLowerCase()) {
            case "yandex":
                newInterface = initializeYandexMaps();
                break;
            case "mapforge":
                newInterface = initializeMapForge();
                break;
            default:
                // An unknown type returns null and leaves the current interface, the marker
                // manager and the listeners untouched.
                Log.e(TAG, "Неизвестный тип карты: " + mapType);
                return null;
        }
        
        // A null result, such as Yandex requested before the static flag is set, also keeps the
        // previous interface and fires no notification.
        if (newInterface != null) {
            currentMapInterface = newInterface;
            
            // Инициализируем соответствующий менеджер маркеров
            initializeMarkerManager();
            
            // Уведомляем слушателей об изменении
            notifyMapInterfaceChanged(oldInterface, newInterface);
        }
        
        return newInterface;
    }
    
    /**
     * Инициализация MapLibre карты
     */
    public MapInterface initializeMapLibre(MapView mapLibreView) {
        try {
            this.mapLibreView = mapLibreView;
            Log.i(TAG, "Создаем интерфейс для MapLibre");
            
            MapInterface oldInterface = currentMapInterface;
            // If the MapLibreMapImpl constructor throws, the field keeps its old value and no
            // notification fires, but mapLibreView has already been stored.
            currentMapInterface = new MapLibreMapImpl(context, mapLibreView);
            
            // Инициализируем соответствующий менеджер маркеров
            initializeMarkerManager();
            
            // Уведомляем слушателей об изменении
            notifyMapInterfaceChanged(oldInterface, currentMapInterface);
            
            return currentMapInterface;
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при создании интерфейса MapLibre: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Устанавливает VesselPathController в MapLibreMapImpl
     */
    public void setVesselPathController(VesselPathController pathController) {
        // Takes effect only while a MapLibre interface is current, so it must be called after
        // initializeMapLibre; otherwise it is silently ignored.
        if (currentMapInterface instanceof MapLibreMapImpl) {
            ((MapLibreMapImpl) currentMapInterface).setVesselPathController(pathController);
            Log.i(TAG, "VesselPathController установлен в MapLibreMapImpl");
        }
    }
    
    /**
     * Устанавливает AppCoordinator в MapLibreMapImpl
     */
    public void setAppCoordinator(AppCoordinator appCoordinator) {
        // The same rule as setVesselPathController applies: this is a no-op unless MapLibre is
        // current.
        if (currentMapInterface instanceof MapLibreMapImpl) {
            ((MapLibreMapImpl) currentMapInterface).setAppCoordinator(appCoordinator);
            Log.i(TAG, "AppCoordinator установлен в MapLibreMapImpl");
        }
    }
    
    /**
     * Получить текущий менеджер маркеров
     */
    public MarkerManager getMarkerManager() {
        return markerManager;
    }
    
    /**
     * Инициализация менеджера маркеров
     */
    private void initializeMarkerManager() {
        // The old manager is cleaned up before a new one is made, so at most one manager is live;
        // for any other interface type the existing manager is kept.
        if (currentMapInterface instanceof YandexMapImpl) {
            // Для Yandex Maps используем YandexMarkerManager
            cleanupMarkerManager();
            // Built from the stored Yandex view, with the two null arguments passed as they stand.
            markerManager = new YandexMarkerManager(context, null, mapView, null);
            Log.i(TAG, "YandexMarkerManager инициализирован");
        } else if (currentMapInterface instanceof MapLibreMapImpl) {
            // Для MapLibre отдельный менеджер маркеров не используется
            cleanupMarkerManager();
            // While MapLibre is current getMarkerManager returns null, so callers must check for
            // null.
            Log.i(TAG, "MapLibre использует встроенное управление маркерами");
        }
    }
    
    /**
     * Очистка менеджера маркеров
     */
    private void cleanupMarkerManager() {
        if (markerManager != null) {
            markerManager.cleanup();
            markerManager = null;
            Log.i(TAG, "MarkerManager очищен");
        }
    }
    
    /**
     * Инициализация Яндекс.Карт
     */
    private MapInterface initializeYandexMaps() {
        try {
            // Проверяем, что Яндекс.Карты уже инициализированы
            if (!isYandexMapsInitialized) {
                // Returning null here makes initializeMap keep the previous interface.
                Log.w(TAG, "Яндекс.Карты не инициализированы. Должны быть инициализированы в MainActivity");
                return null;
            }
            
            Log.i(TAG, "Создаем интерфейс для Яндекс.Карт");
            return new YandexMapImpl(context, mapView);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при создании интерфейса Яндекс.Карт: " + e.getMessage());
            return null;
        }
    }
    
    
    /**
     * Инициализация MapForge
     */
    private MapInterface initializeMapForge() {
        try {
            Log.i(TAG, "MapForge инициализация (пока не реализована)");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при инициализации MapForge: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Запустить отображение карты
     */
    public void startMap() {
        // Each view is started if it was ever supplied, whichever interface is current.
        if (mapView != null) {
            mapView.onStart();
        }
        
        // Обрабатываем MapLibre
        if (mapLibreView != null) {
            mapLibreView.onStart();
        }
        
        // Обрабатываем Yandex Maps
        if (isYandexMapsInitialized) {
            MapKitFactory.getInstance().onStart();
        }
    }
    
    /**
     * Остановить отображение карты
     */
    public void stopMap() {
        // Mirrors startMap step for step.
        if (mapView != null) {
            mapView.onStop();
        }
        
        // Обрабатываем MapLibre
        if (mapLibreView != null) {
            mapLibreView.onStop();
        }
        
        // Обрабатываем Yandex Maps
        if (isYandexMapsInitialized) {
            MapKitFactory.getInstance().onStop();
        }
    }
    
    /**
     * Получить текущий интерфейс карты
     */
    public MapInterface getCurrentMapInterface() {
        return currentMapInterface;
    }
    
    /**
     * Получить MapInterface (алиас для getCurrentMapInterface)
     */
    public MapInterface getMapInterface() {
        return getCurrentMapInterface();
    }
    
    /**
     * Установить флаг инициализации Яндекс.Карт
     */
    public static void setYandexMapsInitialized(boolean initialized) {
        // Affects all instances and is read anew on every initializeMap, startMap, stopMap and
        // cleanup.
        isYandexMapsInitialized = initialized;
    }
    
    /**
     * Очистка ресурсов
     */
    public void cleanup() {
        Log.i(TAG, "Очистка MapController");
        
        // The interface is cleaned up before the marker manager and listeners are cleared, and no
        // listener is told that the interface went away.
        if (currentMapInterface != null) {
            currentMapInterface.cleanup();
            currentMapInterface = null;
        }
        
        cleanupMarkerManager();
        
        // Очищаем слушатели
        listeners.clear();
        
        // The views are stopped but their references are kept, so a later startMap would start
        // them again.
        if (mapView != null) {
            mapView.onStop();
        }
        
        // Обрабатываем MapLibre
        if (mapLibreView != null) {
            mapLibreView.onStop();
        }
        
        // Обрабатываем Yandex Maps
        if (isYandexMapsInitialized) {
            MapKitFactory.getInstance().onStop();
        }
        
        Log.i(TAG, "MapController очищен");
    }
}
