// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

public class PolylineMapObject extends MapObject {
    private final Polyline geometry;
    private int strokeColor;
    private float strokeWidth;

    PolylineMapObject(Polyline geometry) { this.geometry = geometry; }

    public void setStrokeColor(int color) { this.strokeColor = color; }

    public void setStrokeWidth(float width) { this.strokeWidth = width; }
}
