// Stand-in for marker options.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng position;

    /**
     * Accepts null, unlike Play services.
     */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
