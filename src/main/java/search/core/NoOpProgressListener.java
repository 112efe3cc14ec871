/*
 * Supplies one shared progress listener that ignores every progress report it receives.
 */
package search.core;

public class NoOpProgressListener implements ProgressListener {
    public static final NoOpProgressListener INSTANCE = new NoOpProgressListener();

    private NoOpProgressListener() {}

    @Override
    public void onProgress(int workDone, int max) {}
}
