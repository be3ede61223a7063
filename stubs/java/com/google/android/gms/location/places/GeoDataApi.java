/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.GeoDataApi. Instead of
 * Google's servers it holds a small list of places; a prediction is a place inside the bounds
 * whose description has, for each word typed, a word starting with it (case ignored).
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GeoDataApi {

    /**
     * A fixed list stands in for Google's place data, so this stub can predict only these nine
     * places.
     */
    private static final AutocompletePrediction[] PLACES = {
            place("stand-in-1", "Queen Street, Auckland, New Zealand", -36.8485, 174.7650),
            place("stand-in-2", "Karangahape Road, Auckland, New Zealand", -36.8590, 174.7560),
            place("stand-in-3", "Ponsonby Road, Ponsonby, Auckland, New Zealand", -36.8560, 174.7450),
            place("stand-in-4", "Auckland Airport, Ray Emery Drive, Mangere, Auckland, New Zealand", -37.0082, 174.7850),
            place("stand-in-5", "Lambton Quay, Wellington, New Zealand", -41.2820, 174.7760),
            place("stand-in-6", "Cuba Street, Te Aro, Wellington, New Zealand", -41.2930, 174.7760),
            place("stand-in-7", "Wellington Airport, Stewart Duff Drive, Rongotai, Wellington, New Zealand", -41.3272, 174.8053),
            place("stand-in-8", "Queen Street, Brisbane City, Brisbane, Australia", -27.4690, 153.0260),
            place("stand-in-9", "Stanley Street, Parnell, Auckland, New Zealand", -36.8510, 174.7810),
    };

    GeoDataApi() {
    }

    /**
     * The filter is ignored here, unlike Play services, which restricts predictions by place type.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        if (!client.hasConnectedApi(Places.GEO_DATA_API)) {
            return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(
                    new Status("GoogleApiClient is not connected to Places.GEO_DATA_API"), null));
        }
        // A blank query splits to one empty word, which every place word starts with, so every
        // place within bounds matches.
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        for (AutocompletePrediction place : PLACES) {
            if ((bounds == null || bounds.contains(place.latLng)) && matches(place.getFullText(null).toString(), words)) {
                predictions.add(place);
            }
        }
        return new PendingResult<AutocompletePredictionBuffer>(new AutocompletePredictionBuffer(Status.SUCCESS, predictions));
    }

    private static AutocompletePrediction place(String placeId, String description, double latitude, double longitude) {
        return new AutocompletePrediction(placeId, description, new LatLng(latitude, longitude));
    }

    private static boolean matches(String description, String[] words) {
        String[] placeWords = description.toLowerCase(Locale.ROOT).split("[\\s,]+");
        for (String word : words) {
            boolean found = false;
            for (String placeWord : placeWords) {
                found |= placeWord.startsWith(word);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
