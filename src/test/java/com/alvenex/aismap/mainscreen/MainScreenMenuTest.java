/*
 * Exercises main_menu items through the main screen's action bar. Each action is run with
 * performIdentifierAction, and the test then checks the titles, settings, toasts and map or system
 * state that the item changes. Every test opens a fresh start through MainScreen in nmea_only
 * mode, and @After closes it.
 */
package com.alvenex.aismap.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.R;
import com.alvenex.aismap.services.AISForegroundService;
import com.alvenex.aismap.stubs.maplibre.ShadowSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.layers.RasterLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** main_menu, reached through the main screen's action bar, with the titles MenuBinder sets. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest {
    private MainScreen s;
    private Menu menu;

    @After
    public void close() {
        s.close();
    }

    private void open() throws Exception {
        s = MainScreen.start();
        // The menu comes from the appcompat action bar Toolbar, so items can be run without
        // opening the overflow.
        menu = ((Toolbar) s.activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    private void select(int id) throws Exception {
        // performIdentifierAction returns true only when the item exists and its action is
        // handled; the short runFor then lets posted work finish.
        assertTrue(menu.performIdentifierAction(id, 0));
        AppStart.runFor(100);
    }

    private String title(int id) {
        return menu.findItem(id).getTitle().toString();
    }

    @Test
    public void gpsAndUdpItemsPointToSettingsAndShowState() throws Exception {
        open();
        // A check mark in the title shows that the source is running.
        assertEquals("GPS ✓", title(R.id.menu_gps)); // the Android NMEA listener runs in nmea_only
        assertEquals("UDP ✓", title(R.id.menu_udp));
        select(R.id.menu_gps);
        assertEquals("GPS управление через настройки", ShadowToast.getTextOfLatestToast());
        select(R.id.menu_udp);
        assertEquals("UDP управление через настройки", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearAisItemEmptiesTargetsAndTheirMarkers() throws Exception {
        open();
        s.own(59.93, 30.30, 5, 90);
        s.ais(273456789, 59.935, 30.31, 12, 270);
        s.ais(273456790, 59.94, 30.32, 8, 180);
        AppStart.runFor(2500);
        // Three features: the own vessel plus the two AIS targets.
        assertEquals(3, s.features("vessels_source").size());
        select(R.id.menu_clear_ais);
        AppStart.runFor(1200);
        assertTrue(s.coordinator.getAISVessels().isEmpty());
        // Clearing AIS removes only the targets, so the own vessel's feature remains.
        assertEquals(1, s.features("vessels_source").size());
        assertEquals("own_vessel", s.features("vessels_source").get(0).id());
        assertEquals("AIS суда очищены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pathTrackingItemTogglesSettingAndTitle() throws Exception {
        open();
        assertEquals("Пути ✓", title(R.id.menu_path_tracking));
        select(R.id.menu_path_tracking);
        assertFalse(MainScreen.settings().isPathTrackingEnabled());
        assertEquals("Пути", title(R.id.menu_path_tracking));
        assertEquals("Отслеживание путей выключено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceTestItemStopsAndStartsForegroundService() throws Exception {
        open();
        NotificationManager nm = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager am = (ActivityManager) s.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Notification 1001 is the foreground service's notification, present after launch.
        assertNotNull(shadowOf(nm).getNotification(1001));
        // Android lists the app's running services; Robolectric's does not, so it is told of the one AppStart runs
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(s.activity, AISForegroundService.class);
        shadowOf(am).setServices(Collections.singletonList(running));
        select(R.id.menu_service_test);
        // With the service listed as running, the item stops it and its notification goes away.
        assertEquals("Сервис остановлен", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nm).getNotification(1001));

        shadowOf(am).setServices(Collections.emptyList());
        select(R.id.menu_service_test);
        // With an empty list, the same item starts the service again.
        assertEquals("Сервис запущен", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(nm).getNotification(1001));
    }

    @Test
    public void keepScreenItemClearsWindowFlag() throws Exception {
        open();
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The keep-screen-on flag is set on the window at launch.
        assertEquals(flag, s.activity.getWindow().getAttributes().flags & flag);
        assertEquals("Экран ✓", title(R.id.menu_keep_screen_on));
        select(R.id.menu_keep_screen_on);
        assertEquals(0, s.activity.getWindow().getAttributes().flags & flag);
        // The item clears the window flag and also saves the setting as off.
        assertFalse(MainScreen.settings().isKeepScreenOnEnabled());
        assertEquals("Экран", title(R.id.menu_keep_screen_on));
    }

    @Test
    public void seamarksItemAddsAndRemovesOpenSeaMapLayer() throws Exception {
        open();
        // Seamarks start off, so the first selection adds the layer.
        select(R.id.menu_seamarks);
        assertTrue(s.map.getStyle().getLayer("seamarks_layer") instanceof RasterLayer);
        ShadowSource.ShadowRasterSource source = Shadow.extract(s.map.getStyle().getSource("seamarks_source"));
        // The raster source holds a tile set map whose tiles entry is a String array; the first
        // template is checked.
        String[] tiles = (String[]) ((Map<?, ?>) source.getUrlOrTileSet()).get("tiles");
        assertEquals("http://t1.openseamap.org/seamark/{z}/{x}/{y}.png", tiles[0]);
        assertEquals("Морские знаки ✓", title(R.id.menu_seamarks));
        assertEquals("Морские знаки включены", ShadowToast.getTextOfLatestToast());

        select(R.id.menu_seamarks);
        // Turning seamarks off removes both the layer and its source.
        assertNull(s.map.getStyle().getLayer("seamarks_layer"));
        assertNull(s.map.getStyle().getSource("seamarks_source"));
        assertEquals("Морские знаки", title(R.id.menu_seamarks));
    }
}
