/*
 * Robolectric tests for the radar plotter screen. startWithTargets stores the GPS and data-mode
 * settings and launches the main screen on a fresh database. It then feeds one RMC fix and three
 * AIS targets through the static app coordinator, clicks the plotter button and builds the plotter
 * from the intent that click started. The checks read the range label, the map camera and the
 * ground distance to the outer ring, and they read what the instrument views draw, which drawn()
 * captures by replaying a view onto a recording Canvas. Settings changed during a test reach the
 * plotter only after an AppStart.runFor wait.
 */
package com.alvenex.aismap.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.RadarPlotterActivity;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The radar plotter (J34), opened from the main screen's button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RadarPlotterScreenTest {
    /**
     * Set by startWithTargets or by the no-coordinator test, which nulls it after tearing the main
     * screen down itself so close() skips it.
     */
    private ActivityController<? extends Activity> app;
    private ActivityController<RadarPlotterActivity> radar;

    @After
    public void close() {
        // The plotter is torn down before the main screen, and both are null-checked because not
        // every test creates both.
        if (radar != null) radar.pause().stop().destroy();
        if (app != null) {
            app.get().finish();
            app.pause().stop().destroy();
        }
    }

    /** What a view draws: its texts, or the colours of its small squares (blips). */
    static List<String> drawn(View v, boolean rectColours) {
        // Draws the view once onto a Canvas subclass that records calls instead of pixels; the
        // bitmap only gives the canvas a size, so the view must already be laid out.
        List<String> out = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                if (!rectColours) out.add(text);
            }
            @Override public void drawRect(float l, float t, float r, float b, Paint paint) {
                // A rectangle narrower than a tenth of the view counts as a blip: on a 400 px wide
                // graticule only rects under 40 px are kept, so a full-size vignette rect is
                // skipped.
                if (rectColours && r - l < v.getWidth() / 10f) { // blips, not the vignette
                    // Colours are compared as hex strings, e.g. opaque red 0xFFFF0000 becomes
                    // "ffff0000", the same conversion used for DANGER and NORMAL.
                    out.add(Integer.toHexString(paint.getColor()));
                }
            }
        });
        return out;
    }

    /**
     * DANGER and NORMAL are built with the same Integer.toHexString conversion as drawn(), so list
     * equality compares like with like.
     */
    private final String DANGER = Integer.toHexString(RuntimeEnvironment.getApplication().getColor(R.color.plotter_text_accent));
    private final String NORMAL = Integer.toHexString(RuntimeEnvironment.getApplication().getColor(R.color.plotter_target_blip));

    private void send(String sentence) {
        // Feeds a raw sentence to the coordinator as if it came from loopback port 10110; the
        // coordinator only exists while the main screen is alive.
        MainActivity.getAppCoordinator().onDataReceived(sentence, "127.0.0.1", 10110);
    }

    /** Own ship at 60N 30E (COG 45, 12.3 kn) and three targets, then the plotter from the main screen's button. */
    private RadarPlotterActivity startWithTargets() throws Exception {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        settings.setGpsSource("android");
        settings.setDataMode("nmea_only"); // own position from the NMEA RMC sentence
        // The database is emptied before launch so targets stored by earlier tests don't appear in
        // the table or as blips.
        AppStart.freshDatabase();
        app = AppStart.launch();
        AppStart.runFor(500);
        // The fix puts own ship at 60°00'N 30°00'E with 12.3 kn and course 45, which the camera,
        // heading and speedometer checks expect.
        send(AisSentences.nmea("GPRMC,120000.00,A,6000.000,N,03000.000,E,12.3,45.0,010124,,,A", '$'));
        send(AisSentences.positionReport(273000001, 60.003, 30.0, 0, 0, 0).sentence());   // 334 m: danger
        send(AisSentences.positionReport(273000002, 60.02, 30.0, 0, 0, 0).sentence());    // 2.2 km: warning
        // Only the 2.2 km target gets a name, so the table check can tell the two listed rows
        // apart.
        send(AisSentences.staticData(273000002, "LADOGA", "UAAA", 70, "SPB").sentence());
        send(AisSentences.positionReport(273000003, 60.2, 30.0, 0, 0, 0).sentence());     // 22 km: out of range
        AppStart.runFor(300);
        app.get().findViewById(R.id.btn_radar_plotter).performClick();
        // Robolectric records the started intent but doesn't start the activity, so the plotter is
        // built and set up from it here.
        radar = Robolectric.buildActivity(RadarPlotterActivity.class, shadowOf(app.get()).getNextStartedActivity()).setup();
        AppStart.runFor(1500);
        return radar.get();
    }

    private static MapLibreMap map(Activity a) {
        // The lambda can't assign a local, so a one-slot array catches the map; this returns null
        // unless getMapAsync calls back before it returns.
        MapLibreMap[] map = new MapLibreMap[1];
        ((MapView) a.findViewById(R.id.radar_map_view)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Metres on the base map from the centre to the outer range ring (the graticule's radius). */
    private static double rimMeters(Activity a) {
        View mapView = a.findViewById(R.id.radar_map_view);
        // Ring radius is half the map's shorter side less 4 dp, e.g. 400×800 px at density 2 gives
        // 200 − 8 = 192 px; the point that far above the centre is projected and its distance to
        // the camera target measured, which camera rotation doesn't change.
        float ring = Math.min(mapView.getWidth(), mapView.getHeight()) / 2f - 4 * a.getResources().getDisplayMetrics().density;
        LatLng rim = map(a).getProjection().fromScreenLocation(new PointF(mapView.getWidth() / 2f, mapView.getHeight() / 2f - ring));
        return rim.distanceTo(map(a).getCameraPosition().target);
    }

    private static String range(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_radar_range)).getText().toString();
    }

    @Test
    public void plotterShowsOwnShipTargetsAndInstruments() throws Exception {
        Activity a = startWithTargets();
        assertEquals("Дальность: 5.0 nm", range(a));
        CameraPosition camera = map(a).getCameraPosition();
        assertEquals(60.0, camera.target.getLatitude(), 1e-6);
        assertEquals(30.0, camera.target.getLongitude(), 1e-6);
        assertEquals(45.0, camera.bearing, 1e-3);
        // 5.0 nm × 1852 m = 9260 m, with 30 m allowed for projection rounding.
        assertEquals(9260, rimMeters(a), 30);

        assertTrue(drawn(a.findViewById(R.id.plotter_heading), false).contains("045°"));
        assertTrue(drawn(a.findViewById(R.id.plotter_speedometer), false).contains("12.3"));
        List<String> table = drawn(a.findViewById(R.id.plotter_targets_table), false);
        // The 334 m target's row must come before the row carrying LADOGA.
        assertTrue(table.toString(), table.indexOf("273000001") >= 0 && table.indexOf("273000001") < table.indexOf("LADOGA"));
        // The 22 km target lies beyond the 9.26 km range, so it has no row.
        assertFalse(table.contains("273000003"));
        // Exactly two blips in draw order: danger colour for the 334 m target, normal for the 2.2
        // km one; the out-of-range target draws none.
        assertEquals(List.of(DANGER, NORMAL), drawn(a.findViewById(R.id.radar_graticule), true));
    }

    @Test
    public void rangeIsFilterElseWarningElseFiveUnitsAndDangerNeedsRings() throws Exception {
        Activity a = startWithTargets();
        SettingsManager s = new SettingsManager(a);
        s.setRangeFilterEnabled(false);
        // The 1100 ms waits give the plotter time to pick up settings changed behind its back.
        AppStart.runFor(1100);
        assertEquals("Дальность: 1.5 nm", range(a));
        // 1.5 nm × 1852 m = 2778 m.
        assertEquals(2778, rimMeters(a), 10);
        assertEquals(List.of(DANGER, NORMAL), drawn(a.findViewById(R.id.radar_graticule), true));

        s.setRangeRingsEnabled(false);
        s.setRangeUnit("km");
        AppStart.runFor(1100);
        assertEquals("Дальность: 5.0 km", range(a));
        assertEquals(5000, rimMeters(a), 20);
        // With range rings off, the 334 m target loses its danger colour.
        assertEquals(List.of(NORMAL, NORMAL), drawn(a.findViewById(R.id.radar_graticule), true));

        s.setRangeFilterEnabled(true);
        s.setRangeFilter(0.8f);
        AppStart.runFor(1100);
        // A 0.8 km range is shown in metres as "800 m"; only the 334 m target remains inside it.
        assertEquals("Дальность: 800 m", range(a));
        assertEquals(List.of(NORMAL), drawn(a.findViewById(R.id.radar_graticule), true));
    }

    @Test
    public void plotterWithoutMainScreenSaysSoAndCloses() throws Exception {
        app = AppStart.launch();
        // Finishing and destroying the main screen leaves the plotter no coordinator to read from.
        app.get().finish(); // the main screen is closed, and its coordinator with it
        app.pause().stop().destroy();
        app = null;
        // Built without an intent; the plotter must finish itself during setup and show the
        // no-coordinator toast.
        radar = Robolectric.buildActivity(RadarPlotterActivity.class).setup();
        assertTrue(radar.get().isFinishing());
        assertEquals(radar.get().getString(R.string.radar_plotter_no_coordinator), ShadowToast.getTextOfLatestToast());
    }
}
