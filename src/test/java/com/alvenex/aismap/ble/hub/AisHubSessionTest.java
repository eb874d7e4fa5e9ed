/*
 * Runs an end-to-end BLE session under Robolectric. A stub hub serves sample targets, the settings
 * are saved as the app's screens would save them, and the AppCoordinator built from them connects,
 * requests data and fills its vessel list and own position. The hub's GATT link refuses writes for
 * the first three seconds, to check that the client's opening requests wait rather than get lost.
 * The main looper is stepped by hand while the client's and stub's threads run in real time, so
 * the test polls until the expected state appears or a 20-second deadline passes.
 */
package com.alvenex.aismap.ble.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.DefaultControllersFactory;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.stubs.aishub.AisHubDevice;
import com.alvenex.aismap.utils.SettingsManager;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The app's own wiring, from the saved BLE settings to the hub's targets and own position. */
@RunWith(RobolectricTestRunner.class)
public class AisHubSessionTest {
    private static final String MAC = "C4:DE:E2:10:20:30";

    @Test
    public void hubTargetsAndOwnPositionReachTheCoordinator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // HubTimeSync is static, so it is cleared here; the final hasOffset assertion then shows
        // that this session set the offset.
        HubTimeSync.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The stub hub serves the targets in this file; the names and positions asserted below
        // come from it.
        new AisHubDevice(MAC, "AIS-HUB", -58, new File("stubs/ais-hub/sample-targets.json")).start();

        // As the Interfaces screen and the GPS source switch save them.
        SettingsManager settings = new SettingsManager(app);
        settings.setBLEEnabled(true);
        settings.setBLEDeviceMac(MAC);
        // GPS_SOURCE_HUB makes the own position come from the hub, which is what the own-vessel
        // assertions check.
        settings.setGpsSource(SettingsManager.GPS_SOURCE_HUB);

        AppCoordinator coordinator = new DefaultControllersFactory().createAppCoordinator(app);
        // applySettings comes before startAllControllers, so the controllers start with BLE on and
        // the hub's address already set.
        coordinator.applySettings();
        coordinator.startAllControllers();
        try {
            // the hub's first 3 s refuse control writes, as while another GATT operation is
            // outstanding: hello waits in the queue (else the 2 s fallback's get_snapshot is lost too)
            BluetoothDevice hub = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
            while (shadowOf(hub).getBluetoothGatts().isEmpty()) Thread.sleep(10);
            ShadowBluetoothGatt link = shadowOf(shadowOf(hub).getBluetoothGatts().get(0));
            link.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
            // A separate thread turns writes back on after 3 s of wall time, independent of the
            // stepped main looper.
            later.schedule(() -> link.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS), 3, TimeUnit.SECONDS);
            later.shutdown(); // the scheduled reset still runs, then the thread ends
            long deadline = System.currentTimeMillis() + 20_000;
            // The loop stops once both targets are in and the own latitude equals the hub's value.
            // The 20 s deadline keeps a failing run from hanging, and the assertions then report
            // what is missing.
            while (System.currentTimeMillis() < deadline
                    && (coordinator.getAISVessels().size() < 2 || coordinator.getOwnVessel().getLatitude() != 59.9311)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20); // the client's executors and the hub's thread run in real time
            }
            // Keyed by MMSI, so the checks do not depend on the order in which the targets
            // arrived.
            Map<String, AISVessel> byMmsi = new HashMap<>();
            for (AISVessel v : coordinator.getAISVessels()) byMmsi.put(v.getMmsi(), v);
            assertEquals(2, byMmsi.size());
            assertEquals("VOLGA", byMmsi.get("273111111").getVesselName());
            assertEquals(59.9402, byMmsi.get("273111111").getLatitude(), 1e-9);
            assertEquals("Cargo", byMmsi.get("273111111").getVesselType());
            assertEquals(30.1702, byMmsi.get("273222222").getLongitude(), 1e-9);
            assertEquals(59.9311, coordinator.getOwnVessel().getLatitude(), 1e-9);
            assertEquals(30.1874, coordinator.getOwnVessel().getLongitude(), 1e-9);
            assertEquals("HUB", coordinator.getOwnVessel().getFixQuality());
            assertTrue(HubTimeSync.hasOffset());
            assertFalse(coordinator.isBleHubLinkLost());
        } finally {
            // Stops the controllers even on failure, so their threads and the BLE link do not
            // outlive the test.
            coordinator.stopAllControllers();
        }
    }
}
