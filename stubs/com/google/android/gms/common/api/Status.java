/*
 * Stand-in for Google Play services' Status (not served): a status code with its message.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int ERROR = 13;

    public static final Status RESULT_SUCCESS = new Status(SUCCESS);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
