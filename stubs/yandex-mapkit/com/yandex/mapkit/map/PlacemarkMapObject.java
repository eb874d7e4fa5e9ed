// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class PlacemarkMapObject extends MapObject {
    private final Point geometry;
    private ImageProvider icon;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    PlacemarkMapObject(Point geometry) { this.geometry = geometry; }

    public void setIcon(ImageProvider image) { this.icon = image; }

    public Point getGeometry() { return geometry; }

    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(listener); }
}
