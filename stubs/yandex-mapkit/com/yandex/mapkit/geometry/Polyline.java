// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit.geometry;

import java.util.List;

public class Polyline {
    private final List<Point> points;

    public Polyline(List<Point> points) { this.points = points; }
}
