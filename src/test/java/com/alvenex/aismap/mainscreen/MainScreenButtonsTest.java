/*
 * Runs each main-screen button from a fresh start built by MainScreen. Own fixes and AIS reports
 * go in through the coordinator, and the tests then check camera position, zoom and bearing, view
 * rotation and alpha, toasts, started activities and the registered GPS listener. The fixed screen
 * qualifier gives a known map size, so the pixel offsets and expected zooms are reproducible.
 * Every test assigns s before doing anything else, and the @After method closes it.
 */
package com.alvenex.aismap.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvenex.aismap.AisTargetsActivity;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.R;
import com.alvenex.aismap.RadarPlotterActivity;
import com.alvenex.aismap.SettingsActivity;
import com.alvenex.aismap.controllers.GPSLocationListener;
import com.alvenex.aismap.utils.GeoUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;


/** The main screen's buttons, clicked from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainScreenButtonsTest {
    /**
     * Each test sets this first, which close() relies on.
     */
    private MainScreen s;

    @After
    public void close() {
        s.close();
    }

    /**
     * Position is allowed 1e-4 degrees of error and zoom 0.05.
     */
    private void assertCamera(double lat, double lon, double zoom) {
        CameraPosition c = s.map.getCameraPosition();
        assertEquals(lat, c.target.getLatitude(), 1e-4);
        assertEquals(lon, c.target.getLongitude(), 1e-4);
        assertEquals(zoom, c.zoom, 0.05);
    }

    @Test
    public void centerButtonMovesCameraToOwnShipWithSpeedZoom() throws Exception {
        s = MainScreen.start();
        s.own(59.93, 30.30, 10, 90);
        // The fix must be processed before the click so that centring uses it.
        AppStart.runFor(500);
        s.click(R.id.btn_center_vessel);
        AppStart.runFor(900);
        // 10 kn halfway to the 20 kn limit: zoom 18 -> 10 gives 14
        assertCamera(59.93, 30.30, 14);
        assertEquals("Карта центрирована на судне", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followButtonTracksShipAndPausesAfterMapGesture() throws Exception {
        s = MainScreen.start();
        s.own(59.93, 30.30, 0, 90);
        AppStart.runFor(500);
        s.click(R.id.btn_navigator_follow);
        AppStart.runFor(1500);
        // At 0 kn the zoom is the top of the speed range, 18.
        assertCamera(59.93, 30.30, 18);
        // Full alpha marks the follow button as active.
        assertEquals(1f, s.activity.findViewById(R.id.btn_navigator_follow).getAlpha(), 0);
        assertEquals(s.activity.getString(R.string.main_navigator_on), ShadowToast.getTextOfLatestToast());

        // The cursor is switched on so the overlay reports the centre after the drag.
        s.click(R.id.btn_cursor_toggle);
        View mapView = s.activity.findViewById(R.id.map_view);
        // Map centre in view pixels; the view size comes from the configured qualifier.
        PointF centre = new PointF(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        // the map follows the finger from its first move (15, 10 px in), where the gesture starts: by 135, 90 px
        LatLng dragged = s.map.getProjection().fromScreenLocation(new PointF(centre.x - 135, centre.y - 90));
        // A drag of 150, 100 px: the gesture starts at the first move of 15, 10 px, so the map
        // moves by the remaining 135, 90 px.
        s.drag(mapView, 200, 400, 150, 100);
        // This new fix arrives while following is paused, so the camera must not jump to it.
        s.own(59.94, 30.32, 10, 90);
        AppStart.runFor(1500);
        assertScreenPoint(centre, dragged); // moved by the drag, then paused by the gesture
        LatLng target = s.map.getCameraPosition().target;
        assertScreenPoint(centre, target); // the cursor shows the new centre
        View overlay = s.activity.getWindow().getDecorView().findViewWithTag("cursor_overlay");
        assertEquals(String.format("%.6f°", target.getLatitude()),
                ((TextView) overlay.findViewById(R.id.tv_cursor_latitude)).getText());
        assertEquals(String.format("%.6f°", target.getLongitude()),
                ((TextView) overlay.findViewById(R.id.tv_cursor_longitude)).getText());
        AppStart.runFor(5000);
        // 5 s after the gesture, following resumes; 10 kn gives zoom 14, as in the centre button
        // test.
        assertCamera(59.94, 30.32, 14); // follows again after 5 s, zoom out for 10 kn

        // a double tap zooms in one level about the tapped point
        PointF at = new PointF(100, 300);
        LatLng tapped = s.map.getProjection().fromScreenLocation(at);
        s.doubleTap(mapView, at.x, at.y);
        AppStart.runFor(1000);
        // Zoom 14 plus one level gives 15.
        assertEquals(15, s.map.getCameraPosition().zoom, 0.01);
        // The point under the finger stays under the finger after the zoom.
        assertScreenPoint(at, tapped);
    }

    private void assertScreenPoint(PointF expected, LatLng at) {
        // The check is done in screen pixels, with a tolerance of 1 px per axis.
        PointF p = s.map.getProjection().toScreenLocation(at);
        assertEquals(expected.x, p.x, 1);
        assertEquals(expected.y, p.y, 1);
    }

    @Test
    public void orientationButtonCyclesManualCompassCourse() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are added before start so the app can find and register them at launch.
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        s = MainScreen.start();
        s.own(59.93, 30.30, 10, 90);
        // The accelerometer reads gravity along z, as for a flat device; together with the
        // magnetic values this yields a heading.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[]{0, 0, 9.81f}).setTimestamp(1).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
                .setValues(new float[]{-20, 0, -40}).setTimestamp(2).build());
        AppStart.runFor(500);
        float compass = s.coordinator.getOwnVessel().getMagneticCompass();
        // A heading above 1 degree keeps the compass mode distinguishable from north-up.
        assertTrue(compass > 1);
        View orientation = s.activity.findViewById(R.id.btn_map_orientation);

        s.click(R.id.btn_map_orientation);
        AppStart.runFor(500);
        assertEquals(compass, s.map.getCameraPosition().bearing, 0.01);
        // The button is turned opposite to the map bearing.
        assertEquals(-compass, orientation.getRotation(), 0.01);
        // The content description names the compass mode.
        assertTrue(orientation.getContentDescription().toString().contains("по компасу"));

        s.click(R.id.btn_map_orientation);
        AppStart.runFor(500);
        // The second click switches to course-up: the bearing equals the 90 degree course of the
        // own fix.
        assertEquals(90, s.map.getCameraPosition().bearing, 0.01);
        assertEquals(-90, orientation.getRotation(), 0.01);
        // the ship button shows course relative to the map
        assertEquals(0, s.activity.findViewById(R.id.btn_center_vessel).getRotation(), 0.01);

        s.click(R.id.btn_map_orientation);
        AppStart.runFor(500);
        // The third click returns to north-up, with bearing 0 and no rotation.
        assertEquals(0, s.map.getCameraPosition().bearing, 0.01);
        assertEquals(0, orientation.getRotation(), 0.01);
    }

    @Test
    public void cursorButtonShowsCrosshairRangeBearingAndTargetUnderIt() throws Exception {
        s = MainScreen.start();
        s.own(59.93, 30.30, 10, 90);
        // The target lies slightly north-east of the own ship and close to the cursor point used
        // below.
        s.ais(273456789, 59.935, 30.31, 12, 270);
        AppStart.runFor(2500);
        s.click(R.id.btn_cursor_toggle);
        // Moving the camera changes the centre that the cursor reads.
        s.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.934, 30.305), 14)); // the user pans
        AppStart.runFor(300);
        View overlay = s.activity.getWindow().getDecorView().findViewWithTag("cursor_overlay");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(String.format("%.6f°", 59.934), ((TextView) overlay.findViewById(R.id.tv_cursor_latitude)).getText());
        // Range is measured from the own position to the cursor centre.
        assertEquals("Rng: " + GeoUtils.formatDistance(GeoUtils.calculateDistance(59.93, 30.30, 59.934, 30.305)),
                ((TextView) overlay.findViewById(R.id.tv_distance)).getText());
        // Bearing is made relative to the own course of 90 degrees.
        double brg = GeoUtils.calculateRelativeBearing(90, GeoUtils.calculateBearing(59.93, 30.30, 59.934, 30.305));
        assertEquals(String.format("Brg: %.1f°", brg), ((TextView) overlay.findViewById(R.id.tv_bearing)).getText());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.ais_vessel_info_panel).getVisibility());
        // The target near the centre fills the info panel with its MMSI.
        assertEquals("MMSI: 273456789", ((TextView) overlay.findViewById(R.id.tv_ais_mmsi)).getText());
        s.controller.pause().resume(); // a dialog over the screen pauses it without stopping it
        AppStart.runFor(300);
        // The same overlay instance must still be attached after pause and resume, not a
        // re-created one.
        assertEquals(overlay, s.activity.getWindow().getDecorView().findViewWithTag("cursor_overlay"));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        s.click(R.id.btn_cursor_toggle);
        assertEquals(View.GONE, overlay.getVisibility());
        // Turning the cursor off is also saved in the settings.
        assertFalse(MainScreen.settings().isCursorEnabled());
    }

    @Test
    public void settingsListAndPlotterButtonsStartTheirScreens() throws Exception {
        s = MainScreen.start();
        ShadowActivity shadow = shadowOf(s.activity);
        s.click(R.id.btn_settings);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The settings screen is started for a result with request code 1002.
        assertEquals(1002, settings.requestCode);
        s.click(R.id.btn_ais_targets);
        assertEquals(AisTargetsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        s.click(R.id.btn_radar_plotter);
        assertEquals(RadarPlotterActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    private static boolean gpsListening(LocationManager lm) {
        // Only GPSLocationListener registrations on the GPS provider count.
        return shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(l -> l instanceof GPSLocationListener);
    }

    @Test
    public void gpsSourceButtonSwapsIconAndRestartsLocationListener() throws Exception {
        // In android_only mode the Android GPS listener is started at launch.
        s = MainScreen.start("android_only");
        LocationManager lm = (LocationManager) s.activity.getSystemService(Context.LOCATION_SERVICE);
        ImageButton button = s.activity.findViewById(R.id.btn_gps_source);
        assertEquals(R.drawable.ic_gps_source_android, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(gpsListening(lm));

        s.click(R.id.btn_gps_source);
        assertEquals(R.drawable.ic_gps_source_hub, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Switching to the hub source unregisters the Android listener and enables BLE.
        assertFalse(gpsListening(lm));
        assertTrue(MainScreen.settings().isBLEEnabled());
        assertEquals("Источник: AIS Hub (BLE)", ShadowToast.getTextOfLatestToast());

        s.click(R.id.btn_gps_source);
        assertEquals(R.drawable.ic_gps_source_android, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Switching back registers the listener again.
        assertTrue(gpsListening(lm));
    }
}
