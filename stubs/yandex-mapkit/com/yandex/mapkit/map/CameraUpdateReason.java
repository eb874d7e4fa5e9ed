// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
