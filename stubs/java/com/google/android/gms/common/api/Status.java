/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: whether a call
 * succeeded, and why not.
 */
package com.google.android.gms.common.api;

public final class Status {

    public static final Status SUCCESS = new Status(null);

    private final String failure;

    /** A failed status when failure is given, else a successful one. */
    public Status(String failure) {
        this.failure = failure;
    }

    public boolean isSuccess() {
        return failure == null;
    }

    @Override
    public String toString() {
        return isSuccess() ? "Status{SUCCESS}" : "Status{" + failure + "}";
    }
}
