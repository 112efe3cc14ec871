/*
 * Bounded blocking pool where callers borrow an item, waiting while none is free, and later
 * release it back.
 */
package search.core.pool;

import java.io.Serializable;
import java.util.concurrent.ArrayBlockingQueue;

public class ObjectPool<T> implements Serializable {

    private final ArrayBlockingQueue<T> items;

    public ObjectPool(T item, int maxPoolSize) {
        items = new ArrayBlockingQueue<>(maxPoolSize);
        // The same instance fills every slot.
        for(int i = 0; i < maxPoolSize; ++i) {
            items.add(item);
        }
    }

    public T borrow() {
        try {
            return items.take();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void release(T item) {
        // add throws IllegalStateException when the pool already holds maxPoolSize items.
        items.add(item);
    }
}
