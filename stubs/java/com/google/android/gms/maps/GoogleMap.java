/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. Nothing is drawn: the map keeps
 * the markers added to it, so the code and its tests can read them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** The placeholder draws nothing, so it has no camera to move. */
    public void moveCamera(CameraUpdate update) {
    }

    /** Stand-in only: the markers currently on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }
}
