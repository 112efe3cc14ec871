/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2): a download and its request.
 */
package com.tonyodev.fetch2;

/**
 * Exposes only the request; Fetch2's Download also reports status and progress.
 */
public interface Download {
    Request getRequest();
}
