// Stand-in for a map marker: position, tag and icon.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private Object tag;
    private BitmapDescriptor icon;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Test hook: the icon last set. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
