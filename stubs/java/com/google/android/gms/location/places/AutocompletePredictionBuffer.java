/*
 * Stand-in for Google Play services' com.google.android.gms.location.places.AutocompletePredictionBuffer:
 * the status of a prediction call and the predictions it found.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {

    private final Status status;
    private List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions == null ? Collections.<AutocompletePrediction>emptyList() : predictions;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    /**
     * Here this only swaps in an empty list; Play services' release frees the buffer's underlying
     * data.
     */
    public void release() {
        predictions = Collections.emptyList();
    }
}
