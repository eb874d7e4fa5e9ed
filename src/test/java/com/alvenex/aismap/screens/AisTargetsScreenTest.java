/*
 * Opens the AIS targets list and checks its contents, search, links and centring. The first test
 * feeds AIS sentences into the running app's coordinator and opens the list from the main screen's
 * button. The second writes targets and an own position straight into Room through Repository and
 * opens the list on its own. Updates reach the list asynchronously, so checks poll with waitFor
 * while AppStart.runFor advances time. The @After hook tears down the controllers a test created,
 * list first.
 */
package com.alvenex.aismap.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.aismap.AisSentences;
import com.alvenex.aismap.AisTargetsActivity;
import com.alvenex.aismap.AppStart;
import com.alvenex.aismap.MainActivity;
import com.alvenex.aismap.R;
import com.alvenex.aismap.data.Repository;
import com.alvenex.aismap.data.entity.AISVesselEntity;
import com.alvenex.aismap.data.entity.VesselEntity;
import com.alvenex.aismap.utils.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The AIS targets list (J31-J33), opened from the main screen's button. */
@RunWith(RobolectricTestRunner.class)
public class AisTargetsScreenTest {
    private ActivityController<? extends Activity> app;
    private ActivityController<AisTargetsActivity> list;

    @After
    public void close() {
        // The list is destroyed before the main screen that started it. Either may be null when a
        // test never launched it.
        if (list != null) list.pause().stop().destroy();
        if (app != null) app.pause().stop().destroy();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 × 50 ms, ten seconds of app time, then asserts, so a timeout fails with
        // the condition still unmet.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) AppStart.runFor(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Room refuses the main thread; the app's own writes run on its executors. */
    static void offMain(Runnable r) throws Exception {
        // Joining waits for the writes to finish before the list is built.
        Thread t = new Thread(r);
        t.start();
        t.join();
    }

    private static RecyclerView recycler(Activity a) {
        return a.findViewById(R.id.recycler_ais_targets);
    }

    @SuppressWarnings("unchecked")
    private static List<String> shownMmsis(Activity a) {
        List<String> out = new ArrayList<>();
        // Reads the list the adapter last received, which is what its rows display.
        for (AISVesselEntity e : ((ListAdapter<AISVesselEntity, ?>) recycler(a).getAdapter()).getCurrentList()) out.add(e.mmsi);
        return out;
    }

    private static View row(Activity a, int position, int id) {
        RecyclerView.ViewHolder holder = recycler(a).findViewHolderForAdapterPosition(position);
        // Returns null when no row is laid out at that position, which waitFor callers treat as
        // not ready yet.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    private static String title(Activity a) {
        View v = row(a, 0, R.id.tv_title);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    @Test
    public void targetsReceivedByTheAppAreListedSearchedAndShownOnTheMap() throws Exception {
        // A fresh database keeps targets from earlier tests out of the expected count of two.
        AppStart.freshDatabase();
        app = AppStart.launch();
        AppStart.runFor(500);
        MainActivity.getAppCoordinator().onDataReceived(
                AisSentences.positionReport(273111111, 59.99, 30.02, 10, 90, 90).sentence(), "127.0.0.1", 10110);
        // Static data gives 273222222 the name NEVA STAR and the text KRONSHTADT before its
        // position report, while 273111111 has a position only.
        MainActivity.getAppCoordinator().onDataReceived(
                AisSentences.staticData(273222222, "NEVA STAR", "UBCD7", 70, "KRONSHTADT").sentence(), "127.0.0.1", 10110);
        MainActivity.getAppCoordinator().onDataReceived(
                AisSentences.positionReport(273222222, 59.98, 29.97, 5, 180, 180).sentence(), "127.0.0.1", 10110);

        app.get().findViewById(R.id.btn_ais_targets).performClick();
        Intent open = shadowOf(app.get()).getNextStartedActivity();
        list = Robolectric.buildActivity(AisTargetsActivity.class, open).setup();
        Activity a = list.get();
        TextView count = a.findViewById(R.id.text_target_count);
        // The count covers both targets, and the first row is titled by MMSI when no name is
        // known.
        waitFor(() -> "AIS цели: 2".equals(count.getText().toString()));
        waitFor(() -> "MMSI 273111111".equals(title(a)));

        // the age ticker rewrites the "seconds ago" text every second
        TextView age = (TextView) row(a, 0, R.id.tv_time_ago);
        // The row's age text is blanked, so after 1.2 s only the ticker can have refilled it.
        age.setText("");
        AppStart.runFor(1200);
        assertTrue(age.getText().toString().endsWith("сек назад"));

        ((EditText) a.findViewById(R.id.edit_search)).setText("kronsh");
        // Lower-case kronsh matches only the target whose static data carries KRONSHTADT. So
        // search ignores case and looks beyond name and MMSI.
        waitFor(() -> "AIS цели: 1".equals(count.getText().toString()));
        waitFor(() -> "NEVA STAR".equals(title(a)));

        row(a, 0, R.id.btn_marine_traffic).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The link is built from the row's MMSI.
        assertEquals("https://www.marinetraffic.com/ru/ais/details/ships/mmsi:273222222", web.getDataString());

        row(a, 0, R.id.btn_center_on_map).performClick();
        Intent center = shadowOf(a).getNextStartedActivity();
        // Centring finishes the list and starts MainActivity. MainActivity receives the intent
        // through newIntent and moves the camera to the target's reported position.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), center.getComponent().getClassName());
        app.newIntent(center);
        AppStart.runFor(300);
        LatLng target = AppStart.map(app.get()).getCameraPosition().target;
        assertEquals(59.98, target.getLatitude(), 1e-4);
        assertEquals(29.97, target.getLongitude(), 1e-4);
    }

    private static AISVesselEntity target(String mmsi, String name, double lat, double lon) {
        AISVesselEntity e = new AISVesselEntity(mmsi);
        e.vesselName = name;
        e.latitude = lat;
        e.longitude = lon;
        return e;
    }

    @Test
    public void listIsSortedByMmsiTextFilteredAndRangeFiltered() throws Exception {
        Repository repo = new Repository(RuntimeEnvironment.getApplication());
        VesselEntity own = new VesselEntity();
        own.latitude = 60.0;
        own.longitude = 30.0;
        // 0.2° north of own ship is 12 nm, outside the default 5 nm filter; 0.01° is 0.6 nm,
        // inside it.
        AISVesselEntity far = target("9", "FAR AWAY", 60.2, 30.0);       // 12 nm north
        AISVesselEntity near = target("123456789", "NEAR", 60.01, 30.0); // 0.6 nm
        // This target sits at 0,0 yet stays listed under the 5 nm filter, and its IMO gives the
        // search something to match.
        AISVesselEntity unknown = target("5", "NO FIX", 0, 0);
        unknown.imo = 9074729;
        offMain(() -> {
            // Called with Long.MAX_VALUE before the inserts, so exactly these three targets are
            // expected.
            repo.deleteStaleAISSync(Long.MAX_VALUE);
            repo.upsertOwnVessel(own);
            repo.upsertAISBatchSync(List.of(far, near, unknown));
        });

        // default 5 nm range filter around the last own position in the database;
        // a target without a position is kept; MMSIs sort as text
        list = Robolectric.buildActivity(AisTargetsActivity.class).setup();
        Activity a = list.get();
        // Text order puts 123456789 before 5, and the 12 nm target is filtered out.
        waitFor(() -> shownMmsis(a).equals(List.of("123456789", "5")));

        ((EditText) a.findViewById(R.id.edit_search)).setText("9074");
        // A digit search matches the IMO 9074729 of the target at 0,0.
        waitFor(() -> shownMmsis(a).equals(List.of("5")));
        ((EditText) a.findViewById(R.id.edit_search)).setText("zzz");
        waitFor(() -> shownMmsis(a).isEmpty());
        // With nothing matching, the empty-state text is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_empty_state).getVisibility());
        list.pause().stop().destroy();

        // The setting is stored, so the next list instance opens without the range filter and
        // shows all three, with 9 sorting last as text.
        new SettingsManager(a).setRangeFilterEnabled(false);
        list = Robolectric.buildActivity(AisTargetsActivity.class).setup();
        Activity b = list.get();
        waitFor(() -> shownMmsis(b).equals(List.of("123456789", "5", "9")));
    }
}
