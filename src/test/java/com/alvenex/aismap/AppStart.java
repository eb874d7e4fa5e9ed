package com.alvenex.aismap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alvenex.aismap.data.AppDatabase;
import com.alvenex.aismap.stubs.aishub.AisHubDevice;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.Test;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's start, with Robolectric as the Android host: the manifest's launcher activity is created,
 * started and resumed, then kept running in real time (the main looper idled continuously) for
 * -Dstart.seconds, logcat on stdout; at the end a PNG of the main window goes to -Dstart.png.
 * Services the app starts are created as Android would. With -Dstart.hub=<targets file> the stand-in
 * BLE AIS hub runs with that file and its MAC is saved with BLE enabled. Not a test: surefire runs it only by name,
 *   mvn -B -q test -Dtest=AppStart -Dstart.seconds=30
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final String HUB_MAC = "C4:DE:E2:10:20:30";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File png = new File(System.getProperty("start.png", "target/main-window.png")).getAbsoluteFile();
        String hubTargets = System.getProperty("start.hub");
        if (hubTargets != null) {
            // The stand-in BLE AIS hub is on, and the Interfaces screen saved its MAC with BLE enabled earlier.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            new AisHubDevice(HUB_MAC, "AIS-HUB", -58, new File(hubTargets)).start();
            SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
            settings.setBLEDeviceMac(HUB_MAC);
            settings.setBLEEnabled(true);
        }
        ActivityController<? extends Activity> controller = launch();
        runFor(Long.getLong("start.seconds", 30) * 1000);

        View window = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: main window written to " + png);
        controller.pause().stop().destroy();
    }

    /** Creates, starts and resumes the manifest's launcher activity, as the launcher icon does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        services.clear();
        // Frames come every 16 ms of the looper's clock, as on a 60 Hz display, and only as that
        // clock moves (else the app's self-reposting FPS frame callback would never let idle end).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The user taps Allow on every runtime permission the manifest declares.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        runFor(0);
        return controller;
    }

    /**
     * Each test starts as a fresh install: the app's database instance is per process, and a test JVM
     * runs many "processes" one after another, so an earlier test's one is closed and let go.
     */
    public static void freshDatabase() {
        AppDatabase earlier = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (earlier != null) earlier.close();
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
    }

    /** The main screen's map, once MapLibre has handed it over. */
    public static MapLibreMap map(Activity activity) {
        MapLibreMap[] map = new MapLibreMap[1];
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Runs the main looper in real time, and the services the app starts or stops, as Android would. */
    public static void runFor(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                ServiceController<? extends Service> s = services.get(name);
                if (s == null) {
                    services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                }
                s.withIntent(i).startCommand(0, 1);
            }
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> s = services.remove(i.getComponent().getClassName());
                if (s != null) s.destroy();
            }
            services.values().removeIf(s -> shadowOf(s.get()).isStoppedBySelf() && s.destroy() != null);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
