package com.alvenex.aismap.mainscreen;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.stubs.maplibre.ShadowSource;
import com.alvenex.aismap.utils.SettingsManager;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.geojson.Feature;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.Locale;

/** The main screen started as AppStart does, fed the way the app gets its data (NMEA/AIS through the coordinator). */
final class MainScreen {
    final ActivityController<? extends Activity> controller;
    final MainActivity activity;
    final AppCoordinator coordinator;
    MapLibreMap map;

    private MainScreen(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        activity = (MainActivity) controller.get();
        coordinator = MainActivity.getAppCoordinator();
    }

    static SettingsManager settings() {
        return new SettingsManager(RuntimeEnvironment.getApplication());
    }

    /** Own position from NMEA: gps_source android, data_mode nmea_only. */
    static MainScreen start() throws Exception {
        return start("nmea_only");
    }

    static MainScreen start(String dataMode) throws Exception {
        AppStart.freshDatabase();
        settings().setGpsSource("android");
        settings().setDataMode(dataMode);
        return relaunch();
    }

    /** Starts the app again on the data the last run left. */
    static MainScreen relaunch() throws Exception {
        MainScreen s = new MainScreen(AppStart.launch());
        AppStart.runFor(1000);
        s.map = AppStart.map(s.activity);
        return s;
    }

    void close() {
        controller.pause().stop().destroy();
    }

    private static String nmeaCoord(double deg, int width) {
        double a = Math.abs(deg);
        return String.format(Locale.US, "%0" + width + "d%07.4f", (int) a, (a - (int) a) * 60);
    }

    /** A $GPRMC fix, as a GNSS receiver sends it over UDP. */
    void own(double lat, double lon, double sogKn, double cogDeg) {
        coordinator.onDataReceived(AisSentences.nmea(String.format(Locale.US,
                "GPRMC,120000,A,%s,%s,%s,%s,%.1f,%.1f,010124,,,A", nmeaCoord(lat, 2), lat >= 0 ? "N" : "S",
                nmeaCoord(lon, 3), lon >= 0 ? "E" : "W", sogKn, cogDeg), '$'), "127.0.0.1", 10110);
    }

    /** An AIS type 1 position report. */
    void ais(int mmsi, double lat, double lon, double sogKn, double cogDeg) {
        coordinator.onDataReceived(AisSentences.positionReport(mmsi, lat, lon, sogKn, cogDeg, 511).sentence(),
                "127.0.0.1", 10110);
    }

    List<Feature> features(String sourceId) {
        ShadowSource.ShadowGeoJsonSource s = Shadow.extract(map.getStyle().getSource(sourceId));
        return s.getFeatureCollection().features();
    }

    Feature feature(String sourceId, String id) {
        for (Feature f : features(sourceId)) {
            if (id.equals(f.id())) return f;
        }
        return null;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** A finger drag across the map view, from (x, y) by (dx, dy) in ten moves, lifted at rest (no fling). */
    void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Two quick finger taps at (x, y). */
    void doubleTap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (long down : new long[]{t, t + 100}) {
            v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** A finger tap on the map at a position; the tap is confirmed after the double-tap timeout. */
    void tap(LatLng at) throws Exception {
        PointF p = map.getProjection().toScreenLocation(at);
        View v = activity.findViewById(R.id.map_view);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        AppStart.runFor(600);
    }
}
