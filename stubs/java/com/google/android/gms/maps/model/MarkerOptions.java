/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: what
 * GoogleMap.addMarker places.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The placeholder map shows no marker titles. */
    public MarkerOptions title(String title) {
        return this;
    }

    /** The placeholder map draws no marker images. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
