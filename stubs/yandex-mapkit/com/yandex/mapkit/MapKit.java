// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit;

public class MapKit {
    public void onStart() {}

    public void onStop() {}
}
