/*
 * Connects the options menu to a MenuActions callback object and refreshes item titles from live
 * state. onPrepareOptionsMenu reads the two source toggles from AppCoordinator and the three
 * display toggles from SettingsManager, and adds a check mark to the title of each enabled item.
 * onOptionsItemSelected maps each of seven menu ids to one MenuActions method. onCreateOptionsMenu
 * adds no items, and any item missing from the menu is skipped. Exceptions on either path are
 * logged and turned into a false return instead of propagating.
 */
package com.alvenex.aismap.ui;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.utils.SettingsManager;

/**
 * Привязывает действия меню к обработчикам MenuActions
 * и обновляет заголовки пунктов по состоянию AppCoordinator/SettingsManager.
 */
public class MenuBinder {

    private static final String TAG = "MenuBinder";

    /**
     * Implemented by the host. Each method answers exactly one menu id in onOptionsItemSelected;
     * for example, menu_service_test calls testForegroundService.
     */
    public interface MenuActions {
        void toggleGPS();
        void toggleUDP();
        void clearAIS();
        void togglePathTracking();
        void testForegroundService();
        void toggleKeepScreenOn();
        void toggleSeamarks();
    }

    private final AppCoordinator appCoordinator;
    private final SettingsManager settingsManager;
    private final MenuActions actions;

    public MenuBinder(AppCoordinator appCoordinator,
                      SettingsManager settingsManager,
                      MenuActions actions) {
        this.appCoordinator = appCoordinator;
        this.settingsManager = settingsManager;
        this.actions = actions;
    }

    /**
     * Создание меню; пункты здесь не добавляются
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu: ready");
        // Returning true lets the menu be displayed even though no items are added here.
        return true;
    }

    /**
     * Обновление заголовков элементов меню в зависимости от состояния
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem gpsItem = menu.findItem(R.id.menu_gps);
            MenuItem udpItem = menu.findItem(R.id.menu_udp);

            // The null checks let the same binder serve menus that leave out some of these items.
            if (gpsItem != null) {
                boolean androidNMEAEnabled = appCoordinator.isAndroidNMEAEnabled();
                // The GPS title follows isAndroidNMEAEnabled: true gives "GPS ✓", false gives
                // plain "GPS".
                gpsItem.setTitle(androidNMEAEnabled ? "GPS ✓" : "GPS");
            }

            if (udpItem != null) {
                boolean udpEnabled = appCoordinator.isUDPEnabled();
                udpItem.setTitle(udpEnabled ? "UDP ✓" : "UDP");
            }

            MenuItem pathItem = menu.findItem(R.id.menu_path_tracking);
            if (pathItem != null) {
                boolean enabled = settingsManager.isPathTrackingEnabled();
                pathItem.setTitle(enabled ? "Пути ✓" : "Пути");
            }

            MenuItem keepScreenItem = menu.findItem(R.id.menu_keep_screen_on);
            if (keepScreenItem != null) {
                boolean enabled = settingsManager.isKeepScreenOnEnabled();
                keepScreenItem.setTitle(enabled ? "Экран ✓" : "Экран");
            }
            
            MenuItem seamarksItem = menu.findItem(R.id.menu_seamarks);
            if (seamarksItem != null) {
                boolean enabled = settingsManager.isSeamarksEnabled();
                seamarksItem.setTitle(enabled ? "Морские знаки ✓" : "Морские знаки");
            }

            return true;
        } catch (Exception e) {
            // Any exception while reading state or setting titles is logged, and the method
            // returns false, which tells Android not to show the menu this time.
            Log.w(TAG, "onPrepareOptionsMenu: " + e.getMessage());
            return false;
        }
    }

    /**
     * Обработка нажатий на пункты меню
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is not handled. Returning false lets the caller fall back to its default
        // handling.
        if (item == null) return false;

        int id = item.getItemId();
        try {
            // Each matched id returns true to mark the selection as consumed. An unknown id falls
            // through to the final false.
            if (id == R.id.menu_gps) {
                actions.toggleGPS();
                return true;
            } else if (id == R.id.menu_udp) {
                actions.toggleUDP();
                return true;
            } else if (id == R.id.menu_clear_ais) {
                actions.clearAIS();
                return true;
            } else if (id == R.id.menu_path_tracking) {
                actions.togglePathTracking();
                return true;
            } else if (id == R.id.menu_service_test) {
                actions.testForegroundService();
                return true;
            } else if (id == R.id.menu_keep_screen_on) {
                actions.toggleKeepScreenOn();
                return true;
            } else if (id == R.id.menu_seamarks) {
                actions.toggleSeamarks();
                return true;
            }
        } catch (Exception e) {
            // An exception thrown by an action is logged, and the method returns false. The
            // selection is then reported as unhandled even though the action may have partly run.
            Log.w(TAG, "onOptionsItemSelected error: " + e.getMessage());
        }
        return false;
    }
}
