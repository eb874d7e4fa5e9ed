// Robolectric stand-in for MapLibre's native renderer: the natives of the style layers (Layer and the
// Symbol/Line/Fill/Circle/Raster initializers). Keeps each layer's id, source id, layout and paint properties and
// filter, and gives it a native pointer the stand-in map resolves. It draws nothing and fetches nothing.
package com.alvenex.aismap.stubs.maplibre;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.geojson.Feature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives each Layer built by one of the five initialize methods the next pointer from a shared
 * counter and records it in the static table that forPtr reads. The id, source id, properties and
 * filter returned by the native getters are kept here.
 */
@Implements(value = Layer.class, isInAndroidSdk = false)
public class ShadowLayer {
    // native pointer -> layer, as the map receives layers by pointer
    private static final Map<Long, Layer> LAYERS = new HashMap<>();
    private static long lastPtr;

    @RealObject
    private Layer realLayer;

    private String id;
    private String sourceId;
    private final Map<String, Object> properties = new HashMap<>();
    private Object[] filter;

    static Layer forPtr(long ptr) {
        return LAYERS.get(ptr);
    }

    protected void initLayer(String layerId, String sourceId) {
        this.id = layerId;
        this.sourceId = sourceId;
        long ptr = ++lastPtr;
        ReflectionHelpers.setField(Layer.class, realLayer, "nativePtr", ptr);
        LAYERS.put(ptr, realLayer);
    }

    /** A layout or paint property as last set (expressions as their array form). */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    String getSourceId() {
        return sourceId;
    }

    boolean isVisible() {
        return !"none".equals(properties.get("visibility"));
    }

    /** True unless the layer filter is a plain ["==", ["get", key], value] or ["has", key] the feature fails. */
    boolean passesFilter(Feature feature) {
        return passes(filter, feature);
    }

    /**
     * MapLibre evaluates any filter expression; this helper tests only a two-element has or a
     * three-element == on a two-element get, and passes a feature for a null filter or any other
     * form.
     */
    static boolean passes(Object[] filter, Feature feature) {
        if (filter == null) return true;
        if (filter.length == 2 && "has".equals(filter[0])) {
            return feature.hasProperty(String.valueOf(filter[1]));
        }
        if (filter.length == 3 && "==".equals(filter[0]) && filter[1] instanceof Object[]) {
            Object[] get = (Object[]) filter[1];
            if (get.length != 2 || !"get".equals(get[0])) return true;
            JsonElement value = feature.getProperty(String.valueOf(get[1]));
            return value != null && value.equals(new Gson().toJsonTree(filter[2]));
        }
        return true;
    }

    @Implementation
    protected String nativeGetId() {
        return id;
    }

    @Implementation
    protected String nativeGetSourceId() {
        return sourceId;
    }

    @Implementation
    protected void nativeSetLayoutProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Implementation
    protected void nativeSetPaintProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Implementation
    protected void nativeSetFilter(Object[] filter) {
        this.filter = filter;
    }

    @Implementation
    protected JsonElement nativeGetFilter() {
        return filter == null ? null : new Gson().toJsonTree(filter);
    }

    @Implements(value = SymbolLayer.class, isInAndroidSdk = false)
    public static class ShadowSymbolLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            initLayer(layerId, sourceId);
        }
    }

    @Implements(value = LineLayer.class, isInAndroidSdk = false)
    public static class ShadowLineLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            initLayer(layerId, sourceId);
        }
    }

    @Implements(value = FillLayer.class, isInAndroidSdk = false)
    public static class ShadowFillLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            initLayer(layerId, sourceId);
        }
    }

    @Implements(value = CircleLayer.class, isInAndroidSdk = false)
    public static class ShadowCircleLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            initLayer(layerId, sourceId);
        }
    }

    @Implements(value = RasterLayer.class, isInAndroidSdk = false)
    public static class ShadowRasterLayer extends ShadowLayer {
        @Implementation
        protected void initialize(String layerId, String sourceId) {
            initLayer(layerId, sourceId);
        }
    }
}
