/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api: an API a
 * GoogleApiClient is built with, known by its instance (see Places.GEO_DATA_API).
 */
package com.google.android.gms.common.api;

public final class Api {
}
