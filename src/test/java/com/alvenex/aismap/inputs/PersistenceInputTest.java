/*
 * Runs the launched app against a fresh Room database and checks DataController's persistence.
 * Targets and aids received over UDP are saved, shown again from the database after a restart with
 * nothing received, and removed by the cleanup timer once they are older than the configured
 * limit. start picks one free port per test and saves it before the first launch, so a restart
 * within a test listens on the same port.
 */
package com.alvenex.aismap.inputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AisTargetsActivity;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.R;
import com.alvenex.aismap.data.Repository;
import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.geojson.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Targets and aids kept in Room by DataController: saved, restored at the next start, aged out on its timer. */
@RunWith(RobolectricTestRunner.class)
public class PersistenceInputTest {
    private static final int AID = 992761234;
    private static final int NAMED_ONLY = 273000024;
    private ActivityController<? extends Activity> app;
    private int port;

    @Before
    public void freshProcess() {
        // Each test begins with an empty database, so rows from another test cannot satisfy its
        // checks.
        AppStart.freshDatabase();
    }

    @After
    public void close() {
        if (app != null) app.pause().stop().destroy();
    }

    private void start() throws Exception {
        // port is 0 only on a test's first start; later starts reuse it.
        if (port == 0) {
            port = UdpInputTest.freePort();
            new SettingsManager(RuntimeEnvironment.getApplication()).setUDPPort(port);
        }
        app = AppStart.launch();
        AppStart.runFor(500);
    }

    @Test
    public void targetsAndAidsAreRestoredOnTheNextStart() throws Exception {
        start();
        String vessel = String.valueOf(UdpInputTest.MMSI);
        // Sends a class A position report and static data for one vessel, a type 21 aid and a lone
        // type 24 part A: three distinct MMSIs in all.
        UdpInputTest.send(port,
                AisSentences.positionReport(UdpInputTest.MMSI, 59.9386, 30.3141, 12.3, 45.6, 44).sentence(),
                AisSentences.staticData(UdpInputTest.MMSI, "NEVA STAR", "UBCD7", 70, "SPB").sentence(),
                new AisSentences().put(21, 6).put(0, 2).put(AID, 30).put(19, 5).text("KRONSHTADT LT", 20).put(1, 1)
                        .put(Math.round(29.7 * 600000), 28).put(Math.round(59.99 * 600000), 27).put(0, 53).sentence(),
                // type 24 part A alone: the new target's heading is unknown (NaN)
                new AisSentences().put(24, 6).put(0, 2).put(NAMED_ONLY, 30).put(0, 2).text("DORY", 20).sentence());
        // The aid's map feature shows that the sentences were processed.
        UdpInputTest.until(() -> UdpInputTest.feature(app.get(), String.valueOf(AID)) != null);
        AppStart.runFor(500); // the database worker catches up
        // The part A target is saved even though it has only a name.
        assertEquals("DORY", UdpInputTest.row(String.valueOf(NAMED_ONLY)).vesselName);
        // Destroying the activity stands for the app closing before the restart.
        app.pause().stop().destroy();

        start(); // nothing is received now: what the map shows comes from the database
        UdpInputTest.until(() -> UdpInputTest.feature(app.get(), String.valueOf(AID)) != null);
        Point p = (Point) UdpInputTest.feature(app.get(), vessel).geometry();
        assertEquals(59.9386, p.latitude(), 1e-5);
        // The vessel's icon reflects its class A report and ship type 70, both restored from the
        // database rather than received again.
        assertEquals("target_a_cargo", UdpInputTest.feature(app.get(), vessel).getStringProperty("icon"));
        assertEquals("green_buey", UdpInputTest.feature(app.get(), String.valueOf(AID)).getStringProperty("icon"));

        ActivityController<AisTargetsActivity> list = Robolectric.buildActivity(AisTargetsActivity.class).setup();
        // The list must count the three MMSIs sent, all read from the database after the restart.
        UdpInputTest.until(() -> "AIS цели: 3".equals(((TextView) list.get().findViewById(R.id.text_target_count)).getText().toString()));
        assertEquals("AIS цели: 3", ((TextView) list.get().findViewById(R.id.text_target_count)).getText().toString());
        list.pause().stop().destroy();
    }

    @Test
    public void cleanupTimerDeletesTargetsOlderThanTheSetting() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Targets not updated for more than 3 minutes are to be removed.
        new SettingsManager(context).setDataStaleRemoveMinutes(3);
        start();
        long now = System.currentTimeMillis();
        // Two rows are written directly through the Repository: one 4 minutes old, past the
        // 3-minute limit, and one 2 minutes old, within it.
        UdpInputTest.db(() -> {
            Repository repository = new Repository(context);
            AISVesselEntity old = new AISVesselEntity("273000001");
            old.lastUpdateEpochMs = now - 4 * 60_000;
            AISVesselEntity recent = new AISVesselEntity("273000002");
            recent.lastUpdateEpochMs = now - 2 * 60_000;
            repository.upsertAISSync(old);
            repository.upsertAISSync(recent);
            return null;
        });
        // Advancing the main looper past 60 s lets the timer fire once; the delete may finish
        // later, which is why the check below polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // DataController's 60-s timer
        UdpInputTest.until(() -> {
            try {
                // row throws checked exceptions, so inside the condition they are rethrown as an
                // assertion failure.
                return UdpInputTest.row("273000001") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(UdpInputTest.row("273000001"));
        assertNotNull(UdpInputTest.row("273000002"));
    }
}
