package com.google.android.gms.common.api;

/** Stand-in for Google Play Services' status: a code and a message. */
public class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {

        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * Only 0 succeeds; Play Services count negatives as success too.
     */
    public boolean isSuccess() { return statusCode == CommonStatusCodes.SUCCESS; }

    public int getStatusCode() { return statusCode; }

    public String getStatusMessage() { return statusMessage; }

    @Override
    public String toString() { return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}"; }
}
