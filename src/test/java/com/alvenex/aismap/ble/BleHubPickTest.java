package com.alvenex.aismap.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.SettingsActivity;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.settings.InterfacesSettingsActivity;
import com.alvenex.aismap.stubs.aishub.AisHubDevice;
import com.alvenex.aismap.utils.SettingsManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Interfaces screen from the running app: the scan lists the stand-in hub, a pick fills the MAC, Save stores it. */
@RunWith(RobolectricTestRunner.class)
public class BleHubPickTest {
    private static final String MAC = "C4:DE:E2:10:20:30";
    private ActivityController<? extends Activity> app;

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    @Test
    public void scanPickSaveThenMainScreenConnects() throws Exception {
        // Starts as a fresh install, so no database left by an earlier test in this JVM takes
        // part.
        AppStart.freshDatabase();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new AisHubDevice(MAC, "AIS-HUB", -58, new File("stubs/ais-hub/sample-targets.json")).start();
        app = AppStart.launch();
        // Taken from the first launch and checked after the restart, so the later assertions read
        // this same coordinator.
        AppCoordinator coordinator = MainActivity.getAppCoordinator();

        // Settings -> Interfaces, as the user opens it
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.et_open_interfaces).performClick();
        // The Interfaces screen is built from the intent that Settings actually started, so the
        // click's navigation is part of what is tested.
        Activity screen = Robolectric.buildActivity(InterfacesSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.btn_ble_scan).performClick();
        RecyclerView list = screen.findViewById(R.id.rv_ble_devices);
        // Rows become child views only after a measure and layout pass; 0 as a measure spec means
        // UNSPECIFIED in both directions.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("AIS-HUB", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("RSSI: -58", ((TextView) row.findViewById(R.id.text3)).getText().toString());
        row.performClick();
        assertEquals(MAC, ((EditText) screen.findViewById(R.id.et_ble_mac)).getText().toString());
        screen.findViewById(R.id.switch_ble_enabled).performClick();
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        SettingsManager saved = new SettingsManager(screen);
        assertTrue(saved.isBLEEnabled());
        assertEquals(MAC, saved.getBLEDeviceMac());

        // back on the main screen: onStart applies the settings and the hub client connects
        app.pause().stop().restart().resume();
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end
                && (coordinator.getAISVessels().size() < 2 || coordinator.getLastBleRssi() == null); ) {
            AppStart.runFor(100);
        }
        assertEquals(2, coordinator.getAISVessels().size());
        assertEquals(Integer.valueOf(-58), coordinator.getLastBleRssi());
        assertFalse(coordinator.isBleHubLinkLost());
    }
}
