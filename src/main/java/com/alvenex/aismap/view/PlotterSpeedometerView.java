/*
 * Draws a speed-over-ground gauge as an upper half-circle scaled from 0 to MAX_SPEED_KNOTS. A
 * filled arc and a needle show the current speed, and the value in knots is written just above the
 * centre. setSpeedKnots clamps its input and requests a redraw only for a meaningful change.
 * onDraw derives the gauge size from the view bounds on every draw. The centre sits near the
 * bottom edge, so only the top half of the circle is drawn.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alvenex.aismap.R;

import java.util.Locale;

public class PlotterSpeedometerView extends View {
    /**
     * Full-scale value: the clamp in setSpeedKnots and every angle in onDraw both depend on it.
     */
    private static final float MAX_SPEED_KNOTS = 30f;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float speedKnots = 0f;
    private String title;

    public PlotterSpeedometerView(Context context) {
        super(context);
        init();
    }

    public PlotterSpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        title = getContext().getString(R.string.radar_plotter_sog_label);
        int labelColor = ContextCompat.getColor(getContext(), R.color.plotter_text_label);
        int textColor = ContextCompat.getColor(getContext(), R.color.plotter_text_primary);
        int accent = ContextCompat.getColor(getContext(), R.color.plotter_text_accent);

        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(dp(2));
        bgPaint.setColor(0x44FFFFFF);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(dp(6));
        arcPaint.setColor(accent);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(dp(1));
        tickPaint.setColor(labelColor);

        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(dp(2.5f));
        needlePaint.setColor(accent);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);

        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(dp(10));
        labelPaint.setLetterSpacing(0.08f);

        valuePaint.setColor(textColor);
        valuePaint.setTextSize(dp(18));
        valuePaint.setFakeBoldText(true);
    }

    /**
     * Clamps to 0 through MAX_SPEED_KNOTS and ignores changes of 0.05 kn or less. From a stored
     * 10.0, a new 10.04 is dropped while 10.06 is stored and redrawn. NaN input fails the
     * comparison and is not stored.
     */
    public void setSpeedKnots(double knots) {
        float v = (float) Math.max(0, Math.min(MAX_SPEED_KNOTS, knots));
        if (Math.abs(v - speedKnots) > 0.05f) {
            speedKnots = v;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float pad = dp(8);
        float titleY = dp(14);
        canvas.drawText(title, w * 0.5f - labelPaint.measureText(title) / 2, titleY, labelPaint);

        float cx = w * 0.5f;
        // Keep the whole arc inside the block (never clipped at top)
        float cyMax = h - pad;
        float radiusMaxByWidth = (w - pad * 2f) * 0.5f;
        // For a 200 × 120 dp view: cyMax is 112, the width limit is 92 and the height limit is 112
        // − 14 − 8 = 90, so the radius is 0.88 × 90 ≈ 79 dp.
        float radiusMaxByHeight = cyMax - titleY - pad;
        float radiusMax = Math.min(radiusMaxByWidth, radiusMaxByHeight);
        // Arc occupies top half only: height of arc bounding box equals radius
        float radius = Math.max(dp(12), radiusMax * 0.88f);
        float cy = cyMax;

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Android measures arc angles clockwise from three o'clock with y pointing down, so a
        // start of 180 and a sweep of 180 trace the top half from left to right as the background
        // track.
        canvas.drawArc(arcRect, 180, 180, false, bgPaint);

        // At 15 kn the sweep is 90 degrees, ending straight up.
        float sweep = (speedKnots / MAX_SPEED_KNOTS) * 180f;
        canvas.drawArc(arcRect, 180, sweep, false, arcPaint);

        // Ticks every 5 kn from 0 to 30, seven in all; only multiples of 10 get labels, placed
        // dp(16) inside the ring.
        for (int k = 0; k <= (int) MAX_SPEED_KNOTS; k += 5) {
            float frac = k / MAX_SPEED_KNOTS;
            double ang = Math.toRadians(180 + frac * 180);
            float x1 = cx + (float) (Math.cos(ang) * (radius - dp(4)));
            float y1 = cy + (float) (Math.sin(ang) * (radius - dp(4)));
            float x2 = cx + (float) (Math.cos(ang) * radius);
            float y2 = cy + (float) (Math.sin(ang) * radius);
            canvas.drawLine(x1, y1, x2, y2, tickPaint);
            if (k % 10 == 0) {
                String t = String.valueOf(k);
                float tw = labelPaint.measureText(t);
                canvas.drawText(t, cx + (float) (Math.cos(ang) * (radius - dp(16))) - tw / 2f, cy + (float) (Math.sin(ang) * (radius - dp(16))) + dp(4), labelPaint);
            }
        }

        // Same mapping as the arc, 180 degrees plus the speed fraction of a half turn, drawn to
        // dp(10) short of the ring.
        double needleAng = Math.toRadians(180 + (speedKnots / MAX_SPEED_KNOTS) * 180);
        float nx = cx + (float) (Math.cos(needleAng) * (radius - dp(10)));
        float ny = cy + (float) (Math.sin(needleAng) * (radius - dp(10)));
        canvas.drawLine(cx, cy, nx, ny, needlePaint);
        canvas.drawCircle(cx, cy, dp(4), needlePaint);

        // The value sits dp(6) above the centre, and the unit is placed dp(3) past the value's
        // right edge.
        String val = String.format(Locale.US, "%.1f", speedKnots);
        canvas.drawText(val, cx - valuePaint.measureText(val) / 2f, cy - dp(6), valuePaint);
        String unit = "kn";
        canvas.drawText(unit, cx + valuePaint.measureText(val) / 2f + dp(3), cy - dp(6), labelPaint);
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
