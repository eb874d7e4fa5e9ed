// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;

public class CircleMapObject extends MapObject {
    private Circle geometry;
    private int strokeColor;
    private float strokeWidth;
    private int fillColor;

    CircleMapObject(Circle geometry) { this.geometry = geometry; }

    public void setGeometry(Circle geometry) { this.geometry = geometry; }

    public void setStrokeColor(int color) { this.strokeColor = color; }

    public void setStrokeWidth(float width) { this.strokeWidth = width; }

    public void setFillColor(int color) { this.fillColor = color; }
}
