// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.BitmapDescriptor.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/** Holds where the icon comes from; nothing is decoded. */
public final class BitmapDescriptor {
    final int resourceId;
    final String path;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, String path, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.path = path;
        this.bitmap = bitmap;
    }

    public void recycle() {
    }
}
