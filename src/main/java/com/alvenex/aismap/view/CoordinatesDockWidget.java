/*
 * Turns the latest Vessel into cached display strings and draws them either as a rectangular dock
 * panel or as a round badge, through hooks that BaseDockWidget calls. updateVessel stores the
 * vessel, rebuilds the position, speed over ground, course and accuracy strings, then invalidates.
 * Both draw methods read those strings and take each value's colour from the get*Paint methods.
 * The paints are built once in init and shared; onDrawCircle shrinks their text sizes while it
 * draws and resets them at its end. measureDockContentHeightPx repeats the line spacing that
 * onDrawDock uses, so the panel height fits its two rows.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.alvenex.aismap.R;
import com.alvenex.aismap.models.Vessel;

import java.util.Locale;

/**
 * Виджет координат и скорости.
 */
public class CoordinatesDockWidget extends BaseDockWidget {

    private static final String TAG = "CoordinatesDockWidget";

    /**
     * Last vessel passed to updateVessel; null makes every value read "--" and every paint getter
     * pick the error colour.
     */
    private Vessel vessel;
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint labelPaint;
    private Paint accentPaint;
    private Paint warningPaint;
    private Paint errorPaint;
    private Paint dividerPaint;

    /**
     * Cached texts, rebuilt only by updateDisplayText, so drawing does no formatting; "--" until
     * the first update.
     */
    private String coordinatesText = "--";
    private String sogText = "--";
    private String cogText = "--";
    private String accuracyText = "--";

    /**
     * ARGB colours; the background's alpha byte below 0xFF makes the panel partly see-through over
     * the map.
     */
    private static final int BACKGROUND_COLOR = 0xD91A1F24;
    private static final int TEXT_COLOR       = 0xFFFFFFFF;
    private static final int LABEL_COLOR      = 0xFF9AA4B2;
    private static final int ACCENT_COLOR     = 0xFF4CAF50;
    private static final int WARNING_COLOR    = 0xFFFF9800;
    private static final int ERROR_COLOR      = 0xFFF44336;

    public CoordinatesDockWidget(Context context) {
        super(context);
        init();
    }

    public CoordinatesDockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected boolean getDefaultDockTop() {
        return false;
    }

    @Override
    protected int getDefaultDockHeightDp() {
        return 88;
    }

    @Override
    protected int measureDockContentHeightPx(int widthPx) {
        // Each size falls back to the value init sets, so the result holds even if this runs
        // before init has created the paints. At a density of 1 the sum is 8 + 12.1 + 18.4 + 10 +
        // 12.1 + 18.4 + 8, about 87 px before rounding up.
        float tPos = labelPaint != null ? labelPaint.getTextSize() : dp(11);
        float vPos = textPaint != null ? textPaint.getTextSize() : dp(16);
        float tSog = labelPaint != null ? labelPaint.getTextSize() : dp(11);
        float vSog = textPaint != null ? textPaint.getTextSize() : dp(16);
        float padTop = dp(8);
        float padBot = dp(8);
        float gap = dp(10);
        float h = padTop + tPos * 1.1f + vPos * 1.15f + gap + tSog * 1.1f + vSog * 1.15f + padBot;
        return (int) Math.ceil(h);
    }

    /**
     * Labels use 11dp regular text and values 16dp bold; the accent, warning and error paints
     * differ only in colour. The transparent view background leaves only the drawn rectangle or
     * circle visible.
     */
    private void init() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(BACKGROUND_COLOR);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setTextSize(dp(11));
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setAntiAlias(true);
        labelPaint.setLetterSpacing(0.08f);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(dp(16));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setAntiAlias(true);

        accentPaint = new Paint();
        accentPaint.setColor(ACCENT_COLOR);
        accentPaint.setTextSize(dp(16));
        accentPaint.setTypeface(Typeface.DEFAULT_BOLD);
        accentPaint.setAntiAlias(true);

        warningPaint = new Paint();
        warningPaint.setColor(WARNING_COLOR);
        warningPaint.setTextSize(dp(16));
        warningPaint.setTypeface(Typeface.DEFAULT_BOLD);
        warningPaint.setAntiAlias(true);

        errorPaint = new Paint();
        errorPaint.setColor(ERROR_COLOR);
        errorPaint.setTextSize(dp(16));
        errorPaint.setTypeface(Typeface.DEFAULT_BOLD);
        errorPaint.setAntiAlias(true);

        dividerPaint = new Paint();
        dividerPaint.setColor(0x33FFFFFF);
        dividerPaint.setStrokeWidth(dp(1));
        dividerPaint.setAntiAlias(true);

        setBackgroundColor(Color.TRANSPARENT);
    }

    public void updateVessel(Vessel vessel) {
        Log.d(TAG, "updateVessel called with vessel: " + (vessel != null ? "not null" : "null"));
        if (vessel != null) {
            Log.d(TAG, "Vessel data: lat=" + vessel.getLatitude() + ", lon=" + vessel.getLongitude()
                    + ", speed=" + vessel.getSpeed() + ", course=" + vessel.getCourse());
        }

        // The strings are rebuilt before invalidate so the redraw it requests shows the new data.
        this.vessel = vessel;
        updateDisplayText();
        invalidate();
    }

    private void updateDisplayText() {
        if (vessel == null) {
            coordinatesText = "--";
            sogText = "--";
            cogText = "--";
            accuracyText = "--";
            return;
        }

        // Only both coordinates being exactly 0.0 counts as having no fix here.
        if (vessel.getLatitude() == 0.0 && vessel.getLongitude() == 0.0) {
            coordinatesText = getResources().getString(R.string.coords_value_no_fix);
        } else {
            coordinatesText = formatLatLon(vessel.getLatitude(), vessel.getLongitude());
        }

        // Speeds of 0.05 kn or less show a fixed "0.0 kn"; for example 0.04 never reaches the
        // formatter.
        if (vessel.getSpeed() > 0.05) {
            sogText = String.format(Locale.US, "%.1f kn", vessel.getSpeed());
        } else {
            sogText = "0.0 kn";
        }

        // A course of 0.0 while stationary shows the placeholder, since it cannot be told apart
        // from no course.
        if (vessel.getCourse() > 0.0 || vessel.getSpeed() > 0.05) {
            cogText = String.format(Locale.US, "%.0f°", vessel.getCourse());
        } else {
            cogText = "---°";
        }

        float accuracy = vessel.getAccuracy();
        // Zero or negative accuracy means unknown and shows "--".
        if (accuracy > 0) {
            accuracyText = String.format(Locale.US, "±%.1f m", accuracy);
        } else {
            accuracyText = "--";
        }
    }

    /**
     * Формат: «DD°MM.MMM'H  DDD°MM.MMM'H» (градусы, минуты с точностью до 0.001').
     */
    private String formatLatLon(double latitude, double longitude) {
        // Zero counts as north or east.
        char latDir = latitude >= 0 ? 'N' : 'S';
        char lonDir = longitude >= 0 ? 'E' : 'W';

        double latAbs = Math.abs(latitude);
        double lonAbs = Math.abs(longitude);

        int latDeg = (int) latAbs;
        int lonDeg = (int) lonAbs;
        // Minutes are rounded to thousandths; the fraction can round up to a full 60, e.g.
        // 12.9999999 gives 59999.994, rounded to 60000, so 60.000 minutes, which the carry below
        // turns into 13° 00.000'.
        double latMinutes = Math.round((latAbs - latDeg) * 60000.0) / 1000.0;
        double lonMinutes = Math.round((lonAbs - lonDeg) * 60000.0) / 1000.0;
        if (latMinutes >= 60.0) {
            latDeg++;
            latMinutes -= 60.0;
        }
        if (lonMinutes >= 60.0) {
            lonDeg++;
            lonMinutes -= 60.0;
        }

        // Fixed widths keep the columns steady: 59.5, -30.25 gives "59°30.000'N  030°15.000'W".
        // The two-space gap is what onDrawCircle splits on to put latitude and longitude on
        // separate lines.
        return String.format(Locale.US, "%02d°%06.3f'%c  %03d°%06.3f'%c",
                latDeg, latMinutes, latDir,
                lonDeg, lonMinutes, lonDir);
    }

    @Override
    protected void onDrawDock(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Nothing is drawn before the view has a size.
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "Invalid dimensions: width=" + width + ", height=" + height);
            return;
        }

        canvas.drawRect(0, 0, width, height, backgroundPaint);

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = width - getPaddingRight();
        float bottom = height - getPaddingBottom();
        float cw = Math.max(0f, right - left);
        float ch = Math.max(0f, bottom - top);
        if (cw <= 0 || ch <= 0) {
            return;
        }

        // A divider goes along the top edge only when the widget is not docked at the top.
        if (!isDockTop()) {
            canvas.drawLine(left, top, right, top, dividerPaint);
        }

        float padX = dp(16);
        float dx = left + padX;
        float rx = right - padX;
        // drawText takes a baseline, so each y is advanced by the line's height before drawing,
        // and the label height puts the first baseline below the top inset.
        float y0 = top + dp(8);
        float yBot = bottom - dp(8);

        Paint tPos = getCoordinatesPaint();
        float label1 = labelPaint.getTextSize() * 1.1f;
        float v1 = tPos.getTextSize() * 1.15f;
        float y = y0 + label1;

        Resources r = getResources();

        canvas.drawText(r.getString(R.string.coords_label_position), dx, y, labelPaint);
        y += v1;
        canvas.drawText(coordinatesText, dx, y, tPos);

        float row2Top = y + dp(10);
        // The second row splits the inner width into three equal columns for SOG, COG and
        // accuracy.
        float wCol = (rx - dx) / 3f;

        float yl = row2Top + label1;
        float yv = yl + v1;
        canvas.drawText(r.getString(R.string.coords_label_sog), dx, yl, labelPaint);
        canvas.drawText(sogText, dx, yv, getSOGPaint());

        float x2 = dx + wCol;
        canvas.drawText(r.getString(R.string.coords_label_cog), x2, yl, labelPaint);
        canvas.drawText(cogText, x2, yv, getCOGPaint());

        float x3 = dx + 2 * wCol;
        canvas.drawText(r.getString(R.string.coords_label_acc), x3, yl, labelPaint);
        canvas.drawText(accuracyText, x3, yv, getAccuracyPaint());
    }

    @Override
    protected void onDrawCircle(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int cx = width / 2;
        int cy = height / 2;
        // The 4dp inset keeps the 2dp border stroke inside the view bounds.
        int radius = Math.min(width, height) / 2 - (int) dp(4);

        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        Paint border = new Paint();
        border.setColor(ACCENT_COLOR);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(dp(2));
        border.setAntiAlias(true);
        canvas.drawCircle(cx, cy, radius, border);

        // tPos and labelPaint are the shared paints, so their sizes are changed in place here and
        // reset at the end of the method.
        Paint tPos = getCoordinatesPaint();
        float smallTs = dp(9);
        float posTs = dp(11);
        float statTs = dp(13);
        labelPaint.setTextSize(smallTs);
        tPos.setTextSize(posTs);
        Paint tSOG = new Paint(getSOGPaint());
        Paint tCOG = new Paint(getCOGPaint());
        // The getters can return the same Paint object, so each one is copied before its size
        // is set, and every value keeps its own size.
        Paint tAcc = new Paint(getAccuracyPaint());
        tSOG.setTextSize(statTs);
        tCOG.setTextSize(statTs);
        tAcc.setTextSize(posTs);

        // Text without a double space, such as "--", gives a single line and an empty second line.
        String[] parts = coordinatesText.split("  ", 2);
        String line1 = parts.length > 0 ? parts[0] : coordinatesText;
        String line2 = parts.length > 1 ? parts[1] : "";

        float gap = dp(2);
        // Estimated total height of all rows, used to centre the block vertically around cy.
        float contentH = smallTs + posTs + gap + posTs + gap + dp(6) + smallTs + statTs + gap + dp(4) + smallTs
                + posTs;
        float y = cy - contentH / 2f + smallTs;

        drawCentered(canvas, getResources().getString(R.string.coords_label_position), cx, y, labelPaint);
        y += posTs + gap;
        drawCentered(canvas, line1, cx, y, tPos);
        if (!line2.isEmpty()) {
            y += posTs + gap;
            drawCentered(canvas, line2, cx, y, tPos);
            y += posTs + gap;
        } else {
            y += posTs + gap;
        }
        y += dp(4);

        // SOG and COG are centred at 0.45 of the radius either side of the centre.
        float colW = radius * 0.9f;
        float leftX = cx - colW / 2f;
        float rightX = cx + colW / 2f;
        drawCentered(canvas, getResources().getString(R.string.coords_label_sog), leftX, y, labelPaint);
        drawCentered(canvas, getResources().getString(R.string.coords_label_cog), rightX, y, labelPaint);
        y += statTs + gap;
        drawCentered(canvas, sogText, leftX, y, tSOG);
        drawCentered(canvas, cogText, rightX, y, tCOG);
        y += dp(6);
        drawCentered(canvas, getResources().getString(R.string.coords_label_acc), cx, y, labelPaint);
        y += posTs + gap;
        drawCentered(canvas, accuracyText, cx, y, tAcc);

        // These resets must match the sizes in init, or the dock layout and the height measure
        // would use the circle sizes.
        labelPaint.setTextSize(dp(11));
        textPaint.setTextSize(dp(16));
        accentPaint.setTextSize(dp(16));
        warningPaint.setTextSize(dp(16));
        errorPaint.setTextSize(dp(16));
    }

    private void drawCentered(Canvas canvas, String text, float cx, float y, Paint p) {
        if (text == null) {
            return;
        }
        // Subtracting bounds.left removes the glyphs' side bearing, so the ink and not the advance
        // box is centred on cx.
        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, cx - bounds.width() / 2f - bounds.left, y, p);
    }

    private Paint getCoordinatesPaint() {
        // Unlike updateDisplayText, either coordinate being exactly 0.0 selects the error colour.
        // With a known accuracy, up to 5 m is green, up to 20 m is orange, and beyond that is red;
        // e.g. 12 m is orange. Unknown accuracy keeps plain white.
        if (vessel == null || vessel.getLatitude() == 0.0 || vessel.getLongitude() == 0.0) {
            return errorPaint;
        }
        if (vessel.getAccuracy() > 0) {
            if (vessel.getAccuracy() <= 5.0) {
                return accentPaint;
            } else if (vessel.getAccuracy() <= 20.0) {
                return warningPaint;
            } else {
                return errorPaint;
            }
        }
        return textPaint;
    }

    private Paint getSOGPaint() {
        // Any positive speed is green, even one shown as "0.0 kn".
        if (vessel == null || vessel.getSpeed() <= 0.0) {
            return errorPaint;
        }
        return accentPaint;
    }

    private Paint getCOGPaint() {
        if (vessel == null) {
            return errorPaint;
        }
        // Uses the same test as cogText, so the "---°" placeholder is always drawn in red.
        if (vessel.getCourse() > 0.0 || vessel.getSpeed() > 0.05) {
            return textPaint;
        }
        return errorPaint;
    }

    private Paint getAccuracyPaint() {
        if (vessel == null) {
            return errorPaint;
        }
        float accuracy = vessel.getAccuracy();
        // The bands match getCoordinatesPaint, but unknown accuracy is red here rather than white.
        if (accuracy <= 0.0) {
            return errorPaint;
        }
        if (accuracy <= 5.0) {
            return accentPaint;
        } else if (accuracy <= 20.0) {
            return warningPaint;
        } else {
            return errorPaint;
        }
    }

    public int getDockHeight() {
        // When docked, the widget reports its laid-out height; otherwise a fixed 80dp, which
        // differs from the 88dp default dock height.
        if (isDocked()) {
            return getHeight();
        }
        return (int) dp(80);
    }
}
