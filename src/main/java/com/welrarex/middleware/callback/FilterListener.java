package com.welrarex.middleware.callback;

/**
 * Listener type handed to the engine's filter; the engine calls it from native code.
 */
public interface FilterListener {
}
