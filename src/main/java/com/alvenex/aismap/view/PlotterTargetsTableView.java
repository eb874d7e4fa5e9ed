/*
 * Renders a compact text table of up to eight target rows: a title, column headers for name,
 * bearing, range and CPA, a divider, then one line per row, or a placeholder text when there are
 * none. setRowsFromCoordinatorEntries turns danger entries into immutable Row values, swaps them
 * into a lock-guarded list and requests a redraw. onDraw copies that list under the same lock and
 * lays it out top to bottom. Distances follow the range unit read from SettingsManager on every
 * draw.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alvenex.aismap.R;
import com.alvenex.aismap.controllers.AppCoordinator;
import com.alvenex.aismap.utils.RangeMath;
import com.alvenex.aismap.utils.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Таблица ключевых целей плоттера.
 * Показывает до 8 строк: название, пеленг, дистанцию, CPA.
 *
 * Использование:
 * <pre>
 * plotterTargetsTableView.setRowsFromCoordinatorEntries(dangerEntries);
 * </pre>
 */
public class PlotterTargetsTableView extends View {

    /**
     * Caps the rows kept by setRowsFromCoordinatorEntries; onDraw may still show fewer when the
     * view is too short.
     */
    private static final int MAX_ROWS = 8;

    private final Paint titlePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rowPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String title;
    private String emptyText;

    private SettingsManager settingsManager;

    /**
     * Written by setRowsFromCoordinatorEntries and read by onDraw, and both hold the list's own
     * monitor so the clear-and-refill is seen as one step.
     */
    private final List<Row> rows = Collections.synchronizedList(new ArrayList<>());

    /**
     * Immutable values for one target line; when cpaValid is false the CPA column shows the
     * not-available string instead of cpaMeters.
     */
    public static final class Row {
        public final String name;
        public final double bearingDeg;
        public final double distanceMeters;
        /** Рассчитано ли CPA. */
        public final boolean cpaValid;
        /** Дистанция кратчайшего сближения, м. */
        public final double cpaMeters;
        /** Минут до CPA. */
        public final double tcpaMinutes;

        /**
         * Builds a row without CPA data: cpaValid is false and both CPA values are NaN.
         */
        public Row(String name, double bearingDeg, double distanceMeters) {
            this(name, bearingDeg, distanceMeters, false, Double.NaN, Double.NaN);
        }

        public Row(String name, double bearingDeg, double distanceMeters, boolean cpaValid,
                   double cpaMeters, double tcpaMinutes) {
            this.name = name;
            this.bearingDeg = bearingDeg;
            this.distanceMeters = distanceMeters;
            this.cpaValid = cpaValid;
            this.cpaMeters = cpaMeters;
            this.tcpaMinutes = tcpaMinutes;
        }
    }

    public PlotterTargetsTableView(Context context) {
        super(context);
        init();
    }

    public PlotterTargetsTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        settingsManager = new SettingsManager(getContext());
        title = getContext().getString(R.string.radar_plotter_table_title);
        emptyText = getContext().getString(R.string.radar_plotter_table_empty);

        int textSecondary = ContextCompat.getColor(getContext(), R.color.plotter_text_label);
        int textPrimary   = ContextCompat.getColor(getContext(), R.color.plotter_text_primary);
        int textAccent    = ContextCompat.getColor(getContext(), R.color.plotter_text_accent);

        titlePaint.setColor(textAccent);
        titlePaint.setTextSize(dp(10f));
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setLetterSpacing(0.06f);

        headerPaint.setColor(textSecondary);
        headerPaint.setTextSize(dp(9f));

        rowPaint.setColor(textPrimary);
        rowPaint.setTextSize(dp(10f));
        rowPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // set copies every attribute of rowPaint, so the colour has to be changed afterwards;
        // accent text keeps the row size and bold face.
        accentPaint.set(rowPaint);
        accentPaint.setColor(textAccent);

        emptyPaint.setColor(textSecondary);
        emptyPaint.setTextSize(dp(10f));

        dividerPaint.setColor(0x33FFFFFF);
        dividerPaint.setStrokeWidth(dp(1f));
    }

    /** Обновить таблицу из снэпшота координатора (до 8 строк). */
    public void setRowsFromCoordinatorEntries(List<AppCoordinator.DangerEntry> entries) {
        // Rows are built outside the lock, so the shared list is held only for the swap below.
        List<Row> next = new ArrayList<>();
        if (entries != null) {
            for (AppCoordinator.DangerEntry e : entries) {
                // Null entries and entries without a vessel are skipped and do not count toward
                // the eight-row limit.
                if (e == null || e.vessel == null) continue;
                String n = e.vessel.getVesselName();
                // A null or blank name falls back to the MMSI, and to a dash when that is null
                // too.
                if (n == null || n.trim().isEmpty()) {
                    n = e.vessel.getMmsi() != null ? e.vessel.getMmsi() : "—";
                }
                next.add(new Row(n, e.bearingDegrees, e.distanceMeters,
                        e.cpaValid, e.cpaMeters, e.tcpaMinutes));
                // Checked after adding, so the loop stops once the eighth row is in.
                if (next.size() >= MAX_ROWS) break;
            }
        }
        // clear and addAll run under one lock so the copy in onDraw never sees a half-filled list.
        synchronized (rows) {
            rows.clear();
            rows.addAll(next);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float pad = dp(8f);
        // Baselines advance by fixed dp steps: header 14 dp below the title, divider 6 dp lower,
        // first row 10 dp further, then 14 dp per row.
        float y = pad + dp(12f);

        canvas.drawText(title, pad, y, titlePaint);
        y += dp(14f);

        // Re-read on every draw, so a unit change in settings shows on the next redraw; any value
        // other than "nm" gives metric distances.
        boolean nm = settingsManager != null && "nm".equals(settingsManager.getRangeUnit());
        String cpaNa = getContext().getString(R.string.radar_plotter_cpa_na);

        // Заголовок колонок
        float colName = pad;
        // Columns start at fixed fractions of the width; in a 400 px wide view they sit at 208,
        // 272 and 336 px.
        float colBrg  = w * 0.52f;
        float colRng  = w * 0.68f;
        float colCpa  = w * 0.84f;

        canvas.drawText(getContext().getString(R.string.radar_plotter_col_name), colName, y, headerPaint);
        canvas.drawText(getContext().getString(R.string.radar_plotter_col_brg),  colBrg,  y, headerPaint);
        canvas.drawText(getContext().getString(R.string.radar_plotter_col_rng),  colRng,  y, headerPaint);
        canvas.drawText(getContext().getString(R.string.radar_plotter_col_cpa),  colCpa,  y, headerPaint);

        y += dp(6f);
        canvas.drawLine(pad, y, w - pad, y, dividerPaint);
        y += dp(10f);

        List<Row> snapshot;
        synchronized (rows) {
            // Drawing works on a private copy so the lock is not held while text is measured and
            // drawn.
            snapshot = new ArrayList<>(rows);
        }

        if (snapshot.isEmpty()) {
            canvas.drawText(emptyText, pad, y, emptyPaint);
            return;
        }

        float rowH = dp(14f);
        // Names get the space up to the bearing column less a 4 dp gap; at density 2 and width 400
        // that is 208 − 16 − 8 = 184 px.
        float nameMax = (colBrg - colName) - dp(4f);

        for (Row r : snapshot) {
            String nameSafe = ellipsize(r.name, rowPaint, nameMax);
            canvas.drawText(nameSafe, colName, y, rowPaint);
            // Zero-padded to three digits with no decimals, so 7.4 becomes "007°".
            canvas.drawText(String.format(Locale.US, "%03.0f°", r.bearingDeg), colBrg, y, rowPaint);
            canvas.drawText(formatDistance(r.distanceMeters, nm), colRng, y, rowPaint);
            String cpaStr = r.cpaValid
                    ? RangeMath.formatCpaDistance(r.cpaMeters, nm, Locale.US)
                    : cpaNa;
            canvas.drawText(cpaStr, colCpa, y, accentPaint);

            y += rowH;
            // Stops before a row whose baseline would fall below the bottom padding; the first row
            // is drawn regardless.
            if (y > h - pad) break;
        }
    }

    /**
     * Returns a bare number without a unit: nautical miles to two decimals, otherwise kilometres
     * to one decimal from 1000 m up and whole metres below, so 1500 gives "1.5" and 850 gives
     * "850".
     */
    private static String formatDistance(double meters, boolean nauticalMiles) {
        if (nauticalMiles) {
            return String.format(Locale.US, "%.2f", meters / RangeMath.METERS_PER_NM);
        }
        if (meters >= 1000.0) {
            return String.format(Locale.US, "%.1f", meters / 1000.0);
        }
        return String.format(Locale.US, "%.0f", meters);
    }

    /**
     * Drops one character at a time from the end until the text plus an ellipsis fits maxWidth;
     * null gives an empty string, a non-positive width returns the text unchanged, and if no
     * prefix fits only the ellipsis is returned.
     */
    private static String ellipsize(String text, Paint paint, float maxWidth) {
        if (text == null) return "";
        if (maxWidth <= 0f) return text;
        if (paint.measureText(text) <= maxWidth) return text;
        String ellipsis = "…";
        int end = text.length();
        while (end > 0) {
            String candidate = text.substring(0, end) + ellipsis;
            if (paint.measureText(candidate) <= maxWidth) {
                return text.substring(0, end) + ellipsis;
            }
            end--;
        }
        return ellipsis;
    }

    /**
     * Converts dp to pixels with the display density, so 10 dp is 20 px at density 2.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }
}
