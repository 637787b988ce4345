// Stand-in for a marker image: a drawable resource id or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Test hook: the resource id, 0 for a bitmap. */
    public int getResourceId() {
        return resourceId;
    }

    /** Test hook: the bitmap, null for a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
