/*
 * Shows a radar-style plotter screen: a dimmed map kept centred on the own ship, a graticule
 * overlay with nearby targets, heading and speed instruments, and a table of the nearest targets.
 * onCreate gets the shared coordinator from MainActivity and leaves at once with a toast if there
 * is none; otherwise it wires the views and starts the map helper, whose ready callback posts the
 * first tick. tickUi runs on the main looper and re-arms itself one second later, and onPause and
 * onDestroy cancel the pending tick. A global layout listener sizes the viewport frame to a square
 * and gives the instruments panel the leftover space. Map lifecycle calls are forwarded to the
 * helper.
 */
package com.alvenex.aismap;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.maps.RadarMapHelper;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.RangeMath;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.utils.UiInsetsUtils;
import com.alvenex.aismap.view.PlotterHeadingView;
import com.alvenex.aismap.view.PlotterSpeedometerView;
import com.alvenex.aismap.view.PlotterTargetsTableView;
import com.alvenex.aismap.view.RadarGraticuleOverlay;

import java.util.List;
import java.util.Locale;

import org.maplibre.android.MapLibre;
import org.maplibre.android.maps.MapView;

/**
 * Simulated marine radar plotter: PPI over a MapLibre map, heading, speedometer, nearest targets.
 */
public class RadarPlotterActivity extends AppCompatActivity {

    /**
     * Delay between refreshes of the instruments, overlay and table.
     */
    private static final long UPDATE_INTERVAL_MS = 1000L;
    /**
     * Maximum number of targets asked from the coordinator per tick; one list feeds both the
     * overlay and the table.
     */
    private static final int TABLE_LIMIT = 8;

    private AppCoordinator appCoordinator;
    private SettingsManager settingsManager;
    private RadarMapHelper mapHelper;

    private MapView mapView;
    private RadarGraticuleOverlay graticuleOverlay;
    private PlotterHeadingView headingView;
    private PlotterSpeedometerView speedometerView;
    private PlotterTargetsTableView targetsTableView;
    private TextView tvRange;
    private View radarInstrumentsPanel;

    /**
     * Bound to the main looper so that tickUi, which updates views, always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance because removeCallbacks matches by identity, so only this exact object
     * cancels a queued tick.
     */
    private final Runnable updateRunnable = this::tickUi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a coordinator the screen has no data, so it finishes before inflating the
        // layout; views and mapHelper stay null, and the later lifecycle methods check for that.
        appCoordinator = MainActivity.getAppCoordinator();
        if (appCoordinator == null) {
            Toast.makeText(this, R.string.radar_plotter_no_coordinator, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Initialises MapLibre before setContentView inflates the MapView, and ignores any
        // failure.
        try {
            MapLibre.getInstance(getApplicationContext());
        } catch (Exception ignored) {}

        setContentView(R.layout.activity_radar_plotter);
        settingsManager = new SettingsManager(this);

        mapView = findViewById(R.id.radar_map_view);
        graticuleOverlay = findViewById(R.id.radar_graticule);
        headingView = findViewById(R.id.plotter_heading);
        speedometerView = findViewById(R.id.plotter_speedometer);
        targetsTableView = findViewById(R.id.plotter_targets_table);
        tvRange = findViewById(R.id.tv_radar_range);
        ImageButton btnBack = findViewById(R.id.btn_radar_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }
        if (mapView != null) {
            // Draws the map at 58% opacity.
            mapView.setAlpha(0.58f);
        }
        if (graticuleOverlay != null) {
            graticuleOverlay.setRangeUnit(settingsManager.getRangeUnit());
        }

        mapHelper = new RadarMapHelper(mapView);
        // The first tick waits until the helper reports that the map is initialised.
        mapHelper.initialize(() -> handler.post(this::tickUi));
        applyPlotterInsets();
        setupSquareRadarViewport();
    }

    /**
     * radarContentLayout, radarViewportFrame and radarInstrumentsPanel are filled by
     * setupSquareRadarViewport; the layout pass does nothing while any of them is null.
     */
    private View radarContentLayout;
    private View radarViewportFrame;
    /**
     * Set to -1 so that the first non-empty layout pass always gets past the unchanged-size check.
     */
    private int lastSquareLayoutContentW = -1;
    private int lastSquareLayoutContentH = -1;
    /**
     * Kept in a field so that onDestroy removes the same listener instance it registered.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener squareViewportLayoutListener =
            this::applySquareRadarViewport;

    /** Keep PPI viewport square and fill width (portrait) or height (landscape). */
    private void setupSquareRadarViewport() {
        radarViewportFrame = findViewById(R.id.radar_viewport_frame);
        radarInstrumentsPanel = findViewById(R.id.radar_instruments_panel);
        radarContentLayout = findViewById(R.id.radar_plotter_content);
        // If any of the three views is missing, no listener is registered and the layout stays as
        // inflated.
        if (radarContentLayout == null || radarViewportFrame == null || radarInstrumentsPanel == null) {
            return;
        }
        radarContentLayout.getViewTreeObserver().addOnGlobalLayoutListener(squareViewportLayoutListener);
    }

    /**
     * Called on every global layout pass; it only touches layout params when the content size
     * changes or the params have drifted from the target state.
     */
    private void applySquareRadarViewport() {
        if (radarContentLayout == null || radarViewportFrame == null || radarInstrumentsPanel == null) {
            return;
        }
        // Uses the inner content size, without padding.
        int contentW = radarContentLayout.getWidth() - radarContentLayout.getPaddingLeft()
                - radarContentLayout.getPaddingRight();
        int contentH = radarContentLayout.getHeight() - radarContentLayout.getPaddingTop()
                - radarContentLayout.getPaddingBottom();
        // Sizes are zero before the first layout pass.
        if (contentW <= 0 || contentH <= 0) {
            return;
        }
        // Setting layout params requests another layout and fires this listener again, so an
        // unchanged size returns early.
        if (contentW == lastSquareLayoutContentW && contentH == lastSquareLayoutContentH) {
            return;
        }
        lastSquareLayoutContentW = contentW;
        lastSquareLayoutContentH = contentH;
        // The square's side is the shorter axis. For example, 1080x1900 portrait content gives a
        // 1080-pixel square, and the panel's weight gives it the remaining 820 pixels.
        int squareSize = Math.min(contentW, contentH);

        ViewGroup.LayoutParams vpRaw = radarViewportFrame.getLayoutParams();
        ViewGroup.LayoutParams panelRaw = radarInstrumentsPanel.getLayoutParams();
        // The weights and sizes below only mean something inside a LinearLayout parent.
        if (!(vpRaw instanceof LinearLayout.LayoutParams)
                || !(panelRaw instanceof LinearLayout.LayoutParams)) {
            return;
        }
        if (!(radarContentLayout instanceof LinearLayout)) {
            return;
        }
        LinearLayout content = (LinearLayout) radarContentLayout;
        LinearLayout.LayoutParams vpLp = (LinearLayout.LayoutParams) vpRaw;
        LinearLayout.LayoutParams panelLp = (LinearLayout.LayoutParams) panelRaw;
        boolean vertical = content.getOrientation() == LinearLayout.VERTICAL;
        if (vertical) {
            // Returns when already in portrait form, so setLayoutParams is not called and no
            // further layout is triggered.
            if (vpLp.width == ViewGroup.LayoutParams.MATCH_PARENT
                    && vpLp.height == squareSize
                    && vpLp.weight == 0f
                    && panelLp.height == 0
                    && panelLp.weight == 1f) {
                return;
            }
            vpLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            vpLp.height = squareSize;
            vpLp.weight = 0f;
            panelLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // A height of 0 with weight 1 makes the panel take all the vertical space left below
            // the square.
            panelLp.height = 0;
            panelLp.weight = 1f;
        } else {
            if (vpLp.width == squareSize
                    && vpLp.height == ViewGroup.LayoutParams.MATCH_PARENT
                    && vpLp.weight == 0f
                    && panelLp.width == 0
                    && panelLp.weight == 1f) {
                return;
            }
            vpLp.width = squareSize;
            vpLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            vpLp.weight = 0f;
            // The landscape form: the panel's width of 0 with weight 1 fills the space beside the
            // square.
            panelLp.width = 0;
            panelLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            panelLp.weight = 1f;
        }
        radarViewportFrame.setLayoutParams(vpLp);
        radarInstrumentsPanel.setLayoutParams(panelLp);
    }

    private void applyPlotterInsets() {
        View panel = findViewById(R.id.radar_instruments_panel);
        if (panel != null) {
            // Converts 8 dp to pixels; at a density of 2.75 this is 22 px.
            int pad = Math.round(8 * getResources().getDisplayMetrics().density);
            UiInsetsUtils.applySystemBarPadding(panel, pad);
        }
    }

    /**
     * Each tick re-reads the settings and the own vessel and pushes them to every view that
     * exists, then schedules the next tick.
     */
    private void tickUi() {
        if (appCoordinator == null) {
            return;
        }

        double ppiRangeM = resolvePpiRangeMeters();
        // The danger radius passed to the overlay is 0 while range rings are off.
        double dangerM = settingsManager.isRangeRingsEnabled()
                ? settingsManager.getDangerRadiusMeters()
                : 0.0;

        if (tvRange != null) {
            tvRange.setText(getString(R.string.radar_plotter_range_label) + ": " + formatRangeLabel(ppiRangeM));
        }
        if (graticuleOverlay != null) {
            graticuleOverlay.setRangeMeters(ppiRangeM);
            graticuleOverlay.setRangeUnit(settingsManager.getRangeUnit());
        }

        Vessel own = appCoordinator.getOwnVessel();
        if (own != null) {
            // Uses the course when it is positive, otherwise the heading, so a course of exactly 0
            // also falls back to the heading.
            float heading = (float) (own.getCourse() > 0 ? own.getCourse() : own.getHeading());
            double speedKn = own.getSpeed();
            if (graticuleOverlay != null) {
                graticuleOverlay.setHeadingUpDeg(heading);
            }
            if (headingView != null) {
                // A magnetic compass value of 0 or less is shown as NaN.
                float mag = (float) own.getMagneticCompass();
                headingView.setHeading(heading, mag > 0 ? mag : Float.NaN);
            }
            if (speedometerView != null) {
                speedometerView.setSpeedKnots(speedKn);
            }
            // Skips re-centring while the own ship's coordinates are invalid; the map keeps its
            // previous camera.
            if (mapHelper != null && GeoUtils.isValidCoordinates(own.getLatitude(), own.getLongitude())) {
                mapHelper.centerOnOwnShip(own.getLatitude(), own.getLongitude(), heading, ppiRangeM);
            }
        }

        List<AppCoordinator.DangerEntry> nearest =
                appCoordinator.getDangerTargets(ppiRangeM, TABLE_LIMIT);
        if (graticuleOverlay != null) {
            graticuleOverlay.setAllTargetsInRange(nearest, dangerM);
        }
        if (targetsTableView != null) {
            targetsTableView.setRowsFromCoordinatorEntries(nearest);
        }

        // Removing before posting keeps at most one pending updateRunnable, even when the
        // map-ready callback or onResume also started a tick.
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS);
    }

    /**
     * Order of precedence: the filter radius if the filter is on and it is positive, then the
     * warning radius if rings are on and it is positive, else 5 of the configured range unit.
     */
    private double resolvePpiRangeMeters() {
        if (settingsManager.isRangeFilterEnabled()) {
            double r = settingsManager.getFilterRadiusMeters();
            if (r > 0) return r;
        }
        if (settingsManager.isRangeRingsEnabled()) {
            double w = settingsManager.getWarningRadiusMeters();
            if (w > 0) return w;
        }
        return RangeMath.toMeters(5.0, settingsManager.getRangeUnit());
    }

    /**
     * Only the unit "km" gets metric text, for example 750 gives "750 m" and 1500 gives "1.5 km";
     * any other unit is shown in nautical miles. Locale.US keeps the decimal point a dot.
     */
    private String formatRangeLabel(double meters) {
        if ("km".equals(settingsManager.getRangeUnit())) {
            if (meters >= 1000.0) {
                return String.format(Locale.US, "%.1f km", meters / 1000.0);
            }
            return String.format(Locale.US, "%.0f m", meters);
        }
        return String.format(Locale.US, "%.1f nm", meters / RangeMath.METERS_PER_NM);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapHelper != null) {
            mapHelper.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapHelper != null) {
            mapHelper.onResume();
        }
        // Restarts the tick loop that onPause cancelled, with an immediate first update.
        handler.post(updateRunnable);
    }

    @Override
    protected void onPause() {
        // Stops the ticks first so that none runs against a paused map.
        handler.removeCallbacks(updateRunnable);
        if (mapHelper != null) {
            mapHelper.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mapHelper != null) {
            mapHelper.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(updateRunnable);
        // Unregisters the layout listener so the view tree no longer holds a reference to it.
        if (radarContentLayout != null) {
            radarContentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(squareViewportLayoutListener);
        }
        if (mapHelper != null) {
            mapHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapHelper != null) {
            mapHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapHelper != null) {
            mapHelper.onLowMemory();
        }
    }
}
