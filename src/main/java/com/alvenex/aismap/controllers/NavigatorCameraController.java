package com.alvenex.aismap.controllers;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alvenex.aismap.maps.MapInterface;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;
import com.alvenex.aismap.utils.NavigatorZoomMath;
import com.alvenex.aismap.utils.SettingsManager;

/**
 * Режим навигатора: плавное сопровождение своего судна с зумом по скорости (SOG).
 * Основной цикл ведёт камеру к целевому центру/зуму/курсу; цели обновляются через {@link #onOwnVesselUpdated}.
 * <p>
 * Временное выключение сопровождения после ручного движения карты:
 * таймер сбрасывается при каждом взаимодействии (скользящее окно).
 * После {@link #USER_OVERRIDE_RESUME_MS} без взаимодействий сопровождение снова подставляет
 * текущие цели от {@link #lastVessel}. При выключении режима override сбрасывается.
 */
public class NavigatorCameraController {

    /** Доля пути к цели за кадр по позиции (0..1). Чем меньше — тем плавнее и медленнее. */
    private static final float POSITION_ALPHA = 0.20f;
    /** Доля пути к цели за кадр по зуму (0..1). Чем выше значение, тем быстрее реагируем на изменение СОГ. */
    private static final float ZOOM_ALPHA = 0.14f;
    /** Доля пути к цели по курсу за кадр (0..1). Чем выше — отзывчивее. */
    private static final float BEARING_ALPHA = 0.09f;
    /**
     * 16 ms per tick is about 60 frames per second. The ALPHA values apply per tick, so changing
     * this delay also changes how fast the camera converges.
     */
    private static final long FRAME_MS = 16L;

    /** Пауза сопровождения после ручного взаимодействия (окно скользит при каждом событии). */
    public static final long USER_OVERRIDE_RESUME_MS = 5000L;

    private static final String TAG = "NavigatorCamera";

    private final Handler handler;
    private final SettingsManager settingsManager;

    private MapInterface map;
    private Vessel lastVessel;

    private double targetLat = Double.NaN;
    private double targetLon = Double.NaN;
    /**
     * targetLat/targetLon start as NaN. Until a vessel supplies coordinates that pass
     * GeoUtils.isValidCoordinates, the follow loop keeps ticking without moving the camera.
     */
    private float targetZoom = 14f;

    /**
     * Guards against posting followLoopRunnable twice. Two running chains would apply each ALPHA
     * twice per frame. It is cleared by stopFollowLoop or when onFollowFrame ends itself.
     */
    private boolean followLoopRunning;
    private boolean userOverrideActive;
    private long lastUserInteractionUptimeMs;
    private final Runnable followLoopRunnable = this::onFollowFrame;
    private final Runnable overrideResumeRunnable = this::onOverrideResumeTimeout;
    private final MapInterface.MapUserInteractionListener userInteractionListener = this::onUserMapInteraction;

    public NavigatorCameraController(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
        // Every callback runs on the main looper, so these fields are read and written only on the
        // UI thread and are not synchronized.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Возвращает true, если сопровождение временно приостановлено из‑за недавнего взаимодействия пользователя. */
    public boolean isUserOverrideActive() {
        return userOverrideActive;
    }

    public void onUserMapInteraction() {
        if (!isEnabled()) {
            // Сопровождение выключено — ручное движение игнорируем.
            return;
        }
        lastUserInteractionUptimeMs = SystemClock.uptimeMillis();
        if (!userOverrideActive) {
            userOverrideActive = true;
            Log.d(TAG, "Follow paused: user map interaction");
        }
        // Re-arms the single pending resume check on every event, which is what makes the window
        // slide.
        scheduleOverrideResumeCheck();
    }

    public boolean isEnabled() {
        return settingsManager != null && settingsManager.isNavigatorCameraEnabled();
    }

    /**
     * Включить/выключить режим сопровождения.
     */
    public void setEnabled(boolean enabled) {
        if (settingsManager == null) {
            return;
        }
        // Persist first, because ensureFollowLoop and isEnabled read the flag back from
        // settingsManager.
        settingsManager.setNavigatorCameraEnabled(enabled);
        if (enabled) {
            ensureFollowLoop();
            if (lastVessel != null) {
                applyTargetsFromVessel(lastVessel);
            }
        } else {
            // Dropping the override means that re-enabling follows at once instead of waiting out
            // an old pause.
            clearUserOverride();
            stopFollowLoop();
        }
    }

    public void setMapInterface(MapInterface m) {
        if (map != null) {
            // Detach from the previous map so its gestures no longer pause this controller.
            map.setMapUserInteractionListener(null);
        }
        map = m;
        if (map != null) {
            map.setMapUserInteractionListener(userInteractionListener);
        }
        if (isEnabled()) {
            ensureFollowLoop();
        }
    }

    /**
     * Вызывать при каждом обновлении своего судна (в UI-потоке).
     */
    public void onOwnVesselUpdated(Vessel vessel) {
        if (!isEnabled() || vessel == null) {
            return;
        }
        // Targets update even while the override is active or no map is set. The loop then uses
        // the latest position once it runs again.
        lastVessel = vessel;
        applyTargetsFromVessel(vessel);
        if (map == null) {
            return;
        }
        ensureFollowLoop();
    }

    /**
     * Плавный перелёт к своему судну.
     */
    public void centerOnOwnVesselNow(Vessel vessel) {
        if (vessel == null || map == null) {
            return;
        }
        // lastVessel is replaced before the coordinate check, so an invalid position still becomes
        // the vessel used when following resumes.
        lastVessel = vessel;
        double lat = vessel.getLatitude();
        double lon = vessel.getLongitude();
        if (!GeoUtils.isValidCoordinates(lat, lon)) {
            return;
        }
        float zoom = zoomForVessel(vessel);
        long ms = settingsManager.getNavigatorCameraTransitionMs();
        float b = resolveTargetBearing(vessel);
        if (Float.isNaN(b)) {
            map.getBearing();
        }
        map.moveCameraSmooth(lat, lon, zoom, ms);
        // Keeps the follow targets in line with the smooth move so the loop does not pull toward
        // an older point.
        targetLat = lat;
        targetLon = lon;
        targetZoom = zoom;
    }

    private void applyTargetsFromVessel(Vessel vessel) {
        targetLat = vessel.getLatitude();
        targetLon = vessel.getLongitude();
        targetZoom = zoomForVessel(vessel);
    }

    private float zoomForVessel(Vessel vessel) {
        // A null vessel counts as speed 0, which gives the zero-speed zoom.
        double sog = vessel != null ? vessel.getSpeed() : 0;
        return NavigatorZoomMath.zoomForSpeed(
                sog,
                settingsManager.getNavigatorZoomAtZeroSpeed(),
                settingsManager.getNavigatorZoomAtMaxSpeed(),
                settingsManager.getNavigatorMaxSpeedKnots());
    }

    private void ensureFollowLoop() {
        if (!isEnabled() || followLoopRunning) {
            return;
        }
        followLoopRunning = true;
        handler.post(followLoopRunnable);
    }

    private void stopFollowLoop() {
        followLoopRunning = false;
        handler.removeCallbacks(followLoopRunnable);
        handler.removeCallbacks(overrideResumeRunnable);
    }

    private void clearUserOverride() {
        userOverrideActive = false;
        handler.removeCallbacks(overrideResumeRunnable);
    }

    /** (Ре)запланировать проверку с паузы после последнего взаимодействия (скользящее окно). */
    private void scheduleOverrideResumeCheck() {
        handler.removeCallbacks(overrideResumeRunnable);
        handler.postDelayed(overrideResumeRunnable, USER_OVERRIDE_RESUME_MS);
    }

    private void onOverrideResumeTimeout() {
        if (!isEnabled() || !userOverrideActive) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - lastUserInteractionUptimeMs;
        // A check that fires early re-arms for a full USER_OVERRIDE_RESUME_MS.
        if (elapsed < USER_OVERRIDE_RESUME_MS) {
            scheduleOverrideResumeCheck();
            return;
        }
        userOverrideActive = false;
        Log.d(TAG, "Follow resumed after user idle");
        if (lastVessel != null) {
            // On resume, head for the latest vessel position and speed zoom, not the targets left
            // from before the pause.
            applyTargetsFromVessel(lastVessel);
        }
    }

    private void onFollowFrame() {
        if (!isEnabled() || map == null) {
            // The loop ends itself. The flag is cleared so ensureFollowLoop can restart it later.
            followLoopRunning = false;
            return;
        }
        if (userOverrideActive) {
            // While paused the loop keeps ticking without touching the camera, so following picks
            // up on the next frame after the override clears.
            handler.postDelayed(followLoopRunnable, FRAME_MS);
            return;
        }
        if (!GeoUtils.isValidCoordinates(targetLat, targetLon)) {
            handler.postDelayed(followLoopRunnable, FRAME_MS);
            return;
        }

        double curLat = map.getCenterLatitude();
        double curLon = map.getCenterLongitude();
        float curZoom = map.getZoom();
        float curB = map.getBearing();

        // An invalid map centre is replaced by the target, so this frame lands exactly on the
        // target.
        if (!GeoUtils.isValidCoordinates(curLat, curLon)) {
            curLat = targetLat;
            curLon = targetLon;
            curZoom = targetZoom;
        }

        // Exponential smoothing moves 20% of the remaining distance per frame. From 0 toward 1:
        // 0.2, 0.36, 0.488. After 10 frames (~160 ms) about 11% remains.
        double nextLat = NavigatorZoomMath.lerp(curLat, targetLat, POSITION_ALPHA);
        double nextLon = NavigatorZoomMath.lerp(curLon, targetLon, POSITION_ALPHA);
        float nextZoom = NavigatorZoomMath.lerp(curZoom, targetZoom, ZOOM_ALPHA);

        // Stays NaN when the rotation mode yields no bearing. NaN is passed to setCameraView as
        // is.
        float nextBArg = Float.NaN;
        float targetB = resolveTargetBearing(lastVessel);
        if (!Float.isNaN(targetB)) {
            nextBArg = NavigatorZoomMath.lerpBearing(curB, targetB, BEARING_ALPHA);
        }

        try {
            map.setCameraView(nextLat, nextLon, nextZoom, nextBArg);
        } catch (Exception e) {
            Log.w(TAG, "onFollowFrame: " + e.getMessage());
        }

        handler.postDelayed(followLoopRunnable, FRAME_MS);
    }

    /**
     * Целевой курс для карты по настройке «режим поворота»:
     * {@code compass} — {@link Vessel#getMagneticCompass()}, {@code course} — {@link Vessel#getCourse()}.
     * В остальных режимах и при отсутствии значения возвращает NaN.
     */
    float resolveTargetBearing(Vessel vessel) {
        if (settingsManager == null || vessel == null) {
            return Float.NaN;
        }
        String mode = settingsManager.getMapRotationMode();
        // Constant-first equals makes a null mode fall through to NaN.
        if ("compass".equals(mode)) {
            double c = vessel.getMagneticCompass();
            return !Double.isNaN(c) ? NavigatorZoomMath.normalizeBearing360((float) c) : Float.NaN;
        }
        if ("course".equals(mode)) {
            double co = vessel.getCourse();
            return !Double.isNaN(co) ? NavigatorZoomMath.normalizeBearing360((float) co) : Float.NaN;
        }
        // Прочие режимы: курс карты здесь не задаётся
        return Float.NaN;
    }

    /**
     * Плавный переход камеры из начальной точки в конечную за {@code durationMs} с замедлением в конце;
     * по завершении вызывается {@code onFinished}.
     */
    public static void runSmoothTransition(MapInterface map, double fromLat, double fromLon, float fromZoom,
                                          double toLat, double toLon, float toZoom, long durationMs,
                                          Handler handler, Runnable onFinished) {
        if (map == null || handler == null) {
            return;
        }
        // With no duration, jump to the end state and run onFinished synchronously before
        // returning.
        if (durationMs <= 0) {
            map.setCameraView(toLat, toLon, toZoom, Float.NaN);
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        final long start = SystemClock.uptimeMillis();
        map.getBearing();
        final MapInterface m = map;
        Runnable step = new Runnable() {
            @Override
            public void run() {
                // Progress comes from elapsed uptime, not frame count, so dropped frames do not
                // stretch the duration. With durationMs 500, p is 0.5 at 250 ms elapsed.
                float p = (SystemClock.uptimeMillis() - start) / (float) durationMs;
                if (p >= 1f) {
                    // Clamping makes the last frame land exactly on the to-values and run
                    // onFinished once.
                    p = 1f;
                }
                float t = NavigatorZoomMath.easeOutCubic(p);
                double lat = NavigatorZoomMath.lerp(fromLat, toLat, t);
                double lon = NavigatorZoomMath.lerp(fromLon, toLon, t);
                float z = NavigatorZoomMath.lerp(fromZoom, toZoom, t);
                try {
                    m.setCameraView(lat, lon, z, Float.NaN);
                } catch (Exception e) {
                    // Ошибки камеры во время перехода игнорируются
                }
                if (p < 1f) {
                    // step is local, so a caller can only cancel it through the handler, for
                    // example with removeCallbacksAndMessages(null).
                    handler.postDelayed(this, FRAME_MS);
                } else if (onFinished != null) {
                    onFinished.run();
                }
            }
        };
        handler.post(step);
    }
}
