/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. Nothing is drawn: the map keeps
 * the markers added to it and the camera it is moved to, so the code and its tests can read them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);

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

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target,
                update.zoom != null ? update.zoom : cameraPosition.zoom);
    }

    /** The placeholder has nothing to animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The placeholder draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Stand-in only: the markers currently on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }
}
