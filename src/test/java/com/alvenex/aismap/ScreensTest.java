/*
 * Opens each settings and list screen through its full create-to-resume cycle and checks that
 * every view id its code looks up is present in the window. Bottom sheets, list rows and the
 * cursor overlay are inflated on their own and checked the same way, and the main menu is inflated
 * to check its item count.
 */
package com.alvenex.aismap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.alvenex.aismap.settings.InterfacesSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static void assertViews(View root, int... ids) {
        for (int id : ids) {
            // The id's resource entry name is the failure message, so a missing view is named in
            // the report.
            assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
        }
    }

    private static View open(Class<? extends Activity> screen) {
        // setup runs the activity from create through resume; a screen that finishes itself during
        // that fails the next assertion.
        Activity a = Robolectric.buildActivity(screen).setup().get();
        assertFalse(a.isFinishing());
        // The decor view is the window's root, so every view of the screen can be found from it.
        return a.getWindow().getDecorView();
    }

    @Test
    public void settingsOpens() {
        assertViews(open(SettingsActivity.class), R.id.settings_scroll, R.id.til_open_interfaces,
                R.id.et_open_interfaces, R.id.radio_group_gps_source, R.id.ll_advanced_nmea_section,
                R.id.switch_show_advanced_nmea, R.id.radio_group_range_unit, R.id.et_range_danger,
                R.id.et_range_warning, R.id.et_range_filter, R.id.switch_navigator_camera_enabled,
                R.id.et_navigator_max_speed, R.id.et_navigator_zoom_zero, R.id.et_navigator_zoom_max);
    }

    @Test
    public void interfacesSettingsOpens() {
        assertViews(open(InterfacesSettingsActivity.class), R.id.settings_scroll, R.id.switch_ble_battery_enabled,
                R.id.rv_ble_devices, R.id.btn_ble_scan, R.id.et_ble_mac);
    }

    @Test
    public void aisTargetsOpens() {
        assertViews(open(AisTargetsActivity.class), R.id.recycler_ais_targets, R.id.text_empty_state,
                R.id.text_target_count, R.id.edit_search);
    }

    @Test
    public void sheetsItemsAndMenuInflate() {
        // SettingsActivity only serves as a themed context for inflation; its own views are not
        // checked here.
        Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(a);
        FrameLayout parent = new FrameLayout(a);
        // Sheets and the cursor overlay are inflated without a parent. The list rows get one with
        // attachToRoot false, so their root layout parameters are read but nothing is attached.
        assertViews(inflater.inflate(R.layout.bottom_sheet_own_vessel, null), R.id.btn_close_bottom_sheet,
                R.id.bottom_sheet_status, R.id.bottom_sheet_fix_quality);
        assertViews(inflater.inflate(R.layout.bottom_sheet_ais_vessel, null), R.id.btn_close_ais_bottom_sheet,
                R.id.bottom_sheet_ais_title, R.id.bottom_sheet_ais_cpa, R.id.bottom_sheet_ais_time_ago);
        assertViews(inflater.inflate(R.layout.item_ais_target, parent, false), R.id.tv_title,
                R.id.btn_marine_traffic, R.id.btn_center_on_map);
        assertViews(inflater.inflate(R.layout.item_ble_device, parent, false), android.R.id.text1,
                android.R.id.text2, R.id.text3);
        assertViews(inflater.inflate(R.layout.cursor, null), R.id.cursor_cross, R.id.coordinates_panel,
                R.id.distance_bearing_panel, R.id.ais_vessel_info_panel);
        // A PopupMenu supplies an empty Menu to inflate into; size counts the menu's top-level
        // items, seven here.
        Menu menu = new PopupMenu(a, parent).getMenu();
        a.getMenuInflater().inflate(R.menu.main_menu, menu);
        assertEquals(7, menu.size());
    }
}
