/*
 * Draws a circular radar display: a dark vignette with the circle cut out, four labelled range
 * rings, radials every 30 degrees, a sweep line with two translucent wedges and a square blip per
 * target. Bearings become screen points as x = cx + sin·r and y = cy − cos·r, so zero points up
 * and angles grow clockwise, each offset by headingUpDeg. A Choreographer callback, active only
 * while the view is attached, advances sweepAngle from frame timestamps and invalidates each
 * frame. The setters replace the blip list under its lock and onDraw copies it under the same
 * lock.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.utils.RangeMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Радар-развёртка: кольца дальности, радиалы, вращающийся луч и блипы целей.
 *
 * Угловая скорость развёртки: один полный оборот за {@link #SWEEP_PERIOD_SEC} секунд (~5 с).
 */
public class RadarGraticuleOverlay extends View {

    /**
     * One full turn takes this many seconds, giving 72 degrees per second.
     */
    private static final float SWEEP_PERIOD_SEC = 5f;

    private final Paint gridPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridBrightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepCorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blipPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dangerBlipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint vignettePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path   sweepPath = new Path();
    private final RectF  circleRect = new RectF();

    /**
     * Guarded by synchronizing on the list itself: the setters replace its contents and onDraw
     * copies it.
     */
    private final List<Blip> blips = new ArrayList<>();

    private final Choreographer choreographer = Choreographer.getInstance();
    /**
     * Kept in a field so the same instance is posted and later removed; a fresh method reference
     * would be a different object and removeFrameCallback would not match it.
     */
    private final Choreographer.FrameCallback sweepFrameCallback = this::onSweepFrame;
    private float sweepAngle = 0f;
    /**
     * Time of the previous frame in System.nanoTime units; while it is zero a frame records its
     * time without moving the beam.
     */
    private long lastSweepNanos = 0L;
    private boolean sweepRunning = false;

    /**
     * Distance represented by the outer ring; ring labels and blip fractions are scaled from it.
     */
    private double rangeMeters = 9260.0;
    private String rangeUnit   = "nm";

    /** Угол поворота "вверх" экрана = курс плоттера (heading-up плоттер). */
    private float headingUpDeg = 0f;

    public static final class Blip {
        public final double bearingDeg;
        /**
         * Distance as a share of the outer radius, clamped to at most 1 by the setters.
         */
        public final float  rangeFraction;
        public final boolean danger;
        public Blip(double bearingDeg, float rangeFraction, boolean danger) {
            this.bearingDeg  = bearingDeg;
            this.rangeFraction = rangeFraction;
            this.danger = danger;
        }
    }

    public RadarGraticuleOverlay(Context context) { super(context); init(); }
    public RadarGraticuleOverlay(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        int gridColor      = ContextCompat.getColor(getContext(), R.color.plotter_radar_grid);
        int gridBrightColor = ContextCompat.getColor(getContext(), R.color.plotter_radar_grid_bright);
        int sweepColor     = ContextCompat.getColor(getContext(), R.color.plotter_radar_sweep);
        int blipColor      = ContextCompat.getColor(getContext(), R.color.plotter_target_blip);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(1f));
        gridPaint.setColor(gridColor);

        gridBrightPaint.set(gridPaint);
        gridBrightPaint.setColor(gridBrightColor);
        gridBrightPaint.setStrokeWidth(dp(1.2f));

        sweepPaint.setStyle(Paint.Style.FILL);
        sweepPaint.setColor(sweepColor);
        sweepPaint.setAlpha(64);

        // Copies the fill style and colour of sweepPaint, then lowers the alpha so the wider wedge
        // drawn first stays fainter.
        sweepGlowPaint.set(sweepPaint);
        sweepGlowPaint.setAlpha(36);

        sweepCorePaint.setStyle(Paint.Style.STROKE);
        sweepCorePaint.setColor(sweepColor);
        sweepCorePaint.setStrokeWidth(dp(2.5f));
        sweepCorePaint.setStrokeCap(Paint.Cap.ROUND);
        sweepCorePaint.setAlpha(220);

        blipPaint.setStyle(Paint.Style.FILL);
        blipPaint.setColor(blipColor);

        dangerBlipPaint.set(blipPaint);
        dangerBlipPaint.setColor(ContextCompat.getColor(getContext(), R.color.plotter_text_accent));

        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.plotter_text_label));
        labelPaint.setTextSize(dp(9f));
        labelPaint.setLetterSpacing(0.05f);

        vignettePaint.setStyle(Paint.Style.FILL);
        vignettePaint.setColor(0x44000000);
    }

    public void setRangeMeters(double rangeMeters) {
        // Non-positive ranges are ignored. Existing blips keep the fractions computed when their
        // setter ran, so the range has to be set before the blips for them to match the rings.
        if (rangeMeters > 0) { this.rangeMeters = rangeMeters; invalidate(); }
    }
    public void setRangeUnit(String rangeUnit) {
        if (rangeUnit != null && !rangeUnit.isEmpty()) { this.rangeUnit = rangeUnit; invalidate(); }
    }
    /**
     * Does not invalidate; the change shows on the next frame, which the sweep animation requests
     * while the view is attached.
     */
    public void setHeadingUpDeg(float headingUpDeg) { this.headingUpDeg = headingUpDeg; }

    /** Блипы из записей координатора; danger — цель внутри опасного радиуса. */
    public void setBlipsFromDangerEntries(List<AppCoordinator.DangerEntry> entries,
                                          double dangerRadiusMeters) {
        List<Blip> next = new ArrayList<>();
        if (entries != null && rangeMeters > 0) {
            for (AppCoordinator.DangerEntry e : entries) {
                if (e == null) continue;
                // Position is distance over range, clamped to the edge: with a 4000 m range a 2000
                // m target sits at 0.5 and a 6000 m one at 1.0.
                float frac = (float) Math.min(1.0, e.distanceMeters / rangeMeters);
                // A non-positive danger radius marks nothing as dangerous; a target exactly on the
                // radius counts as dangerous.
                boolean danger = dangerRadiusMeters > 0
                        && e.distanceMeters <= dangerRadiusMeters;
                next.add(new Blip(e.bearingDegrees, frac, danger));
            }
        }
        synchronized (blips) { blips.clear(); blips.addAll(next); }
        invalidate();
    }

    /** Все цели; цели дальше шкалы рисуются на краю круга. */
    public void setAllTargetsInRange(List<AppCoordinator.DangerEntry> entries,
                                     double dangerRadiusMeters) {
        // Builds blips the same way as setBlipsFromDangerEntries, clamping far targets to the edge
        // and replacing the whole list.
        List<Blip> next = new ArrayList<>();
        if (entries != null && rangeMeters > 0) {
            for (AppCoordinator.DangerEntry e : entries) {
                if (e == null) continue;
                float frac = (float) Math.min(1.0, e.distanceMeters / rangeMeters);
                boolean danger = dangerRadiusMeters > 0
                        && e.distanceMeters <= dangerRadiusMeters;
                next.add(new Blip(e.bearingDegrees, frac, danger));
            }
        }
        synchronized (blips) { blips.clear(); blips.addAll(next); }
        invalidate();
    }

    /**
     * The sweep runs only while attached, so a detached view posts no frame callbacks.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); startSweepAnimation();
    }
    @Override protected void onDetachedFromWindow() {
        stopSweepAnimation(); super.onDetachedFromWindow();
    }

    private void startSweepAnimation() {
        if (sweepRunning) return;
        // Seeding with the current time lets the first frame step by the time elapsed since start
        // instead of skipping a step.
        sweepRunning = true; lastSweepNanos = System.nanoTime();
        choreographer.postFrameCallback(sweepFrameCallback);
    }
    private void stopSweepAnimation() {
        if (!sweepRunning) return;
        sweepRunning = false; choreographer.removeFrameCallback(sweepFrameCallback);
    }
    private void onSweepFrame(long frameTimeNanos) {
        if (!sweepRunning) return;
        if (lastSweepNanos > 0) {
            // Steps by elapsed frame time so the turn rate does not depend on frame rate: a 16 ms
            // frame moves the beam about 1.15 degrees.
            float dtSec = (frameTimeNanos - lastSweepNanos) / 1_000_000_000f;
            float degPerSec = 360f / SWEEP_PERIOD_SEC;
            sweepAngle = (sweepAngle + degPerSec * dtSec) % 360f;
            invalidate();
        }
        lastSweepNanos = frameTimeNanos;
        // A posted frame callback fires once, so each frame reposts itself until
        // stopSweepAnimation clears sweepRunning.
        choreographer.postFrameCallback(sweepFrameCallback);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(); int h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w * 0.5f; float cy = h * 0.5f;
        // The outer ring sits 4 dp inside the nearer edge of the view.
        float radius = Math.min(cx, cy) - dp(4f);

        circleRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The offscreen layer lets the CLEAR circle below erase only the vignette, not what lies
        // behind the view; the second restore at the end pops it.
        canvas.saveLayer(0, 0, w, h, null);
        canvas.drawRect(0, 0, w, h, vignettePaint);

        // Вырезаем круг радара из виньетки
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(cx, cy, radius, clear);
        clear.setXfermode(null);

        // The clip is the circle's bounding square, not the circle; blip centres stay within the
        // radius because their fraction is clamped to 1.
        canvas.save(); canvas.clipRect(circleRect);

        // Кольца дальности
        for (int i = 1; i <= 4; i++) {
            // Rings sit at quarters of the radius and are labelled with matching quarters of the
            // range; for 8000 m in km units the labels read 2.0, 4.0, 6.0 and 8.0 km. The outer
            // ring uses the brighter paint.
            float r = radius * (i / 4f);
            Paint ring = (i == 4) ? gridBrightPaint : gridPaint;
            canvas.drawCircle(cx, cy, r, ring);
            drawRingRangeLabels(canvas, cx, cy, r, rangeMeters * (i / 4.0));
        }

        // Радиалы
        for (int deg = 0; deg < 360; deg += 30) {
            // Radials are rotated by the heading; those at multiples of 90 degrees use the
            // brighter paint.
            double rad = Math.toRadians(deg - headingUpDeg);
            float x2 = cx + (float) (Math.sin(rad) * radius);
            float y2 = cy - (float) (Math.cos(rad) * radius);
            Paint line = (deg % 90 == 0) ? gridBrightPaint : gridPaint;
            canvas.drawLine(cx, cy, x2, y2, line);
        }

        // Развёртка
        double sweepRad = Math.toRadians(sweepAngle - headingUpDeg);
        float tipX = cx + (float) (Math.sin(sweepRad) * radius);
        float tipY = cy - (float) (Math.cos(sweepRad) * radius);
        // The wider glow wedge goes down before the narrower one, and the core line is drawn last
        // on top.
        drawSweepWedge(canvas, cx, cy, radius, sweepRad, 0.22, sweepGlowPaint);
        drawSweepWedge(canvas, cx, cy, radius, sweepRad, 0.10, sweepPaint);
        canvas.drawLine(cx, cy, tipX, tipY, sweepCorePaint);

        // Блипы целей
        List<Blip> snapshot;
        // Copied under the lock so a setter running on another thread cannot change the list
        // mid-draw.
        synchronized (blips) { snapshot = new ArrayList<>(blips); }
        for (Blip b : snapshot) {
            // With heading 90 and bearing 90 the angle is zero, so the blip lands straight above
            // the centre at rangeFraction times the radius.
            double rel = Math.toRadians(b.bearingDeg - headingUpDeg);
            float dist = b.rangeFraction * radius;
            float bx = cx + (float) (Math.sin(rel) * dist);
            float by = cy - (float) (Math.cos(rel) * dist);
            Paint paint = b.danger ? dangerBlipPaint : blipPaint;
            canvas.drawRect(bx - dp(3f), by - dp(3f), bx + dp(3f), by + dp(3f), paint);
        }

        // Pops the clipRect save, then the saveLayer, which composes the vignette layer onto the
        // canvas.
        canvas.restore(); canvas.restore();
    }

    /**
     * Fills a thin triangle from the centre to the beam tip and back through a point at 12% of the
     * radius, turned halfAngleRad clockwise from the beam; a larger angle widens the wedge near
     * the hub.
     */
    private void drawSweepWedge(Canvas canvas, float cx, float cy, float radius,
                                double sweepRad, double halfAngleRad, Paint paint) {
        sweepPath.reset();
        sweepPath.moveTo(cx, cy);
        sweepPath.lineTo(cx + (float)(Math.sin(sweepRad) * radius),
                cy - (float)(Math.cos(sweepRad) * radius));
        sweepPath.lineTo(cx + (float)(Math.sin(sweepRad + halfAngleRad) * radius * 0.12f),
                cy - (float)(Math.cos(sweepRad + halfAngleRad) * radius * 0.12f));
        sweepPath.close();
        canvas.drawPath(sweepPath, paint);
    }

    private void drawRingRangeLabels(Canvas canvas, float cx, float cy,
                                     float ringRadius, double ringMeters) {
        String label = formatRangeLabel(ringMeters);
        float tw = labelPaint.measureText(label);
        float th = labelPaint.getTextSize();
        float pad = dp(3f);
        // Each label is drawn four times, just inside its ring at the top, bottom, right and left.
        // th / 3 roughly centres the side labels vertically.
        canvas.drawText(label, cx - tw / 2f, cy - ringRadius + th + pad, labelPaint);
        canvas.drawText(label, cx - tw / 2f, cy + ringRadius - pad, labelPaint);
        canvas.drawText(label, cx + ringRadius - pad - tw, cy + th / 3f, labelPaint);
        canvas.drawText(label, cx - ringRadius + pad, cy + th / 3f, labelPaint);
    }

    /**
     * Only "km" selects metric labels; any other unit string falls back to nautical miles with one
     * decimal.
     */
    private String formatRangeLabel(double meters) {
        if ("km".equals(rangeUnit)) {
            if (meters >= 1000.0) return String.format(Locale.US, "%.1f km", meters / 1000.0);
            return String.format(Locale.US, "%.0f m", meters);
        }
        return String.format(Locale.US, "%.1f nm", meters / RangeMath.METERS_PER_NM);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
