// Robolectric stand-in for MapLibre's native renderer: the natives of the style sources (Source, GeoJsonSource,
// RasterSource). Keeps each source's id, the GeoJSON last set on a GeoJsonSource and a raster source's url or
// tile set. It draws nothing and fetches nothing.
package com.alvenex.aismap.stubs.maplibre;

import android.util.Log;

import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the id each source was initialized with. A GeoJsonSource also keeps the features last set
 * through any of its four setters, and a RasterSource keeps its url or tile set and tile size for
 * tests to read back.
 */
@Implements(value = Source.class, isInAndroidSdk = false)
public class ShadowSource {
    protected String id;

    @Implementation
    protected String nativeGetId() {
        return id;
    }

    @Implements(value = GeoJsonSource.class, isInAndroidSdk = false)
    public static class ShadowGeoJsonSource extends ShadowSource {
        private FeatureCollection features = FeatureCollection.fromFeatures(new ArrayList<>());
        private String url;
        private int loggedCount;

        /** The GeoJSON last set, as a feature collection. */
        public FeatureCollection getFeatureCollection() {
            return features;
        }

        @Implementation
        protected void initialize(String sourceId, Object options) {
            id = sourceId;
        }

        @Implementation
        protected void nativeSetGeoJsonString(String json) {
            try {
                String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
                if ("FeatureCollection".equals(type)) {
                    features = FeatureCollection.fromJson(json);
                } else if ("Feature".equals(type)) {
                    features = FeatureCollection.fromFeature(Feature.fromJson(json));
                } else {
                    features = FeatureCollection.fromFeature(Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + json + "}"));
                }
                int count = features.features() == null ? 0 : features.features().size();
                if (count != loggedCount) {
                    Log.d("MapLibreStandIn", "GeoJSON source " + id + ": " + count + " features");
                    loggedCount = count;
                }
            } catch (RuntimeException e) {
                // the native source only logs GeoJSON it cannot parse
                Log.e("Mbgl-GeoJsonSource", "Failed to parse GeoJSON: " + e.getMessage());
            }
        }

        @Implementation
        protected void nativeSetFeatureCollection(FeatureCollection featureCollection) {
            features = featureCollection;
        }

        @Implementation
        protected void nativeSetFeature(Feature feature) {
            features = FeatureCollection.fromFeature(feature);
        }

        @Implementation
        protected void nativeSetGeometry(Geometry geometry) {
            features = FeatureCollection.fromFeature(Feature.fromGeometry(geometry));
        }

        @Implementation
        protected void nativeSetUrl(String url) {
            // MapLibre loads the GeoJSON found at this url; this stub only stores it and leaves
            // the feature collection as it was.
            this.url = url;
        }

        @Implementation
        protected String nativeGetUrl() {
            return url;
        }
    }

    @Implements(value = RasterSource.class, isInAndroidSdk = false)
    public static class ShadowRasterSource extends ShadowSource {
        // a url String or a TileSet's value map
        private Object urlOrTileSet;
        private int tileSize;

        public Object getUrlOrTileSet() {
            return urlOrTileSet;
        }

        public int getTileSize() {
            return tileSize;
        }

        @Implementation
        protected void initialize(String sourceId, Object urlOrTileSet, int tileSize) {
            id = sourceId;
            this.urlOrTileSet = urlOrTileSet;
            this.tileSize = tileSize;
        }

        @Implementation
        protected String nativeGetUrl() {
            return urlOrTileSet instanceof String ? (String) urlOrTileSet : null;
        }
    }
}
