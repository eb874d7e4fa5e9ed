/*
 * Checks the pure rules the main screen relies on, without drawing any screen: RangeMath's
 * CPA/TCPA, its unit conversion, haversine distance and range filter, NavigatorZoomMath's
 * speed-to-zoom and bearing interpolation, the camera controller's bearing for each rotation mode,
 * and AISVessel's stale and removal ages. Settings come from MainScreen.settings() and some tests
 * change them (range unit, rotation mode), so a test reads any default it checks before changing
 * anything. The camera's private bearing resolver is reached through Robolectric reflection.
 */
package com.alvenex.aismap.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvenex.aismap.controllers.NavigatorCameraController;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.NavigatorZoomMath;
import com.alvenex.aismap.utils.RangeMath;
import com.alvenex.aismap.utils.RangeMath.CpaResult;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDateTime;
import java.util.Locale;

/** The rules the main screen's jobs rest on: CPA/TCPA and ranges, rotation-mode bearing, navigator zoom, stale ages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    /**
     * Degrees of latitude in one nautical mile at 111,320 m per degree, about 0.016636°, used to
     * place targets a whole number of miles north or south.
     */
    private static final double NM_NORTH = 1852 / 111_320.0;

    @Test
    public void cpaTcpaFromRelativeMotion() {
        // head-on, 1 nm apart, 10 kn each: meet in 3 min
        CpaResult headOn = RangeMath.calculateCpa(60, 30, 10, 0, 511, 60 + NM_NORTH, 30, 10, 180, 511);
        // Closing speed is 20 kn, which covers 1852 m every 3 minutes, so the tracks meet at zero
        // distance after 3.0 min.
        assertTrue(headOn.valid);
        assertEquals(0, headOn.cpaMeters, 1e-6);
        assertEquals(3.0, headOn.tcpaMinutes, 0.01);
        // the target astern draws away: the closest point is in the past
        assertTrue(RangeMath.calculateCpa(60, 30, 10, 0, 511, 60 - NM_NORTH, 30, 5, 180, 511).tcpaMinutes < 0);
        // heading wins over COG: heading east past a stopped target 1 nm north, closest now at 1 nm
        CpaResult byHeading = RangeMath.calculateCpa(60, 30, 10, 0, 90, 60 + NM_NORTH, 30, 0, 0, 511);
        // Own ship steers east by heading 90 while its COG is 0. Had COG been used, it would run
        // straight at the target for a CPA of 0, so 1852 m at TCPA 0 shows the heading was taken.
        assertEquals(1852, byHeading.cpaMeters, 1e-6);
        assertEquals(0, byHeading.tcpaMinutes, 1e-9);
        // head-on across the 180th meridian, 0.01° apart at 20 kn closing: meet in 1.8 min
        CpaResult acrossDateLine = RangeMath.calculateCpa(0, 179.995, 10, 90, 511, 0, -179.995, 10, 270, 511);
        // Longitudes differ by 0.01° across ±180, about 1113 m at the equator. At 20 kn (617
        // m/min) that takes 1.80 min, which holds only if the difference is wrapped rather than
        // taken as 359.99°.
        assertEquals(0, acrossDateLine.cpaMeters, 1e-6);
        assertEquals(1.80, acrossDateLine.tcpaMinutes, 0.01);
        // no usable speed, position or course, or no relative motion: no CPA
        assertFalse(RangeMath.calculateCpa(60, 30, 102.3, 0, 511, 61, 30, 5, 0, 511).valid);
        assertFalse(RangeMath.calculateCpa(Double.NaN, 30, 10, 0, 511, 61, 30, 5, 0, 511).valid);
        assertFalse(RangeMath.calculateCpa(60, 30, 10, 360, 511, 61, 30, 5, 0, 511).valid);
        assertFalse(RangeMath.calculateCpa(60, 30, 10, 45, 511, 61, 30, 10, 45, 511).valid);
        // An invalid result prints the caller's placeholder. A valid one rounds 2.6 min to +3 with
        // an explicit sign, and the minute label stays Russian even under Locale.US.
        assertEquals("n/a", RangeMath.formatCpaTcpaShort(CpaResult.INVALID, true, "n/a", Locale.US));
        assertEquals("1.00 nm +3 мин", RangeMath.formatCpaTcpaShort(new CpaResult(true, 1852, 2.6), true, "n/a", Locale.US));
        // In metric mode, distances under a kilometre print as whole metres and larger ones as
        // kilometres with two decimals: 1852 m gives 1.85 km.
        assertEquals("950 m", RangeMath.formatCpaDistance(950, false, Locale.US));
        assertEquals("1.85 km", RangeMath.formatCpaDistance(1852, false, Locale.US));
        // Negative TCPA keeps its minus sign and rounds -2.2 to -2.
        assertEquals("-2 мин", RangeMath.formatTcpa(-2.2, Locale.US));
    }

    @Test
    public void rangesInSettingUnitsAndFilter() {
        // 1.5 nm is 1.5 × 1852 = 2778 m, and a null unit falls back to nautical miles.
        assertEquals(2778, RangeMath.toMeters(1.5, "nm"), 1e-9);
        assertEquals(1500, RangeMath.toMeters(1.5, "km"), 1e-9);
        assertEquals(2778, RangeMath.toMeters(1.5, null), 1e-9);
        SettingsManager settings = MainScreen.settings();
        assertEquals(926, settings.getDangerRadiusMeters(), 1e-6); // 0.5 nm by default
        // Stored ranges are numbers in the current unit: the default warning value of 1.5 reads as
        // 1500 m once the unit becomes km.
        settings.setRangeUnit("km");
        assertEquals(1500, settings.getWarningRadiusMeters(), 1e-6);
        // One degree of latitude comes to about 111,195 m, the distance on a sphere of radius
        // 6,371,000 m.
        assertEquals(111_195, RangeMath.haversineMeters(59, 30, 60, 30), 1);
        // 0.008° north is about 890 m, inside a 1000 m filter; 0.01° is about 1112 m, outside it.
        assertTrue(RangeMath.isInsideFilter(true, 1000, 60, 30, 60.008, 30));
        assertFalse(RangeMath.isInsideFilter(true, 1000, 60, 30, 60.01, 30));
        // the filter fails open
        assertTrue(RangeMath.isInsideFilter(false, 1000, 60, 30, 61, 30));
        // A NaN radius or a NaN position also lets the target through rather than hiding it.
        assertTrue(RangeMath.isInsideFilter(true, Double.NaN, 60, 30, 61, 30));
        assertTrue(RangeMath.isInsideFilter(true, 1000, Double.NaN, 30, 61, 30));
        // Rings must be positive and strictly growing from danger to warning to filter.
        assertTrue(RangeMath.isValidRingOrder(0.5, 1.5, 5));
        assertFalse(RangeMath.isValidRingOrder(1.5, 0.5, 5));
        assertFalse(RangeMath.isValidRingOrder(0, 1.5, 5));
    }

    private static float bearing(NavigatorCameraController c, Vessel v) {
        // resolveTargetBearing is private, so it is called by name. A NaN return means the camera
        // keeps its present bearing.
        return ReflectionHelpers.callInstanceMethod(c, "resolveTargetBearing", ClassParameter.from(Vessel.class, v));
    }

    @Test
    public void rotationModeBearing() {
        SettingsManager settings = MainScreen.settings();
        NavigatorCameraController camera = new NavigatorCameraController(settings);
        Vessel own = new Vessel();
        // Course 370 and magnetic -30 test wrap-around: compass mode yields 330 and course mode
        // yields 10.
        own.setCourse(370);
        own.setMagneticCompass(-30);
        assertTrue(Float.isNaN(bearing(camera, own))); // manual: the map keeps its bearing
        settings.setMapRotationMode("compass");
        assertEquals(330, bearing(camera, own), 1e-4);
        settings.setMapRotationMode("course");
        assertEquals(10, bearing(camera, own), 1e-4);
        own.setCourse(Double.NaN);
        assertTrue(Float.isNaN(bearing(camera, own)));
        own.setCourse(10);
        settings.setMapRotationMode("north"); // an unknown mode is manual
        assertTrue(Float.isNaN(bearing(camera, own)));
        // each frame turns the short way across north
        assertEquals(0, NavigatorZoomMath.lerpBearing(350, 10, 0.5f), 1e-4);
        assertEquals(352, NavigatorZoomMath.lerpBearing(10, 350, 0.9f), 1e-4);
        assertEquals(350, NavigatorZoomMath.lerpBearing(0, -10, 1f), 1e-4);
    }

    @Test
    public void navigatorZoomBySpeed() {
        // Zoom falls linearly from the first zoom at rest to the second at the maximum speed: 10
        // of 20 kn gives 18 - 8 × 0.5 = 14.
        assertEquals(18, NavigatorZoomMath.zoomForSpeed(0, 18, 10, 20), 1e-6);
        assertEquals(14, NavigatorZoomMath.zoomForSpeed(10, 18, 10, 20), 1e-6);
        assertEquals(10, NavigatorZoomMath.zoomForSpeed(40, 18, 10, 20), 1e-6); // saturates at max speed
        // Negative speed, NaN speed and a zero maximum speed all give the at-rest zoom.
        assertEquals(18, NavigatorZoomMath.zoomForSpeed(-5, 18, 10, 20), 1e-6);
        assertEquals(18, NavigatorZoomMath.zoomForSpeed(Double.NaN, 18, 10, 20), 1e-6);
        assertEquals(18, NavigatorZoomMath.zoomForSpeed(10, 18, 10, 0), 1e-6);
        // zooms are clamped to 2..20 before the mapping
        assertEquals(11, NavigatorZoomMath.zoomForSpeed(5, 25, 1, 10), 1e-6);
        assertEquals(14, NavigatorZoomMath.zoomForSpeed(0, Float.NaN, 10, 20), 1e-6);
        // easeOutCubic is 1 - (1 - t)³. With 1 - t = ∛0.5, the cube is 0.5, so the result is 0.5.
        assertEquals(0.5f, NavigatorZoomMath.easeOutCubic(1 - (float) Math.cbrt(0.5)), 1e-6);
    }

    @Test
    public void staleAndRemovalAges() {
        // Ages are set relative to now, with 5 s margins on either side of each limit, so the
        // result does not depend on how long the test runs.
        AISVessel v = new AISVessel("273000001");
        v.setLastUpdate(LocalDateTime.now().minusMinutes(4).minusSeconds(55));
        assertFalse(v.isDataStale(5));
        // 5 min 5 s is past the 5 min stale limit but short of the 7 min removal limit.
        v.setLastUpdate(LocalDateTime.now().minusMinutes(5).minusSeconds(5));
        assertTrue(v.isDataStale(5));
        assertFalse(v.shouldBeRemoved(7));
        v.setLastUpdate(LocalDateTime.now().minusMinutes(7).minusSeconds(5));
        assertTrue(v.shouldBeRemoved(7));
        v.setLastUpdate(null); // never heard: shown stale, never removed
        assertTrue(v.isDataStale(5));
        assertFalse(v.shouldBeRemoved(7));
        SettingsManager settings = MainScreen.settings();
        // These defaults are the 5 and 7 passed to the age checks above.
        assertEquals(5, settings.getDataStaleWarningMinutes());
        assertEquals(7, settings.getDataStaleRemoveMinutes());
    }
}
