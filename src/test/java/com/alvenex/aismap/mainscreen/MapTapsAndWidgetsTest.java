/*
 * Drives the real main screen through the MainScreen helper. Own and AIS fixes go in through own()
 * and ais(), AppStart.runFor advances the app's timers, and results are read back from map
 * sources, bottom-sheet dialogs and dock widget views. Each test starts its own screen, and the
 * @After hook closes it. The fixed 411×891 dp screen gives the drag tests known edges to dock
 * against. Some checks read private widget fields by reflection instead of inspecting drawn
 * output.
 */
package com.alvenex.aismap.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.R;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.view.BaseDockWidget;
import com.alvenex.aismap.view.DangerTargetsDockWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Map taps, range rings, halos and the dock widgets on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapTapsAndWidgetsTest {
    private MainScreen s;

    @After
    public void close() {
        // Releases the screen the test started, including after a failed assertion.
        s.close();
    }

    private static String text(Dialog d, int id) {
        // Reads a dialog's text view by id; the cast assumes the id names a TextView.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Own ship at 59.93 N 30.30 E, 2 kn east; the camera centred on it. */
    private void startCentred() throws Exception {
        // The first wait lets the fix reach the map and the second lets the centring finish, so a
        // tap at the own position lands on the own-ship marker.
        s = MainScreen.start();
        s.own(59.93, 30.30, 2, 90);
        AppStart.runFor(500);
        s.click(R.id.btn_center_vessel);
        AppStart.runFor(900);
    }

    @Test
    public void tapOnOwnShipOpensOwnSheet() throws Exception {
        startCentred();
        s.tap(new LatLng(59.93, 30.30));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // String.format uses the default locale and prints both coordinates to six decimals.
        assertEquals(String.format("📍 Координаты: %.6f, %.6f", 59.93, 30.30), text(sheet, R.id.bottom_sheet_position));
        assertEquals("🧭 Курс: 90.0°", text(sheet, R.id.bottom_sheet_course));
        assertEquals("⚡ Скорость: 2.0 узлов", text(sheet, R.id.bottom_sheet_speed));
        assertTrue(text(sheet, R.id.bottom_sheet_gps_quality).startsWith("📊 Качество GPS: "));
        sheet.findViewById(R.id.btn_close_bottom_sheet).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void tapOnTargetOpensAisSheetWithCpa() throws Exception {
        startCentred();
        // 334 m north and 335 m east, 2 kn west: closing at 4 kn across, passing 334 m (0.18 nm) north in 2.7 min
        s.ais(273456789, 59.933, 30.306, 2, 270);
        // The 2.5 s wait lets the target reach the vessels source before the tap. The sheet then
        // shows 334 m as 334 / 1852 = 0.18 nm and rounds 2.7 min to +3.
        AppStart.runFor(2500);
        s.tap(new LatLng(59.933, 30.306));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("MMSI: 273456789", text(sheet, R.id.bottom_sheet_ais_mmsi));
        assertEquals("COG: 270.0°", text(sheet, R.id.bottom_sheet_ais_course));
        // The expected text goes through the same string resource as the sheet, so only the two
        // formatted values are really checked.
        assertEquals(s.activity.getString(R.string.bottom_sheet_ais_cpa, "0.18 nm", "+3 мин"),
                text(sheet, R.id.bottom_sheet_ais_cpa));
        sheet.findViewById(R.id.btn_close_ais_bottom_sheet).performClick();
        assertFalse(sheet.isShowing());
    }

    private static double northEdge(Feature ring) {
        // The first vertex of the outer ring is compared as the north edge, so the test depends on
        // each ring starting due north.
        return ((Polygon) ring.geometry()).coordinates().get(0).get(0).latitude();
    }

    @Test
    public void rangeRingsAndWarningHalosFollowRangeSettings() throws Exception {
        s = MainScreen.start();
        s.own(59.93, 30.30, 0, 0);
        s.ais(273000001, 59.94, 30.30, 0, 0);  // 1.1 km: inside the 1.5 nm warning ring
        s.ais(273000002, 59.98, 30.30, 0, 0);  // 5.6 km: outside it
        AppStart.runFor(2500);
        // Metres per degree on a 6,371,000 m sphere is about 111,195. Rings at the default 0.5,
        // 1.5 and 5 nm put their north edges 0.0083°, 0.0250° and 0.0833° above own ship.
        double mPerDeg = Math.toRadians(1) * 6_371_000;
        assertEquals(59.93 + 0.5 * 1852 / mPerDeg, northEdge(s.features("range_ring_danger_source").get(0)), 1e-6);
        assertEquals(59.93 + 1.5 * 1852 / mPerDeg, northEdge(s.features("range_ring_warning_source").get(0)), 1e-6);
        assertEquals(59.93 + 5.0 * 1852 / mPerDeg, northEdge(s.features("range_ring_filter_source").get(0)), 1e-6);
        // 0.01° north is about 1.1 km, inside 2778 m, so only the first target carries
        // warning_zone true.
        assertTrue(s.feature("vessels_source", "273000001").getBooleanProperty("warning_zone"));
        assertFalse(s.feature("vessels_source", "273000002").getBooleanProperty("warning_zone"));

        // Turning rings off takes effect on the next own fix: the ring sources are removed and the
        // near target loses its warning flag.
        MainScreen.settings().setRangeRingsEnabled(false);
        s.own(59.93, 30.30, 0, 0);
        AppStart.runFor(2000);
        assertNull(s.map.getStyle().getSource("range_ring_warning_source"));
        assertFalse(s.feature("vessels_source", "273000001").getBooleanProperty("warning_zone"));
    }

    @Test
    public void dangerWidgetListsTargetsWhoseCpaFallsInsideWarningRange() throws Exception {
        s = MainScreen.start();
        s.own(59.93, 30.30, 10, 0);
        // One nm ahead, steering 180 against own ship's 0, both at 10 kn: closing at 20 kn gives
        // CPA 0 in 3 min.
        s.ais(273000001, 59.93 + 1852 / 111_320.0, 30.30, 10, 180); // 1 nm ahead, head-on
        s.ais(273000002, 59.93 + 2 * 1852 / 111_320.0, 30.30, 0, 0); // 2 nm: outside
        AppStart.runFor(2500);
        DangerTargetsDockWidget widget = s.activity.findViewById(R.id.danger_targets_widget);
        assertEquals(View.VISIBLE, widget.getVisibility());
        // The widget keeps its rows in a private entries list, read here by reflection.
        List<DangerTargetsDockWidget.DangerEntry> rows = ReflectionHelpers.getField(widget, "entries");
        assertEquals(1, rows.size());
        assertEquals("273000001", rows.get(0).name);
        assertTrue(rows.get(0).cpaValid);
        assertEquals(0, rows.get(0).cpaMeters, 1);
        assertEquals(3.0, rows.get(0).tcpaMinutes, 0.01); // 1852 m closing at 20 kn

        // With rings disabled, the widget hides within the 1.1 s wait.
        MainScreen.settings().setRangeRingsEnabled(false);
        AppStart.runFor(1100);
        assertEquals(View.GONE, widget.getVisibility());
    }

    @Test
    public void compassWidgetShowsTargetsWithin10Km() throws Exception {
        s = MainScreen.start();
        // Targets go in before own ship, and the nearby list is checked only after the own fix
        // arrives. 0.12° north is about 13.3 km, beyond 10 km, so it is left out.
        s.ais(273000001, 59.94, 30.30, 5, 0);  // 1.1 km
        s.ais(273000002, 60.05, 30.30, 5, 0);  // 13 km
        AppStart.runFor(300);
        s.own(59.93, 30.30, 0, 0);
        AppStart.runFor(500);
        List<AISVessel> nearby = ReflectionHelpers.getField(s.activity.findViewById(R.id.compass_view), "nearbyVessels");
        assertEquals(1, nearby.size());
        assertEquals("273000001", nearby.get(0).getMmsi());
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime, and meta state is 0.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void dockWidgetDragsDocksAndResizes() throws Exception {
        s = MainScreen.start();
        BaseDockWidget compass = s.activity.findViewById(R.id.compass_view);
        View panel = s.activity.findViewById(R.id.control_panel);
        // The compass starts docked to the top edge.
        assertTrue(compass.isDocked() && compass.isDockTop());

        // A press away from the resize handle, held for the 500 ms wait, turns the docked compass
        // into a free circle before the drag.
        touch(compass, MotionEvent.ACTION_DOWN, 100, 20); // off the handle: undocks into a circle
        AppStart.runFor(500);
        touch(compass, MotionEvent.ACTION_MOVE, 100, 400);
        touch(compass, MotionEvent.ACTION_UP, 100, 400); // released mid-screen: stays a circle
        AppStart.runFor(500);
        assertFalse(compass.isDocked());
        // Undocked, it is 120 px wide and has moved by the 380 px drag, from y 20 to y 400.
        assertEquals(120, compass.getWidth());
        assertEquals(380, compass.getY(), 1);

        touch(compass, MotionEvent.ACTION_DOWN, 100, 400);
        // Releasing within 100 dp of the top edge docks it again, at the full width of its parent.
        touch(compass, MotionEvent.ACTION_MOVE, 100, 50); // within 100 dp of the top edge
        touch(compass, MotionEvent.ACTION_UP, 100, 50);
        AppStart.runFor(500);
        assertTrue(compass.isDocked() && compass.isDockTop());
        assertEquals(((View) compass.getParent()).getWidth(), compass.getWidth());

        int height = compass.getHeight();
        touch(compass, MotionEvent.ACTION_DOWN, 100, height - 10); // the handle on the lower edge
        touch(compass, MotionEvent.ACTION_MOVE, 100, height + 40);
        touch(compass, MotionEvent.ACTION_UP, 100, height + 40);
        AppStart.runFor(300);
        // Dragging the lower-edge handle from height - 10 to height + 40 adds 50 px. The control
        // panel's top margin then becomes the new height plus 8, that is height + 58.
        assertEquals(height + 50, compass.getHeight());
        // the control panel moves down below the taller dock
        assertEquals(height + 58, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);

        // docked at the bottom, the side opposite its layout, the compass stays there when resized
        int bottom = ((View) compass.getParent()).getHeight();
        // A press at y 20, off the handle, then a release 20 px above the parent's bottom, docks
        // the compass to the bottom edge.
        touch(compass, MotionEvent.ACTION_DOWN, 100, 20);
        AppStart.runFor(500);
        touch(compass, MotionEvent.ACTION_MOVE, 100, bottom - 20);
        touch(compass, MotionEvent.ACTION_UP, 100, bottom - 20);
        AppStart.runFor(500);
        assertTrue(compass.isDocked() && !compass.isDockTop());
        // On a bottom dock the handle sits on the upper edge. Dragging it 50 px up grows the dock
        // upward, so its bottom stays at the parent's bottom.
        touch(compass, MotionEvent.ACTION_DOWN, 100, 10); // the handle on the upper edge
        touch(compass, MotionEvent.ACTION_MOVE, 100, -40);
        touch(compass, MotionEvent.ACTION_UP, 100, -40);
        AppStart.runFor(300);
        assertEquals(bottom, compass.getY() + compass.getHeight(), 1);
    }
}
