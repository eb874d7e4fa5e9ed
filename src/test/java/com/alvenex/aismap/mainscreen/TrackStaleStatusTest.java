/*
 * Runs the main screen from the app's start and checks what changes over time: own and AIS tracks,
 * the predicted course line, the stored own track across a relaunch, greying and removal of silent
 * targets, the status lines, and camera centring at startup or on request from the targets list.
 * Fixes enter through own() and ais(). AppStart.runFor and the main looper's idleFor advance the
 * timers that redraw sources and age data. Map state is read from GeoJSON sources by name, and
 * each test's screen is closed in @After.
 */
package com.alvenex.aismap.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alvenex.aismap.AisTargetsActivity;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.R;
import com.alvenex.aismap.models.AISVessel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

/** Own and AIS tracks, stale targets, status lines and centring requests, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TrackStaleStatusTest {
    private MainScreen s;

    @After
    public void close() {
        s.close();
    }

    private int points(String source) {
        List<Feature> f = s.features(source);
        // Counts the vertices of the first line in a source, or 0 when the source holds no
        // feature.
        return f.isEmpty() ? 0 : ((LineString) f.get(0).geometry()).coordinates().size();
    }

    @Test
    public void ownTrackIsDrawnSavedRestoredAndClearedFromSettings() throws Exception {
        s = MainScreen.start();
        // Two fixes 0.002° apart, each followed by a wait of over a second, yield a two-point own
        // track.
        s.own(59.93, 30.30, 10, 90);
        AppStart.runFor(1200);
        s.own(59.93, 30.302, 10, 90);
        AppStart.runFor(1500);
        assertEquals(2, points("path_line_source"));
        // 60 s ahead at 10 kn due east: 309 m
        LineString prediction = (LineString) s.features("prediction_line_source").get(0).geometry();
        // 60 s at 10 kn is 10 × 1852 / 60 = 308.7 m. At 59.93° N a degree of longitude spans
        // 111,320 × cos 59.93° ≈ 55,780 m, so the prediction ends about 0.00553° east of the last
        // fix.
        assertEquals(30.302 + 308.7 / (111_320 * Math.cos(Math.toRadians(59.93))),
                prediction.coordinates().get(1).longitude(), 1e-5);

        s.close();
        // The relaunched screen redraws the two points from what the first instance stored.
        s = MainScreen.relaunch();
        assertEquals(2, points("path_line_source"));

        s.click(R.id.btn_settings);
        Intent request = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        // The settings screen is answered directly with clear_vessel_path set, as if the user had
        // asked to clear the track.
        shadowOf(s.activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("clear_vessel_path", true));
        AppStart.runFor(300);
        assertEquals(0, points("path_line_source"));
        // Clearing removes the stored points as well as the line on the map.
        assertFalse(s.activity.getSharedPreferences("VesselPathData_own_vessel", Context.MODE_PRIVATE).contains("path_points"));
    }

    @Test
    public void aisTracksOfSeveralTargetsShareThePathsLayer() throws Exception {
        s = MainScreen.start();
        s.ais(273000001, 59.93, 30.30, 10, 90);
        AppStart.runFor(1100);
        s.ais(273000002, 59.95, 30.30, 10, 90);
        AppStart.runFor(1100);
        s.ais(273000001, 59.93, 30.31, 10, 90);
        AppStart.runFor(2300);
        s.ais(273000002, 59.95, 30.31, 10, 90); // the last track point: the 2 s path refresh runs last
        AppStart.runFor(2500);
        // One source holds one line feature per target, two here.
        assertEquals(2, s.features("ais_paths_source").size());
    }

    @Test
    public void markersComeBackOnTheMapAfterStopAndStart() throws Exception {
        s = MainScreen.start();
        s.own(59.93, 30.30, 10, 90);
        s.ais(273000001, 59.94, 30.30, 10, 90);
        AppStart.runFor(2500);
        // Stopping and restarting the activity must redraw both markers. The map is then fetched
        // again from the activity before its sources are queried.
        s.controller.pause().stop();
        s.controller.start().resume();
        AppStart.runFor(2500);
        s.map = AppStart.map(s.activity);
        assertTrue(s.feature("vessels_source", "273000001") != null);
        assertTrue(s.feature("vessels_source", "own_vessel") != null);
    }

    @Test
    public void silentTargetIsGreyedThenRemoved() throws Exception {
        s = MainScreen.start();
        s.ais(273000001, 59.93, 30.30, 10, 90);
        AppStart.runFor(2500);
        // The test ages the target by moving back the lastUpdate of the object the coordinator
        // returns.
        AISVessel target = s.coordinator.getAISVessels().get(0);
        assertFalse(s.feature("vessels_source", "273000001").getBooleanProperty("stale"));
        // silent for 6 min: past the 5 min warning, short of the 7 min removal
        target.setLastUpdate(LocalDateTime.now().minusMinutes(6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); // the 10 s stale pass and the redraw
        assertTrue(s.feature("vessels_source", "273000001").getBooleanProperty("stale"));
        // 8 min is past the 7 min removal age, so the next pass drops the marker altogether.
        target.setLastUpdate(LocalDateTime.now().minusMinutes(8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(s.feature("vessels_source", "273000001"));
    }

    @Test
    public void statusLinesShowDataAgesFpsAndLocalProbe() throws Exception {
        s = MainScreen.start();
        AppStart.runFor(300);
        // Before any fix, the age lines show placeholders.
        assertEquals("GPS: --", s.text(R.id.tv_gps_age));
        assertEquals("AIS: --", s.text(R.id.tv_ais_age));
        s.own(59.93, 30.30, 10, 90);
        s.ais(273000001, 59.93, 30.30, 10, 90);
        // Polls up to 60 × 100 ms for the BLE/probe line to stop ending in a dash, then waits one
        // more second.
        for (int i = 0; i < 60 && s.text(R.id.tv_ble_rssi).endsWith("—"); i++) {
            AppStart.runFor(100);
        }
        AppStart.runFor(1000);
        // Both fixes went in about a second earlier, so each age reads 0 or 1 seconds.
        assertTrue(s.text(R.id.tv_gps_age).matches("GPS: [01] сек назад"));
        assertTrue(s.text(R.id.tv_ais_age).matches("AIS: [01] сек назад"));
        assertTrue(s.text(R.id.tv_fps).matches("FPS: \\d+"));
        // aismap.local does not resolve here; the probe reports that on the second line
        String[] ble = s.text(R.id.tv_ble_rssi).split("\n");
        // With no BLE reading, the first line keeps its placeholder.
        assertEquals("BLE RSSI: --", ble[0]);
        assertTrue(ble[1], ble[1].startsWith("HTTPS aismap.local: ") && !ble[1].endsWith("—"));
    }

    private void assertCamera(double lat, double lon, double zoom) {
        CameraPosition c = s.map.getCameraPosition();
        assertEquals(lat, c.target.getLatitude(), 1e-6);
        assertEquals(lon, c.target.getLongitude(), 1e-6);
        assertEquals(zoom, c.zoom, 1e-6);
    }

    @Test
    public void firstStartCentresOnLastKnownLocation() throws Exception {
        // The last known GPS location is planted on the shadow LocationManager before the screen
        // starts.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(59.9);
        last.setLongitude(30.2);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        s = MainScreen.start();
        AppStart.runFor(500);
        // With no live fix, the camera centres on the last known position at zoom 18, the at-rest
        // zoom. Own ship takes that position and gets a marker.
        assertCamera(59.9, 30.2, 18); // zoom for a ship at rest
        assertEquals(59.9, s.coordinator.getOwnVessel().getLatitude(), 0);
        assertTrue(s.feature("vessels_source", "own_vessel") != null);
    }

    @Test
    public void centreOnMapFromTargetsListMovesCamera() throws Exception {
        s = MainScreen.start();
        s.click(R.id.btn_ais_targets);
        AisTargetsActivity list = Robolectric.buildActivity(AisTargetsActivity.class,
                shadowOf(s.activity).getNextStartedActivity()).setup().get();
        // The list's centre action is called directly, and the intent it starts is delivered to
        // the running main screen through newIntent.
        list.onCenterOnMapClick("273456789", 60.5, 29.5);
        s.controller.newIntent(shadowOf(list).getNextStartedActivity());
        AppStart.runFor(300);
        assertCamera(60.5, 29.5, 14); // from far out, the start zoom
        // After centring, the centre extras are gone from the activity's intent.
        assertFalse(s.activity.getIntent().hasExtra("center_lat"));
    }
}
