package com.zenmero.bluebubble.adapters;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Address autocomplete adapter that is handed the Places client once it has connected.
 */
public class AutoCompleteAdapter {

    private GoogleApiClient mGoogleApiClient;

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }
}
