/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: the image a marker
 * would show. The placeholder map draws no images, so it carries nothing. Made by BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
