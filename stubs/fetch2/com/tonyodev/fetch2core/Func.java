/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2core), which no registry serves.
 */
package com.tonyodev.fetch2core;

@FunctionalInterface
public interface Func<R> {
    void call(R result);
}
