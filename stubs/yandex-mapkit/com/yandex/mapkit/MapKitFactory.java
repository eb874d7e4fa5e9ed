// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    private static final MapKit INSTANCE = new MapKit();

    public static void setApiKey(String apiKey) {}

    public static void initialize(Context context) {}

    public static MapKit getInstance() { return INSTANCE; }
}
