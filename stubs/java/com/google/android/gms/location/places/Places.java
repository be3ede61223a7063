/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.Places (Google's
 * Places servers can't be reached here): the APIs a GoogleApiClient is built with, and GeoDataApi,
 * whose predictions come from the small place list it holds.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api GEO_DATA_API = new Api();
    public static final Api PLACE_DETECTION_API = new Api();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
