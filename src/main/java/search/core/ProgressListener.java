/*
 * Callback receiving progress as work done so far against a maximum.
 */
package search.core;

@FunctionalInterface
public interface ProgressListener {

    void onProgress(int workDone, int max);

}
