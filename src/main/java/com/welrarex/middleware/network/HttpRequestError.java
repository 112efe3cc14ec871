/*
 * Holds a failure message: the exception text when no response arrived, or "HTTP" plus the status
 * code when one did.
 */
package com.welrarex.middleware.network;

/**
 * Why a request failed: no answer, or an HTTP status that is not a success.
 */
public class HttpRequestError {
    private final String message;

    public HttpRequestError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
