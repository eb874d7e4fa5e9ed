/*
 * Checks that NMEA/AIS text sent as UDP datagrams gets through the app. One test sets a free port
 * in the settings, launches the app and then reads the result in three places: the vessels_source
 * GeoJSON shadow, a Room row and the age text. The other two tests drive UDPListener directly,
 * across a double start and across a stop followed by a start. The helpers share one pattern: send
 * datagrams to loopback, then pump the app's clock with until() while polling, then assert.
 */
package com.alvenex.aismap.inputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.UDPListener;
import com.alvenex.aismap.data.Repository;
import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.stubs.maplibre.ShadowSource;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.Style;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** NMEA/AIS datagrams on the settings' UDP port, from the app's start to the map, the database and the age line. */
@RunWith(RobolectricTestRunner.class)
public class UdpInputTest {
    /**
     * The position report and the static data sentence both use this MMSI, so they describe one
     * vessel, and its decimal string is the map feature id and the database key.
     */
    static final int MMSI = 273456789;
    private ActivityController<? extends Activity> app;

    /**
     * Only the first test launches the app; the listener tests leave app null and clean up their
     * own listener.
     */
    @After
    public void close() {
        if (app != null) app.pause().stop().destroy();
    }

    /**
     * Binding port 0 makes the OS pick a free port; the socket closes on return so the port can be
     * bound again by the code under test.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void send(int port, String... sentences) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            for (String n : sentences) {
                // Each sentence gets a CRLF terminator and goes out as its own datagram, so one
                // datagram holds exactly one NMEA line.
                byte[] b = (n + "\r\n").getBytes(StandardCharsets.US_ASCII);
                s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(50);
            }
        }
    }

    /** Runs the app in real time until the condition holds (at most 10 s). */
    static void until(BooleanSupplier condition) throws Exception {
        // The deadline ends the loop without failing; a timeout shows up in the assertions that
        // follow the call.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) AppStart.runFor(100);
    }

    /** The map's feature with this id in vessels_source, or null. */
    static Feature feature(Activity activity, String id) {
        Style style = AppStart.map(activity).getStyle();
        ShadowSource.ShadowGeoJsonSource source = Shadow.extract(style.getSource("vessels_source"));
        for (Feature f : source.getFeatureCollection().features()) {
            // Comparing with id.equals means a feature without an id is skipped rather than
            // throwing.
            if (id.equals(f.id())) return f;
        }
        return null;
    }

    /**
     * One worker thread, so database calls from the tests run one at a time, in submission order.
     */
    private static final ExecutorService DB = Executors.newSingleThreadExecutor();

    /** Database work off the main thread, as Room requires. */
    static <T> T db(Callable<T> work) throws Exception {
        // get() blocks the test thread until the work finishes and rethrows any failure wrapped in
        // an ExecutionException.
        return DB.submit(work).get();
    }

    static AISVesselEntity row(String mmsi) throws Exception {
        List<AISVesselEntity> rows = db(() -> new Repository(RuntimeEnvironment.getApplication()).getAllAISSync());
        // This is a linear scan of every stored vessel by MMSI string, and it returns null when
        // none matches.
        for (AISVesselEntity e : rows) if (mmsi.equals(e.mmsi)) return e;
        return null;
    }

    @Test
    public void aisDatagramsReachMapDatabaseAndAgeLine() throws Exception {
        int port = freePort();
        // The port is written before launch so that the app's listener binds it at start-up.
        new SettingsManager(RuntimeEnvironment.getApplication()).setUDPPort(port);
        app = AppStart.launch();
        // A datagram sent to a port that nothing has bound yet is dropped, so start-up gets time
        // first.
        AppStart.runFor(500);
        send(port, AisSentences.positionReport(MMSI, 59.9386, 30.3141, 12.3, 45.6, 44).sentence(),
                AisSentences.staticData(MMSI, "NEVA STAR", "UBCD7", 70, "SPB").sentence());
        String id = String.valueOf(MMSI);
        // The wait also requires the cargo icon, because a feature can already exist from the
        // position report alone, before the type 5 data has been applied.
        until(() -> feature(app.get(), id) != null
                && "target_a_cargo".equals(feature(app.get(), id).getStringProperty("icon")));

        Feature f = feature(app.get(), id);
        Point p = (Point) f.geometry();
        assertEquals(59.9386, p.latitude(), 1e-5);
        assertEquals(30.3141, p.longitude(), 1e-5);
        assertEquals("target_a_cargo", f.getStringProperty("icon")); // type 70 from the type 5 sentence
        AISVesselEntity row = row(id);
        assertEquals("NEVA STAR", row.vesselName);
        assertEquals("SPB", row.destination);
        assertEquals(59.9386, row.latitude, 1e-5);
        String age = ((TextView) app.get().findViewById(R.id.tv_ais_age)).getText().toString();
        // The age line must show a whole number of seconds in this fixed format.
        assertTrue(age, age.matches("AIS: \\d+ сек назад"));
    }

    @Test
    public void secondStartBeforeBindDoesNotOutliveStop() throws Exception {
        int port = freePort();
        UDPListener listener = new UDPListener(port);
        listener.start();
        // Both starts happen before either socket is bound, so cleanup has to end whatever each
        // start began.
        listener.start(); // the start of applySettings and the one of startAllControllers
        Thread.sleep(300);
        listener.cleanup();
        Thread.sleep(300);
        // This bind throws if any socket from the two starts is still holding the port.
        new DatagramSocket(port).close(); // the port is free again
    }

    @Test
    public void listenerStoppedAndStartedAgainReceives() throws Exception {
        int port = freePort();
        UDPListener listener = new UDPListener(port);
        // The callback may write from a thread other than the test thread that reads the list, so
        // a concurrent list is used.
        List<String> received = new CopyOnWriteArrayList<>();
        listener.setCallback(new UDPListener.UDPListenerCallback() {
            @Override public void onDataReceived(String data, String address, int sourcePort) { received.add(data); }
            @Override public void onUDPError(String error) { }
        });
        listener.start();
        Thread.sleep(300);
        listener.stop(); // UDP switched off and on again in the settings
        listener.start();
        Thread.sleep(300);
        send(port, AisSentences.nmea("GPGLL,5956.000,N,03018.000,E,120000,A", '$'));
        until(() -> !received.isEmpty());
        listener.cleanup();
        // Exactly one: a second delivery of the same datagram would make the size 2.
        assertEquals(1, received.size());
    }
}
