// Stand-in for com.facebook.FacebookRequestError (Facebook SDK): why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {
    private final int requestStatusCode;
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int requestStatusCode, int errorCode, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getRequestStatusCode() { return requestStatusCode; }

    public int getErrorCode() { return errorCode; }

    public String getErrorMessage() { return errorMessage; }

    /**
     * Omits the sub-error code and error type the SDK's string also shows.
     */
    @Override
    public String toString() { return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}"; }
}
