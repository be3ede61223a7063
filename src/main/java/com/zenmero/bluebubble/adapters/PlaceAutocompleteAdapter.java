/*
 * Supplies place suggestions to a text field. The filter's performFiltering runs on the Filter's
 * worker thread and asks Places for predictions of the typed text within mBounds and mPlaceFilter.
 * publishResults then runs on the main thread and swaps those predictions in. mResultList is the
 * adapter's own store, read by getCount and getItem in place of ArrayAdapter's list, and it is
 * replaced whole rather than changed in place.
 */
package com.zenmero.bluebubble.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Suggestions for an AutoCompleteTextView: the Places predictions for the text typed, within the bounds.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> implements Filterable {

    private static final String TAG = "PlaceAutocompleteAdapter";

    /**
     * Starts empty, so getCount is 0 before the first query.
     */
    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<>();
    private final GoogleApiClient mGoogleApiClient;
    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;

    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint and a failed request both leave results at count 0, which
                // publishResults treats as no suggestions.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> predictions = getAutocomplete(constraint);
                    if (predictions != null) {
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // For example, five predictions for "Queen" become the list and the rows are
                // redrawn; with zero or none, an empty list is swapped in and the data is marked
                // invalid.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<>();
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Asks Places for the predictions of the query; runs on the filter's thread, so it waits for the answer.
     */
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        // await blocks for at most 60 seconds; blocking is allowed here only because the filter's
        // thread is not the main thread.
        AutocompletePredictionBuffer autocompletePredictions = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);

        Status status = autocompletePredictions.getStatus();
        // On failure the buffer is still released before null is returned, so it is freed on both
        // paths.
        if (!status.isSuccess()) {
            Log.e(TAG, "Error getting autocomplete predictions: " + status.toString());
            autocompletePredictions.release();
            return null;
        }

        ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
        for (AutocompletePrediction prediction : autocompletePredictions) {
            // getFullText(null) gives the text without match styling; each id and text is read
            // into a PlaceAutocomplete before release frees the buffer.
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
        }
        autocompletePredictions.release();
        return resultList;
    }

    /**
     * One suggestion: the place's id and its description.
     */
    public static class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            // ArrayAdapter's inherited row view shows this text for each suggestion.
            return description.toString();
        }
    }
}
