/*
 * Robolectric tests for the foreground keep-alive notification and for the alerts raised when a
 * target is first seen or sends a safety message. Each test launches the main screen, and most
 * start from a fresh database. receive() pushes a built AIS sentence through the static
 * coordinator and waits 300 ms. The checks read the Robolectric shadows: posted notifications by
 * channel, the vibrator's latest pattern, and the list of tones played. Within one test the tone
 * list only grows, so the assertions count its total.
 */
package com.alvenex.aismap.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The foreground keep-alive service (J3) and the alerts (J52, J53), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAndAlertsTest {
    private ActivityController<? extends Activity> app;

    @After
    public void close() {
        // No null check: every test in this class sets app.
        app.pause().stop().destroy();
    }

    private NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private Notification posted(String channel) {
        // Returns the first posted notification on the given channel, or null, which the tests use
        // to prove a notification was removed or never posted.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (channel.equals(n.getChannelId())) return n;
        }
        return null;
    }

    private long[] vibration() {
        // The shadow keeps the latest pattern; the tests take null to mean nothing has vibrated
        // since the last ShadowVibrator.reset.
        Vibrator v = RuntimeEnvironment.getApplication().getSystemService(VibratorManager.class).getDefaultVibrator();
        return shadowOf(v).getPattern();
    }

    private void receive(AisSentences message) throws Exception {
        MainActivity.getAppCoordinator().onDataReceived(message.sentence(), "127.0.0.1", 10110);
        AppStart.runFor(300);
    }

    private static AisSentences safety(int mmsi, String text) {
        // The put widths match the AIS message 14 layout: type 14 in 6 bits, repeat indicator 0 in
        // 2 bits, 30-bit MMSI and 2 spare bits, followed by the text.
        return new AisSentences().put(14, 6).put(0, 2).put(mmsi, 30).put(0, 2).text(text, 20);
    }

    private static List<Integer> tones() {
        List<Integer> out = new ArrayList<>();
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) {
            // Every played tone must last exactly 500 ms, or the test fails here.
            assertEquals(Duration.ofMillis(500), t.duration());
            out.add(t.type());
        }
        return out;
    }

    @Test
    public void foregroundNotificationStopsTheServiceFromItsAction() throws Exception {
        app = AppStart.launch();
        AppStart.runFor(200);
        Notification n = posted("aismap_foreground");
        assertEquals("Работа в фоне: обновление AIS/GPS", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification body opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Остановить", n.actions[0].title.toString());
        // Firing the first action stops the service, and its foreground notification must then be
        // gone.
        n.actions[0].actionIntent.send();
        AppStart.runFor(200);
        assertNull(posted("aismap_foreground"));
    }

    @Test
    public void newTargetVibratesAndSounds() throws Exception {
        AppStart.freshDatabase();
        app = AppStart.launch();
        AppStart.runFor(500);
        receive(AisSentences.positionReport(273333333, 59.9, 30.3, 5, 90, 90));
        // The pattern alternates off and on in milliseconds: start at once, buzz 200, pause 100,
        // buzz 100.
        assertArrayEquals(new long[] {0, 200, 100, 100}, vibration());
        // One tone of type 93 for the newly sighted target.
        assertEquals(List.of(93), tones());
    }

    @Test
    public void onlyFirstSightAlertsAndEachSettingGatesItsPart() throws Exception {
        AppStart.freshDatabase();
        app = AppStart.launch();
        AppStart.runFor(500);
        SettingsManager settings = new SettingsManager(app.get());
        receive(AisSentences.positionReport(273000010, 59.9, 30.3, 5, 90, 90));
        receive(AisSentences.positionReport(273000010, 59.91, 30.3, 5, 90, 90));
        // The second report from the same MMSI adds no tone.
        assertEquals(1, tones().size());

        // Clears the earlier pattern so the null check below sees only this target's alert.
        ShadowVibrator.reset();
        settings.setVibrationEnabled(false);
        receive(AisSentences.positionReport(273000011, 59.9, 30.3, 5, 90, 90));
        assertNull(vibration());
        // Vibration off still leaves the tone: the count rises from 1 to 2.
        assertEquals(2, tones().size());

        settings.setVibrationEnabled(true);
        settings.setSoundEnabled(false);
        receive(AisSentences.positionReport(273000012, 59.9, 30.3, 5, 90, 90));
        assertArrayEquals(new long[] {0, 200, 100, 100}, vibration());
        // Sound off, vibration back on: the pattern returns and the count stays at 2.
        assertEquals(2, tones().size());
    }

    @Test
    public void safetyMessagePostsAnAlertAndItsChangesRepostIt() throws Exception {
        AppStart.freshDatabase();
        app = AppStart.launch();
        AppStart.runFor(500);
        receive(AisSentences.positionReport(273444444, 59.9, 30.3, 5, 90, 90));
        receive(safety(273444444, "MAN OVERBOARD"));
        Notification n = posted("aismap_alerts");
        assertEquals("AIS Safety message", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("MAN OVERBOARD", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The first tone comes from the position report's first sight, the second from the safety
        // message.
        assertEquals(2, tones().size()); // first sight, then the safety message

        receive(safety(273444444, "MAN OVERBOARD"));
        assertEquals(2, tones().size()); // a repeat stays silent
        receive(safety(273444444, "ICE AHEAD"));
        assertEquals("ICE AHEAD", posted("aismap_alerts").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Changed text reposts the alert and plays a third tone.
        assertEquals(3, tones().size());
    }

    @Test
    public void notificationsSettingOffSilencesAlerts() throws Exception {
        // Stored before launch so the app starts with notifications off; the MMSI below has never
        // been seen.
        new SettingsManager(RuntimeEnvironment.getApplication()).setNotificationsEnabled(false);
        AppStart.freshDatabase();
        app = AppStart.launch();
        AppStart.runFor(500);
        receive(safety(273555555, "MAN OVERBOARD"));
        assertNull(posted("aismap_alerts"));
        assertTrue(tones().isEmpty());
        assertNull(vibration());
    }
}
