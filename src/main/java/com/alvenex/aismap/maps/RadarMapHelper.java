package com.alvenex.aismap.maps;

import android.os.Bundle;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

/**
 * Карта-подложка радарного экрана: курс вверх, центр на своём судне, масштаб по дальности PPI.
 * The MapView may be null (layout without a map); every method then does nothing.
 */
public class RadarMapHelper {

    private static final String STYLE_URL = "https://basemaps.cartocdn.com/gl/positron-gl-style/style.json";
    /** Web Mercator equator length, 2π·6378137 m. */
    private static final double EARTH_CIRCUMFERENCE_M = 2 * Math.PI * 6378137.0;
    /** MapLibre tiles are 512 logical pixels (dp) wide. */
    private static final double TILE_SIZE_DP = 512.0;
    /** Same inset as RadarGraticuleOverlay: ring radius = min(w, h) / 2 - 4 dp. */
    private static final float GRATICULE_INSET_DP = 4f;

    private MapView mapView;
    /** Set once the style has loaded; null until then and after onDestroy. */
    private MapLibreMap maplibreMap;

    public RadarMapHelper(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * onMapReady runs on the main thread once the style has loaded.
     */
    public void initialize(Runnable onMapReady) {
        if (mapView == null) return;
        mapView.getMapAsync(map -> {
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setAttributionEnabled(false);
            map.getUiSettings().setLogoEnabled(false);
            // Радар привязан к своему судну, жесты не нужны
            map.getUiSettings().setAllGesturesEnabled(false);
            map.setStyle(STYLE_URL, loadedStyle -> {
                // Destroyed while the style was loading
                if (mapView == null) return;
                maplibreMap = map;
                if (onMapReady != null) {
                    onMapReady.run();
                }
            });
        });
    }

    /**
     * Heading-up camera on own ship; the zoom makes rangeMeters span the graticule ring radius.
     * Ignored until the map is ready.
     */
    public void centerOnOwnShip(double lat, double lon, float headingDeg, double rangeMeters) {
        MapLibreMap map = maplibreMap;
        if (map == null || mapView == null || !(rangeMeters > 0)) return;

        float density = mapView.getResources().getDisplayMetrics().density;
        double radiusPx = Math.min(mapView.getWidth(), mapView.getHeight()) / 2.0
                - GRATICULE_INSET_DP * density;
        // Not laid out yet
        if (radiusPx <= 0) return;
        double radiusDp = radiusPx / density;

        // Metres per dp at zoom z: C·cos(lat) / (512·2^z). Solving radiusDp · that = rangeMeters
        // for z gives z = log2(C·cos(lat)·radiusDp / (512·rangeMeters)).
        double zoom = Math.log(EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(lat)) * radiusDp
                / (TILE_SIZE_DP * rangeMeters)) / Math.log(2);
        zoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));

        float bearing = Float.isNaN(headingDeg) ? 0f : ((headingDeg % 360f) + 360f) % 360f;

        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(lat, lon))
                .zoom(zoom)
                .bearing(bearing)
                .tilt(0)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    public void onStart() {
        if (mapView != null) mapView.onStart();
    }

    public void onResume() {
        if (mapView != null) mapView.onResume();
    }

    public void onPause() {
        if (mapView != null) mapView.onPause();
    }

    public void onStop() {
        if (mapView != null) mapView.onStop();
    }

    public void onDestroy() {
        if (mapView != null) mapView.onDestroy();
        maplibreMap = null;
        mapView = null;
    }

    public void onLowMemory() {
        if (mapView != null) mapView.onLowMemory();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }
}
