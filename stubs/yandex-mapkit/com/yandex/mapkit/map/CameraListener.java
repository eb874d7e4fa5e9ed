// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit.map;

public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason reason, boolean finished);
}
