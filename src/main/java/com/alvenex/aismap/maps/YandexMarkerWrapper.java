/*
 * Draws and manages one MapKit placemark for a vessel: either the user's own vessel, always blue
 * and never stale or selected, or an AIS target. Construction stores the vessel and map objects,
 * renders an icon bitmap and adds the placemark at the vessel's position; a tap listener is
 * attached once a click action arrives through setClickListener. createRotatedIcon builds the icon
 * from drawable resources found by name. It tints the icon by navigational status, scales it by
 * the current camera zoom, rotates it by heading or course less the map azimuth, and adds stale
 * and selection overlays. If resources are missing or drawing fails, createSimpleIcon draws a
 * triangle, and if that also fails a platform compass drawable is used. isDataStale and
 * shouldBeRemoved expose age checks against thresholds from settings.
 */
package com.alvenex.aismap.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.alvenex.aismap.models.AISVessel;
import com.alvenex.aismap.models.Vessel;
import com.alvenex.aismap.utils.SettingsManager;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.concurrent.atomic.AtomicBoolean;

public class YandexMarkerWrapper extends MarkerWrapper {

    /**
     * Sizes are bitmap pixels: calculateMarkerSize returns 24 below zoom 8, 48 from 8 up to 12, 80
     * from 12 up to 15, and from 15 a value clamped between 80 and MAX_MARKER_SIZE.
     */
    private static final float MIN_MARKER_SIZE = 24.0f;
    private static final float MAX_MARKER_SIZE = 200.0f;
    
    /**
     * Besides ending the medium band, this zoom is the base of real-size scaling: at zoom 12 one
     * metre maps to one pixel, and each further level doubles that.
     */
    private static final float ZOOM_THRESHOLD_FOR_REAL_SIZE = 12.0f;
    private static final float MEDIUM_ZOOM_SIZE = 48.0f;
    private static final float CLOSE_ZOOM_SIZE = 80.0f;
    
    private Context context;
    private MapObjectCollection mapObjects;
    private MapView mapView;
    private PlacemarkMapObject marker;
    private Runnable clickHandler;
    /**
     * Written only by setupClickListener: false while a listener is being attached, true once
     * addTapListener returned without throwing.
     */
    private AtomicBoolean clickListenerSet = new AtomicBoolean(false);
    // MapKit holds tap listeners weakly, so a strong reference is kept here.
    private MapObjectTapListener tapListener;
    
    private Vessel vessel;
    private AISVessel aisVessel;
    private boolean isOwnVessel;
    private SettingsManager settingsManager;
    
    private double lastLatitude = Double.NaN;
    private double lastLongitude = Double.NaN;
    private double lastCourse = Double.NaN;
    private int lastColor = -1;
    private boolean lastSelected = false;
    
    /**
     * The cached fields record the inputs that produced cachedIconBitmap, so a redraw can be
     * skipped when course, color, selection, staleness and zoom all still match.
     */
    private Bitmap cachedIconBitmap;
    private double cachedIconCourse = Double.NaN;
    private int cachedIconColor = -1;
    private boolean cachedIconSelected = false;
    private boolean cachedIconStale = false;
    private float cachedIconZoom = -1;

    /**
     * Constructor for an AIS target. All fields are assigned before preloadIcon and createMarker
     * because both read isOwnVessel, the vessel, settingsManager and mapView.
     */
    public YandexMarkerWrapper(Context context, MapObjectCollection mapObjects, MapView mapView,
                               AISVessel aisVessel, String markerId, SettingsManager settingsManager) {
        super(markerId);
        
        this.context = context;
        this.mapObjects = mapObjects;
        this.mapView = mapView;
        this.aisVessel = aisVessel;
        this.isOwnVessel = false;
        this.settingsManager = settingsManager;
        
        preloadIcon();
        createMarker();
    }

    /**
     * Constructor for the user's own vessel; aisVessel stays null, and the code paths that read it
     * check isOwnVessel or null first.
     */
    public YandexMarkerWrapper(Context context, MapObjectCollection mapObjects, MapView mapView,
                               Vessel vessel, String markerId, SettingsManager settingsManager) {
        super(markerId);
        
        this.context = context;
        this.mapObjects = mapObjects;
        this.mapView = mapView;
        this.vessel = vessel;
        this.isOwnVessel = true;
        this.settingsManager = settingsManager;
        
        preloadIcon();
        createMarker();
    }

    /**
     * Draws the initial icon and stores it with its inputs in the cache fields; any exception
     * leaves the cached bitmap null.
     */
    private void preloadIcon() {
        try {
            double course = getDisplayCourse();
            int color = isOwnVessel ? Color.BLUE : getVesselColor();
            boolean isSelected = !isOwnVessel && aisVessel.isSelected();
            boolean isStale = isDataStale();
            
            cachedIconBitmap = createRotatedIcon(course, color, isSelected, isStale);
            cachedIconCourse = course;
            cachedIconColor = color;
            cachedIconSelected = isSelected;
            cachedIconStale = isStale;
        } catch (Exception e) {
            cachedIconBitmap = null;
        }
    }

    /**
     * Adds the placemark at the vessel's current coordinates, and any exception, including one
     * thrown while reading the vessel, ends in deactivate. During construction no click action is
     * set yet, so setupClickListener returns early and the listener is attached later by
     * setClickListener.
     */
    private void createMarker() {
        try {
            double latitude = isOwnVessel ? vessel.getLatitude() : aisVessel.getLatitude();
            double longitude = isOwnVessel ? vessel.getLongitude() : aisVessel.getLongitude();
            
            Bitmap iconBitmap = createIconBitmap();
            
            Point point = new Point(latitude, longitude);
            marker = mapObjects.addPlacemark(point);
            
            if (marker != null) {
                if (iconBitmap != null) {
                    marker.setIcon(ImageProvider.fromBitmap(iconBitmap));
                } else {
                    // Compass drawable used when both the resource icon and the simple triangle
                    // failed to draw.
                    marker.setIcon(ImageProvider.fromResource(context, 
                        android.R.drawable.ic_menu_compass));
                }
                
                setupClickListener();
            }
        } catch (Exception e) {
            deactivate();
        }
    }

    /**
     * Same inputs as preloadIcon, but returns a fresh bitmap without touching the cache; null
     * means drawing threw.
     */
    private Bitmap createIconBitmap() {
        try {
            double course = getDisplayCourse();
            int color = isOwnVessel ? Color.BLUE : getVesselColor();
            boolean isSelected = !isOwnVessel && aisVessel.isSelected();
            boolean isStale = isDataStale();
            
            return createRotatedIcon(course, color, isSelected, isStale);
        } catch (Exception e) {
            return null;
        }
    }

    private void recreateMarker(double newLat, double newLon) {

    }
    
    private void setIconImmediately() {
        try {
            double course = getDisplayCourse();
            int color = isOwnVessel ? Color.BLUE : getVesselColor();
            boolean isSelected = !isOwnVessel && aisVessel.isSelected();
            boolean isStale = isDataStale();
            float currentZoom = getCurrentZoom();
            
            Bitmap iconBitmap;
            
            if (Double.compare(course, cachedIconCourse) == 0 &&
                color == cachedIconColor &&
                isSelected == cachedIconSelected &&
                isStale == cachedIconStale &&
                Float.compare(currentZoom, cachedIconZoom) == 0 &&
                cachedIconBitmap != null) {
                iconBitmap = cachedIconBitmap;
            } else {
                iconBitmap = createRotatedIcon(course, color, isSelected, isStale);
                if (iconBitmap != null) {
                    cachedIconBitmap = iconBitmap;
                    cachedIconCourse = course;
                    cachedIconColor = color;
                    cachedIconSelected = isSelected;
                    cachedIconStale = isStale;
                    cachedIconZoom = currentZoom;
                }
            }
            
            if (iconBitmap != null) {
                marker.setIcon(ImageProvider.fromBitmap(iconBitmap));
            } else {
                marker.setIcon(ImageProvider.fromResource(context,
                    android.R.drawable.ic_menu_compass));
            }
            
            lastCourse = course;
            lastColor = color;
            lastSelected = isSelected;
            
        } catch (Exception e) {
            try {
                marker.setIcon(ImageProvider.fromResource(context, 
                    android.R.drawable.ic_menu_compass));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Probes the placemark by reading its geometry; a null marker or any exception from that call
     * counts as invalid.
     */
    @Override
    public boolean isValid() {
        try {
            if (marker == null) {
                return false;
            }
            marker.getGeometry();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void updatePosition(double latitude, double longitude) {

    }

    @Override
    public void updateCourse(double course) {

    }

    /**
     * deactivate sits in finally so it runs even when removing the placemark from the collection
     * throws.
     */
    @Override
    public void remove() {
        try {
            if (marker != null) {
                mapObjects.remove(marker);
            }
        } catch (Exception e) {

        } finally {
            deactivate();
        }
    }

    @Override
    public void updateIcon() {

    }

    /**
     * Stores the action and attaches a tap listener straight away when the placemark already
     * exists.
     */
    @Override
    public void setClickListener(Runnable onClickAction) {
        this.clickHandler = onClickAction;
        setupClickListener();
    }

    private void setupClickListener() {
        if (marker == null || clickHandler == null) {
            return;
        }
        
        // Reset first so the flag stays false if attaching throws below.
        clickListenerSet.set(false);
        
        try {
            // Returning true marks the tap as handled; if the action throws, false is returned
            // instead. The lambda reads clickHandler at tap time, so it runs the action stored
            // most recently.
            tapListener = (mapObject, point) -> {
                try {
                    if (mapObject != null && clickHandler != null) {
                        clickHandler.run();
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            };
            marker.addTapListener(tapListener);
            
            clickListenerSet.set(true);
        } catch (Exception e) {
            clickListenerSet.set(false);
        }
    }

    /**
     * Renders the icon onto a square ARGB bitmap. The base drawable is picked by name,
     * "targetclassa" for Class A AIS targets and otherwise "target", and scaled so its longer side
     * equals calculateMarkerSize at the current zoom. It is drawn twice under the same rotation,
     * first as a half-transparent black shadow shifted two pixels, then in the vessel color. The
     * stale overlay and the selection frame follow without rotation, and a missing resource or any
     * exception falls back to createSimpleIcon.
     */
    private Bitmap createRotatedIcon(double course, int color, boolean isSelected, boolean isStale) {
        float currentZoom = getCurrentZoom();
        String baseIconName;
        if (isOwnVessel) {
            baseIconName = "target";
        } else {
            boolean isClassA = isAISClassA();
            baseIconName = isClassA ? "targetclassa" : "target";
        }
        
        try {
            // getIdentifier returns 0 when the app package has no drawable with that name.
            int baseResId = context.getResources().getIdentifier(
                    baseIconName, "drawable", context.getPackageName());
            
            if (baseResId == 0) {
                return createSimpleIcon(color, course, currentZoom, isStale);
            }
            
            Drawable baseDrawable = context.getResources().getDrawable(baseResId, null);
            if (baseDrawable == null) {
                return createSimpleIcon(color, course, currentZoom, isStale);
            }
            
            Drawable losingDrawable = null;
            if (isStale) {
                int losingResId = context.getResources().getIdentifier(
                        "losingtarget", "drawable", context.getPackageName());
                if (losingResId != 0) {
                    losingDrawable = context.getResources().getDrawable(losingResId, null);
                }
            }
            
            // This tint is replaced before anything is drawn, since the shadow pass and the main
            // pass each set their own color filter.
            if (color != 0) {
                baseDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            
            // Drawables without an intrinsic size report -1, so a 32 by 48 default is used.
            int width = baseDrawable.getIntrinsicWidth();
            int height = baseDrawable.getIntrinsicHeight();
            if (width <= 0) width = 32;
            if (height <= 0) height = 48;
            
            float markerSize = calculateMarkerSize(currentZoom);
            // Example: at zoom 10 the target is 48, so a 32 by 48 drawable keeps scale 1.0; at
            // zoom 13 the scale is 80 / 48, giving roughly 53 by 80 after truncation.
            float scale = markerSize / Math.max(width, height);
            int scaledWidth = (int)(width * scale);
            int scaledHeight = (int)(height * scale);
            
            int shadowOffset = 2;
            int padding = 12;
            // The square canvas lets the icon rotate freely. It is sized to the icon's diagonal,
            // so a 32 x 48 icon (diagonal about 58) with 12 px padding on each side gives 82 and
            // fits at any angle. The padding also leaves room for the shadow offset.
            int canvasSize = padding * 2 + (int) Math.ceil(Math.hypot(scaledWidth, scaledHeight));
            // Azimuth stays 0 unless the camera can be read; with course 90 and azimuth 30 the
            // icon is turned 60 degrees on the bitmap.
            float mapRotation = 0;
            
            try {
                if (mapView != null) {
                    CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
                    mapRotation = cameraPosition.getAzimuth();
                }
            } catch (Exception e) {

            }
            // Course is relative to north; compensate for the map's own rotation
            float rotationAngle = (float)(course - mapRotation);
            
            Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            // Integer halves of the canvas; both passes rotate about this point and the selection
            // rings share it.
            int centerX = canvasSize / 2;
            int centerY = canvasSize / 2;
            
            int left = centerX - scaledWidth / 2;
            int top = centerY - scaledHeight / 2;
            
            // Semi-transparent shadow drawn slightly offset under the icon
            baseDrawable.setBounds(left + shadowOffset, top + shadowOffset, 
                    left + scaledWidth + shadowOffset, top + scaledHeight + shadowOffset);
            // The shadow pass tints the whole drawable to 50% black; SRC_IN keeps only the
            // drawable's own alpha shape.
            baseDrawable.setColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_IN);
            canvas.save();
            canvas.rotate(rotationAngle, centerX, centerY);
            baseDrawable.draw(canvas);
            canvas.restore();
            
            // Bounds move back to the unshifted position and the vessel tint is restored before
            // the main pass.
            baseDrawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
            baseDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            
            canvas.save();
            canvas.rotate(rotationAngle, centerX, centerY);
            baseDrawable.draw(canvas);
            canvas.restore();
            
            // Drawn after restore, so the stale overlay uses the icon's bounds but no rotation.
            if (losingDrawable != null) {
                losingDrawable.setBounds(left, top, left + scaledWidth, top + scaledHeight);
                losingDrawable.draw(canvas);
            }
            
            // The frame uses the longer scaled side so its rings enclose the icon at any heading.
            if (isSelected) {
                addSelectionFrame(canvas, centerX, centerY, Math.max(scaledWidth, scaledHeight));
            }
            
            return bitmap;
            
        } catch (Exception e) {
            return createSimpleIcon(color, course, currentZoom, isStale);
        }
    }

    /**
     * The own vessel uses its course. AIS targets prefer heading and fall back to course when
     * heading is invalid, and both are normalized to [0, 360). A null vessel or any exception
     * yields 0, pointing north.
     */
    private double getDisplayCourse() {
        try {
            if (isOwnVessel) {
                double course = (vessel != null) ? vessel.getCourse() : 0;
                return normalizeCourse(course);
            } else if (aisVessel != null) {
                double heading = aisVessel.getHeading();
                if (isValidHeading(heading)) {
                    return normalizeCourse(heading);
                } else {
                    double course = aisVessel.getCourse();
                    return normalizeCourse(course);
                }
            }
        } catch (Exception e) {

        }
        return 0;
    }

    /**
     * Rounds before testing, so 359.6 becomes 360 and is rejected, sending getDisplayCourse to the
     * course instead, while -0.4 rounds to 0 and is accepted.
     */
    private boolean isValidHeading(double heading) {
        if (Double.isNaN(heading) || Double.isInfinite(heading)) {
            return false;
        }
        int headingInt = (int) Math.round(heading);
        // 511 is the AIS value for "heading not available"
        if (headingInt == 511) {
            return false;
        }
        return headingInt >= 0 && headingInt <= 359;
    }

    /**
     * Java's % keeps the sign of the dividend, hence the correction: -90 gives -90 and then 270,
     * and 725 gives 5. NaN and infinities map to 0.
     */
    private double normalizeCourse(double course) {
        if (Double.isNaN(course) || Double.isInfinite(course)) {
            return 0.0;
        }
        
        course = course % 360;
        if (course < 0) {
            course += 360;
        }
        return course;
    }

    /**
     * Matches after trimming and lower-casing: "Class A", "A" and any text containing "class a"
     * count. Null, or a getter that throws, gives false and the plain "target" icon.
     */
    private boolean isAISClassA() {
        try {
            if (aisVessel == null) {
                return false;
            }
            String vesselClass = aisVessel.getVesselClass();
            if (vesselClass == null) {
                return false;
            }
            String normalizedClass = vesselClass.trim().toLowerCase();
            return normalizedClass.equals("class a") || 
                   normalizedClass.equals("a") || 
                   normalizedClass.contains("class a");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fallback icon: an upward triangle in a square canvas, rotated by the course about the canvas
     * center. Layers are a 50% black shadow fill, a 4 px black stroke, a 2 px white stroke and
     * then the vessel color, which when filled covers the inner half of both strokes. Returns null
     * if drawing throws.
     */
    private Bitmap createSimpleIcon(int color, double course, float zoom, boolean isStale) {
        try {
            float size = calculateMarkerSize(zoom);
            int safeSize = (int)size;
            
            int shadowOffset = 2;
            int padding = 8;
            // Example: at zoom 10 the size is 48, so the canvas is 64 square, with the apex at
            // (32, 8) and the base corners at (12.8, 46.4) and (51.2, 46.4), rotated about (32,
            // 32).
            int canvasSize = padding * 2 + safeSize;
            Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            
            float centerX = canvasSize / 2f;
            float centerY = canvasSize / 2f;
            
            Path shape = new Path();
            shape.moveTo(centerX, padding);
            shape.lineTo(padding + safeSize * 0.1f, padding + safeSize * 0.8f);
            shape.lineTo(padding + safeSize * 0.9f, padding + safeSize * 0.8f);
            shape.close();
            
            Paint shadowPaint = new Paint();
            shadowPaint.setColor(Color.argb(128, 0, 0, 0));
            shadowPaint.setStyle(Paint.Style.FILL);
            shadowPaint.setAntiAlias(true);
            
            canvas.save();
            // Translating before rotating keeps the shadow two pixels down and right on screen
            // whatever the course.
            canvas.translate(shadowOffset, shadowOffset);
            canvas.rotate((float) course, centerX, centerY);
            canvas.drawPath(shape, shadowPaint);
            canvas.restore();
            
            Paint blackPaint = new Paint();
            blackPaint.setColor(Color.BLACK);
            blackPaint.setStyle(Paint.Style.STROKE);
            blackPaint.setStrokeWidth(4f);
            blackPaint.setAntiAlias(true);
            
            canvas.save();
            canvas.rotate((float) course, centerX, centerY);
            canvas.drawPath(shape, blackPaint);
            canvas.restore();
            
            Paint whitePaint = new Paint();
            whitePaint.setColor(Color.WHITE);
            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setStrokeWidth(2f);
            whitePaint.setAntiAlias(true);
            
            canvas.save();
            canvas.rotate((float) course, centerX, centerY);
            canvas.drawPath(shape, whitePaint);
            canvas.restore();
            
            Paint fillPaint = new Paint();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            
            // Stale targets are drawn as a dashed outline instead of a filled shape
            if (isStale) {
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(3f);
                fillPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
            }
            
            canvas.save();
            canvas.rotate((float) course, centerX, centerY);
            canvas.drawPath(shape, fillPaint);
            canvas.restore();
            
            return bitmap;
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws three concentric rings around the icon center, then the optional "chosentarget"
     * drawable as a square as wide as the white ring. Radii use integer division: for size 48 they
     * are 34 for the shadow ring, 33 for black and 32 for white, and the shadow ring is shifted
     * two pixels down and right. Exceptions are swallowed, leaving whatever was already drawn.
     */
    private void addSelectionFrame(Canvas canvas, int centerX, int centerY, int size) {
        try {
            Paint shadowPaint = new Paint();
            shadowPaint.setColor(Color.argb(128, 0, 0, 0));
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(6);
            shadowPaint.setAntiAlias(true);
            int circleSize = size + 20;
            canvas.drawCircle(centerX + 2, centerY + 2, circleSize / 2, shadowPaint);
            
            Paint blackOutlinePaint = new Paint();
            blackOutlinePaint.setColor(Color.BLACK);
            blackOutlinePaint.setStyle(Paint.Style.STROKE);
            blackOutlinePaint.setStrokeWidth(4);
            blackOutlinePaint.setAntiAlias(true);
            circleSize = size + 18;
            canvas.drawCircle(centerX, centerY, circleSize / 2, blackOutlinePaint);
            
            Paint whiteOutlinePaint = new Paint();
            whiteOutlinePaint.setColor(Color.WHITE);
            whiteOutlinePaint.setStyle(Paint.Style.STROKE);
            whiteOutlinePaint.setStrokeWidth(2);
            whiteOutlinePaint.setAntiAlias(true);
            circleSize = size + 16;
            canvas.drawCircle(centerX, centerY, circleSize / 2, whiteOutlinePaint);
            
            int selectionResId = context.getResources().getIdentifier(
                    "chosentarget", "drawable", context.getPackageName());
            if (selectionResId != 0) {
                Drawable selectionDrawable = context.getResources().getDrawable(selectionResId, null);
                if (selectionDrawable != null) {
                    int selectionSize = size + 16;
                    int left = centerX - selectionSize / 2;
                    int top = centerY - selectionSize / 2;
                    selectionDrawable.setBounds(left, top, left + selectionSize, top + selectionSize);
                    selectionDrawable.draw(canvas);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Compares the status in lower case: anchor gives yellow, moored blue, under way green, and
     * not under command or restricted manoeuvrability red. A null vessel, a null status or any
     * other text, such as "under way sailing", gives white.
     */
    private int getVesselColor() {
        if (aisVessel == null) {
            return Color.WHITE;
        }
        
        String navStatus = aisVessel.getNavigationalStatus();
        if (navStatus != null) {
            switch (navStatus.toLowerCase()) {
                case "at anchor":
                    return Color.YELLOW;
                case "moored":
                    return Color.BLUE;
                case "under way using engine":
                case "under way":
                    return Color.GREEN;
                case "not under command":
                case "restricted manoeuvrability":
                    return Color.RED;
            }
        }
        
        return Color.WHITE;
    }

    public Vessel getVessel() {
        return vessel;
    }

    public AISVessel getAISVessel() {
        return aisVessel;
    }

    public boolean isOwnVessel() {
        return isOwnVessel;
    }

    /**
     * The own vessel is never stale; for AIS targets the threshold in minutes comes from settings
     * and the vessel model does the comparison. A true result adds the "losingtarget" overlay in
     * createRotatedIcon and a dashed outline in createSimpleIcon.
     */
    public boolean isDataStale() {
        if (isOwnVessel || aisVessel == null || settingsManager == null) {
            return false;
        }
        return aisVessel.isDataStale(settingsManager.getDataStaleWarningMinutes());
    }

    /**
     * Same guards as isDataStale but with the separate removal threshold, so the own vessel and
     * any wrapper without settings return false.
     */
    public boolean shouldBeRemoved() {
        if (isOwnVessel || aisVessel == null || settingsManager == null) {
            return false;
        }
        return aisVessel.shouldBeRemoved(settingsManager.getDataStaleRemoveMinutes());
    }
    
    /**
     * With no map view, or a camera that cannot be read, the zoom falls back to 10, which
     * calculateMarkerSize turns into the 48 px medium size.
     */
    private float getCurrentZoom() {
        try {
            if (mapView != null) {
                CameraPosition cameraPosition = mapView.getMap().getCameraPosition();
                return cameraPosition.getZoom();
            }
        } catch (Exception e) {

        }
        return 10.0f;
    }

    /**
     * From zoom 15 the size is the vessel's larger dimension times 2^(zoom - 12) pixels per metre,
     * clamped to 80..200. Example: a 12 by 5 m target at zoom 15 gets 12 × 8 = 96, and a 200 m
     * ship at zoom 16 gets 3200, capped at 200.
     */
    private float calculateMarkerSize(float zoom) {
        if (zoom < 8) {
            return MIN_MARKER_SIZE;
        }
        
        if (zoom < ZOOM_THRESHOLD_FOR_REAL_SIZE) {
            return MEDIUM_ZOOM_SIZE;
        }
        
        if (zoom < 15) {
            return CLOSE_ZOOM_SIZE;
        }
        
        double vesselLength = 0;
        double vesselWidth = 0;
        
        // The own vessel uses fixed 50 by 10 m dimensions, so from zoom 15 up its raw size is at
        // least 50 × 8 = 400 and it is always capped at 200.
        if (isOwnVessel && vessel != null) {
            vesselLength = 50.0;
            vesselWidth = 10.0;
        } else if (!isOwnVessel && aisVessel != null) {
            vesselLength = aisVessel.getLength();
            vesselWidth = aisVessel.getWidth();
        }
        
        // Targets with unknown or small dimensions (length under 10 or width under 5) instead grow
        // 8 px per zoom level from 80: zoom 17 gives 96, and zoom 30 reaches the 200 cap.
        if (vesselLength <= 0 || vesselWidth <= 0 || vesselLength < 10 || vesselWidth < 5) {
            float zoomFactor = (zoom - 15) * 8;
            float closeZoomProgress = CLOSE_ZOOM_SIZE + zoomFactor;
            return Math.max(CLOSE_ZOOM_SIZE, Math.min(MAX_MARKER_SIZE, closeZoomProgress));
        }
        
        double vesselSize = Math.max(vesselLength, vesselWidth);
        
        float pixelsPerMeter = (float) (1.0 * Math.pow(2, zoom - ZOOM_THRESHOLD_FOR_REAL_SIZE));
        
        float calculatedSize = (float) (vesselSize * pixelsPerMeter);
        
        // This floor works out to 80, since CLOSE_ZOOM_SIZE is larger than MIN_MARKER_SIZE.
        float minSize = Math.max(CLOSE_ZOOM_SIZE, MIN_MARKER_SIZE);
        
        return Math.max(minSize, Math.min(MAX_MARKER_SIZE, calculatedSize));
    }
}
