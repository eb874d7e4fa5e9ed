// Robolectric stand-in for MapLibre's native renderer: MapRenderer.create gives a plain-View renderer with no
// GL thread, which reports its surface as created once the view is attached (MapView then posts the map set-up,
// as it does after the real surface callback). It draws nothing and fetches nothing.
package com.alvenex.aismap.stubs.maplibre;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.renderer.MapRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = MapRenderer.class, isInAndroidSdk = false)
public class ShadowMapRenderer {

    @Implementation
    protected static MapRenderer create(MapLibreMapOptions options, Context context, Runnable surfaceCreated) {
        return new ViewMapRenderer(context, options.getLocalIdeographFontFamily(), surfaceCreated);
    }

    static class ViewMapRenderer extends MapRenderer {
        private final View view;
        private RenderingRefreshMode mode = RenderingRefreshMode.WHEN_DIRTY;

        ViewMapRenderer(Context context, String localIdeographFontFamily, Runnable surfaceCreated) {
            super(context, localIdeographFontFamily);
            view = new View(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    surfaceCreated.run();
                }
            };
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void setRenderingRefreshMode(RenderingRefreshMode mode) {
            this.mode = mode;
        }

        @Override
        public RenderingRefreshMode getRenderingRefreshMode() {
            return mode;
        }

        @Override
        public void requestRender() {
        }

        @Override
        public void queueEvent(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        @Override
        public void waitForEmpty() {
        }
    }
}
