// Stand-in for a marker image: a drawable resource id (0 for a bitmap).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Test hook: the resource id, 0 for a bitmap. */
    public int getResourceId() {
        return resourceId;
    }
}
