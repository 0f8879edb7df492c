package com.google.android.gms.common.api;

/** Stand-in for Google Play Services' pending result: the result is ready when it is made. */
public class OptionalPendingResult<R> {

    private final R result;

    public OptionalPendingResult(R result) {

        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {

        callback.onResult(result);
    }
}
