/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePrediction:
 * one place GeoDataApi predicts for the text typed.
 */
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;

public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;
    final LatLng latLng;

    AutocompletePrediction(String placeId, String fullText, LatLng latLng) {
        this.placeId = placeId;
        this.fullText = fullText;
        this.latLng = latLng;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The place's description; the stand-in marks no matched words, so the style is not applied. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }
}
