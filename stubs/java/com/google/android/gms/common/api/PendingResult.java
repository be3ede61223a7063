/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the
 * stand-in APIs answer at once, so await() hands back the result it holds.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
