/*
 * Renders up to five danger targets either as a dock strip or as a circular badge. Callers push
 * rows through setEntries. It copies at most MAX_ROWS non-null entries into a synchronized list,
 * asks for a new layout when the row count changes, and then redraws. measureDockContentHeightPx
 * sizes the strip from that row count. onDrawDock copies the list under its lock and draws a title
 * with the count, followed by rows with a name and right-aligned bearing, distance and CPA
 * columns. onDrawCircle shows the count and a summary of the first entry. Distances are in
 * nautical miles when the settings range unit is "nm" and metric otherwise.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.alvenex.aismap.R;
import com.alvenex.aismap.utils.RangeMath;
import com.alvenex.aismap.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Solid dock widget showing up to {@link #MAX_ROWS} danger targets.
 */
public class DangerTargetsDockWidget extends BaseDockWidget {

    /**
     * Cap applied in setEntries; entries beyond it are dropped, not kept for later.
     */
    private static final int MAX_ROWS = 5;

    private static final int ACCENT_COLOR = 0xFFFFA000;
    private static final int BACKGROUND_COLOR = 0xD92A1A1A;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int LABEL_COLOR = 0xFFE0B0B0;

    private static final int DEFAULT_DOCK_HEIGHT_DP_DANGER = 72;

    /**
     * Shared by setEntries, the measure path and both draw paths. Every compound read or write
     * holds its monitor through synchronized (entries), so size and contents are seen together.
     */
    private final List<DangerEntry> entries = Collections.synchronizedList(new ArrayList<>());

    private Paint backgroundPaint;
    private Paint titlePaint;
    private Paint labelPaint;
    private Paint textPaint;
    private Paint accentPaint;
    private Paint dividerPaint;

    /**
     * Read on each dock and circle draw to choose nautical-mile or metric distance text.
     */
    private SettingsManager settingsManager;

    public DangerTargetsDockWidget(Context context) {
        super(context);
        init();
    }

    public DangerTargetsDockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected int getDefaultDockHeightDp() {
        return DEFAULT_DOCK_HEIGHT_DP_DANGER;
    }

    @Override
    protected boolean getDefaultDockTop() {
        return false;
    }

    /**
     * Follows the same vertical layout onDrawDock uses: top padding, title line, a gap, then one
     * row of text size plus dp(6) per entry, or one label line when empty, then bottom padding,
     * never below dp(52). With the init sizes and three rows that is 4 + 11 + 6 + 3 × 18 + 8 = 83
     * dp; an empty list gives 39 dp, which is raised to 52 dp.
     */
    @Override
    protected int measureDockContentHeightPx(int widthPx) {
        final int rows;
        synchronized (entries) {
            rows = entries.size();
        }

        // When a paint field is still null these fall back to the same sizes init assigns, so the
        // result matches the initialized layout.
        final float tp = (titlePaint != null) ? titlePaint.getTextSize() : dp(11);
        final float ltp = (labelPaint != null) ? labelPaint.getTextSize() : dp(10);
        final float tpx = (textPaint != null) ? textPaint.getTextSize() : dp(12);

        final float padTop = dp(4);
        final float gapTitleToContent = dp(6);
        final float padBottom = dp(8);
        final float rowH = tpx + dp(6);

        float h;
        if (rows <= 0) {
            h = padTop + tp + gapTitleToContent + ltp + padBottom;
        } else {
            h = padTop + tp + gapTitleToContent + rows * rowH + padBottom;
        }
        h = Math.max(dp(52), h);
        return (int) Math.ceil(h);
    }

    /**
     * Builds every paint once; the draw methods copy the divider and accent paints before changing
     * them, so these stay unchanged between draws.
     */
    private void init() {
        settingsManager = new SettingsManager(getContext());

        backgroundPaint = new Paint();
        backgroundPaint.setColor(BACKGROUND_COLOR);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        titlePaint = new Paint();
        titlePaint.setColor(ACCENT_COLOR);
        titlePaint.setTextSize(dp(11));
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setLetterSpacing(0.08f);
        titlePaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setTextSize(dp(10));
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setLetterSpacing(0.04f);
        labelPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(dp(12));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        accentPaint = new Paint();
        accentPaint.setColor(ACCENT_COLOR);
        accentPaint.setTextSize(dp(12));
        accentPaint.setTypeface(Typeface.DEFAULT_BOLD);
        accentPaint.setAntiAlias(true);

        dividerPaint = new Paint();
        dividerPaint.setColor(0x33FFFFFF);
        dividerPaint.setStrokeWidth(dp(1));
        dividerPaint.setAntiAlias(true);

        // The view background stays transparent because onDrawDock and onDrawCircle paint their
        // own background shapes.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Up to {@link #MAX_ROWS} rows, in the given order; null entries are skipped.
     */
    public void setEntries(List<DangerEntry> newEntries) {
        // Counts before and after are captured inside the lock, so the layout decision below
        // compares a consistent pair.
        final int prevEntryCount;
        final int newEntryCount;
        synchronized (entries) {
            prevEntryCount = entries.size();
            entries.clear();
            if (newEntries != null) {
                for (DangerEntry e : newEntries) {
                    if (e == null) {
                        continue;
                    }
                    entries.add(e);
                    // The check follows the add, so input longer than the cap ends at exactly
                    // MAX_ROWS; seven entries with one null yield the first five non-null ones.
                    if (entries.size() >= MAX_ROWS) {
                        break;
                    }
                }
            }
            newEntryCount = entries.size();
        }

        // Recompute widget height when row count changes.
        if (prevEntryCount != newEntryCount) {
            requestLayout();
        }

        // A redraw is always requested, since row contents may change even when the count does
        // not.
        invalidate();
    }

    @Override
    protected void onDrawDock(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        canvas.drawRect(0, 0, width, height, backgroundPaint);

        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float right = width - getPaddingRight();
        final float bottom = height - getPaddingBottom();
        if (right - left <= 0 || bottom - top <= 0) {
            return;
        }

        // Copies dividerPaint so the accent colour and 2 dp stroke do not leak into the shared
        // paint. The edge goes dp(1) inside the bottom when isDockTop() is true, and inside the
        // top otherwise.
        Paint edgePaint = new Paint(dividerPaint);
        edgePaint.setColor(ACCENT_COLOR);
        edgePaint.setStrokeWidth(dp(2));
        if (isDockTop()) {
            canvas.drawLine(left, bottom - dp(1), right, bottom - dp(1), edgePaint);
        } else {
            canvas.drawLine(left, top + dp(1), right, top + dp(1), edgePaint);
        }

        final float padX = dp(12);
        final float innerLeft = left + padX;
        final float innerRight = right - padX;

        // Copying under the lock lets the rest of the draw iterate without holding it while
        // setEntries runs on another thread.
        final List<DangerEntry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }

        final float titleBaseline = top + dp(4) + titlePaint.getTextSize();
        String title = getResources().getString(R.string.danger_widget_title);
        if (!snapshot.isEmpty()) {
            // The count suffix appears only when there are rows; an empty list shows the bare
            // title and the empty message below it.
            title = title + "  ·  " + snapshot.size();
        }
        canvas.drawText(title, innerLeft, titleBaseline, titlePaint);

        final String cpaNa = getResources().getString(R.string.cpa_na);

        if (snapshot.isEmpty()) {
            final float baseline = titleBaseline + labelPaint.getTextSize() + dp(4);
            canvas.drawText(getResources().getString(R.string.danger_widget_empty), innerLeft, baseline, labelPaint);
            return;
        }

        // Column widths (rough), measured from worst-case sample strings.
        final float cpaMaxWidth = accentPaint.measureText("9.99 nm +99 мин");
        final float distMaxWidth = textPaint.measureText("999.99 nm");
        final float angMaxWidth = textPaint.measureText("000°");

        // Columns are laid out right to left from innerRight. Each right edge sits left of the
        // previous one by that column's sample width plus dp(6), and the name gets whatever width
        // remains.
        final float colCpaRight = innerRight;
        final float colDistanceRight = colCpaRight - cpaMaxWidth - dp(6);
        final float colBearingRight = colDistanceRight - distMaxWidth - dp(6);
        final float colNameRight = colBearingRight - angMaxWidth - dp(6);
        // Nautical miles unless a settings manager exists and reports a range unit other than
        // "nm".
        final boolean useNm = settingsManager == null || "nm".equals(settingsManager.getRangeUnit());

        float rowH = textPaint.getTextSize() + dp(6);
        // First baseline sits dp(6) below the title plus one text height, matching the gap and row
        // height measureDockContentHeightPx assumes.
        final float startY = titleBaseline + dp(6) + textPaint.getTextSize();
        float y = startY;
        for (DangerEntry e : snapshot) {
            // Rows whose baseline would pass dp(2) above the bottom are not drawn, so a view
            // shorter than its measured height drops its last rows.
            if (y > bottom - dp(2)) {
                break;
            }

            String name = (e.name != null && !e.name.isEmpty()) ? e.name : "—";
            // %03.0f pads to three digits, so 7.4 becomes 007°.
            String brg = String.format(Locale.US, "%03.0f°", e.bearingDeg);
            String dist = formatDistance(e.distanceMeters, useNm);
            String cpaStr = cpaNa;
            // CPA text is built only when cpaValid, so the NaN values set by the three-argument
            // DangerEntry constructor are never formatted.
            if (e.cpaValid) {
                cpaStr = RangeMath.formatCpaDistance(e.cpaMeters, useNm, Locale.US)
                        + " " + RangeMath.formatTcpa(e.tcpaMinutes, Locale.US);
            }

            // If the columns leave no positive width, ellipsize returns the name unchanged rather
            // than cutting it.
            float maxNameWidth = (colNameRight - innerLeft) - dp(4);
            name = ellipsize(name, textPaint, maxNameWidth);

            canvas.drawText(name, innerLeft, y, textPaint);
            // Bearing, distance and CPA are right-aligned by subtracting each measured width from
            // the column's right edge.
            float w = textPaint.measureText(brg);
            canvas.drawText(brg, colBearingRight - w, y, textPaint);
            float w2 = textPaint.measureText(dist);
            canvas.drawText(dist, colDistanceRight - w2, y, textPaint);
            float w3 = accentPaint.measureText(cpaStr);
            canvas.drawText(cpaStr, colCpaRight - w3, y, accentPaint);

            y += rowH;
        }
    }

    /**
     * Draws a filled disk inset by dp(4) with an accent ring, then the entry count in large text
     * with its baseline at cy. The title sits dp(28) above, and the first entry's bearing,
     * distance and CPA sit dp(20) below.
     */
    @Override
    protected void onDrawCircle(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        final int cx = width / 2;
        final int cy = height / 2;
        final int radius = Math.min(width, height) / 2 - (int) dp(4);

        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        Paint borderPaint = new Paint();
        borderPaint.setColor(ACCENT_COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(2));
        borderPaint.setAntiAlias(true);
        canvas.drawCircle(cx, cy, radius, borderPaint);

        final int count;
        final DangerEntry first;
        // Count and first entry are read under one lock so they describe the same list.
        synchronized (entries) {
            count = entries.size();
            first = entries.isEmpty() ? null : entries.get(0);
        }

        final boolean useNm = settingsManager == null || "nm".equals(settingsManager.getRangeUnit());

        Paint bigPaint = new Paint(accentPaint);
        bigPaint.setTextSize(dp(28));
        Paint smallPaint = new Paint(textPaint);
        smallPaint.setTextSize(dp(11));

        String num = String.valueOf(count);
        android.graphics.Rect bounds = new android.graphics.Rect();
        bigPaint.getTextBounds(num, 0, num.length(), bounds);
        // Subtracting bounds.left as well as half the bounds width centres the visible glyphs
        // rather than the advance width.
        canvas.drawText(num, cx - bounds.width() / 2f - bounds.left, cy, bigPaint);

        String hint = getResources().getString(R.string.danger_widget_title);
        bounds = new android.graphics.Rect();
        smallPaint.getTextBounds(hint, 0, hint.length(), bounds);
        canvas.drawText(hint, cx - bounds.width() / 2f - bounds.left, cy - dp(28), smallPaint);

        if (first != null) {
            String cpaPart;
            if (first.cpaValid) {
                // Wraps the stored CPA fields in a RangeMath.CpaResult marked valid so the short
                // CPA/TCPA form can be produced.
                cpaPart = RangeMath.formatCpaTcpaShort(
                        new RangeMath.CpaResult(true, first.cpaMeters, first.tcpaMinutes),
                        useNm,
                        getResources().getString(R.string.cpa_na),
                        Locale.US);
            } else {
                cpaPart = getResources().getString(R.string.cpa_na);
            }
            String line = String.format(Locale.US, "%03.0f°  %s  %s", first.bearingDeg,
                    formatDistance(first.distanceMeters, useNm), cpaPart);
            bounds = new android.graphics.Rect();
            smallPaint.getTextBounds(line, 0, line.length(), bounds);
            canvas.drawText(line, cx - bounds.width() / 2f - bounds.left, cy + dp(20), smallPaint);
        }
    }

    /**
     * Gives two decimals of nautical miles when useNm is true. Otherwise it gives kilometres from
     * 1000 m up and whole metres below, so 1500 gives 1.50 km. 999.6 gives 1000 m, because the km
     * test uses the unrounded value.
     */
    private static String formatDistance(double meters, boolean useNm) {
        if (useNm) {
            return String.format(Locale.US, "%.2f nm", meters / RangeMath.METERS_PER_NM);
        }
        if (meters >= 1000.0) {
            return String.format(Locale.US, "%.2f km", meters / 1000.0);
        }
        return String.format(Locale.US, "%.0f m", meters);
    }

    /**
     * Shortens text to fit maxWidth by trimming one character at a time from the end and appending
     * an ellipsis, trying the longest candidate first and measuring each one again. Null becomes
     * empty, and a non-positive limit returns the text unchanged. If even one character plus the
     * ellipsis is too wide, only the ellipsis is returned.
     */
    private static String ellipsize(String text, Paint paint, float maxWidth) {
        if (text == null) {
            return "";
        }
        if (maxWidth <= 0) {
            return text;
        }
        float w = paint.measureText(text);
        if (w <= maxWidth) {
            return text;
        }
        final String ell = "\u2026";
        int len = text.length();
        while (len > 0) {
            String candidate = text.substring(0, len) + ell;
            if (paint.measureText(candidate) <= maxWidth) {
                return candidate;
            }
            len--;
        }
        return ell;
    }

    /**
     * Immutable row data; cpaMeters and tcpaMinutes are only read when cpaValid is true.
     */
    public static final class DangerEntry {
        public final String name;
        public final double bearingDeg;
        public final double distanceMeters;
        public final boolean cpaValid;
        public final double cpaMeters;
        public final double tcpaMinutes;

        /**
         * Entry without CPA data: cpaValid is false and both CPA fields are NaN.
         */
        public DangerEntry(String name, double bearingDeg, double distanceMeters) {
            this(name, bearingDeg, distanceMeters, false, Double.NaN, Double.NaN);
        }

        public DangerEntry(
                String name,
                double bearingDeg,
                double distanceMeters,
                boolean cpaValid,
                double cpaMeters,
                double tcpaMinutes) {
            this.name = name;
            this.bearingDeg = bearingDeg;
            this.distanceMeters = distanceMeters;
            this.cpaValid = cpaValid;
            this.cpaMeters = cpaMeters;
            this.tcpaMinutes = tcpaMinutes;
        }
    }
}
