// Stand-in for Yandex MapKit (not served by any registry): keeps values only, draws nothing.
package com.yandex.runtime.image;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageProvider {
    private final Bitmap bitmap;
    private final int resourceId;

    private ImageProvider(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) { return new ImageProvider(bitmap, 0); }

    public static ImageProvider fromResource(Context context, int resourceId) { return new ImageProvider(null, resourceId); }
}
