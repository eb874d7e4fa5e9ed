/*
 * Starts the app with the device's own location source selected and drives it through
 * Robolectric's LocationManager shadow: satellite status, a location and raw NMEA sentences.
 * startWith saves the settings before launch, so each test sees them at startup. One test checks
 * that, in hybrid mode, a location moves the own ship on the map and widgets, and that sentences
 * then change only speed and course. The other checks that, in NMEA-only mode, the sentences alone
 * set position and fix data.
 */
package com.alvenex.aismap.inputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** The device's GNSS (Robolectric's LocationManager) with gps_source = android, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GnssInputTest {
    private ActivityController<? extends Activity> app;

    @After
    public void close() {
        if (app != null) app.pause().stop().destroy();
    }

    /**
     * Settings must be written before AppStart.launch, because the app reads them when it starts;
     * the returned shadow is how the test injects GNSS data.
     */
    private ShadowLocationManager startWith(String dataMode) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SettingsManager settings = new SettingsManager(context);
        settings.setUDPPort(UdpInputTest.freePort());
        settings.setGpsSource(SettingsManager.GPS_SOURCE_ANDROID); // as the GPS source button saves it
        settings.setDataMode(dataMode);
        app = AppStart.launch();
        AppStart.runFor(300);
        return shadowOf(context.getSystemService(LocationManager.class));
    }

    @Test
    public void androidFixMovesOwnShipWidgetAndGpsAge() throws Exception {
        ShadowLocationManager gnss = startWith(SettingsManager.DATA_MODE_HYBRID);
        // Three satellites are in view. The used-in-fix flag, the third boolean, is true for the
        // two GPS satellites and false for GLONASS, giving 3 in view and 2 active.
        gnss.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 30, 100, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 35, 50, 200, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20, 10, 300, true, true, false, false, 0, false, 0)
                .build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.95);
        fix.setLongitude(30.3);
        fix.setAccuracy(2.5f);
        fix.setSpeed(5f);
        fix.setBearing(80f);
        // Stamped with the current time, so the GPS age shown is small.
        fix.setTime(System.currentTimeMillis());
        gnss.simulateLocation(fix);
        // Waits for the own_vessel map feature, which appears only after the location has passed
        // through the app.
        UdpInputTest.until(() -> UdpInputTest.feature(app.get(), "own_vessel") != null);

        Vessel own = MainActivity.getAppCoordinator().getOwnVessel();
        // Speed in m/s is shown in knots: 5 * 3600 / 1852 = 9.719, about 9.72.
        assertEquals(9.72, own.getSpeed(), 0.01);
        assertEquals(80, own.getCourse(), 1e-9);
        assertEquals("HIGH_ACCURACY", own.getFixQuality());
        assertEquals(3, own.getSatellites());
        assertEquals(2, own.getActiveSatellites());
        Point p = (Point) UdpInputTest.feature(app.get(), "own_vessel").geometry();
        assertEquals(59.95, p.latitude(), 1e-9);
        assertEquals(30.3, p.longitude(), 1e-9);
        Object widget = app.get().findViewById(R.id.coordinates_widget);
        // Decimal degrees become degrees and minutes: 0.95 * 60 gives 57.000' for 59.95 N, and 0.3
        // * 60 gives 18.000' for 30.3 E, with longitude padded to three digits.
        assertEquals("59°57.000'N  030°18.000'E", ReflectionHelpers.getField(widget, "coordinatesText"));
        assertEquals("±2.5 m", ReflectionHelpers.getField(widget, "accuracyText"));
        String age = ((TextView) app.get().findViewById(R.id.tv_gps_age)).getText().toString();
        // The age label is localized text holding a number of seconds, so it is matched by
        // pattern.
        assertTrue(age, age.matches("GPS: \\d+ сек назад"));

        // hybrid: the device's own sentences give speed and course, the position stays the fix's
        gnss.simulateNmeaMessage(AisSentences.nmea("GPRMC,123520,A,5956.316,N,03018.846,E,5.5,84.4,170326,,", '$'), 0);
        // The RMC's 5.5 kn differs from the location's 9.72, so this wait ends only once the
        // sentence has been applied.
        UdpInputTest.until(() -> MainActivity.getAppCoordinator().getOwnVessel().getSpeed() == 5.5);
        assertEquals(5.5, own.getSpeed(), 1e-9);
        // The RMC's position would be 59 + 56.316 / 60 = 59.9386; the latitude staying at 59.95
        // shows that hybrid mode ignores sentence positions.
        assertEquals(59.95, own.getLatitude(), 1e-9);
    }

    @Test
    public void deviceNmeaSetsOwnShipInNmeaOnlyMode() throws Exception {
        ShadowLocationManager gnss = startWith(SettingsManager.DATA_MODE_NMEA_ONLY);
        long t = System.currentTimeMillis();
        // GGA gives position and altitude, and RMC gives speed and course; both carry the same
        // timestamp.
        gnss.simulateNmeaMessage(AisSentences.nmea("GPGGA,123519,5956.316,N,03018.846,E,1,08,0.9,12.5,M,16.0,M,,", '$'), t);
        gnss.simulateNmeaMessage(AisSentences.nmea("GPRMC,123520,A,5956.316,N,03018.846,E,5.5,84.4,170326,,", '$'), t);
        UdpInputTest.until(() -> UdpInputTest.feature(app.get(), "own_vessel") != null);
        // one after the other: the parser's pool may finish sentences sent together in any order
        gnss.simulateNmeaMessage(AisSentences.nmea("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1", '$'), t);
        // An HDOP above zero shows that the GSA has been applied.
        UdpInputTest.until(() -> MainActivity.getAppCoordinator().getOwnVessel().getHdop() > 0);

        Vessel own = MainActivity.getAppCoordinator().getOwnVessel();
        assertEquals(59 + 56.316 / 60, own.getLatitude(), 1e-9);
        assertEquals(30 + 18.846 / 60, own.getLongitude(), 1e-9);
        assertEquals(5.5, own.getSpeed(), 1e-9);
        assertEquals(84.4, own.getCourse(), 1e-9);
        assertEquals(12.5, own.getAltitude(), 1e-9);
        assertEquals("AUTO_3D", own.getFixQuality());
        // The GSA lists five satellite numbers (04, 05, 09, 12, 24), and its mode A with fix type
        // 3 gives AUTO_3D.
        assertEquals(5, own.getActiveSatellites());
        // The GSA's HDOP is 1.3, so 1.3 * 5 = 6.5 m.
        assertEquals(6.5, own.getAccuracy(), 1e-6); // HDOP x 5
        Point p = (Point) UdpInputTest.feature(app.get(), "own_vessel").geometry();
        assertEquals(59 + 56.316 / 60, p.latitude(), 1e-9);
    }
}
