/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: a marker GoogleMap.addMarker
 * placed on a map; remove() takes it off that map's marker list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private final LatLng position;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
