// Robolectric stand-in for MapLibre's native renderer: the natives of the package-private
// org.maplibre.android.maps.NativeMapView. Keeps the camera, the view size and the style's layers, sources and
// images; loads a style without fetching it; fires the camera and style callbacks the core would; projects with
// plain Web Mercator (512-dp tiles) around the camera; moves the camera for the gestures' pan, zoom and rotate;
// answers queryRenderedFeatures with the Point features of the symbol and circle layers' GeoJSON sources.
// It draws nothing and fetches nothing.
package com.alvenex.aismap.stubs.maplibre;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.Image;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "org.maplibre.android.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowNativeMapView {
    private static final double TILE_SIZE = 512;
    private static final double EARTH_RADIUS_M = 6378137;
    private static final double MAX_LATITUDE = 85.051128779806604;
    // half-size of the box a point query looks in, dp
    private static final float POINT_QUERY_TOLERANCE = 8f;

    @RealObject
    private Object realMap;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // lat, lng, zoom, bearing, pitch
    private double[] camera = {0, 0, 0, 0, 0};
    private double[] padding = {0, 0, 0, 0};
    private double minZoom = 0, maxZoom = 25.5;
    // an animated transition in progress; the camera takes its target when the transition ends
    private Runnable transitionEnd;

    private int width, height;

    private int styleLoads;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Image> images = new HashMap<>();

    private void callback(String name, boolean value) {
        ReflectionHelpers.callInstanceMethod(realMap, name, ClassParameter.from(boolean.class, value));
    }

    private void callback(String name) {
        ReflectionHelpers.callInstanceMethod(realMap, name);
    }

    // --- view and style ---

    @Implementation
    protected void nativeResizeView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void nativeSetStyleUrl(String url) {
        loadStyle();
    }

    @Implementation
    protected void nativeSetStyleJson(String json) {
        loadStyle();
    }

    private void loadStyle() {
        layers.clear();
        sources.clear();
        images.clear();
        final int load = ++styleLoads;
        callback("onWillStartLoadingMap");
        handler.post(() -> {
            // a newer style replaced this one
            if (load != styleLoads) return;
            callback("onDidFinishLoadingStyle");
            callback("onDidFinishLoadingMap");
        });
    }

    // --- camera ---

    private static double wrap(double value, double min, double max) {
        double d = max - min;
        return ((value - min) % d + d) % d + min;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    // -1 keeps the current bearing, pitch or zoom, as in the core
    private void moveTo(double bearing, double lat, double lng, long duration, double pitch, double zoom,
                        double[] padding) {
        nativeCancelTransitions();
        double[] to = {clamp(lat, -MAX_LATITUDE, MAX_LATITUDE), wrap(lng, -180, 180),
                zoom == -1 ? camera[2] : clamp(zoom, minZoom, maxZoom),
                bearing == -1 ? camera[3] : wrap(bearing, 0, 360),
                pitch == -1 ? camera[4] : clamp(pitch, 0, 60)};
        if (padding != null) this.padding = padding;
        boolean animated = duration > 0;
        callback("onCameraWillChange", animated);
        if (!animated) {
            camera = to;
            callback("onCameraIsChanging");
            callback("onCameraDidChange", false);
            return;
        }
        transitionEnd = () -> {
            transitionEnd = null;
            camera = to;
            callback("onCameraIsChanging");
            callback("onCameraDidChange", true);
        };
        handler.postDelayed(transitionEnd, duration);
    }

    @Implementation
    protected void nativeJumpTo(double bearing, double lat, double lng, double pitch, double zoom, double[] padding) {
        moveTo(bearing, lat, lng, 0, pitch, zoom, padding);
    }

    @Implementation
    protected void nativeEaseTo(double bearing, double lat, double lng, long duration, double pitch, double zoom,
                                double[] padding, boolean easing) {
        moveTo(bearing, lat, lng, duration, pitch, zoom, padding);
    }

    @Implementation
    protected void nativeFlyTo(double bearing, double lat, double lng, long duration, double pitch, double zoom,
                               double[] padding) {
        moveTo(bearing, lat, lng, duration, pitch, zoom, padding);
    }

    // --- gestures (Transform): screen points and offsets in dp ---

    // drag and fling: the map follows the finger by (dx, dy)
    @Implementation
    protected void nativeMoveBy(double dx, double dy, long duration) {
        LatLng centre = nativeLatLngForPixel((float) (width / 2.0 - dx), (float) (height / 2.0 - dy));
        moveTo(-1, centre.getLatitude(), centre.getLongitude(), duration, -1, -1, null);
    }

    // double tap and pinch: the point under (x, y) stays there
    @Implementation
    protected void nativeSetZoom(double zoom, double x, double y, long duration) {
        zoom = clamp(zoom, minZoom, maxZoom);
        LatLng centre = centreKeeping(x, y, zoom, camera[3]);
        moveTo(-1, centre.getLatitude(), centre.getLongitude(), duration, -1, zoom, null);
    }

    // two-finger rotate about (x, y)
    @Implementation
    protected void nativeSetBearingXY(double bearing, double x, double y, long duration) {
        LatLng centre = centreKeeping(x, y, camera[2], bearing);
        moveTo(wrap(bearing, 0, 360), centre.getLatitude(), centre.getLongitude(), duration, -1, -1, null);
    }

    // the camera centre that, at the given zoom and bearing, keeps the point now under (x, y) there
    private LatLng centreKeeping(double x, double y, double zoom, double bearing) {
        LatLng at = nativeLatLngForPixel((float) x, (float) y);
        double[] was = camera;
        camera = new double[]{was[0], was[1], zoom, bearing, was[4]};
        PointF p = nativePixelForLatLng(at.getLatitude(), at.getLongitude());
        LatLng centre = nativeLatLngForPixel((float) (width / 2.0 + p.x - x), (float) (height / 2.0 + p.y - y));
        camera = was;
        return centre;
    }

    // a cancelled transition leaves the camera where it was and reports the animated change as done
    @Implementation
    protected void nativeCancelTransitions() {
        if (transitionEnd == null) return;
        handler.removeCallbacks(transitionEnd);
        transitionEnd = null;
        callback("onCameraDidChange", true);
    }

    @Implementation
    protected CameraPosition nativeGetCameraPosition() {
        return new CameraPosition(new LatLng(camera[0], camera[1]), camera[2], camera[4], camera[3], padding.clone());
    }

    @Implementation
    protected double nativeGetZoom() {
        return camera[2];
    }

    @Implementation
    protected double nativeGetBearing() {
        return camera[3];
    }

    @Implementation
    protected void nativeSetMinZoom(double zoom) {
        minZoom = zoom;
    }

    @Implementation
    protected double nativeGetMinZoom() {
        return minZoom;
    }

    @Implementation
    protected void nativeSetMaxZoom(double zoom) {
        maxZoom = zoom;
    }

    @Implementation
    protected double nativeGetMaxZoom() {
        return maxZoom;
    }

    // --- projection: Web Mercator in dp, world 512·2^zoom wide, camera at the view centre, bearing applied ---

    @Implementation
    protected PointF nativePixelForLatLng(double lat, double lng) {
        double world = TILE_SIZE * Math.pow(2, camera[2]);
        double dx = wrap(lng - camera[1], -180, 180) / 360 * world;
        double dy = (mercatorY(lat) - mercatorY(camera[0])) * world;
        double b = Math.toRadians(camera[3]);
        return new PointF((float) (width / 2.0 + dx * Math.cos(b) + dy * Math.sin(b)),
                (float) (height / 2.0 - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    @Implementation
    protected LatLng nativeLatLngForPixel(float x, float y) {
        double world = TILE_SIZE * Math.pow(2, camera[2]);
        double sx = x - width / 2.0;
        double sy = y - height / 2.0;
        double b = Math.toRadians(camera[3]);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        double my = mercatorY(camera[0]) + dy / world;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, wrap(camera[1] + dx / world * 360, -180, 180));
    }

    // 0 at the north edge of the world, 1 at the south edge
    private static double mercatorY(double lat) {
        double phi = Math.toRadians(clamp(lat, -MAX_LATITUDE, MAX_LATITUDE));
        return (1 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / Math.PI) / 2;
    }

    @Implementation
    protected double nativeGetMetersPerPixelAtLatitude(double lat, double zoom) {
        return Math.cos(Math.toRadians(clamp(lat, -MAX_LATITUDE, MAX_LATITUDE))) * 2 * Math.PI * EARTH_RADIUS_M
                / (TILE_SIZE * Math.pow(2, zoom));
    }

    // --- layers, sources, images ---

    private int indexOf(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(layerId)) return i;
        }
        return -1;
    }

    private void insertLayer(long ptr, int index) {
        Layer layer = ShadowLayer.forPtr(ptr);
        if (indexOf(layer.getId()) >= 0) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    @Implementation
    protected Layer[] nativeGetLayers() {
        return layers.toArray(new Layer[0]);
    }

    @Implementation
    protected Layer nativeGetLayer(String layerId) {
        int i = indexOf(layerId);
        return i < 0 ? null : layers.get(i);
    }

    // an unknown `before` layer puts the new one on top, as in the core
    @Implementation
    protected void nativeAddLayer(long ptr, String before) {
        int i = before == null ? -1 : indexOf(before);
        insertLayer(ptr, i < 0 ? layers.size() : i);
    }

    @Implementation
    protected void nativeAddLayerAbove(long ptr, String above) {
        int i = indexOf(above);
        if (i < 0) throw new CannotAddLayerException("Could not find layer: " + above);
        insertLayer(ptr, i + 1);
    }

    @Implementation
    protected boolean nativeRemoveLayer(long ptr) {
        return layers.remove(ShadowLayer.forPtr(ptr));
    }

    @Implementation
    protected Source[] nativeGetSources() {
        return sources.values().toArray(new Source[0]);
    }

    @Implementation
    protected Source nativeGetSource(String sourceId) {
        return sources.get(sourceId);
    }

    @Implementation
    protected void nativeAddSource(Source source, long ptr) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    // a source still used by a layer stays, as in the core
    @Implementation
    protected boolean nativeRemoveSource(Source source, long ptr) {
        for (Layer layer : layers) {
            if (source.getId().equals(((ShadowLayer) Shadow.extract(layer)).getSourceId())) return false;
        }
        return sources.remove(source.getId()) != null;
    }

    @Implementation
    protected void nativeAddImages(Image[] images) {
        for (Image image : images) {
            this.images.put(ReflectionHelpers.getField(image, "name"), image);
        }
    }

    @Implementation
    protected Bitmap nativeGetImage(String name) {
        Image image = images.get(name);
        if (image == null) return null;
        Bitmap bitmap = Bitmap.createBitmap((int) ReflectionHelpers.getField(image, "width"),
                (int) ReflectionHelpers.getField(image, "height"), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap((byte[]) ReflectionHelpers.getField(image, "buffer")));
        return bitmap;
    }

    // no annotations (markers, polylines, polygons) are ever hit by a tap
    @Implementation
    protected long[] nativeQueryPointAnnotations(RectF rect) {
        return new long[0];
    }

    @Implementation
    protected long[] nativeQueryShapeAnnotations(RectF rect) {
        return new long[0];
    }

    // --- queryRenderedFeatures: Point features of GeoJSON-backed layers whose position falls in the box ---

    @Implementation
    protected Feature[] nativeQueryRenderedFeaturesForPoint(float x, float y, String[] layerIds, Object[] filter) {
        return queryBox(x - POINT_QUERY_TOLERANCE, y - POINT_QUERY_TOLERANCE, x + POINT_QUERY_TOLERANCE,
                y + POINT_QUERY_TOLERANCE, layerIds, filter);
    }

    @Implementation
    protected Feature[] nativeQueryRenderedFeaturesForBox(float left, float top, float right, float bottom,
                                                          String[] layerIds, Object[] filter) {
        return queryBox(left, top, right, bottom, layerIds, filter);
    }

    private Feature[] queryBox(float left, float top, float right, float bottom, String[] layerIds, Object[] filter) {
        List<Feature> found = new ArrayList<>();
        // topmost layer first
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            ShadowLayer shadow = Shadow.extract(layer);
            // no layer ids (null or empty) means all layers
            if (layerIds != null && layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) {
                continue;
            }
            Source source = sources.get(shadow.getSourceId());
            // only symbol and circle layers draw points
            if (!(layer instanceof SymbolLayer || layer instanceof CircleLayer) || !shadow.isVisible()
                    || !(source instanceof GeoJsonSource)) continue;
            ShadowSource.ShadowGeoJsonSource geoJson = Shadow.extract(source);
            for (Feature feature : geoJson.getFeatureCollection().features()) {
                if (!(feature.geometry() instanceof Point) || !shadow.passesFilter(feature)
                        || !ShadowLayer.passes(filter, feature)) continue;
                Point point = (Point) feature.geometry();
                PointF p = nativePixelForLatLng(point.latitude(), point.longitude());
                if (p.x >= left && p.x <= right && p.y >= top && p.y <= bottom) found.add(feature);
            }
        }
        return found.toArray(new Feature[0]);
    }
}
