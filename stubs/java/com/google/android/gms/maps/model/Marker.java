/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker GoogleMap.addMarker
 * placed on a map; remove() takes it off that map's marker list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private LatLng position;
    private final String title;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
