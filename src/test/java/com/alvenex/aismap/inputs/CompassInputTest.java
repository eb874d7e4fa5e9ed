/*
 * Launches the app with fake accelerometer and magnetometer sensors and compass-based map
 * rotation, then feeds one set of readings through Robolectric's SensorManager shadow. The same
 * heading must reach the compass widget's fields, the own vessel in the coordinator and the map
 * camera's bearing.
 */
package com.alvenex.aismap.inputs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Accelerometer and magnetometer readings (Robolectric's SensorManager) from the app's start to the compass widget and the map. */
@RunWith(RobolectricTestRunner.class)
public class CompassInputTest {
    private ActivityController<? extends Activity> app;

    @After
    public void close() {
        // Runs the activity through pause, stop and destroy so it does not outlive the test.
        if (app != null) app.pause().stop().destroy();
    }

    @Test
    public void readingTurnsWidgetAndCompassRotatedMap() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered before launch, so they exist when the app starts.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        SettingsManager settings = new SettingsManager(context);
        // A free port keeps the app's UDP input from binding to a port already in use.
        settings.setUDPPort(UdpInputTest.freePort());
        settings.setMapRotationMode(SettingsManager.MAP_ROTATION_COMPASS);
        app = AppStart.launch();
        AppStart.runFor(300);

        // Device flat, its top towards magnetic east: the field's horizontal part points to its left.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        for (int i = 0; i < 70; i++) { // more than the 60-sample averaging window
            // With x = -20 and z = -40, the horizontal field points along -x, the device's left.
            // That puts magnetic north to the left and the device's top toward east, azimuth 90.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20, 0, -40}).build());
        }
        // Lets the sensor handling and UI run before anything is read.
        AppStart.runFor(600);

        Object widget = app.get().findViewById(R.id.compass_view);
        // The widget's private fields are read by reflection, with 1.5 degrees of tolerance.
        assertEquals(90, (float) ReflectionHelpers.getField(widget, "targetAzimuth"), 1.5);
        assertEquals(90, (float) ReflectionHelpers.getField(widget, "magneticCompass"), 1.5);
        assertEquals(90, MainActivity.getAppCoordinator().getOwnVessel().getMagneticCompass(), 1.5);
        assertEquals(90, AppStart.map(app.get()).getCameraPosition().bearing, 1.5);
    }
}
