// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Only lists added objects and draws none, whereas MapKit shows them on the map.
 */
public class MapObjectCollection extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    public MapObjectCollection addCollection() { return add(new MapObjectCollection()); }

    public CircleMapObject addCircle(Circle circle) { return add(new CircleMapObject(circle)); }

    public PlacemarkMapObject addPlacemark(Point point) { return add(new PlacemarkMapObject(point)); }

    public PolylineMapObject addPolyline(Polyline polyline) { return add(new PolylineMapObject(polyline)); }

    public void remove(MapObject mapObject) { objects.remove(mapObject); }

    private <T extends MapObject> T add(T mapObject) {
        objects.add(mapObject);
        return mapObject;
    }
}
