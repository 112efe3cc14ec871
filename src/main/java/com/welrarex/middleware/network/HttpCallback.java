/*
 * Receives the result of one ApiClient request. For each request that has a non-null callback,
 * ApiClient calls exactly one of the two methods.
 */
package com.welrarex.middleware.network;

import com.welrarex.middleware.RequestAction;

import java.util.Map;

/**
 * Outcome of a request made through ApiClient; called on a network thread.
 */
public interface HttpCallback<T> {
    /**
     * @param tag the map given with the request, or null
     */
    void onSuccess(T response, RequestAction action, Map tag);

    void onFailure(String url, RequestAction action, HttpRequestError error);
}
