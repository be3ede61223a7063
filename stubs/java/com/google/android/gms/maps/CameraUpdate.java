/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate, made by CameraUpdateFactory.
 * The placeholder map has no camera, so it carries nothing.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
