/*
 * Draws a compass in one of two modes, chosen through the BaseDockWidget drawing hooks. onDrawDock
 * draws a horizontal strip with heading and magnetic readouts above a sliding tick scale that
 * spans 120 degrees. onDrawCircle draws a dial that rotates so the current heading sits at the
 * top. Both modes share currentAzimuth, which each frame eases toward the targetAzimuth given to
 * setAzimuth, requesting further frames until the gap is within half a degree. Nearby AIS vessels
 * are drawn at their course angle as triangles, sized by distance from ourVessel and coloured by
 * navigational status.
 */
package com.alvenex.aismap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.alvenex.aismap.R;
import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.GeoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Compass widget; draws a heading scale when docked or a dial in circle mode, with heading values and vessel triangles.
 */
public class CompassView extends BaseDockWidget {

    private static final String TAG = "CompassView";

    private static final int BACKGROUND_COLOR = 0xD91A1F24;
    private static final int TICK_COLOR = 0xFFD0D4DA;
    private static final int LABEL_COLOR = 0xFF9AA4B2;
    private static final int ACCENT_COLOR = 0xFF4CAF50;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int DIVIDER_COLOR = 0x33FFFFFF;

    /**
     * Vessels at or beyond this distance, in whatever unit GeoUtils.calculateDistance returns,
     * draw at MIN_VESSEL_SIZE; sizes are pixels before each mode's multiplier.
     */
    private static final float MAX_DISPLAY_DISTANCE = 10000f;
    private static final float MAX_VESSEL_SIZE = 30f;
    private static final float MIN_VESSEL_SIZE = 10f;
    /**
     * SMOOTHING_FACTOR is the fraction of the remaining angle applied per frame; AZIMUTH_DRAW_EPS
     * is the gap in degrees below which easing stops.
     */
    private static final float SMOOTHING_FACTOR = 0.15f;
    private static final float AZIMUTH_DRAW_EPS = 0.5f;

    /**
     * Used both as the default dock height and as the measured content height, whatever the width.
     */
    private static final int CONTENT_HEIGHT_DP = 96;

    /**
     * targetAzimuth is written only by setAzimuth; currentAzimuth is the drawn value and is
     * advanced inside the draw methods, so animation depends on redraws happening.
     */
    private float targetAzimuth = 0f;
    private float currentAzimuth = 0f;
    private float magneticCompass = 0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint vesselPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path vesselPath = new Path();
    private final String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Holds the caller's list as given, so later changes the caller makes to it show on the next
     * draw.
     */
    private List<AISVessel> nearbyVessels = new ArrayList<>();
    private Vessel ourVessel;

    private float centerX;
    private float centerY;

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected int getDefaultDockHeightDp() {
        return CONTENT_HEIGHT_DP;
    }

    @Override
    protected int measureDockContentHeightPx(int widthPx) {
        return (int) dp(CONTENT_HEIGHT_DP);
    }

    /**
     * The tick paint starts at 36 raw pixels, but the draw methods overwrite that size before
     * drawing text; the other text sizes are dp-scaled. The zero background colour leaves only the
     * drawn background visible.
     */
    private void init() {
        paint.setColor(TICK_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(36f);

        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setTextSize(dp(11f));
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setLetterSpacing(0.08f);

        valuePaint.setColor(TEXT_COLOR);
        valuePaint.setTextSize(dp(16f));
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);

        accentPaint.setColor(ACCENT_COLOR);
        accentPaint.setTextSize(dp(16f));
        accentPaint.setTypeface(Typeface.DEFAULT_BOLD);

        bgPaint.setColor(BACKGROUND_COLOR);
        bgPaint.setStyle(Paint.Style.FILL);

        dividerPaint.setColor(DIVIDER_COLOR);
        dividerPaint.setStrokeWidth(dp(1f));

        vesselPaint.setStyle(Paint.Style.FILL);
        vesselPaint.setAntiAlias(true);

        setBackgroundColor(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
    }

    /**
     * Returns the signed turn in [-180, 180] degrees; e.g. start 350, target 10 gives 10 - 350 =
     * -340, which becomes +20, turning clockwise across north.
     */
    private float getShortestRotation(float start, float target) {
        start = normalizeAngle(start);
        target = normalizeAngle(target);

        float diff = target - start;
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        return diff;
    }

    /**
     * Maps any finite angle into [0, 360) by whole turns, e.g. -30 becomes 330 and 725 becomes 5.
     */
    private float normalizeAngle(float angle) {
        while (angle < 0) angle += 360;
        while (angle >= 360) angle -= 360;
        return angle;
    }

    @Override
    protected void onDrawDock(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "Invalid dimensions: width=" + width + ", height=" + height);
            return;
        }

        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        float contentLeft = pl;
        float contentTop = pt;
        float contentRight = width - pr;
        float contentBottom = height - pb;
        float contentWidth = Math.max(0f, contentRight - contentLeft);
        float contentHeight = Math.max(0f, contentBottom - contentTop);
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }

        // The background fills the whole view, padding included, while text and the scale stay
        // inside the padded content box.
        canvas.drawRect(0, 0, width, height, bgPaint);

        float autoPadH = dp(10f);
        float headingLabelTop = contentTop + dp(12f);
        float headingValueTop = headingLabelTop + dp(16f);

        labelPaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        accentPaint.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(getResources().getString(R.string.compass_label_heading), contentLeft + autoPadH, headingLabelTop, labelPaint);
        // The heading is truncated, not rounded, so 359.8 shows as 359.
        canvas.drawText((int) currentAzimuth + "°", contentLeft + autoPadH, headingValueTop, accentPaint);

        labelPaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(getResources().getString(R.string.compass_label_mag), contentRight - autoPadH, headingLabelTop, labelPaint);
        canvas.drawText((int) magneticCompass + "°", contentRight - autoPadH, headingValueTop, valuePaint);

        float dividerY = headingValueTop + dp(6f);
        canvas.drawLine(contentLeft + autoPadH, dividerY, contentRight - autoPadH, dividerY, dividerPaint);

        paint.setColor(TICK_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);

        // Ease the shown heading toward the target, at most 3 degrees per frame
        float diff = getShortestRotation(currentAzimuth, targetAzimuth);
        // Example: a 10 degree gap moves 1.5 degrees this frame, while a 40 degree gap would move
        // 6 and is capped at 3. postInvalidateOnAnimation keeps frames coming until the gap falls
        // to 0.5 or less.
        if (Math.abs(diff) > AZIMUTH_DRAW_EPS) {
            final float maxAdjustment = 3f;
            float adjustment = Math.signum(diff) * Math.min(Math.abs(diff * SMOOTHING_FACTOR), maxAdjustment);
            currentAzimuth += adjustment;
            currentAzimuth = normalizeAngle(currentAzimuth);
            postInvalidateOnAnimation();
        }

        // Horizontal midpoint of the padded content; this local shadows the centerX field set in
        // onSizeChanged.
        float centerX = contentLeft + contentWidth / 2f;
        float scaleTop = dividerY + dp(4f);
        float scaleBottom = contentBottom;
        // The 28dp floor keeps ticks legible, but it can push the scale below the content bottom
        // on very short views.
        float scaleHeight = Math.max(dp(28f), scaleBottom - scaleTop);
        float scaleCenterY = scaleTop + scaleHeight * 0.5f;

        final int majorTickStepDegrees = 30;
        final float minorTickScale = 0.09f;
        final float majorTickScale = 0.18f;
        final float degreeLetterOffset = 0.32f;
        final float cardinalLetterOffset = 0.40f;
        final float letterMaxSizeScale = 0.35f;
        final float letterSizeFallbackPx = dp(8f);

        // Plus or minus 60 degrees around the heading maps onto half the content width; e.g.
        // heading 90 and tick 120 give displayAngle 30 and x = centre + 0.5 * half width.
        float displayRange = 120f;

        // Ticks come every 15 degrees; multiples of 30 are long and carry a number, and multiples
        // of 45 also get a compass letter.
        for (int i = 0; i < 360; i += 15) {
            float displayAngle = getShortestRotation(currentAzimuth, i);
            if (Math.abs(displayAngle) > displayRange / 2) continue;

            float x = centerX + (displayAngle / (displayRange / 2)) * (contentWidth / 2);

            boolean isMajor = i % majorTickStepDegrees == 0;
            float tickScale = isMajor ? majorTickScale : minorTickScale;
            float y1 = scaleCenterY - scaleHeight * tickScale;
            float y2 = scaleCenterY + scaleHeight * tickScale;
            canvas.drawLine(x, y1, x, y2, paint);

            if (i % majorTickStepDegrees == 0) {
                float textSize = Math.max(letterSizeFallbackPx, scaleHeight * 0.22f);
                paint.setTextSize(textSize);
                canvas.drawText(String.valueOf(i), x, scaleCenterY - scaleHeight * degreeLetterOffset, paint);
            }

            if (i % 45 == 0) {
                int dirIndex = (i / 45) % 8;
                if (dirIndex < directions.length) {
                    // Letter size grows toward the centre: directly under the heading sizeFactor
                    // is 1, giving 0.70 * scaleHeight, and at the 60 degree edge it falls to 0.35
                    // * scaleHeight.
                    float maxSize = scaleHeight * letterMaxSizeScale;
                    float sizeFactor = 1.0f - Math.min(Math.abs(displayAngle) / (displayRange / 2), 1.0f);
                    float letterSize = (scaleHeight * 0.35f) + (maxSize * sizeFactor);
                    paint.setTextSize(letterSize);
                    canvas.drawText(directions[dirIndex], x, scaleCenterY + scaleHeight * cardinalLetterOffset, paint);
                }
            }
        }

        // Scales vessel triangles relative to a 60dp scale, clamped to between 0.6x and 1.6x.
        float sizeRatio = scaleHeight / dp(60f);
        float bottomSizeMultiplier = Math.max(0.6f, Math.min(1.6f, sizeRatio));

        for (AISVessel vessel : nearbyVessels) {
            float displayAngle = getShortestRotation(currentAzimuth, (float) vessel.getCourse());
            // Vessels are placed by their own course relative to our heading, not by bearing from
            // us. The negated comparison also skips a NaN course, since NaN fails every
            // comparison.
            if (!(Math.abs(displayAngle) <= displayRange / 2)) continue;

            float x = centerX + (displayAngle / (displayRange / 2)) * (contentWidth / 2);
            // Without ourVessel the distance is 0, so every triangle takes the largest size.
            float distance = ourVessel != null ? (float) GeoUtils.calculateDistance(ourVessel, vessel) : 0f;
            float vesselBaseSize = calculateVesselSize(distance);
            float size = vesselBaseSize * bottomSizeMultiplier;

            vesselPaint.setColor(getVesselColor(vessel));
            // Rotating by course minus heading points the triangle's tip along the vessel's course
            // as seen on this scale.
            drawVesselTriangle(canvas, x, scaleCenterY, size, (float) (vessel.getCourse() - currentAzimuth));
        }

        // Red vertical line through the middle marks the current heading on the scale.
        paint.setColor(Color.RED);
        paint.setStrokeWidth(Math.max(2f, scaleHeight * 0.05f));
        canvas.drawLine(centerX, scaleTop, centerX, scaleBottom, paint);

        paint.setColor(TICK_COLOR);
        paint.setStrokeWidth(1f);

        // The 24dp handle strip is drawn on the edge opposite the dock edge: at the bottom when
        // docked on top, otherwise at the top.
        if (isDocked) {
            Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            handlePaint.setColor(Color.argb(120, 255, 255, 255));
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeWidth(2f);

            paint.setTextSize(12f);
            paint.setColor(Color.WHITE);

            if (isDockTop()) {
                canvas.drawRect(0, height - dp(24f), width, height, handlePaint);
                canvas.drawText("↕", width / 2, height - dp(12f), paint);
            } else {
                canvas.drawRect(0, 0, width, dp(24f), handlePaint);
                canvas.drawText("↕", width / 2, dp(12f), paint);
            }
        }
    }

    @Override
    protected void onDrawCircle(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        if (width <= 0 || height <= 0) {
            return;
        }

        float centerX = width / 2f;
        float centerY = height / 2f;
        // Radius is 90% of half the smaller side. scaleFactor compares that side with 120dp,
        // clamped to [0.8, 2]; a 240dp view gives 2.
        float radius = Math.min(width, height) / 2f * 0.9f;

        float referenceSize = dp(120f);
        float scaleFactor = Math.max(0.8f, Math.min(2f, Math.min(width, height) / referenceSize));

        canvas.drawCircle(centerX, centerY, radius, bgPaint);

        paint.setColor(TICK_COLOR);

        float diff = getShortestRotation(currentAzimuth, targetAzimuth);
        if (Math.abs(diff) > AZIMUTH_DRAW_EPS) {
            final float maxAdjustment = 3f;
            float adjustment = Math.signum(diff) * Math.min(Math.abs(diff * SMOOTHING_FACTOR), maxAdjustment);
            currentAzimuth += adjustment;
            currentAzimuth = normalizeAngle(currentAzimuth);
            postInvalidateOnAnimation();
        }

        for (int i = 0; i < 360; i += 30) {
            // Subtracting the heading rotates the dial so the current heading sits at the top.
            // Using sin for x and minus cos for y makes 0 point up and angles run clockwise,
            // because screen y grows downward.
            float angle = (float) Math.toRadians(i - currentAzimuth);
            float startX = centerX + (float) Math.sin(angle) * (radius * 0.85f);
            float startY = centerY - (float) Math.cos(angle) * (radius * 0.85f);
            float endX = centerX + (float) Math.sin(angle) * radius;
            float endY = centerY - (float) Math.cos(angle) * radius;

            paint.setStrokeWidth(2f * scaleFactor);
            canvas.drawLine(startX, startY, endX, endY, paint);

            if (i % 90 == 0) {
                // Only 0, 90, 180 and 270 reach here, giving indices 0 to 3 for N, E, S and W.
                int dirIndex = (i / 90) % 4;
                String[] cardinalDirs = {"N", "E", "S", "W"};
                float textX = centerX + (float) Math.sin(angle) * (radius - 25f * scaleFactor);
                float textY = centerY - (float) Math.cos(angle) * (radius - 25f * scaleFactor);
                paint.setTextSize(16f * scaleFactor);
                canvas.drawText(cardinalDirs[dirIndex], textX, textY, paint);
            }
        }

        for (AISVessel vessel : nearbyVessels) {
            // Unlike the dock scale there is no range filter: every vessel sits on a ring at 0.6
            // of the radius, at its course angle, and distance affects only its size.
            float angle = getShortestRotation(currentAzimuth, (float) vessel.getCourse());
            float angleRad = (float) Math.toRadians(angle);
            float distance = radius * 0.6f;
            float vesselX = centerX + (float) Math.sin(angleRad) * distance;
            float vesselY = centerY - (float) Math.cos(angleRad) * distance;

            float vesselDistance = ourVessel != null ? (float) GeoUtils.calculateDistance(ourVessel, vessel) : 0f;
            float size = calculateVesselSize(vesselDistance) * scaleFactor;

            vesselPaint.setColor(getVesselColor(vessel));
            drawVesselTriangle(canvas, vesselX, vesselY, size, (float) (vessel.getCourse() - currentAzimuth));
        }

        paint.setColor(Color.RED);
        paint.setStrokeWidth(3f * scaleFactor);
        canvas.drawLine(centerX, centerY, centerX, centerY - radius, paint);

        paint.setColor(TICK_COLOR);
        paint.setStrokeWidth(1f);

        accentPaint.setTextAlign(Paint.Align.CENTER);
        accentPaint.setTextSize(dp(18f) * Math.max(0.7f, Math.min(1.4f, scaleFactor)));
        canvas.drawText((int)currentAzimuth + "°", centerX, centerY + dp(2f), accentPaint);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(dp(9f) * Math.max(0.7f, Math.min(1.4f, scaleFactor)));
        canvas.drawText(getResources().getString(R.string.compass_label_heading), centerX, centerY + dp(14f), labelPaint);
    }

    /**
     * Scales size linearly from MAX_VESSEL_SIZE at distance 0 down to MIN_VESSEL_SIZE at
     * MAX_DISPLAY_DISTANCE; e.g. 2500 gives ratio 0.75 and size 10 + 20 * 0.75 = 25.
     */
    private float calculateVesselSize(float distance) {
        if (distance > MAX_DISPLAY_DISTANCE) return MIN_VESSEL_SIZE;
        float ratio = 1.0f - Math.min(distance / MAX_DISPLAY_DISTANCE, 1.0f);
        return MIN_VESSEL_SIZE + (MAX_VESSEL_SIZE - MIN_VESSEL_SIZE) * ratio;
    }

    /**
     * GeoUtils turns the vessel's status into a numeric code; codes 0, 5 and 1 get distinct
     * colours and every other code draws white.
     */
    private int getVesselColor(AISVessel vessel) {
        int navStatus = GeoUtils.getNavigationStatusCode(vessel.getNavigationalStatus());
        switch (navStatus) {
            case 0:
                return Color.GREEN;
            case 5:
                return Color.BLUE;
            case 1:
                return Color.YELLOW;
            default:
                return Color.WHITE;
        }
    }

    /**
     * Builds an upward-pointing triangle centred on (x, y) in the reused vesselPath, then rotates
     * it clockwise by relativeCourse degrees about its centre. save and restore keep the rotation
     * from affecting later drawing.
     */
    private void drawVesselTriangle(Canvas canvas, float x, float y, float size, float relativeCourse) {
        vesselPath.reset();

        float halfSize = size / 2;
        vesselPath.moveTo(x, y - halfSize);
        vesselPath.lineTo(x - halfSize, y + halfSize);
        vesselPath.lineTo(x + halfSize, y + halfSize);
        vesselPath.close();

        canvas.save();
        canvas.rotate(relativeCourse, x, y);
        canvas.drawPath(vesselPath, vesselPaint);
        canvas.restore();
    }

    public void setAzimuth(float azimuth) {
        // NaN or infinite readings are dropped without a redraw, keeping the last valid target.
        if (Float.isNaN(azimuth) || Float.isInfinite(azimuth)) return;

        targetAzimuth = normalizeAngle(azimuth);

        // Whenever currentAzimuth is exactly 0, including the initial state, the display jumps
        // straight to the new heading instead of sweeping up to it from north.
        if (currentAzimuth == 0 && targetAzimuth != 0) {
            currentAzimuth = targetAzimuth;
        }

        // getShortestRotation normalizes 360 back to 0, so easing from above 350 still takes the
        // short path across north.
        if (targetAzimuth == 0 && currentAzimuth > 350) {
            targetAzimuth = 360;
        }

        invalidate();
    }

    public void setMagneticCompass(float magneticCompass) {
        // Stored as given, without normalization, and drawn truncated to whole degrees in dock
        // mode only.
        this.magneticCompass = magneticCompass;
        invalidate();
    }

    public void updateNearbyVessels(List<AISVessel> vessels) {
        this.nearbyVessels = vessels;
        invalidate();
    }

    public void setOurVessel(Vessel vessel) {
        // Passing null makes every vessel draw at the maximum size, since distances then count as
        // 0.
        this.ourVessel = vessel;
        invalidate();
    }
}
