/*
 * Launches the app as AppStart does and lets it run for half a second. It then checks that the
 * launcher is MainActivity, that its map style has loaded with the vessels source and layer, that
 * the coordinator exists and that its UDP port is taken.
 */
package com.alvenex.aismap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.Style;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.net.DatagramSocket;

/** The app started from its launcher activity, as AppStart does. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<? extends Activity> app;

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    @Test
    public void launcherStartsMapAndControllers() throws Exception {
        app = AppStart.launch();
        // Gives the main looper half a second of real time before the map and the coordinator are
        // checked.
        AppStart.runFor(500);
        assertTrue(app.get() instanceof MainActivity);
        Style style = AppStart.map(app.get()).getStyle();
        assertTrue(style.isFullyLoaded());
        assertNotNull(style.getSource("vessels_source"));
        assertNotNull(style.getLayer("vessels_layer"));
        assertNotNull(MainActivity.getAppCoordinator());
        // the coordinator's UDP listener holds the default port
        assertThrows(BindException.class, () -> new DatagramSocket(10110).close());
    }
}
