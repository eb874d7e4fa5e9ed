/*
 * Robolectric tests for the settings screen and the interfaces screen it opens. openSettings
 * launches the main screen, clicks its settings button, checks request code 1002 and builds the
 * settings screen from that intent. returnResult hands the finished screen's result back to the
 * main screen and waits for it to apply. Other tests build each screen directly with reopen, type
 * values and press save, then read the stored values through SettingsManager or the toast.
 * saveWith gives validation checks a fresh screen per case, so each case changes one field against
 * the stored values.
 */
package com.alvenex.aismap.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.SettingsActivity;
import com.alvenex.aismap.settings.InterfacesSettingsActivity;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.alvenex.aismap.stubs.maplibre.ShadowSource;

import java.net.BindException;
import java.net.DatagramSocket;

/** Settings (J24-J27) and interface settings (J30), opened from the main screen's button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Main screen; close() destroys it after the settings or interfaces screen held in screen.
     */
    private ActivityController<? extends Activity> app;
    private ActivityController<? extends Activity> screen;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        if (app != null) app.pause().stop().destroy();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The main screen's settings button; returns the open request, with the settings screen built from it. */
    private ShadowActivity.IntentForResult openSettings() throws Exception {
        app = AppStart.launch();
        AppStart.runFor(500);
        app.get().findViewById(R.id.btn_settings).performClick();
        // The main screen opened settings for a result, so the request is read with its request
        // code rather than as a plain start.
        ShadowActivity.IntentForResult open = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(1002, open.requestCode);
        screen = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup();
        return open;
    }

    private void returnResult(ShadowActivity.IntentForResult open) throws Exception {
        Activity s = screen.get();
        // Only a finishing screen has a final result; the main screen then gets that code and
        // intent, and the 1000 ms wait lets it act on them.
        assertTrue(s.isFinishing());
        shadowOf(app.get()).receiveResult(open.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        AppStart.runFor(1000);
    }

    @Test
    public void savedSettingsAreAppliedByTheMainScreen() throws Exception {
        SettingsManager stored = new SettingsManager(RuntimeEnvironment.getApplication());
        // Stored before the screen opens, so the fields below must show them.
        stored.setDataStaleWarningMinutes(3);
        stored.setVibrationEnabled(false);
        stored.setRangeUnit("km");
        stored.setPathColor(0xFF00FF00);
        ShadowActivity.IntentForResult open = openSettings();
        Activity s = screen.get();
        assertEquals("3", text(s, R.id.et_stale_warning_minutes));
        assertFalse(((CompoundButton) s.findViewById(R.id.switch_vibration_enabled)).isChecked());
        assertTrue(((CompoundButton) s.findViewById(R.id.radio_range_unit_km)).isChecked());
        // 0xFF00FF00 is shown without its alpha byte as "#00FF00".
        assertEquals("#00FF00", text(s, R.id.et_path_color));
        // An unchanged range filter shows its stored 5.0.
        assertEquals("5.0", text(s, R.id.et_range_filter));
        // the UDP port lives on the interfaces screen, reached from this one
        s.findViewById(R.id.et_open_interfaces).performClick();
        ActivityController<InterfacesSettingsActivity> interfaces =
                Robolectric.buildActivity(InterfacesSettingsActivity.class, shadowOf(s).getNextStartedActivity()).setup();
        int port;
        // Binding port 0 makes the OS pick a free port; the socket closes before the app is told
        // to use it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        type(interfaces.get(), R.id.et_udp_port, String.valueOf(port));
        interfaces.get().findViewById(R.id.btn_save).performClick();
        interfaces.pause().stop().destroy();

        // A comma decimal is accepted: "6,5" is stored as 6.5.
        type(s, R.id.et_range_filter, "6,5");
        ((CompoundButton) s.findViewById(R.id.switch_seamarks_enabled)).setChecked(true);
        s.findViewById(R.id.btn_save).performClick();
        // The result intent tells the main screen, through the needs_restart extra, that a restart
        // is needed.
        assertTrue(shadowOf(s).getResultIntent().getBooleanExtra("needs_restart", false));
        returnResult(open);

        assertEquals("Настройки применены", ShadowToast.getTextOfLatestToast());
        assertEquals(6.5f, stored.getRangeFilter(), 1e-6);
        assertEquals("km", stored.getRangeUnit());
        assertEquals(3, stored.getDataStaleWarningMinutes());
        // the UDP listener was restarted on the new port, and the sea-marks layer added
        assertEquals(port, MainActivity.getAppCoordinator().getUDPPort());
        // Binding the port again fails because the app's restarted listener now holds it.
        assertThrows(BindException.class, () -> new DatagramSocket(port).close());
        assertNotNull(AppStart.map(app.get()).getStyle().getLayer("seamarks_layer"));
    }

    @Test
    public void clearPathEmptiesTheOwnTrack() throws Exception {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        settings.setGpsSource("android");
        settings.setDataMode("nmea_only");
        ShadowActivity.IntentForResult open = openSettings();
        // Two fixes one arc-minute apart in latitude and longitude, enough for one line in the
        // path source.
        for (String pos : new String[] {"6000.000,N,03000.000,E", "6001.000,N,03001.000,E"}) {
            MainActivity.getAppCoordinator().onDataReceived(
                    AisSentences.nmea("GPRMC,120000.00,A," + pos + ",5.0,45.0,010124,,,A", '$'), "127.0.0.1", 10110);
            AppStart.runFor(300);
        }
        Style style = AppStart.map(app.get()).getStyle();
        ShadowSource.ShadowGeoJsonSource path = Shadow.extract((GeoJsonSource) style.getSource("path_line_source"));
        // Both points form a single line feature.
        assertEquals(1, path.getFeatureCollection().features().size());

        // Clear path closes settings, so its result can be returned straight away.
        screen.get().findViewById(R.id.btn_clear_path).performClick();
        returnResult(open);
        assertEquals(0, path.getFeatureCollection().features().size());
        // Both the drawn line and the controller's stored points are emptied.
        assertEquals(0, MainActivity.getAppCoordinator().getPathController().getPathPointsCount());
    }

    @Test
    public void cancelAndBackLeaveSettingsAsTheyWere() throws Exception {
        openSettings();
        Activity s = screen.get();
        type(s, R.id.et_range_danger, "0.2");
        // Cancel leaves the typed 0.2 unsaved: the result is RESULT_CANCELED and the stored danger
        // range stays 0.5.
        s.findViewById(R.id.btn_cancel).performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        assertEquals(0.5f, new SettingsManager(s).getRangeDanger(), 0);

        // A fresh settings screen for the same change, this time left with back.
        reopen(SettingsActivity.class);
        type(screen.get(), R.id.et_range_danger, "0.2");
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        assertEquals(0.5f, new SettingsManager(s).getRangeDanger(), 0);
    }

    @Test
    public void interfacesScreenOpensFromSettingsAndSavesItsFields() throws Exception {
        openSettings();
        screen.get().findViewById(R.id.et_open_interfaces).performClick();
        Intent open = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(InterfacesSettingsActivity.class.getName(), open.getComponent().getClassName());
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(InterfacesSettingsActivity.class, open).setup();
        Activity i = screen.get();
        // The default bridge host is the broadcast address.
        assertEquals("255.255.255.255", text(i, R.id.et_ble_udp_host));
        type(i, R.id.et_udp_port, "10111");
        ((CompoundButton) i.findViewById(R.id.switch_udp_enabled)).setChecked(false);
        ((CompoundButton) i.findViewById(R.id.switch_ble_enabled)).setChecked(true);
        type(i, R.id.et_ble_mac, "AA:BB:CC:DD:EE:FF");
        ((CompoundButton) i.findViewById(R.id.switch_ble_battery_enabled)).setChecked(true);
        ((CompoundButton) i.findViewById(R.id.switch_ble_udp_bridge_enabled)).setChecked(true);
        type(i, R.id.et_ble_udp_host, "192.168.1.20");
        type(i, R.id.et_ble_udp_port, "2000");
        i.findViewById(R.id.btn_save).performClick();

        // A valid save closes the interfaces screen and shows a toast; every field below must be
        // stored.
        assertTrue(i.isFinishing());
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast());
        SettingsManager m = new SettingsManager(i);
        assertEquals(10111, m.getUDPPort());
        assertFalse(m.isUDPEnabled());
        assertTrue(m.isBLEEnabled() && m.isBleReadBatteryEnabled() && m.isBleUdpBridgeEnabled());
        assertEquals("AA:BB:CC:DD:EE:FF", m.getBLEDeviceMac());
        assertEquals("192.168.1.20", m.getBleUdpBridgeHost());
        assertEquals(2000, m.getBleUdpBridgePort());
    }

    private void reopen(Class<? extends Activity> c) {
        // Destroys any open screen first so only one screen is live at a time.
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(c).setup();
    }

    /** Saves with one field changed; returns the toast, or null when the screen closed. */
    private String saveWith(int id, String value) {
        reopen(SettingsActivity.class);
        Activity s = screen.get();
        type(s, id, value);
        // Clearing toasts makes the latest toast belong to this save; a refused save keeps the
        // screen open, so the toast is its reason.
        ShadowToast.reset();
        s.findViewById(R.id.btn_save).performClick();
        return s.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsValidationRefusesEmptyWrongAndOutOfOrderValues() {
        // Each case below opens a fresh screen, so only one field differs from the stored values.
        assertEquals("время предупреждения не может быть пустым", saveWith(R.id.et_stale_warning_minutes, ""));
        assertEquals("время удаления должно быть от 1 до 60 минут", saveWith(R.id.et_stale_remove_minutes, "61"));
        assertEquals("Некорректный формат время удаления", saveWith(R.id.et_stale_remove_minutes, "7.5"));
        // A warning time of 7 breaks the rule that the warning time must be below the stored
        // removal time.
        assertEquals("Время предупреждения должно быть меньше времени удаления", saveWith(R.id.et_stale_warning_minutes, "7"));
        Activity a = screen.get();
        assertEquals(a.getString(R.string.settings_range_validation_positive), saveWith(R.id.et_range_danger, "0"));
        // A warning range of 6 breaks the required order of the range values.
        assertEquals(a.getString(R.string.settings_range_validation_order), saveWith(R.id.et_range_warning, "6"));
        assertEquals("Макс. скорость должна быть не меньше 1 уз", saveWith(R.id.et_navigator_max_speed, "0.5"));
        // 18 is not below the zoom used at 0 kn, so it is refused.
        assertEquals("Зум при макс. скорости должен быть меньше зума при 0 уз", saveWith(R.id.et_navigator_zoom_max, "18"));
        SettingsManager m = new SettingsManager(a);
        // No refused save stored anything: the values are still the defaults.
        assertEquals(5, m.getDataStaleWarningMinutes());
        assertEquals(0.5f, m.getRangeDanger(), 0);
        assertEquals(10f, m.getNavigatorZoomAtMaxSpeed(), 0);

        // with both NMEA sources off the hybrid mode is refused
        reopen(SettingsActivity.class);
        ((CompoundButton) screen.get().findViewById(R.id.switch_android_nmea_enabled)).setChecked(false);
        ((CompoundButton) screen.get().findViewById(R.id.switch_udp_nmea_enabled)).setChecked(false);
        screen.get().findViewById(R.id.btn_save).performClick();
        // The refused save keeps the screen open.
        assertFalse(screen.get().isFinishing());
        assertEquals("Для гибридного режима необходимо включить хотя бы один источник данных", ShadowToast.getTextOfLatestToast());

        // an empty range keeps the stored radius; a bad interfaces port falls back to 10110
        assertEquals(null, saveWith(R.id.et_range_filter, ""));
        assertEquals(5.0f, m.getRangeFilter(), 0);
        reopen(InterfacesSettingsActivity.class);
        type(screen.get(), R.id.et_udp_port, "0");
        type(screen.get(), R.id.et_ble_udp_port, "port");
        screen.get().findViewById(R.id.btn_save).performClick();
        // Port 0 and the non-numeric "port" are both stored as 10110 rather than refused.
        assertEquals(10110, m.getUDPPort());
        assertEquals(10110, m.getBleUdpBridgePort());
    }
}
