/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.AutocompleteFilter.
 * The app passes none; the stand-in's place list has no place types to filter on.
 */
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
