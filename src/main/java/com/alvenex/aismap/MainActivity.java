/*
 * Runs the main map screen and ties the map, the own-vessel data and the dock widgets to one
 * AppCoordinator. onCreate finds the views, builds the controllers, applies the keep-screen-on
 * setting and starts a background UI watchdog. onStart attaches the MapLibre MapView through
 * MapController and connects UIRenderingCoordinator and AppCoordinator to the resulting
 * MapInterface. It then sets up the cursor and the start position, and starts the controllers once
 * location permission is held. Main-looper handlers drive the repeating loops: button rotation
 * every 200 ms, a status refresh every second that also starts a local HTTPS probe on a worker
 * thread, and debounced compass and coordinates redraws. onStop and onDestroy remove these
 * callbacks, shut the executors down and release the controllers.
 */
package com.alvenex.aismap;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.controllers.CompassController;
import com.alvenex.aismap.controllers.ControllersFactory;
import com.alvenex.aismap.controllers.DefaultControllersFactory;
import com.alvenex.aismap.controllers.MapController;
import com.alvenex.aismap.controllers.VesselPathController;
import com.alvenex.aismap.maps.MapInterface;
import com.alvenex.aismap.maps.MapLibreMapImpl;
import com.alvenex.aismap.maps.YandexMapImpl;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.services.AISForegroundService;
import com.alvenex.aismap.ui.BottomSheetsBinder;
import com.alvenex.aismap.ui.BottomSheetsManager;
import com.alvenex.aismap.ui.MenuBinder;
import com.alvenex.aismap.ui.PermissionsBinder;
import com.alvenex.aismap.ui.UIRenderingCoordinator;
import com.alvenex.aismap.utils.AismapLocalHttpsProbe;
import com.alvenex.aismap.utils.LogSender;
import com.alvenex.aismap.utils.SettingsManager;
import com.alvenex.aismap.view.BaseDockWidget;
import com.alvenex.aismap.view.CompassView;
import com.alvenex.aismap.view.CoordinatesDockWidget;
import com.alvenex.aismap.view.DangerTargetsDockWidget;
import com.yandex.mapkit.MapKitFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.maplibre.android.MapLibre;
import org.maplibre.android.maps.MapView;

/**
 * Almost all state below is read and written on the main thread. The exceptions are the fields
 * marked volatile or atomic, which the watchdog scheduler and the probe worker also touch.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    
    private ImageButton btnNavigatorFollow;
    private ImageButton btnMapOrientation;
    private ImageButton btnCursorToggle;

    private AppCoordinator appCoordinator;
    private MapController mapController;
    private SettingsManager settingsManager;

    /**
     * Set in initializeControllers and cleared in onDestroy only when the activity is finishing. A
     * recreated activity overwrites it with its own coordinator.
     */
    @Nullable
    private static volatile AppCoordinator sAppCoordinator;

    /**
     * Lets code outside this activity reach the live coordinator. It returns null before the first
     * onCreate and after a finishing onDestroy, so callers must handle null.
     */
    @Nullable
    public static AppCoordinator getAppCoordinator() {
        return sAppCoordinator;
    }
    /**
     * Static, so it survives activity recreation. initializeYandexMaps uses it to run
     * MapKitFactory setup at most once per process once it has succeeded.
     */
    private static boolean isYandexMapsInitialized = false;
    

    private MenuBinder menuBinder;
    private PermissionsBinder permissionsBinder;
    private UIRenderingCoordinator uiCoordinator;
    private BottomSheetsManager bottomSheetsManager;
    private BottomSheetsBinder bottomSheetsBinder;
    private CompassController compassController;
    /**
     * Codes 1001 and 1003 are matched in onRequestPermissionsResult: location starts the
     * controllers and notifications start the foreground service. Code 1002 is matched in
     * onActivityResult for the settings screen.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int SETTINGS_REQUEST_CODE = 1002;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1003;
    /**
     * Per instance, so a recreated activity starts at true again. onStart sets it to false in
     * every branch it takes on a first start, which keeps the start-up centering from running on
     * later starts.
     */
    private boolean isFirstStart = true;

    private MapView mapView;
    private ImageButton btnCenterOnVessel;
    private ImageButton btnAisTargets;
    private ImageButton btnRadarPlotter;
    private ImageButton btnGpsSource;
    private ImageButton btnSettings;

    private LinearLayout controlPanel;
    private CompassView compassView;
    private CoordinatesDockWidget coordinatesWidget;
    private DangerTargetsDockWidget dangerWidget;
    private TextView tvGpsAge;
    private TextView tvAisAge;
    private TextView tvBleRssi;
    private TextView tvBleBatt;
    private TextView tvFps;
    private LinearLayout bannerConnectionLost;
    private TextView tvBannerConnectionLost;

    private Handler messageAgeHandler;
    private Runnable messageAgeRunnable;

    /**
     * Minimum gap between the starts of two probes. Because the status loop ticks once a second, a
     * new probe starts at most once in about twelve ticks.
     */
    private static final long LOCAL_HTTPS_PROBE_INTERVAL_MS = 12_000L;

    private ExecutorService localHttpsProbeExecutor;
    /**
     * Set by compareAndSet just before a probe is submitted and cleared on the main thread once
     * the result is stored. This stops a slow probe from overlapping the next one.
     */
    private final AtomicBoolean localHttpsProbeInFlight = new AtomicBoolean(false);
    @NonNull
    private volatile String localHttpsProbeStatusLine = "HTTPS aismap.local: —";
    /**
     * Next allowed probe time on the elapsedRealtime clock. Zero makes the first status tick start
     * a probe at once.
     */
    private long nextLocalHttpsProbeElapsedMs = 0L;

    private int frameCount = 0;
    private long lastFpsTs = 0;
    /**
     * Reposts itself every frame, so it keeps running until onStop removes it. Each frame calls
     * updateUIActivity, which keeps the watchdog timestamp fresh, and adds one to the frame count.
     * Once at least 1000 ms of wall-clock time has passed, the count becomes the FPS label. For
     * example, 58 frames in 1.01 s shows "FPS: 58" in the top color, 45 gets the middle color and
     * 30 the low color.
     */
    private final Choreographer.FrameCallback fpsCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            updateUIActivity();
            
            frameCount++;
            long now = System.currentTimeMillis();
            // The first frame only seeds the window start. Without it, the gap measured from zero
            // would publish a count after a single frame.
            if (lastFpsTs == 0) {
                lastFpsTs = now;
            }
            if (now - lastFpsTs >= 1000) {
                int fps = frameCount;
                frameCount = 0;
                lastFpsTs = now;
                // Choreographer.getInstance() is taken on the main thread in onStart, so this
                // callback already runs there and runOnUiThread executes the label update at once.
                runOnUiThread(() -> {
                    if (tvFps != null) {
                        tvFps.setText("FPS: " + fps);
                        int color;
                        // Thresholds: 55 or more, then 40 to 54, then below 40.
                        if (fps >= 55) {
                            color = Color.parseColor("#4CAF50");
                        } else if (fps >= 40) {
                            color = Color.parseColor("#FFC107");
                        } else {
                            color = Color.parseColor("#F44336");
                        }
                        tvFps.setTextColor(color);
                    }
                });
            }
            // Posting again from inside doFrame is what keeps the loop alive. onStop's
            // removeFrameCallback cancels this pending repost.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };
    
    /**
     * Center requested by an intent that arrived before the map interface existed.
     * handleCenterIntentIfAny sets both fields together, and applyPendingCenterIfAny uses them and
     * then clears both.
     */
    private Double pendingCenterLat = null;
    private Double pendingCenterLon = null;

    /**
     * Defaults to on. setupScreenManagement replaces it with the stored setting, and
     * toggleKeepScreenOn flips it and saves it.
     */
    private boolean keepScreenOn = true;
    
    private Handler uiWatchdogHandler;
    private Runnable uiWatchdogRunnable;
    /**
     * Wall-clock time of the last updateUIActivity call. The watchdog pong, the FPS frames, the
     * coordinator callbacks and the control panel updates all refresh it.
     */
    private long lastUIUpdateTime = 0L;
    /**
     * Watchdog ping period 1 s, hang threshold 3 s, debounce 200 ms for the compass, coordinates
     * and rotation loop, button animation 150 ms, and control panel coalescing 200 ms.
     */
    private static final long UI_WATCHDOG_INTERVAL = 1000;
    private static final long UI_TIMEOUT = 3000;
    private static final long UI_UPDATE_THROTTLE_MS = 200;
    private static final long COMPASS_ANIM_DURATION_MS = 150;
    private static final long CONTROL_PANEL_UPDATE_DELAY = 200;
    /**
     * One thread, so pings never overlap. It is created with the activity and shut down in
     * onDestroy.
     */
    private final ScheduledExecutorService uiWatchdogScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written on the main thread when a ping is serviced and read on the scheduler thread, hence
     * volatile. uptimeMillis stops during deep sleep, so a sleeping device does not look like a
     * hung UI.
     */
    private volatile long lastUiPongUptimeMs = 0L;
    /**
     * Limits the hang error, the stack dump and the recovery attempt to once per 10 s of uptime.
     */
    private volatile long lastUiHangLogUptimeMs = 0L;

    /**
     * Main-looper handler shared by the debounced compass and coordinates redraws and by the
     * self-reposting button rotation loop.
     */
    private Handler uiThrottleHandler;
    private Runnable compassUpdateRunnable;
    private Runnable coordinatesUpdateRunnable;

    private Runnable compassButtonRotationRunnable;

    /**
     * Latest vessel passed to the debounced runnables. They read it when they run, so only the
     * newest value in a burst is drawn.
     */
    private Vessel lastCompassVessel;
    private Vessel lastCoordinatesVessel;

    /**
     * Last system-bar and cutout insets seen by the root listener. It stays Insets.NONE until the
     * first dispatch, so an earlier reapply pads the docks with zero.
     */
    private Insets lastSysInsets = Insets.NONE;

    private long lastCompassLogTime = 0;

    private long lastTouchLogTime = 0;
    private long lastKeyLogTime = 0;

    /**
     * Coalescing state for control panel margin updates. The pending flag merges requests, and the
     * count of applied updates per 10 s window is read by the watchdog recovery.
     */
    private Handler controlPanelUpdateHandler;
    private Runnable controlPanelUpdateRunnable;
    private boolean controlPanelUpdatePending = false;
    private int controlPanelUpdateCount = 0;
    private long lastControlPanelUpdateTime = 0;

    /**
     * MapLibre must be initialized before setContentView inflates the MapView. initializeViews
     * runs before initializeControllers, so appCoordinator and settingsManager are still null
     * inside it. Anything in it that needs them, such as the bottom sheets and the GPS source
     * icon, is set up again later. setupScreenManagement comes after the controllers so that it
     * can read the stored keep-screen-on setting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            // A failure is only logged; the layout is still inflated.
            MapLibre.getInstance(this);
        } catch (Exception e) {
            Log.e(TAG, "Ошибка инициализации MapLibre: " + e.getMessage(), e);
        }

        try {
            // Lets the content draw behind the status and navigation bars. installMainUiInsets
            // then pads the docks and the control panel by the bar sizes.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } catch (Exception e) {
            Log.w(TAG, "Не удалось включить edge-to-edge: " + e.getMessage());
        }

        setContentView(R.layout.activity_main);

        initializeViews();
        initializeControllers();
        setupScreenManagement();
        setupUIWatchdog();
    }

    /**
     * Looks up views, installs the insets handling, builds the throttle handler and its runnables,
     * and then runs the per-widget setup. The order is required because setupCompass and
     * setupCoordinatesWidget post control panel updates that need the throttle handler.
     */
    private void initializeViews() {
        mapView = findViewById(R.id.map_view);
        btnCenterOnVessel = findViewById(R.id.btn_center_vessel);
        btnNavigatorFollow = findViewById(R.id.btn_navigator_follow);
        btnMapOrientation = findViewById(R.id.btn_map_orientation);
        btnCursorToggle = findViewById(R.id.btn_cursor_toggle);
        btnSettings = findViewById(R.id.btn_settings);
        btnAisTargets = findViewById(R.id.btn_ais_targets);
        btnRadarPlotter = findViewById(R.id.btn_radar_plotter);
        btnGpsSource = findViewById(R.id.btn_gps_source);
        controlPanel = findViewById(R.id.control_panel);

        compassView = findViewById(R.id.compass_view);
        coordinatesWidget = findViewById(R.id.coordinates_widget);
        dangerWidget = findViewById(R.id.danger_targets_widget);
        bannerConnectionLost = findViewById(R.id.banner_connection_lost);
        tvBannerConnectionLost = findViewById(R.id.tv_banner_connection_lost);

        installMainUiInsets();
        uiThrottleHandler = new Handler(Looper.getMainLooper());
        // Draws whatever lastCompassVessel holds when it runs. Together with removeCallbacks
        // before each post, this turns bursts of position updates into a single redraw.
        compassUpdateRunnable = () -> {
            if (compassView != null && lastCompassVessel != null) {
                compassView.setOurVessel(lastCompassVessel);
            }
        };
        coordinatesUpdateRunnable = () -> {
            if (coordinatesWidget != null && lastCoordinatesVessel != null) {
                coordinatesWidget.updateVessel(lastCoordinatesVessel);
            }
        };
        // Periodically rotates the orientation and center buttons to follow the map bearing and own course
        compassButtonRotationRunnable = () -> {
            try {
                // Until onStart produces a map interface this is null. The tick then does nothing
                // but schedule itself again.
                MapInterface mapIf = mapController != null
                        ? mapController.getCurrentMapInterface()
                        : null;
                if (mapIf != null) {
                    float mapBearing = 0f;
                    try {
                        mapBearing = mapIf.getBearing();
                    } catch (Exception ignored) {
                    }
                    // Counter-rotates the orientation button by the map bearing so its north mark
                    // points at true north on screen. A bearing of 30 turns the button to -30.
                    float compassTarget = -mapBearing;
                    applySmoothRotation(btnMapOrientation, compassTarget);

                    if (btnCenterOnVessel != null && appCoordinator != null) {
                        Vessel own = appCoordinator.getOwnVessel();
                        if (own != null) {
                            double course = own.getCourse();
                            if (!Double.isNaN(course)) {
                                // The ship button shows the course relative to the screen: course
                                // 90 on a map turned to bearing 30 points the icon at 60.
                                float shipTarget = (float) (course - mapBearing);
                                applySmoothRotation(btnCenterOnVessel, shipTarget);
                            }
                        }
                    }
                    // Runs every tick, so compass or course rotation modes keep following the own
                    // vessel without any other trigger.
                    applyAutoMapBearingIfNeeded(mapIf);
                }
            } catch (Exception ignored) {
            }
            // The repost sits outside the try block, so a failed tick does not end the loop. Only
            // removeCallbacks in onStop stops it, and startCompassButtonsLoop starts it again.
            if (uiThrottleHandler != null) {
                // max(100, 200) gives a fixed 200 ms period.
                long interval = Math.max(100L, UI_UPDATE_THROTTLE_MS);
                uiThrottleHandler.postDelayed(compassButtonRotationRunnable, interval);
            }
        };
        tvGpsAge = findViewById(R.id.tv_gps_age);
        tvAisAge = findViewById(R.id.tv_ais_age);
        tvBleRssi = findViewById(R.id.tv_ble_rssi);
        tvBleBatt = findViewById(R.id.tv_ble_batt);
        tvFps = findViewById(R.id.tv_fps);

        // Must come before setupCompass and setupCoordinatesWidget, which call
        // updateControlPanelPosition and so need controlPanelUpdateHandler.
        setupControlPanelThrottling();

        initializeBottomSheet();
        setupButtonListeners();
        setupCompass();
        setupCoordinatesWidget();
        setupMessageAgesUpdater();
    }

    /**
     * Each listener is attached only when its view was found. A long press on the cursor button
     * does the same as a tap and consumes the event.
     */
    private void setupButtonListeners() {
        if (btnCenterOnVessel != null) {
            btnCenterOnVessel.setOnClickListener(v -> centerOnVessel());
        }
        if (btnNavigatorFollow != null) {
            btnNavigatorFollow.setOnClickListener(v -> toggleNavigatorCamera());
        }
        if (btnMapOrientation != null) {
            btnMapOrientation.setOnClickListener(v -> cycleMapRotationMode());
        }
        if (btnCursorToggle != null) {
            btnCursorToggle.setOnClickListener(v -> toggleCursor());
            btnCursorToggle.setOnLongClickListener(v -> {
                toggleCursor();
                return true;
            });
        }
        if (btnSettings != null) {
            btnSettings.setOnClickListener(v -> showSettings());
        }
        if (btnAisTargets != null) {
            btnAisTargets.setOnClickListener(v -> openAisTargets());
        }
        if (btnRadarPlotter != null) {
            btnRadarPlotter.setOnClickListener(v -> openRadarPlotter());
        }
        if (btnGpsSource != null) {
            // settingsManager is still null at this point, so this call returns early.
            // initializeControllers refreshes the icon once settings exist.
            refreshGpsSourceButtonIcon();
            btnGpsSource.setOnClickListener(v -> toggleGpsSource());
        }
    }

    /**
     * Starts the compass at azimuth 0, hooks its dock resize and state changes to the control
     * panel and insets logic, and starts the button rotation loop.
     */
    private void setupCompass() {
        compassView.setAzimuth(0);
        
        // Posted so it runs after the first layout pass, when dock heights are known.
        compassView.post(() -> {
            compassView.invalidate();
            
            reapplyInsetsToDocks();

            updateControlPanelPosition();
        });
        
        compassView.setOnDockResizeListener(newHeight -> {
            Log.d(TAG, "Compass dock height changed to: " + newHeight);
            updateControlPanelPosition();
        });

        compassView.setOnDockStateChangeListener((isDocked, isTop) -> {
            Log.d(TAG, "Compass dock state changed: docked=" + isDocked + ", top=" + isTop);
            
            // A dock change on one widget moves the other docked widgets in the same parent too.
            BaseDockWidget.repositionAllDockedWidgets((ViewGroup) compassView.getParent());
            
            updateControlPanelPosition();

            reapplyInsetsToDocks();
        });
        
        
        compassView.invalidate();

        // This second post usually has no effect of its own. The first post already set the
        // pending flag, so this one is merged into the same delayed control panel update.
        compassView.post(() -> {
            updateControlPanelPosition();
        });

        startCompassButtonsLoop();
    }

    /**
     * Registered once compassController exists (initializeControllers), so the compass widget
     * and the own vessel receive the azimuth.
     */
    private void setupCompassListener() {
        // The listener is attached only when the device has a magnetic compass; otherwise the
        // compass widget keeps the azimuth set in setupCompass.
        if (compassController != null && compassController.isCompassAvailable()) {
            compassController.setListener(new CompassController.CompassControllerListener() {
                @Override
                public void onCompassChanged(float azimuth) {
                    long now = System.currentTimeMillis();
                    if (now - lastCompassLogTime > 10000) {
                        Log.d(TAG, "🧭 MainActivity: onCompassChanged получен, azimuth=" + azimuth);
                        lastCompassLogTime = now;
                    }
                      runOnUiThread(() -> {
                          if (now - lastCompassLogTime > 10000) {
                              Log.d(TAG, "🧭 MainActivity: runOnUiThread выполняется для компаса");
                          }
                          // The azimuth goes to the compass view both as azimuth and as magnetic
                          // compass. It also goes to the own vessel, where
                          // applyAutoMapBearingIfNeeded reads it in compass rotation mode.
                          compassView.setAzimuth(azimuth);
                          
                          compassView.setMagneticCompass(azimuth);
                          
                          if (appCoordinator != null) {
                              Vessel ourVessel = appCoordinator.getOwnVessel();
                              if (ourVessel != null) {
                                  ourVessel.setMagneticCompass(azimuth);
                              }
                          }
                      });
                }
                
                @Override
                public void onCompassError(String error) {
                    Log.e(TAG, "Ошибка компаса: " + error);
                }
            });
            Log.d(TAG, "Magnetic compass controller configured");
        } else {
            Log.w(TAG, "Magnetic compass not available");
        }
    }

    /**
     * Removing before posting keeps a single rotation loop, even though both setupCompass and
     * every onStart call this method.
     */
    private void startCompassButtonsLoop() {
        if (uiThrottleHandler != null && compassButtonRotationRunnable != null) {
            uiThrottleHandler.removeCallbacks(compassButtonRotationRunnable);
            uiThrottleHandler.post(compassButtonRotationRunnable);
        }
    }

    /**
     * Normalizes the target to -180..180 and then turns by the shorter way from the current
     * rotation. For example, current 170 and target -170: (-340 % 360) is -340, adding 360 gives
     * delta 20, so the button animates to 190 instead of swinging 340 degrees back. The stored
     * rotation can grow past 360 over time, which the modulo on delta absorbs.
     */
    private void applySmoothRotation(@Nullable ImageButton button, float targetRotation) {
        if (button == null) return;
        try {
            float current = button.getRotation();
            float t = targetRotation;
            t = t % 360f;
            if (t < -180f) t += 360f;
            if (t > 180f) t -= 360f;

            // Rotate along the shortest arc
            float delta = (t - current) % 360f;
            if (delta > 180f) delta -= 360f;
            if (delta < -180f) delta += 360f;

            float finalTarget = current + delta;
            button.animate()
                    .rotation(finalTarget)
                    .setDuration(COMPASS_ANIM_DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same wiring as the compass: size and dock changes feed the control panel margins and the
     * dock insets.
     */
    private void setupCoordinatesWidget() {
        coordinatesWidget.setOnDockResizeListener(newHeight -> {
            Log.d(TAG, "Coordinates dock height changed to: " + newHeight);
            updateControlPanelPosition();
        });

        coordinatesWidget.setOnDockStateChangeListener((isDocked, isTop) -> {
            Log.d(TAG, "Coordinates dock state changed: docked=" + isDocked + ", top=" + isTop);
            
            BaseDockWidget.repositionAllDockedWidgets((ViewGroup) coordinatesWidget.getParent());
            
            updateControlPanelPosition();

            reapplyInsetsToDocks();
        });

        // Runs after the first layout so the widget height is known when the insets and the
        // margins are applied.
        coordinatesWidget.post(() -> {
            coordinatesWidget.invalidate();
            reapplyInsetsToDocks();
            updateControlPanelPosition();
        });
    }

    /**
     * The probe executor is created only once, guarded by the null check. Its single daemon thread
     * runs probes one after another. The loop first runs 1 s after setup and then every second
     * until onDestroy; onStop does not stop it. It refreshes the GPS and AIS message ages, the BLE
     * lines, the link-lost banner and the danger widget, then starts a probe if one is due.
     */
    private void setupMessageAgesUpdater() {
        if (localHttpsProbeExecutor == null) {
            localHttpsProbeExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "aismap-local-https-probe");
                t.setDaemon(true);
                return t;
            });
            nextLocalHttpsProbeElapsedMs = 0L;
        }
        messageAgeHandler = new Handler(Looper.getMainLooper());
        messageAgeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (appCoordinator != null) {
                        int gpsSec = appCoordinator.getSecondsSinceLastGPSMessage();
                        int aisSec = appCoordinator.getSecondsSinceLastAISMessage();
                        
                        if (tvGpsAge != null) {
                            // A negative age means no message yet and shows "--". The color comes
                            // from getAgeColor.
                            tvGpsAge.setText(gpsSec >= 0 ? "GPS: " + gpsSec + " сек назад" : "GPS: --");
                            tvGpsAge.setTextColor(getAgeColor(gpsSec));
                        }
                        if (tvAisAge != null) {
                            tvAisAge.setText(aisSec >= 0 ? "AIS: " + aisSec + " сек назад" : "AIS: --");
                            tvAisAge.setTextColor(getAgeColor(aisSec));
                        }
                        
                        if (tvBleRssi != null) {
                            Integer rssi = appCoordinator.getLastBleRssi();
                            final String bleLine;
                            final int bleColor;
                            if (rssi != null) {
                                bleLine = "BLE RSSI: " + rssi;
                                bleColor = getRssiColor(rssi);
                            } else {
                                bleLine = "BLE RSSI: --";
                                bleColor = Color.parseColor("#F44336");
                            }
                            // The BLE line and the latest probe result share one two-line label.
                            tvBleRssi.setText(
                                    bleLine
                                            + "\n"
                                            + localHttpsProbeStatusLine);
                            tvBleRssi.setTextColor(bleColor);
                        }
                        if (tvBleBatt != null) {
                            Integer batt = appCoordinator.getLastBleBattery();
                            tvBleBatt.setText(batt != null ? ("BLE Batt: " + batt + "%") : "BLE Batt: --");
                        }
                        updateBleLinkLostBanner();
                        updateDangerWidget();
                    }
                    // Without a coordinator only the placeholder RSSI and the probe line are
                    // shown, but the probe is still scheduled.
                    if (tvBleRssi != null && appCoordinator == null) {
                        tvBleRssi.setText(
                                "BLE RSSI: --\n"
                                        + localHttpsProbeStatusLine);
                        tvBleRssi.setTextColor(Color.parseColor("#F44336"));
                    }
                    triggerLocalHttpsProbeIfDue();
                } catch (Exception ignored) {
                }
                // Posted outside the try block, so an exception in one tick does not stop later
                // ticks.
                messageAgeHandler.postDelayed(this, 1000);
            }
        };
        messageAgeHandler.postDelayed(messageAgeRunnable, 1000);
    }

    /**
     * Starts AismapLocalHttpsProbe.probeOnce on the worker thread when no probe is running, the
     * interval has passed and the executor is live. The cheap checks come first. compareAndSet
     * then makes the start claim atomic.
     */
    private void triggerLocalHttpsProbeIfDue() {
        if (localHttpsProbeInFlight.get()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now < nextLocalHttpsProbeElapsedMs) {
            return;
        }
        ExecutorService ex = localHttpsProbeExecutor;
        if (ex == null || ex.isShutdown()) {
            return;
        }
        if (!localHttpsProbeInFlight.compareAndSet(false, true)) {
            return;
        }
        // The interval counts from the start of a probe. A start at 100000 ms sets the next to
        // 112000, so ticks up to 111000 return early.
        nextLocalHttpsProbeElapsedMs = now + LOCAL_HTTPS_PROBE_INTERVAL_MS;
        ex.execute(
                () -> {
                    try {
                        // Runs on the probe thread. Both the result and the flag reset go through
                        // runOnUiThread, so the status loop always reads them on the main thread.
                        String line = AismapLocalHttpsProbe.probeOnce();
                        runOnUiThread(
                                () -> {
                                    localHttpsProbeStatusLine = line;
                                    localHttpsProbeInFlight.set(false);
                                });
                    } catch (Throwable t) {
                        Log.w(TAG, "local HTTPS probe worker", t);
                        runOnUiThread(
                                () -> {
                                    // On failure the label shows only the exception class name.
                                    // The flag is still cleared so that later probes can run.
                                    localHttpsProbeStatusLine =
                                            "HTTPS aismap.local: " + t.getClass().getSimpleName();
                                    localHttpsProbeInFlight.set(false);
                                });
                    }
                });
    }

    /**
     * Called every second. The visibility checks keep it from restarting the fade on each tick.
     * Hiding fades the banner out over 200 ms before GONE and re-padding; showing sets alpha 0,
     * makes it VISIBLE, re-pads and fades in.
     */
    private void updateBleLinkLostBanner() {
        if (bannerConnectionLost == null || tvBannerConnectionLost == null) return;
        if (appCoordinator == null) return;
        if (!appCoordinator.isBleHubLinkLost()) {
            if (bannerConnectionLost.getVisibility() != View.GONE) {
                bannerConnectionLost
                        .animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(
                                () -> {
                                    bannerConnectionLost.setVisibility(View.GONE);
                                    onBannerVisibilityChanged();
                                })
                        .start();
            }
            return;
        }
        tvBannerConnectionLost.setText(R.string.banner_connection_lost_ble);
        if (bannerConnectionLost.getVisibility() != View.VISIBLE) {
            bannerConnectionLost.setAlpha(0f);
            bannerConnectionLost.setVisibility(View.VISIBLE);
            onBannerVisibilityChanged();
            bannerConnectionLost.animate().alpha(1f).setDuration(200).start();
        }
    }

    /**
     * Needed because the compass top padding depends on whether the banner is visible. A layout
     * pass is then requested so the new padding takes effect.
     */
    private void onBannerVisibilityChanged() {
        applyInsetsToDocks(lastSysInsets);
        View root = findViewById(R.id.main_root);
        if (root != null) root.requestLayout();
        if (compassView != null) compassView.requestLayout();
    }

    /**
     * Shows nearby danger targets only when range rings are enabled and the warning radius is
     * positive. The radius and 5 are passed to getDangerTargets. Each entry is labeled by vessel
     * name, then MMSI, then a dash. With no entries the widget is hidden and still handed the
     * empty list, so it drops old rows.
     */
    private void updateDangerWidget() {
        if (dangerWidget == null || appCoordinator == null || settingsManager == null) {
            return;
        }
        boolean enabled = settingsManager.isRangeRingsEnabled();
        double nearestR = enabled ? settingsManager.getWarningRadiusMeters() : 0.0;
        List<DangerTargetsDockWidget.DangerEntry> uiEntries = new ArrayList<>();
        if (enabled && nearestR > 0) {
            List<AppCoordinator.DangerEntry> entries = appCoordinator.getDangerTargets(nearestR, 5);
            if (entries != null) {
                for (AppCoordinator.DangerEntry e : entries) {
                    if (e == null || e.vessel == null) continue;
                    String label = e.vessel.getVesselName();
                    if (label == null || label.trim().isEmpty()) {
                        label = e.vessel.getMmsi() != null ? e.vessel.getMmsi() : "—";
                    }
                    uiEntries.add(new DangerTargetsDockWidget.DangerEntry(
                            label, e.bearingDegrees, e.distanceMeters,
                            e.cpaValid, e.cpaMeters, e.tcpaMinutes));
                }
            }
        }
        if (uiEntries.isEmpty()) {
            if (dangerWidget.getVisibility() != View.GONE) {
                dangerWidget.setVisibility(View.GONE);
            }
            dangerWidget.setEntries(uiEntries);
            return;
        }
        dangerWidget.setEntries(uiEntries);
        if (dangerWidget.getVisibility() != View.VISIBLE) {
            dangerWidget.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No data (negative), then under 30 s, then 30 to 299 s, then 300 s or more, which takes the
     * same color as no data. For example, 45 s gets the middle color.
     */
    private int getAgeColor(int seconds) {
        if (seconds < 0) {
            return Color.parseColor("#F44336");
        } else if (seconds < 30) {
            return Color.parseColor("#4CAF50");
        } else if (seconds < 300) {
            return Color.parseColor("#FFC107");
        } else {
            return Color.parseColor("#F44336");
        }
    }

    /**
     * -60 and above, then -80 to -61, then below -80. For example, -72 gets the middle color.
     */
    private int getRssiColor(int rssi) {
        if (rssi >= -60) {
            return Color.parseColor("#4CAF50");
        } else if (rssi >= -80) {
            return Color.parseColor("#FFC107");
        } else {
            return Color.parseColor("#F44336");
        }
    }

    /**
     * Pushes the azimuth and the nearby AIS list into the compass widget when it exists.
     */
    private void onUpdateCompass(float azimuth, List<AISVessel> nearbyVessels) {
        if (compassView != null) {
            compassView.setAzimuth(azimuth);
            compassView.updateNearbyVessels(nearbyVessels);
        }
    }

    /**
     * Builds the bottom sheets once a coordinator exists. From onCreate it does nothing, because
     * the coordinator is not yet built; the coordinator listener callbacks create the sheets on
     * first use instead.
     */
    private void initializeBottomSheet() {
        if (bottomSheetsManager == null && appCoordinator != null) {
            bottomSheetsManager = new BottomSheetsManager(this, appCoordinator);
            bottomSheetsManager.init();
        }
    }

    /**
     * Applies the stored keep-screen-on setting to the window, or the default true when no
     * settings are available.
     */
    private void setupScreenManagement() {
        if (settingsManager != null) {
            keepScreenOn = settingsManager.isKeepScreenOnEnabled();
        }
        
        setKeepScreenOn(keepScreenOn);
        
        Log.i(TAG, "Управление экраном настроено: keepScreenOn=" + keepScreenOn);
    }

    /**
     * The watchdog runs on uiWatchdogScheduler. uiWatchdogRunnable is only a no-op so that the
     * handler status checks and the onDestroy cleanup find a value.
     */
    private void setupUIWatchdog() {
        uiWatchdogHandler = new Handler(Looper.getMainLooper());
        lastUIUpdateTime = System.currentTimeMillis();
        // Seeding the pong time to now keeps the first ping from seeing a large gap.
        lastUiPongUptimeMs = SystemClock.uptimeMillis();

        uiWatchdogRunnable = () -> {};

        // Background thread pings the main looper; a missing pong means the UI thread is stuck
        try {
            // Each ping posts a pong to the main looper and then compares the ping time with the
            // last serviced pong. A responsive looper keeps the gap near one period. For example,
            // with the last pong at 5000 and the main thread stuck, the ping at 9000 sees 4000 >
            // 3000 and logs. Pings posted while the thread is stuck all run once it recovers.
            uiWatchdogScheduler.scheduleAtFixedRate(() -> {
                long pingUptime = SystemClock.uptimeMillis();
                try {
                    uiWatchdogHandler.post(() -> {
                        lastUiPongUptimeMs = SystemClock.uptimeMillis();
                        updateUIActivity();
                    });
                } catch (Throwable ignored) {
                }

                long sincePong = pingUptime - lastUiPongUptimeMs;
                if (sincePong > UI_TIMEOUT) {
                    if (pingUptime - lastUiHangLogUptimeMs > 10_000L) {
                        lastUiHangLogUptimeMs = pingUptime;
                        Log.e(
                                TAG,
                                "🚨 UI WATCHDOG: UI возможно завис (main looper не отвечает) " + (sincePong / 1000) + " секунд");
                        // The stack dump runs on its own executor so the scheduler thread is not
                        // held up. tryRecoverFromUIHang runs right here on the scheduler thread,
                        // not on the main thread.
                        dumpThreadStacksForDiagnosticsAsync();
                        tryRecoverFromUIHang();
                    }
                }
            }, UI_WATCHDOG_INTERVAL, UI_WATCHDOG_INTERVAL, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            Log.e(TAG, "UI watchdog: не удалось запустить scheduler: " + t.getMessage(), t);
        }
        
        Log.i(TAG, "UI watchdog запущен (background)");
    }

    /**
     * Records the wall-clock time of this call and warns when more than 2 s passed since the
     * previous one. A gap from 10000 to 13500 ms logs "3" seconds, because of integer division.
     */
    private void updateUIActivity() {
        long now = System.currentTimeMillis();
        long timeSinceLastUpdate = now - lastUIUpdateTime;
        lastUIUpdateTime = now;
        
        if (timeSinceLastUpdate > 2000) {
            Log.w(TAG, "⚠️ UI WATCHDOG: Долгая пауза в UI обновлениях: " + (timeSinceLastUpdate / 1000) + " сек");
        }
    }

    /**
     * Read and written on the scheduler thread, which calls tryRecoverFromUIHang. It limits
     * recovery to once per 10 s.
     */
    private volatile long lastRecoveryAttemptMs = 0L;

    /**
     * Mostly logs which handlers exist and what the coordinator and map state is. The one action
     * it takes is this: when more than 50 control panel updates happened in the current 10 s
     * window, it cancels the pending update and resets the pending flag and the count.
     */
    private void tryRecoverFromUIHang() {
        Log.w(TAG, "UI WATCHDOG: Попытка восстановления...");

        try {
            long now = System.currentTimeMillis();
            if (now - lastRecoveryAttemptMs < 10_000L) {
                Log.i(TAG, "UI WATCHDOG: восстановление пропущено (throttle)");
                return;
            }
            lastRecoveryAttemptMs = now;

            boolean watchdogActive = uiWatchdogHandler != null && uiWatchdogRunnable != null;
            boolean messageAgeActive = messageAgeHandler != null && messageAgeRunnable != null;
            boolean bottomSheetActive = bottomSheetsManager != null;
            boolean controlPanelActive = controlPanelUpdateHandler != null && controlPanelUpdateRunnable != null;
            
            Log.i(TAG, "UI WATCHDOG: Handler status - watchdog=" + watchdogActive + ", messageAge=" + messageAgeActive + ", bottomSheet=" + bottomSheetActive + ", controlPanel=" + controlPanelActive + ", controlPanelCount=" + controlPanelUpdateCount);
            
            // Only logs; no map is created here.
            if (mapController != null && mapController.getCurrentMapInterface() == null) {
                Log.w(TAG, "UI WATCHDOG: mapInterface == null, переинициализируем карту");
            }
            if (appCoordinator == null) {
                Log.w(TAG, "UI WATCHDOG: appCoordinator == null");
            }

            if (controlPanelUpdateCount > 50) {
                Log.w(TAG, "UI WATCHDOG: Слишком много обновлений control panel (" + controlPanelUpdateCount + "/10сек), принудительно останавливаем");
                if (controlPanelUpdateHandler != null) {
                    controlPanelUpdateHandler.removeCallbacks(controlPanelUpdateRunnable);
                    controlPanelUpdatePending = false;
                    controlPanelUpdateCount = 0;
                }
            }

            updateUIActivity();
            
            Log.i(TAG, "UI WATCHDOG: Восстановление завершено");
        } catch (Exception e) {
            Log.e(TAG, "UI WATCHDOG: Ошибка при восстановлении: " + e.getMessage(), e);
        }
    }

    /**
     * Separate single thread for stack dumps, so a slow Thread.getAllStackTraces does not delay
     * the watchdog pings.
     */
    private final ExecutorService watchdogExecutor = Executors.newSingleThreadExecutor();

    private void dumpThreadStacksForDiagnosticsAsync() {
        try {
            watchdogExecutor.execute(this::dumpThreadStacksForDiagnosticsBlocking);
        } catch (Throwable t) {
            Log.e(TAG, "UI WATCHDOG: не удалось запустить дамп стеков: " + t.getMessage(), t);
        }
    }

    /**
     * Logs the main thread stack in full. It also logs other threads whose names contain one of
     * the listed substrings, each limited to 51 frames: the frame is logged first, then the count
     * is checked, so the break comes after the 51st.
     */
    private void dumpThreadStacksForDiagnosticsBlocking() {
        try {
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            Thread main = Looper.getMainLooper().getThread();
            if (main != null) {
                StackTraceElement[] st = all.get(main);
                Log.e(TAG, "===== MAIN THREAD STACK TRACE =====");
                if (st != null) {
                    for (StackTraceElement e : st) Log.e(TAG, "  at " + e.toString());
                }
            }

            String[] interesting = new String[] {
                    "AsyncTask",
                    "RenderThread",
                    "OkHttp",
                    "GLThread",
                    "pool-",
                    "DefaultDispatcher"
            };

            for (Map.Entry<Thread, StackTraceElement[]> entry : all.entrySet()) {
                Thread t = entry.getKey();
                if (t == main) continue;
                String name = t.getName();
                boolean match = false;
                for (String key : interesting) {
                    if (name.contains(key)) { match = true; break; }
                }
                if (!match) continue;

                Log.w(TAG, "===== THREAD: " + name + " (" + t.getState() + ") =====");
                StackTraceElement[] st = entry.getValue();
                if (st != null) {
                    int count = 0;
                    for (StackTraceElement e : st) {
                        Log.w(TAG, "  at " + e.toString());
                        if (++count > 50) break;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Ошибка дампа стеков: " + t.getMessage(), t);
        }
    }

    /**
     * The pending flag is cleared before the update runs, so a request made during or after this
     * update schedules a fresh one.
     */
    private void setupControlPanelThrottling() {
        controlPanelUpdateHandler = new Handler(Looper.getMainLooper());
        controlPanelUpdateRunnable = () -> {
            controlPanelUpdatePending = false;
            updateControlPanelPositionSafe();
        };
    }

    /**
     * The first request posts an update 200 ms later. Further requests within that window are
     * ignored because the update reads the current widget sizes when it runs. removeCallbacks
     * before the post keeps at most one queued.
     */
    private void updateControlPanelPositionThrottled() {
        if (!controlPanelUpdatePending) {
            controlPanelUpdatePending = true;
            controlPanelUpdateHandler.removeCallbacks(controlPanelUpdateRunnable);
            controlPanelUpdateHandler.postDelayed(controlPanelUpdateRunnable, CONTROL_PANEL_UPDATE_DELAY);
        }
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on this activity's window only.
     */
    private void setKeepScreenOn(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i(TAG, "Экран настроен на постоянную работу");
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i(TAG, "Экран настроен на обычный режим (может засыпать)");
        }
    }

    /**
     * Flips the flag, applies it to the window, saves it, and calls invalidateOptionsMenu so the
     * menu is prepared again and shows the new state.
     */
    public void toggleKeepScreenOn() {
        keepScreenOn = !keepScreenOn;
        setKeepScreenOn(keepScreenOn);
        
        if (settingsManager != null) {
            settingsManager.setKeepScreenOnEnabled(keepScreenOn);
        }
        
        String message = keepScreenOn ? "Экран будет оставаться включенным" : "Экран может засыпать";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
        
        Log.i(TAG, "Режим экрана переключен: keepScreenOn=" + keepScreenOn);
    }

    /**
     * Saves the flipped seamarks setting. Only a MapLibre map is told to rebuild its extra layers
     * at once. Other map types only get the saved setting.
     */
    public void toggleSeamarks() {
        if (settingsManager == null) {
            Log.w(TAG, "toggleSeamarks: settingsManager is null");
            return;
        }
        
        boolean currentState = settingsManager.isSeamarksEnabled();
        boolean newState = !currentState;
        settingsManager.setSeamarksEnabled(newState);

        if (mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
            ((MapLibreMapImpl) mapController.getCurrentMapInterface()).updateAdditionalLayers();
        }

        String message = newState ? "Морские знаки включены" : "Морские знаки выключены";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
        
        Log.i(TAG, "Морские знаки переключены: enabled=" + newState);
    }

    /**
     * Order matters. Settings come first because later steps read them. The coordinator is
     * published through sAppCoordinator before the menu binder receives it. The map controller is
     * handed to the coordinator before the compass and listener setup. The foreground service
     * starts here, and the button states are refreshed last, once all their inputs exist.
     */
    private void initializeControllers() {
        settingsManager = new SettingsManager(this);
        
        mapController = new MapController(this);
        ControllersFactory controllersFactory = new DefaultControllersFactory();
        appCoordinator = controllersFactory.createAppCoordinator(this);
        sAppCoordinator = appCoordinator;

        // Each menu action forwards to the private method of the same name on this activity.
        menuBinder = new MenuBinder(appCoordinator, settingsManager, new MenuBinder.MenuActions() {
            @Override public void toggleGPS() { MainActivity.this.toggleGPS(); }
            @Override public void toggleUDP() { MainActivity.this.toggleUDP(); }
            @Override public void clearAIS() { MainActivity.this.clearAIS(); }
            @Override public void togglePathTracking() { MainActivity.this.togglePathTracking(); }
            @Override public void testForegroundService() { MainActivity.this.testForegroundService(); }
            @Override public void toggleKeepScreenOn() { MainActivity.this.toggleKeepScreenOn(); }
            @Override public void toggleSeamarks() { MainActivity.this.toggleSeamarks(); }
        });
        permissionsBinder = new PermissionsBinder(this);

        appCoordinator.setMapController(mapController);

        compassController = new CompassController(this);
        setupCompassListener();
        // On Android 13 and later without notification permission, this asks for it and returns.
        // The service is then started from onRequestPermissionsResult if the user grants it.
        startForegroundService();
        
        appCoordinator.setListener(new AppCoordinator.AppCoordinatorListener() {
            @Override
            public void onVesselPositionUpdated(Vessel vessel) {
                updateUIActivity();
                updateVesselPositionUI(vessel);
                lastCompassVessel = vessel;
                uiThrottleHandler.removeCallbacks(compassUpdateRunnable);
                uiThrottleHandler.postDelayed(compassUpdateRunnable, UI_UPDATE_THROTTLE_MS);
            }
            
            @Override
            public void onGPSQualityUpdated(Vessel vessel) {
                updateGPSQualityUI(vessel);
            }
            
            @Override
            public void onShowOwnVesselBottomSheet() {
                Log.i(TAG, "onShowOwnVesselBottomSheet callback получен в MainActivity");
                if (bottomSheetsManager == null) {
                    bottomSheetsManager = new BottomSheetsManager(MainActivity.this, appCoordinator);
                    bottomSheetsManager.init();
                }
                bottomSheetsManager.showOwnVessel();
            }
            
            @Override
            public void onShowAISVesselInfo(AISVessel vessel) {
                if (bottomSheetsManager == null) {
                    bottomSheetsManager = new BottomSheetsManager(MainActivity.this, appCoordinator);
                    bottomSheetsManager.init();
                }
                bottomSheetsManager.showAISVessel(vessel);
            }
            
            @Override
            public void onUpdateCompass(float azimuth, List<AISVessel> nearbyVessels) {
                updateUIActivity();
                if (compassView != null) {
                    compassView.setAzimuth(azimuth);
                    compassView.updateNearbyVessels(nearbyVessels);
                }
            }
        });

        refreshMapRotationButtonDescription();
        refreshNavigatorButtonState();
        refreshGpsSourceButtonIcon();
    }
    
    /**
     * Settings are applied before the controllers start so that they start with current values.
     * This runs from checkPermissions on every onStart when location permission is already held,
     * or from the permission result.
     */
    private void startControllers() {
        applySettings();

        appCoordinator.startAllControllers();
        
        compassController.startCompass();
    }

    private void updateStatusUI() {
    }

    /**
     * Returns at once when the activity is finishing or destroyed. Otherwise it refreshes the
     * watchdog time, debounces the coordinates widget by 200 ms and refreshes the own-vessel
     * sheet, all on the main thread.
     */
    private void updateVesselPositionUI(Vessel vessel) {
        if (isFinishing() || isDestroyed()) return;

        runOnUiThread(() -> {
            try {
                updateUIActivity();

                if (vessel == null) return;
                lastCoordinatesVessel = vessel;
                uiThrottleHandler.removeCallbacks(coordinatesUpdateRunnable);
                uiThrottleHandler.postDelayed(coordinatesUpdateRunnable, UI_UPDATE_THROTTLE_MS);
                
                if (bottomSheetsManager != null) {
                    bottomSheetsManager.updateOwnVesselUI();
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка в updateVesselPositionUI: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Same main-thread path as the position update, but only the own-vessel sheet is refreshed.
     */
    private void updateGPSQualityUI(Vessel vessel) {
        if (isFinishing() || isDestroyed()) return;

        runOnUiThread(() -> {
            try {
                updateUIActivity();

                if (vessel == null) return;
                
                if (bottomSheetsManager != null) {
                    bottomSheetsManager.updateOwnVesselUI();
                }
            } catch (Exception e) {
                Log.e(TAG, "Ошибка в updateGPSQualityUI: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Only informs the user that UDP is set in settings, and refreshes the menu.
     */
    private void toggleUDP() {
        Toast.makeText(this, "UDP управление через настройки", Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
    }

    private void toggleGPS() {
        Toast.makeText(this, "GPS управление через настройки", Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
    }

    /**
     * The toast is shown only when navigator follow is off.
     */
    private void centerOnVessel() {
        appCoordinator.centerOnOwnVessel();

        if (!appCoordinator.isNavigatorCameraEnabled()) {
            Toast.makeText(this, "Карта центрирована на судне", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles follow mode in the coordinator, then updates the button and shows a toast for the
     * new state.
     */
    private void toggleNavigatorCamera() {
        if (appCoordinator == null) return;
        appCoordinator.toggleNavigatorCamera();
        refreshNavigatorButtonState();
        int msg = appCoordinator.isNavigatorCameraEnabled()
                ? R.string.main_navigator_on
                : R.string.main_navigator_off;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Follow on shows the button fully opaque and selected; off shows it at 0.65 alpha. The
     * content description switches to match.
     */
    private void refreshNavigatorButtonState() {
        if (appCoordinator == null) return;
        boolean on = appCoordinator.isNavigatorCameraEnabled();
        if (btnNavigatorFollow != null) {
            btnNavigatorFollow.setAlpha(on ? 1.0f : 0.65f);
            btnNavigatorFollow.setSelected(on);
            btnNavigatorFollow.setContentDescription(getString(on
                    ? R.string.main_navigator_on
                    : R.string.main_navigator_button));
        }
    }

    /**
     * Java's % keeps the sign, so negative results are shifted up by 360: -30 becomes 330 and 725
     * becomes 5.
     */
    private static float normalizeBearingTo360(double deg) {
        double x = deg % 360.0;
        if (x < 0) {
            x += 360.0;
        }
        return (float) x;
    }

    /**
     * The settings manager returns the next mode and stores it. When the map is ready the mode is
     * applied at once with a toast; otherwise only a toast says it was saved, and the rotation
     * loop applies it once the map exists.
     */
    private void cycleMapRotationMode() {
        if (settingsManager == null) return;
        String mode = settingsManager.cycleMapRotationMode();
        refreshMapRotationButtonDescription();
        if (mapController != null && mapController.getCurrentMapInterface() != null) {
            try {
                MapInterface map = mapController.getCurrentMapInterface();
                applyMapRotationForMode(map, mode, true);
            } catch (Exception e) {
                Log.w(TAG, "cycleMapRotationMode: " + e.getMessage());
            }
        } else {
            Toast.makeText(
                            this,
                            "Режим карты сохранён — применится после загрузки карты",
                            Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * "manual" resets the bearing to north even without a vessel. "compass" uses the vessel's
     * magnetic compass. "course" uses COG and does nothing while the course is NaN. Any other mode
     * string changes nothing.
     */
    private void applyMapRotationForMode(MapInterface map, String mode, boolean showShortToast) {
        if (map == null || mode == null) {
            return;
        }
        if ("manual".equals(mode)) {
            map.setBearing(0);
            if (showShortToast) {
                Toast.makeText(
                                this,
                                "Карта: вручную (север вверх, дальше — жестом)",
                                Toast.LENGTH_LONG)
                        .show();
            }
            return;
        }
        if (appCoordinator == null) {
            return;
        }
        Vessel own = appCoordinator.getOwnVessel();
        if (own == null) {
            if (showShortToast) {
                Toast.makeText(this, "Нет данных собственного судна", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if ("compass".equals(mode)) {
            float b = normalizeBearingTo360(own.getMagneticCompass());
            map.setBearing(b);
            if (showShortToast) {
                Toast.makeText(this, String.format(Locale.US, "По компасу (%.0f°)", b), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if ("course".equals(mode)) {
            if (Double.isNaN(own.getCourse())) {
                if (showShortToast) {
                    Toast.makeText(this, "Пока нет курса (COG)", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            float b = normalizeBearingTo360(own.getCourse());
            map.setBearing(b);
            if (showShortToast) {
                Toast.makeText(
                                this,
                                String.format(Locale.US, "По курсу COG (%.0f°)", b),
                                Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Called on every 200 ms rotation tick. It does nothing while navigator follow is on or in
     * manual mode, and otherwise sets the bearing like applyMapRotationForMode but without toasts.
     */
    private void applyAutoMapBearingIfNeeded(MapInterface map) {
        if (settingsManager == null || appCoordinator == null || map == null) {
            return;
        }
        if (appCoordinator.isNavigatorCameraEnabled()) {
            return;
        }
        String mode = settingsManager.getMapRotationMode();
        if ("manual".equals(mode)) {
            return;
        }
        try {
            Vessel own = appCoordinator.getOwnVessel();
            if (own == null) {
                return;
            }
            if ("compass".equals(mode)) {
                map.setBearing(normalizeBearingTo360(own.getMagneticCompass()));
            } else if ("course".equals(mode)
                    && !Double.isNaN(own.getCourse())) {
                map.setBearing(normalizeBearingTo360(own.getCourse()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Any mode other than compass or course is described as manual.
     */
    private void refreshMapRotationButtonDescription() {
        if (btnMapOrientation == null || settingsManager == null) return;
        String m = settingsManager.getMapRotationMode();
        if ("compass".equals(m)) {
            btnMapOrientation.setContentDescription(
                    "Карта по компасу (нажмите — смена режима)");
        } else if ("course".equals(m)) {
            btnMapOrientation.setContentDescription(
                    "Карта по курсу COG (нажмите — смена режима)");
        } else {
            btnMapOrientation.setContentDescription(
                    "Карта вручную, север вверх (нажмите — смена режима)");
        }
    }

    /**
     * Saves the flipped setting. Only a Yandex map is told directly.
     */
    private void togglePathTracking() {
        boolean currentState = settingsManager.isPathTrackingEnabled();
        boolean newState = !currentState;
        settingsManager.setPathTrackingEnabled(newState);

        if (mapController.getCurrentMapInterface() instanceof YandexMapImpl) {
            ((YandexMapImpl) mapController.getCurrentMapInterface()).setPathTrackingEnabled(newState);
        }
        
        String message = newState ? "Отслеживание путей включено" : "Отслеживание путей выключено";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        invalidateOptionsMenu();
        
    }
    
    /**
     * Clears the drawn path on the map first and then the coordinator's path data. Without a map
     * interface neither is cleared, and the user is told the map is not ready.
     */
    private void clearVesselPath() {
        try {
            Log.i(TAG, "clearVesselPath() вызван");
            
            if (mapController.getCurrentMapInterface() != null) {
                Log.i(TAG, "Очищаем путь в карте");
                mapController.getCurrentMapInterface().clearVesselPath();
                
                if (appCoordinator != null) {
                    Log.i(TAG, "Очищаем VesselPathController в AppCoordinator");
                    appCoordinator.clearVesselPath();
                } else {
                    Log.w(TAG, "AppCoordinator is null, не можем очистить VesselPathController");
                }
                
                Toast.makeText(this, "Трекер пути очищен", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "Трекер пути собственного судна очищен");
            } else {
                Toast.makeText(this, "Карта не инициализирована", Toast.LENGTH_SHORT).show();
                Log.w(TAG, "Попытка очистки пути при неинициализированной карте");
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при очистке пути: " + e.getMessage(), e);
            Toast.makeText(this, "Ошибка при очистке пути", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Started for a result so that onActivityResult can apply the changes made in settings.
     */
    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    private void openAisTargets() {
        Intent intent = new Intent(this, AisTargetsActivity.class);
        startActivity(intent);
    }

    private void openRadarPlotter() {
        startActivity(new Intent(this, RadarPlotterActivity.class));
    }

    /**
     * The settings manager returns the new source; "ble_hub" means the BLE hub, anything else
     * Android GPS. The coordinator then switches its input.
     */
    private void toggleGpsSource() {
        if (settingsManager == null) return;
        String next = settingsManager.toggleGpsSource();
        refreshGpsSourceButtonIcon();
        if (appCoordinator != null) {
            appCoordinator.applyGpsSourceChange();
        }
        String label = "ble_hub".equals(next)
                ? "Источник: AIS Hub (BLE)"
                : "Источник: Android GPS";
        Toast.makeText(this, label, Toast.LENGTH_SHORT).show();
    }

    /**
     * The root listener stores the system-bar and cutout insets, pads the docks, and sets the
     * control panel's right margin to the right inset plus 8 dp. For example, inset 0 at density
     * 2.75 gives 22 px. It returns the insets unchanged, so child views still receive them.
     */
    private void installMainUiInsets() {
        View root = findViewById(R.id.main_root);
        if (root == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sys = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            lastSysInsets = sys;
            applyInsetsToDocks(sys);

            if (controlPanel != null) {
                ViewGroup.LayoutParams rawLp = controlPanel.getLayoutParams();
                if (rawLp instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rawLp;
                    final int newRight = sys.right
                            + Math.round(8f * getResources().getDisplayMetrics().density);
                    if (lp.rightMargin != newRight) {
                        lp.rightMargin = newRight;
                        controlPanel.setLayoutParams(lp);
                    }
                }
            }
            return insets;
        });

        // Requested now, after the current message queue, and again after 200 ms, so the listener
        // runs again once the views have been laid out.
        ViewCompat.requestApplyInsets(root);

        root.post(() -> ViewCompat.requestApplyInsets(root));
        root.postDelayed(() -> ViewCompat.requestApplyInsets(root), 200);

        // Puts the panel 8 dp below the compass bottom and 8 dp above the coordinates height,
        // whatever their dock state. At density 2 with the compass bottom at 300 px, the top
        // margin is 316. updateControlPanelPositionSafe writes the same two margins by its own
        // rule, so whichever runs last decides them. The inequality check stops setLayoutParams
        // from starting an endless layout loop.
        View.OnLayoutChangeListener relayoutControlPanel = (v2, l, t, r, b,
                ol, ot, orr, ob) -> {
            if (controlPanel == null) return;
            ViewGroup.LayoutParams rawLp = controlPanel.getLayoutParams();
            if (!(rawLp instanceof RelativeLayout.LayoutParams)) return;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rawLp;
            int dp8 = Math.round(8f * getResources().getDisplayMetrics().density);
            final int compassBottom = (compassView != null)
                    ? compassView.getBottom() : 0;
            final int coordsH = (coordinatesWidget != null)
                    ? coordinatesWidget.getHeight() : 0;
            final int newTop = compassBottom + dp8;
            final int newBottom = coordsH + dp8;
            if (lp.topMargin != newTop || lp.bottomMargin != newBottom) {
                lp.topMargin = newTop;
                lp.bottomMargin = newBottom;
                controlPanel.setLayoutParams(lp);
            }
        };
        if (compassView != null) compassView.addOnLayoutChangeListener(relayoutControlPanel);
        if (coordinatesWidget != null) coordinatesWidget.addOnLayoutChangeListener(relayoutControlPanel);
    }

    /**
     * The banner takes the side and top insets plus a 10 dp bottom. The compass gets the top inset
     * only when docked at the top while the banner is hidden, because the visible banner already
     * covers the status bar; docked at the bottom, it gets the bottom inset. The coordinates
     * widget follows its own dock side, and the danger widget gets only the side insets.
     */
    private void applyInsetsToDocks(Insets sys) {
        boolean bannerVisible = bannerConnectionLost != null && bannerConnectionLost.getVisibility() == View.VISIBLE;
        if (bannerConnectionLost != null) {
            int bottomPad = Math.round(10f * getResources().getDisplayMetrics().density);
            bannerConnectionLost.setPadding(sys.left, sys.top, sys.right, bottomPad);
        }
        if (compassView != null) {
            boolean top = compassView.isDockTop();
            int topPad = (top && !bannerVisible) ? sys.top : 0;
            compassView.setPadding(sys.left, topPad, sys.right, top ? 0 : sys.bottom);
        }
        if (coordinatesWidget != null) {
            boolean top = coordinatesWidget.isDockTop();
            coordinatesWidget.setPadding(sys.left,
                    top ? sys.top : 0,
                    sys.right,
                    top ? 0 : sys.bottom);
        }
        if (dangerWidget != null) {
            dangerWidget.setPadding(sys.left, 0, sys.right, 0);
        }
    }

    /**
     * Applies the cached insets at once and then asks for a fresh dispatch, in case the insets
     * changed.
     */
    private void reapplyInsetsToDocks() {
        applyInsetsToDocks(lastSysInsets);
        View root = findViewById(R.id.main_root);
        if (root != null) ViewCompat.requestApplyInsets(root);
    }

    /**
     * Both the icon and the content description come from isGpsFromHub.
     */
    private void refreshGpsSourceButtonIcon() {
        if (btnGpsSource == null || settingsManager == null) return;
        int icon = settingsManager.isGpsFromHub()
                ? R.drawable.ic_gps_source_hub
                : R.drawable.ic_gps_source_android;
        btnGpsSource.setImageResource(icon);
        btnGpsSource.setContentDescription(settingsManager.isGpsFromHub()
                ? "Источник: AIS Hub"
                : "Источник: Android GPS");
    }

    /**
     * Does nothing until the map and settings exist. The new state is saved before the map calls,
     * so if a map call throws, the setting stays changed and the error is only logged.
     */
    private void toggleCursor() {
        if (mapController == null || mapController.getCurrentMapInterface() == null || settingsManager == null) {
            return;
        }
        
        boolean enabled = settingsManager.isCursorEnabled();
        boolean newState = !enabled;

        settingsManager.setCursorEnabled(newState);
        
        try {
            if (newState) {
                mapController.getCurrentMapInterface().showCursor();
                mapController.getCurrentMapInterface().updateCursorFromMapCenter();
                
                if (mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
                    ((MapLibreMapImpl) mapController.getCurrentMapInterface()).forceCheckAisVesselUnderCursor();
                }
                
                Toast.makeText(this, "Курсор включён", Toast.LENGTH_SHORT).show();
            } else {
                mapController.getCurrentMapInterface().hideCursor();
                Toast.makeText(this, "Курсор выключен", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.w(TAG, "toggleCursor error: " + e.getMessage());
        }
    }
    
    /**
     * Every caller goes through the coalescing path, so a burst of dock events produces one margin
     * update.
     */
    private void updateControlPanelPosition() {
        updateControlPanelPositionThrottled();
    }

    /**
     * Both margins default to 16 dp. A docked compass or coordinates widget raises the margin on
     * its side to its height plus 8 dp, taking the larger of the two. At density 2, a compass
     * docked top 240 px tall gives a top margin of 256. A coordinates widget docked bottom 120 px
     * tall gives max(32, 136) = 136. A docked widget that has zero height, not yet laid out,
     * aborts without any change.
     */
    private void updateControlPanelPositionSafe() {
        if (controlPanel == null) return;

        try {
            updateUIActivity();

            controlPanelUpdateCount++;
            long now = System.currentTimeMillis();
            // The count covers the window since the last reset and is cleared once more than 10 s
            // have passed. The watchdog compares it with 50.
            if (now - lastControlPanelUpdateTime > 10000) {
                Log.d(TAG, "Control panel updates count: " + controlPanelUpdateCount + " за последние 10 сек");
                controlPanelUpdateCount = 0;
                lastControlPanelUpdateTime = now;
            }

            // A ClassCastException here, when the panel's parent is not a RelativeLayout, is
            // caught and logged by the catch block below.
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) controlPanel.getLayoutParams();
            if (params == null) return;

            final int defaultMargin = dpToPx(16);
            int topMargin = defaultMargin;
            int bottomMargin = defaultMargin;

            if (compassView != null && compassView.isDocked()) {
                int compassHeight = compassView.getHeight();
                if (compassHeight <= 0) {
                    return;
                }
                if (compassView.isDockTop()) {
                    topMargin = compassHeight + dpToPx(8);
                } else {
                    bottomMargin = compassHeight + dpToPx(8);
                }
            }

            if (coordinatesWidget != null && coordinatesWidget.isDocked()) {
                int coordinatesHeight = coordinatesWidget.getHeight();
                if (coordinatesHeight <= 0) {
                    return;
                }
                if (coordinatesWidget.isDockTop()) {
                    topMargin = Math.max(topMargin, dpToPx(8) + coordinatesHeight);
                } else {
                    bottomMargin = Math.max(bottomMargin, dpToPx(8) + coordinatesHeight);
                }
            }

            if (params.topMargin != topMargin || params.bottomMargin != bottomMargin) {
                params.topMargin = topMargin;
                params.bottomMargin = bottomMargin;
                controlPanel.setLayoutParams(params);

                Log.d(TAG, "Control panel updated: top=" + topMargin + ", bottom=" + bottomMargin);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при обновлении позиции панели управления: " + e.getMessage(), e);
        }
    }

    private void clearAIS() {
        // The markers leave the map here, before the coordinator drops the targets whose tracks
        // the map clears.
        if (mapController.getCurrentMapInterface() != null) {
            mapController.getCurrentMapInterface().clearAISVesselMarkers();
        }
        appCoordinator.clearAISVessels();
        Toast.makeText(this, "AIS суда очищены", Toast.LENGTH_SHORT).show();
    }

    /**
     * Truncates toward zero; other places in this file use Math.round. For example, 16 dp at
     * density 2.625 gives 42 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * The MapView must get onStart first. The MapInterface comes from initializeMapLibre. The
     * UIRenderingCoordinator, created anew on each start and cleaned in onStop, is subscribed to
     * interface changes and set as the coordinator's notifier before onMapInterfaceReady. Queued
     * UI operations are flushed only after that, so they reach a connected map.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }
        
        if (mapController != null) {

            Log.i(TAG, "Запускаем карту...");
            mapController.startMap();
            
            Log.i(TAG, "Инициализируем карту...");
            MapInterface mapInterface = mapController.initializeMapLibre(mapView);
            Log.i(TAG, "mapInterface получен: " + (mapInterface != null ? "успешно" : "null"));
            
            if (mapInterface != null) {

                uiCoordinator = new UIRenderingCoordinator(mapInterface);
                uiCoordinator.setSettingsManager(getApplicationContext(), settingsManager);
                Log.i(TAG, "UIRenderingCoordinator создан");
                
                mapController.addMapInterfaceChangeListener(uiCoordinator);
                Log.i(TAG, "UIRenderingCoordinator подписан на изменения MapInterface");
                
                appCoordinator.setUIDataChangeNotifier(uiCoordinator);
                Log.i(TAG, "UIDataChangeNotifier установлен в AppCoordinator");

                appCoordinator.onMapInterfaceReady(mapInterface);
                Log.i(TAG, "AppCoordinator подключен к MapController");
                
                uiCoordinator.flushPendingOperations();
                Log.i(TAG, "Pending операции выполнены для восстановления маркеров");

                // The path controller and the coordinator are handed to MapController before
                // initialize() runs on the interface.
                initializeCursor();

                
                if (appCoordinator != null) {
                    VesselPathController pathController = appCoordinator.getPathController();
                    if (pathController != null) {
                        mapController.setVesselPathController(pathController);
                        Log.i(TAG, "VesselPathController установлен в MapController");
                    }
                    
                    mapController.setAppCoordinator(appCoordinator);
                    Log.i(TAG, "AppCoordinator установлен в MapController");
                }
                
                mapController.getCurrentMapInterface().initialize();
                Log.i(TAG, "Карта инициализирована");

                if (mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
                    ((MapLibreMapImpl) mapController.getCurrentMapInterface()).updateScreenDimensions();
                }

                // Applies a center from an intent that arrived before the map interface existed.
                applyPendingCenterIfAny();

                try {
                    Intent currentIntent = getIntent();
                    boolean hasExternalCenterIntent = currentIntent != null
                            && currentIntent.hasExtra("center_lat")
                            && currentIntent.hasExtra("center_lon");
                    // The start-up centering runs only on a first start with no incoming center
                    // intent and the setting enabled. It tries the last known GPS location, then
                    // the network one. A SecurityException from a missing permission is swallowed,
                    // leaving no location. The found position seeds the own vessel, the map is
                    // centered, and the centering is repeated 500 ms later.
                    if (isFirstStart && !hasExternalCenterIntent && settingsManager != null
                            && settingsManager.isStartCenterOnLastEnabled()) {
                        Log.i(TAG, "Первый запуск: инициализируем ownVessel и центрируемся");
                        LocationManager lm =
                                (LocationManager) getSystemService(LOCATION_SERVICE);
                        Location lastLoc = null;
                        if (lm != null) {
                            try { lastLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
                            if (lastLoc == null) {
                                try { lastLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
                            }
                        }
                        if (lastLoc != null) {
                            double lat = lastLoc.getLatitude();
                            double lon = lastLoc.getLongitude();
                            Log.i(TAG, "Первый запуск: seed ownVessel из Android LastKnownLocation " + lat + "," + lon);
                            if (appCoordinator != null) {
                                appCoordinator.seedOwnVesselFromDeviceLocation(lat, lon);
                                appCoordinator.centerOnOwnVessel();
                                mapView.postDelayed(() -> {
                                    try { appCoordinator.centerOnOwnVessel(); } catch (Exception ignored) {}
                                }, 500L);
                            } else if (mapController.getCurrentMapInterface() != null) {
                                mapController.getCurrentMapInterface().centerOnPosition(lat, lon);
                            }

                            float startZoom = settingsManager.getStartZoomLevel();
                            // A stored zoom of zero or less leaves the zoom unchanged. The zoom is
                            // applied only when a last location was found.
                            if (startZoom > 0) {
                                mapController.getCurrentMapInterface().setZoom(startZoom);
                            }
                        } else {
                            Log.i(TAG, "Первый запуск: LastKnownLocation отсутствует");
                        }
                        isFirstStart = false;
                    } else if (hasExternalCenterIntent) {
                        Log.i(TAG, "Первый запуск с интентом центрирования на сторонний корабль - пропускаем центрирование на собственный");
                        isFirstStart = false;
                    } else if (!isFirstStart) {
                        Log.i(TAG, "Не первый запуск - пропускаем центрирование на собственный корабль");
                    } else {
                        Log.i(TAG, "Первый запуск, но центрирование отключено в настройках");
                        isFirstStart = false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Ошибка стартовой инициализации позиции/центрирования: " + e.getMessage(), e);
                }
                
                Log.i(TAG, "Проверяем настройку карты...");
                
                Log.i(TAG, "Проверяем обработчики кликов...");
                if (mapController.getCurrentMapInterface() instanceof YandexMapImpl) {
                    YandexMapImpl yandexMap = (YandexMapImpl) mapController.getCurrentMapInterface();
                    yandexMap.refreshMarkerClickListeners();
                    Log.i(TAG, "Обработчики кликов обновлены");
                }
                
            } else {
                Log.e(TAG, "Не удалось получить mapInterface!");
            }
        }
        
        // Runs after map setup, so an incoming center intent usually centers at once rather than
        // being stored as pending.
        handleCenterIntentIfAny(getIntent());
        
        if (mapController.getCurrentMapInterface() != null) {
            boolean cursorEnabled = settingsManager.isCursorEnabled();
            
            if (cursorEnabled) {
                mapController.getCurrentMapInterface().showCursor();
                mapController.getCurrentMapInterface().updateCursorFromMapCenter();
                
                if (mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
                    ((MapLibreMapImpl) mapController.getCurrentMapInterface()).forceCheckAisVesselUnderCursor();
                }
            } else {
                mapController.getCurrentMapInterface().hideCursor();
            }
        }
        
        // Starts the controllers now if location permission is already held; otherwise
        // onRequestPermissionsResult starts them after a grant.
        checkPermissions();
        startCompassButtonsLoop();

        if (tvFps != null) {
            // Removing first keeps exactly one frame callback chain across repeated starts.
            Choreographer.getInstance().removeFrameCallback(fpsCallback);
            Choreographer.getInstance().postFrameCallback(fpsCallback);
        }

    }

    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the next onStart, see this intent.
        setIntent(intent);
        handleCenterIntentIfAny(intent);
    }

    /**
     * A position of exactly 0.0, 0.0, which is also getDoubleExtra's default, is treated as no
     * request. The center extras and center_mmsi are removed either way, so the same intent does
     * not recenter again on a later start.
     */
    private void handleCenterIntentIfAny(@Nullable Intent intent) {
        if (intent == null) return;
        if (intent.hasExtra("center_lat") && intent.hasExtra("center_lon")) {
            double lat = intent.getDoubleExtra("center_lat", 0.0);
            double lon = intent.getDoubleExtra("center_lon", 0.0);
            Log.i(TAG, "Получен интент центрирования: lat=" + lat + ", lon=" + lon);
            if (lat != 0.0 || lon != 0.0) {
                if (mapController.getCurrentMapInterface() != null) {
                    Log.i(TAG, "Центрируем карту немедленно");
                    mapController.getCurrentMapInterface().centerOnPosition(lat, lon);
                } else {

                    Log.i(TAG, "Сохраняем координаты для отложенного центрирования");
                    pendingCenterLat = lat;
                    pendingCenterLon = lon;
                }
            }
            intent.removeExtra("center_lat");
            intent.removeExtra("center_lon");
            intent.removeExtra("center_mmsi");
        }
    }
    
    private void applyPendingCenterIfAny() {
        if (mapController.getCurrentMapInterface() == null) return;
        
        if (pendingCenterLat != null && pendingCenterLon != null) {
            Log.i(TAG, "Применяем отложенное центрирование: lat=" + pendingCenterLat + ", lon=" + pendingCenterLon);
            mapController.getCurrentMapInterface().centerOnPosition(pendingCenterLat, pendingCenterLon);
            
            pendingCenterLat = null;
            pendingCenterLon = null;
        }
    }
    
    /**
     * Shows or hides the cursor by the stored setting each time the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initializeCursor();
    }

    /**
     * Drops the AIS info view, and on MapLibre maps removes the cursor overlay. onResume then
     * shows or hides the cursor again by the setting.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mapController.getCurrentMapInterface() != null) {
            mapController.getCurrentMapInterface().clearAisVesselInfo();
            
            if (mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
                ((MapLibreMapImpl) mapController.getCurrentMapInterface()).removeCursorOverlay();
            }
        }
        
    }
    
    /**
     * Stops the map view, cleans up the map interface and the UI coordinator, and removes the
     * debounced runnables, the rotation loop and the FPS callback. The status loop, the probe
     * executor and the watchdog keep running until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mapView != null) {
            mapView.onStop();
        }

        
        if (mapController.getCurrentMapInterface() != null) {
            mapController.getCurrentMapInterface().clearAisVesselInfo();
            
            mapController.getCurrentMapInterface().cleanup();
        }
        
        if (uiCoordinator != null) {
            uiCoordinator.cleanup();
        }

        if (uiThrottleHandler != null) {
            uiThrottleHandler.removeCallbacks(compassUpdateRunnable);
            uiThrottleHandler.removeCallbacks(coordinatesUpdateRunnable);
            uiThrottleHandler.removeCallbacks(compassButtonRotationRunnable);
        }
        

        try { Choreographer.getInstance().removeFrameCallback(fpsCallback); } catch (Exception ignored) {}

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On recreation without finishing the static stays set until the new instance's
        // initializeControllers overwrites it.
        if (isFinishing()) {
            sAppCoordinator = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        
        if (mapController.getCurrentMapInterface() != null) {
            mapController.getCurrentMapInterface().clearAisVesselInfo();
        }
        
        if (bottomSheetsManager != null) {
            bottomSheetsManager.stopTimeUpdate();
        }
        
        if (bottomSheetsManager != null) {
            bottomSheetsManager.stopBottomSheetAutoUpdate();
        }
        
        if (messageAgeHandler != null && messageAgeRunnable != null) {
            messageAgeHandler.removeCallbacks(messageAgeRunnable);
            Log.i(TAG, "messageAgeHandler остановлен");
        }

        // shutdownNow interrupts a running probe. Setting the field to null makes
        // triggerLocalHttpsProbeIfDue return early from then on.
        if (localHttpsProbeExecutor != null) {
            try {
                localHttpsProbeExecutor.shutdownNow();
            } catch (Throwable ignored) {
            }
            localHttpsProbeExecutor = null;
        }

        if (uiWatchdogHandler != null && uiWatchdogRunnable != null) {
            uiWatchdogHandler.removeCallbacks(uiWatchdogRunnable);
            Log.i(TAG, "UI watchdog остановлен");
        }
        try {
            uiWatchdogScheduler.shutdownNow();
        } catch (Throwable ignored) {
        }

        if (controlPanelUpdateHandler != null && controlPanelUpdateRunnable != null) {
            controlPanelUpdateHandler.removeCallbacks(controlPanelUpdateRunnable);
            Log.i(TAG, "Control panel throttling остановлен");
        }
        
        if (compassController != null) {
            compassController.stopCompass();
        }
        
        if (appCoordinator != null) {
            appCoordinator.cleanup();
        }
        
        if (mapController != null) {
            mapController.cleanup();
        }
        
        // The foreground service is stopped here, so it lives only as long as this activity.
        LogSender.shutdown();

        stopForegroundService();
    }
    
    /**
     * Called only for configuration changes the activity handles itself. The MapLibre map then
     * recomputes its screen size.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (mapController.getCurrentMapInterface() != null && mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
            ((MapLibreMapImpl) mapController.getCurrentMapInterface()).updateScreenDimensions();
        }
    }

    /**
     * The binder is created on demand if missing. When the permission is already held, the
     * controllers start at once.
     */
    private void checkPermissions() {
        if (permissionsBinder == null) permissionsBinder = new PermissionsBinder(this);
        boolean ok = permissionsBinder.ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_CODE);
        if (ok) startControllers();
    }
    
    /**
     * The location result is checked first. When that handler returns true the notification
     * handler is skipped. A location grant starts the controllers; a notification grant starts the
     * foreground service.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, 
                                         @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsBinder != null && permissionsBinder.handleOnRequestPermissionsResult(
                requestCode, permissions, grantResults,
                PERMISSION_REQUEST_CODE, this::startControllers,
                () -> Toast.makeText(this, "Для работы приложения необходимо разрешение на доступ к местоположению", Toast.LENGTH_LONG).show())) {
            return;
        }
        if (permissionsBinder != null && permissionsBinder.handleOnRequestPermissionsResult(
                requestCode, permissions, grantResults,
                NOTIFICATION_PERMISSION_REQUEST_CODE, this::startForegroundService,
                () -> {
                    Log.w(TAG, "Разрешение на уведомления не получено");
                    Toast.makeText(this, "Для работы в фоне необходимо разрешение на уведомления", Toast.LENGTH_LONG).show();
                })) {
            return;
        }
    }
    
    /**
     * Handles only an OK result from settings that carries data. A path clear runs even when
     * settings_changed is false. A missing cursor_enabled extra counts as false and hides the
     * cursor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            boolean settingsChanged = data.getBooleanExtra("settings_changed", false);
            boolean needsRestart = data.getBooleanExtra("needs_restart", false);
            boolean clearVesselPath = data.getBooleanExtra("clear_vessel_path", false);
            boolean cursorEnabled = data.getBooleanExtra("cursor_enabled", false);
            
            if (clearVesselPath) {
                Log.i(TAG, "Запрошена очистка трекера пути");
                clearVesselPath();
            }
            
            if (settingsChanged) {
                Log.i(TAG, "Настройки изменены, применяем изменения");
                
                applyCursorSettings(cursorEnabled);
                
                boolean debugEnabled = data.getBooleanExtra("debug_enabled", settingsManager.isDebugEnabled());
                
                if (mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
                    ((MapLibreMapImpl) mapController.getCurrentMapInterface()).setDebugMode(debugEnabled);
                }
                
                data.getBooleanExtra("seamarks_enabled", settingsManager.isSeamarksEnabled());

                // MapLibre layers are rebuilt after any settings change, so seamark and other
                // layer settings take effect without a restart.
                if (mapController.getCurrentMapInterface() instanceof MapLibreMapImpl) {
                    ((MapLibreMapImpl) mapController.getCurrentMapInterface()).updateAdditionalLayers();
                }
                
                // A restart stops and restarts every controller. Otherwise only the settings are
                // reapplied in place.
                if (needsRestart) {
                    Log.i(TAG, "Требуется перезапуск сервисов");
                    restartServices();
                } else {
                    Log.i(TAG, "Применяем настройки без перезапуска");
                    applySettings();
                }
                
                refreshGpsSourceButtonIcon();
                if (appCoordinator != null) {
                    // Navigator follow is taken from the stored setting after the settings screen
                    // closes, and the button is refreshed to match.
                    appCoordinator.setNavigatorCameraEnabled(settingsManager.isNavigatorCameraEnabled());
                }
                refreshNavigatorButtonState();

                Toast.makeText(this, "Настройки применены", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        if (menuBinder != null) {
            menuBinder.onCreateOptionsMenu(menu);
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menuBinder != null) return menuBinder.onPrepareOptionsMenu(menu);
        return true;
    }
    
    /**
     * MenuBinder gets the first chance. The id checks below handle items it did not consume.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (menuBinder != null && menuBinder.onOptionsItemSelected(item)) return true;
        int id = item.getItemId();
        if (id == R.id.menu_gps) {
            toggleGPS();
            return true;
        } else if (id == R.id.menu_udp) {
            toggleUDP();
            return true;
        } else if (id == R.id.menu_clear_ais) {
            clearAIS();
            return true;
        } else if (id == R.id.menu_path_tracking) {
            togglePathTracking();
            return true;
        } else if (id == R.id.menu_service_test) {
            testForegroundService();
            return true;
        } else if (id == R.id.menu_keep_screen_on) {
            toggleKeepScreenOn();
            return true;
        } else if (id == R.id.menu_seamarks) {
            toggleSeamarks();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Only Yandex maps rebind marker click listeners; other map types just log.
     */
    private void restoreMarkerClickListeners() {
        Log.i(TAG, "Восстанавливаем обработчики кликов для маркеров");
        
        if (mapController.getCurrentMapInterface() instanceof YandexMapImpl) {
            YandexMapImpl yandexMap = (YandexMapImpl) mapController.getCurrentMapInterface();
            yandexMap.refreshMarkerClickListeners();
            Log.i(TAG, "Обработчики кликов восстановлены");
        }
    }
    
    /**
     * The own vessel counts as found only when both coordinates are non-zero. The AIS count comes
     * straight from the coordinator's list.
     */
    private void testMarkerClicks() {
        Log.i(TAG, "Тестируем работу кликов по маркерам");
        Toast.makeText(this, "Тестируем клики по маркерам", Toast.LENGTH_SHORT).show();
        
        restoreMarkerClickListeners();
        
        Vessel ownVessel = appCoordinator.getOwnVessel();
        if (ownVessel != null && ownVessel.getLatitude() != 0.0 && ownVessel.getLongitude() != 0.0) {
            Log.i(TAG, "Наше судно найдено, координаты: " + ownVessel.getLatitude() + ", " + ownVessel.getLongitude());
            Toast.makeText(this, "Наше судно найдено, попробуйте кликнуть по маркеру", Toast.LENGTH_LONG).show();
        } else {
            Log.w(TAG, "Наше судно не найдено или координаты равны 0");
            Toast.makeText(this, "Наше судно не найдено", Toast.LENGTH_SHORT).show();
        }
        
        List<AISVessel> aisVessels = appCoordinator.getAISVessels();
        if (!aisVessels.isEmpty()) {
            Log.i(TAG, "Найдено AIS судов: " + aisVessels.size());
            Toast.makeText(this, "Найдено AIS судов: " + aisVessels.size(), Toast.LENGTH_SHORT).show();
        } else {
            Log.w(TAG, "AIS суда не найдены");
            Toast.makeText(this, "AIS суда не найдены", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The flag is set only after initialize succeeds, so a failed attempt can be retried by a
     * later call. The success is also passed to MapController's static flag.
     */
    private void initializeYandexMaps() {
        if (!isYandexMapsInitialized) {
            try {
                String apiKey = "YOUR_YANDEX_MAPKIT_API_KEY";
                MapKitFactory.setApiKey(apiKey);
                MapKitFactory.initialize(this);
                isYandexMapsInitialized = true;
                MapController.setYandexMapsInitialized(true);
                Log.i(TAG, "Яндекс.Карты успешно инициализированы");
            } catch (Exception e) {
                Log.e(TAG, "Ошибка инициализации Яндекс.Карт: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * A failure is logged and reported in a toast, so the caller keeps running.
     */
    private void applySettings() {
        if (settingsManager == null || appCoordinator == null) {
            Log.w(TAG, "SettingsManager или AppCoordinator не инициализированы");
            return;
        }
        
        try {
            appCoordinator.applySettings();
            Log.i(TAG, "Настройки применены успешно");

        } catch (Exception e) {
            Log.e(TAG, "Ошибка при применении настроек: " + e.getMessage(), e);
            Toast.makeText(this, "Ошибка при применении настроек", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The one-argument startForegroundService call below is the platform Context method, not this
     * method. On Android 13 and later the notification permission is requested first, and a grant
     * calls this method again.
     */
    private void startForegroundService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                    != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "Запрашиваем разрешение на уведомления для Android 13+");
                    ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 
                        NOTIFICATION_PERMISSION_REQUEST_CODE);
                    return;
                }
            }
            
            Intent svc = new Intent(this, AISForegroundService.class);
            startForegroundService(svc);
            Log.i(TAG, "Форграунд сервис запущен через startForegroundService()");
        } catch (Exception e) {
            Log.e(TAG, "Не удалось запустить форграунд сервис: " + e.getMessage(), e);
        }
    }

    private void stopForegroundService() {
        try {
            Intent svc = new Intent(this, AISForegroundService.class);
            stopService(svc);
            Log.i(TAG, "Форграунд сервис остановлен");
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при остановке форграунд сервиса: " + e.getMessage(), e);
        }
    }
    
    /**
     * Starts the service if it is not running and stops it if it is, logging the notification
     * permission state.
     */
    private void testForegroundService() {
        Log.i(TAG, "=== ТЕСТ ФОРГРАУНД СЕРВИСА ===");
        
        boolean hasNotificationPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotificationPermission = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        Log.i(TAG, "Разрешение на уведомления: " + hasNotificationPermission);
        
        boolean isServiceRunning = isServiceRunning();
        Log.i(TAG, "Сервис запущен: " + isServiceRunning);
        
        if (isServiceRunning) {
            Log.i(TAG, "Останавливаем сервис...");
            stopForegroundService();
            Toast.makeText(this, "Сервис остановлен", Toast.LENGTH_SHORT).show();
        } else {
            Log.i(TAG, "Запускаем сервис...");
            startForegroundService();
            Toast.makeText(this, "Сервис запущен", Toast.LENGTH_SHORT).show();
        }
        
        Log.i(TAG, "=== КОНЕЦ ТЕСТА ===");
    }

    /**
     * Matches running services by class name against AISForegroundService.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AISForegroundService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Stops all controllers, reapplies the settings, restarts the UDP listener only when the
     * settings manager reports the port or enabled state differs from the coordinator's current
     * values, then starts every controller again.
     */
    private void restartServices() {
        if (appCoordinator == null) {
            Log.w(TAG, "AppCoordinator не инициализирован");
            return;
        }
        
        try {
            Log.i(TAG, "Перезапускаем сервисы...");
            
            appCoordinator.stopAllControllers();

            applySettings();

            if (settingsManager.shouldRestartUDP(appCoordinator.getUDPPort(), appCoordinator.isUDPEnabled())) {
                appCoordinator.restartUDPListener();
            }
            
            appCoordinator.startAllControllers();
            
            Log.i(TAG, "Сервисы успешно перезапущены");
            Log.i(TAG, "Статус настроек: " + appCoordinator.getSettingsStatus());
            
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при перезапуске сервисов: " + e.getMessage(), e);
            Toast.makeText(this, "Ошибка при перезапуске сервисов", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reads the cursor state from stored settings. applyCursorSettings below takes it from the
     * settings result instead.
     */
    private void initializeCursor() {
        if (mapController.getCurrentMapInterface() == null || settingsManager == null) {
            return;
        }
        
        boolean cursorEnabled = settingsManager.isCursorEnabled();
        
        if (cursorEnabled) {
            mapController.getCurrentMapInterface().showCursor();
            mapController.getCurrentMapInterface().updateCursorFromMapCenter();
        } else {
            mapController.getCurrentMapInterface().hideCursor();
        }
        
        Log.i(TAG, "Курсор инициализирован: " + (cursorEnabled ? "включен" : "выключен"));
    }
    
    /**
     * Does nothing while the map interface is absent, so the cursor state is applied again from
     * settings on the next onResume.
     */
    private void applyCursorSettings(boolean cursorEnabled) {
        if (mapController.getCurrentMapInterface() == null) {
            return;
        }
        
        if (cursorEnabled) {
            mapController.getCurrentMapInterface().showCursor();
            mapController.getCurrentMapInterface().updateCursorFromMapCenter();
        } else {
            mapController.getCurrentMapInterface().hideCursor();
        }
        
        Log.i(TAG, "Настройки курсора применены: " + (cursorEnabled ? "включен" : "выключен"));
    }
}
