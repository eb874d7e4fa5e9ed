package com.alvenex.aismap.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenex.aismap.AisTargetsActivity;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.ble.hub.HubTimeSync;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.stubs.aishub.AisHubDevice;
import com.alvenex.aismap.stubs.maplibre.ShadowSource.ShadowGeoJsonSource;
import com.alvenex.aismap.utils.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** The app started with the stand-in hub on and its MAC saved with BLE enabled, as the Interfaces screen leaves them. */
@RunWith(RobolectricTestRunner.class)
public class BleHubStartTest {
    private static final String MAC = "C4:DE:E2:10:20:30";
    private AisHubDevice hub;
    private ActivityController<? extends Activity> app;

    @Before
    public void hubOnAndSaved() throws Exception {
        // The clock offset is static state kept across tests, so it is cleared here, and hasOffset
        // later shows that this run set it.
        HubTimeSync.reset();
        AppStart.freshDatabase();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        hub = new AisHubDevice(MAC, "AIS-HUB", -58, new File("stubs/ais-hub/sample-targets.json"));
        hub.start();
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        settings.setBLEEnabled(true);
        settings.setBLEDeviceMac(MAC);
        // Battery reading is switched on, the setting under which the first test expects a battery
        // percentage.
        settings.setBleReadBatteryEnabled(true);
        // Launched only after the settings are written, so the first start already finds BLE
        // enabled with the hub's MAC.
        app = AppStart.launch();
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier cond) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppStart.runFor(100);
        }
        // Checked once more after the loop, so a timeout fails here instead of letting the test go
        // on.
        assertTrue(cond.getAsBoolean());
    }

    /** Map features of vessels_source as "own|lat|lon". */
    private List<String> vesselsOnMap() {
        List<String> out = new ArrayList<>();
        MapLibreMap map = AppStart.map(app.get());
        Style style = map != null ? map.getStyle() : null;
        // Returns an empty list while the map, its style or the source is not there yet, so
        // waitFor keeps polling rather than throwing.
        if (style == null || style.getSource("vessels_source") == null) return out;
        ShadowGeoJsonSource src = Shadow.extract(style.getSource("vessels_source"));
        for (Feature f : src.getFeatureCollection().features()) {
            Point p = (Point) f.geometry();
            // Coordinates go through Double.toString, e.g. "true|59.9311|30.1874" for the own
            // vessel, which is the form the expected strings below match.
            out.add(f.getBooleanProperty("own") + "|" + p.latitude() + "|" + p.longitude());
        }
        return out;
    }

    private String text(int id) {
        return ((TextView) app.get().findViewById(id)).getText().toString();
    }

    @Test
    public void hubTargetsOwnPositionAndStatusReachTheMainScreen() throws Exception {
        // Three features are expected: the hub's two AIS targets and the own vessel at the hub's
        // position.
        waitFor(() -> vesselsOnMap().size() == 3 && text(R.id.tv_ble_batt).equals("BLE Batt: 87%"));
        assertTrue(vesselsOnMap().containsAll(List.of("false|59.9402|30.2051", "false|59.925|30.1702", "true|59.9311|30.1874")));
        assertTrue(text(R.id.tv_ble_rssi).startsWith("BLE RSSI: -58\n"));
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.danger_targets_widget).getVisibility());
        assertEquals(View.GONE, app.get().findViewById(R.id.banner_connection_lost).getVisibility());
        assertTrue(HubTimeSync.hasOffset());
        // the AIS list shows the hub's targets as stored
        Activity list = Robolectric.buildActivity(AisTargetsActivity.class, new Intent(app.get(), AisTargetsActivity.class)).setup().get();
        waitFor(() -> ((TextView) list.findViewById(R.id.text_target_count)).getText().toString().equals("AIS цели: 2"));
    }

    @Test
    public void bannerShownWhileHubSilentAndGoneWhenItReconnects() throws Exception {
        View banner = app.get().findViewById(R.id.banner_connection_lost);
        waitFor(() -> vesselsOnMap().size() == 3);
        // While the hub stays silent, the app must show the banner and an RSSI of --; once the hub
        // speaks again, both return to normal.
        hub.setSilent(true);
        waitFor(() -> banner.getVisibility() == View.VISIBLE && text(R.id.tv_ble_rssi).startsWith("BLE RSSI: --"));
        hub.setSilent(false);
        waitFor(() -> banner.getVisibility() == View.GONE && text(R.id.tv_ble_rssi).startsWith("BLE RSSI: -58"));
    }

    @Test
    public void gpsSourceButtonSwitchesBetweenHubAndAndroid() throws Exception {
        waitFor(() -> vesselsOnMap().contains("true|59.9311|30.1874"));
        ImageButton button = app.get().findViewById(R.id.btn_gps_source);
        LocationManager lm = (LocationManager) app.get().getSystemService(LocationManager.class);
        // The same Vessel object is read after each switch, so its position is expected to change
        // in place.
        Vessel own = MainActivity.getAppCoordinator().getOwnVessel();
        // The button's drawable resource shows the current source; with the hub as the source, no
        // GPS updates are requested from Android.
        assertEquals(R.drawable.ic_gps_source_hub, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        button.performClick();
        assertEquals(R.drawable.ic_gps_source_android, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Switching to Android registers a GPS location request, and the simulated fix at 60.1,
        // 29.9 then becomes the own position.
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.1);
        fix.setLongitude(29.9);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        AppStart.runFor(2500); // hub own-ship updates keep coming every second and are dropped
        assertEquals(60.1, own.getLatitude(), 1e-9);

        button.performClick();
        assertEquals(R.drawable.ic_gps_source_hub, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Back on the hub, the GPS request is removed and the own latitude returns to the hub's
        // 59.9311.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        waitFor(() -> own.getLatitude() == 59.9311);
    }
}
