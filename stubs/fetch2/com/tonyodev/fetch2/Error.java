/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2): why a download failed.
 */
package com.tonyodev.fetch2;

/**
 * Has three reasons only; Fetch2's Error enum names many more.
 */
public enum Error {
    REQUEST_ALREADY_EXIST,
    REQUEST_NOT_SUCCESSFUL,
    CONNECTION_FAILED
}
