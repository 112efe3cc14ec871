/*
 * Creates threads named by formatting a pattern with a sequence number that rises by one per
 * thread.
 */
package search.core.pool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final String namingPattern;
    private final AtomicInteger counter;

    public NamedThreadFactory(String namingPattern) {
        this.namingPattern = namingPattern;
        counter = new AtomicInteger(0);
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet makes the first number 1, so a pattern "w-%d" yields w-1, then w-2.
        return new Thread(r, String.format(namingPattern, counter.incrementAndGet()));
    }
}
