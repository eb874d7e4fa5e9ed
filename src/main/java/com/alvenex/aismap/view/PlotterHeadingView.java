/*
 * Draws a heading display with a text block on the left and a heading-up compass rose in the space
 * to its right. The text block shows the true heading and, when present, the magnetic heading.
 * setHeading stores both values and requests a redraw. onDraw measures the text block first and
 * places the rose after it. The card turns by the heading so the current heading points up, and
 * the needle points at north on the turned card.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alvenex.aismap.R;

import java.util.Locale;

public class PlotterHeadingView extends View {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();

    /**
     * Raw degrees from setHeading, left unnormalized because the rotation uses sine and cosine,
     * which repeat every 360 degrees.
     */
    private float headingDeg = 0f;
    /**
     * NaN means no magnetic value, and the MAG line is then omitted.
     */
    private float magneticDeg = Float.NaN;

    public PlotterHeadingView(Context context) {
        super(context);
        init();
    }

    public PlotterHeadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        int labelColor = ContextCompat.getColor(getContext(), R.color.plotter_text_label);
        int textColor = ContextCompat.getColor(getContext(), R.color.plotter_text_primary);
        int accent = ContextCompat.getColor(getContext(), R.color.plotter_text_accent);

        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(dp(9));
        labelPaint.setLetterSpacing(0.06f);

        valuePaint.setColor(textColor);
        valuePaint.setTextSize(dp(16));
        valuePaint.setFakeBoldText(true);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(1.5f));
        ringPaint.setColor(accent);

        tickPaint.set(ringPaint);
        tickPaint.setStrokeWidth(dp(1f));

        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setColor(accent);
    }

    public void setHeading(float headingTrueDeg, float headingMagneticDeg) {
        this.headingDeg = headingTrueDeg;
        this.magneticDeg = headingMagneticDeg;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        String hdgLabel = getContext().getString(R.string.radar_plotter_heading_label);
        // Normalized before formatting, so -5 becomes 355°.
        String hdgVal = String.format(Locale.US, "%03.0f°", normalize(headingDeg));
        canvas.drawText(hdgLabel, dp(8), dp(12), labelPaint);
        canvas.drawText(hdgVal, dp(8), dp(32), valuePaint);

        String magStr = null;
        if (!Float.isNaN(magneticDeg)) {
            magStr = String.format(Locale.US, "MAG %03.0f°", normalize(magneticDeg));
            canvas.drawText(magStr, dp(8), dp(48), labelPaint);
        }

        // The widest drawn string decides where the rose may start.
        float textBlockW = Math.max(labelPaint.measureText(hdgLabel), valuePaint.measureText(hdgVal));
        if (magStr != null) textBlockW = Math.max(textBlockW, labelPaint.measureText(magStr));

        float pad = dp(8);
        float roseLeft = pad + textBlockW + pad;
        float roseRight = w - pad;
        float roseTop = pad;
        float roseBottom = h - pad;
        float availW = Math.max(0f, roseRight - roseLeft);
        float availH = Math.max(0f, roseBottom - roseTop);
        float cx = roseLeft + availW * 0.5f;
        float cy = roseTop + availH * 0.5f;
        // 45% of the smaller free dimension minus dp(2), floored at dp(8) so a cramped view still
        // draws a visible ring.
        float radius = Math.min(availW, availH) * 0.45f - dp(2);
        if (radius < dp(8)) radius = dp(8);

        canvas.drawCircle(cx, cy, radius, ringPaint);

        String[] dirs = {"N", "E", "S", "W"};
        for (int i = 0; i < 4; i++) {
            // Screen angle 0 is up and grows clockwise, since x adds the sine and y subtracts the
            // cosine. Subtracting the heading turns the card, so at heading 90 the N label sits
            // left of centre.
            double ang = Math.toRadians(i * 90 - headingDeg);
            float x = cx + (float) ((radius + dp(10)) * Math.sin(ang));
            float y = cy - (float) ((radius + dp(10)) * Math.cos(ang));
            canvas.drawText(dirs[i], x - labelPaint.measureText(dirs[i]) / 2f, y + dp(4), labelPaint);
        }

        // Twelve ticks, one every 30 degrees, each running dp(4) inward from the ring.
        for (int deg = 0; deg < 360; deg += 30) {
            double ang = Math.toRadians(deg - headingDeg);
            float x1 = cx + (float) ((radius - dp(4)) * Math.sin(ang));
            float y1 = cy - (float) ((radius - dp(4)) * Math.cos(ang));
            float x2 = cx + (float) (radius * Math.sin(ang));
            float y2 = cy - (float) (radius * Math.cos(ang));
            canvas.drawLine(x1, y1, x2, y2, tickPaint);
        }

        // The needle shares the N label's angle, so it always points at N. Its base runs from the
        // centre to a point dp(4) to the right.
        double needleAng = Math.toRadians(-headingDeg);
        float nx = cx + (float) ((radius - dp(6)) * Math.sin(needleAng));
        float ny = cy - (float) ((radius - dp(6)) * Math.cos(needleAng));
        needle.reset();
        needle.moveTo(cx, cy);
        needle.lineTo(nx, ny);
        needle.lineTo(cx + dp(4), cy);
        needle.close();
        canvas.drawPath(needle, needlePaint);
        canvas.drawCircle(cx, cy, dp(3), needlePaint);
    }

    /**
     * Maps an angle into the 0 to 360 range: -30 gives 330 and 725 gives 5.
     */
    private static float normalize(float deg) {
        float d = deg % 360f;
        return d < 0 ? 360f + d : d;
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
