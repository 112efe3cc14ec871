/*
 * Maps object keys, null included, to primitive long values in an open-addressed hash table. The
 * table is two parallel arrays, keys and values, of power-of-two length. findIndex probes from
 * hashIndex and returns either the key's slot or the slot an insert should take, and put, get,
 * containsKey and removal all start from it. Null keys are stored as NULL_KEY and removed entries
 * as REMOVED_KEY tombstones, so only an unused slot is plain null. Once live entries plus
 * tombstones pass about half the length, insertAt rehashes to grow or compact the table.
 */
package app.collections.primitive;

import app.lib.collections.api.maps.objectlong.ObjectLongMap;
import app.lib.collections.api.maps.objectlong.SizedLongMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ObjectLongHashMap<K> implements ObjectLongMap<K>, Externalizable {

    /**
     * Stored in place of a null key so that null in keys can mean an unused slot. unmaskKey turns
     * it back into null before any comparison, so its throwing equals and hashCode run only if the
     * sentinel gets past that step.
     */
    private static final Object NULL_KEY = new Object() {
        @Override
        public boolean equals(Object obj) {
            throw new RuntimeException("Possible corruption through unsynchronized concurrent modification.");
        }

        @Override
        public int hashCode() {
            throw new RuntimeException("Possible corruption through unsynchronized concurrent modification.");
        }

        @Override
        public String toString() {
            return "ObjectLongHashMap.NULL_KEY";
        }
    };

    /**
     * Tombstone left by removal: findIndex probes past it, so keys further along the same chain
     * stay reachable, and insertAt can reuse its slot.
     */
    private static final Object REMOVED_KEY = new Object() {
        @Override
        public boolean equals(Object obj) {
            throw new RuntimeException(
                    "Possible corruption through unsynchronized concurrent modification.");
        }

        @Override
        public int hashCode() {
            throw new RuntimeException(
                    "Possible corruption through unsynchronized concurrent modification.");
        }

        @Override
        public String toString() {
            return "ObjectLongHashMap.REMOVED_KEY";
        }
    };

    private Object[] keys;
    private long[] values;
    private int count;
    private int removedCount;

    public ObjectLongHashMap() {
        allocate(16);
    }

    /**
     * Rounds up to a power of two: 20 gives highestOneBit(19) = 16, shifted to 32; 16 stays 16; 1
     * or less gives 1.
     */
    private int tableSizeFor(int capacity) {
        return capacity > 1 ? Integer.highestOneBit(capacity - 1) << 1 : 1;
    }

    private int ceil(float v) {
        int r = (int) v;
        if (v - r > 0)
            r++;
        return r;
    }

    /**
     * Acts only if findIndex landed on this key, so removing an absent key does nothing; a
     * tombstone rather than null keeps later probes from stopping early.
     */
    private void removeAt(K key, int index) {
        if (isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key)) {
            keys[index] = REMOVED_KEY;
            values[index] = 0;
            count--;
            removedCount++;
        }
    }

    /**
     * index is either an unused slot or the first tombstone on the probe path; taking a tombstone
     * lowers removedCount.
     */
    private void insertAt(K key, long value, int index) {
        if (keys[index] == REMOVED_KEY)
            removedCount--;

        keys[index] = maskKey(key);
        values[index] = value;
        count++;
        if (count + removedCount > threshold())
            grow();
    }

    /**
     * With 16 slots the threshold is 8, so a ninth live entry gives max(8, tableSizeFor(20)) = 32.
     * If tombstones caused the overflow, say 3 live and 6 removed, the result is max(8,
     * tableSizeFor(8)) = 8, so the rehash shrinks the table and discards the tombstones.
     */
    private void grow() {
        int max = threshold();
        int newCapacity = Math.max(max, tableSizeFor((count + 1) << 1));

        // Doubles when tombstones exist yet live entries still exceed three quarters of the
        // threshold, 6 of 8 for a 16-slot table.
        if (removedCount > 0 && (max >> 1) + (max >> 2) < count)
            newCapacity <<= 1;

        rehash(newCapacity);
    }

    /**
     * count and removedCount are reset before re-putting because put counts every live entry again
     * and no tombstones are copied.
     */
    private void rehash(int newCapacity) {
        int oldLength = keys.length;
        Object[] old = keys;
        long[] oldValues = values;
        allocate(newCapacity);
        count = 0;
        removedCount = 0;
        for (int i = 0; i < oldLength; i++) {
            if (isOccupied(old[i])) {
                put(unmaskKey(old[i]), oldValues[i]);
            }
        }
    }

    private static boolean keysEqual(Object value, Object other) {
        if (value == null) {
            if (other == null)
                return true;
        } else if (other == value || value.equals(other)) {
            return true;
        }
        return false;
    }

    private static boolean isRemoved(Object key) {
        return key == REMOVED_KEY;
    }

    private static <K> boolean isOccupied(K key) {
        return key != null && !isRemoved(key);
    }

    private K unmaskKey(Object key) {
        return (K) (key == NULL_KEY ? null : key);
    }

    private static Object maskKey(Object key) {
        return key == null ? NULL_KEY : key;
    }

    /**
     * About half load: 16 slots give 8, one slot gives 0. Because insertAt keeps live entries plus
     * tombstones at or below this, some slot stays null, which ends findIndex's loop for an absent
     * key.
     */
    private int threshold() {
        int c = keys.length;
        return Math.min(c - 1, c >> 1); /*  ~0.5 */
    }

    /**
     * True for any SizedLongMap of equal size that holds every key of this map with the same
     * value.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SizedLongMap))
            return false;
        SizedLongMap other = (SizedLongMap) obj;

        if (size() != other.size())
            return false;

        for (int i = 0; i < keys.length; i++) {
            if (isOccupied(keys[i])) {
                if (!other.containsKey(unmaskKey(keys[i])) || values[i] != other.get(
                        unmaskKey(keys[i]))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds key hash XOR folded value for each entry, so slot order does not matter and a null
     * key's hash counts as 0; key hash 5 with value 3 adds 6.
     */
    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < keys.length; i++) {
            if (isOccupied(keys[i])) {
                int keyHash = unmaskKey(keys[i]) == null ? 0 : keys[i].hashCode();
                // Values can be long, so incorporate all 64 bits into the hash
                result += (keyHash ^ (int) (values[i] ^ (values[i] >>> 32)));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder appendable = new StringBuilder();
        appendable.append("{");

        boolean first = true;
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            if (isOccupied(key)) {
                if (!first)
                    appendable.append(", ");

                appendable.append(unmaskKey(key)).append("=").append(values[i]);

                first = false;
            }
        }
        appendable.append("}");
        return appendable.toString();
    }

    @Override
    public int size() {
        return count;
    }

    /**
     * Writes only the values, in slot order; an IOException from the Appendable is rethrown as
     * RuntimeException.
     */
    @Override
    public void appendTo(Appendable appendable, String start, String separator, String end) {
        try {
            appendable.append(start);
            boolean first = true;

            for (int i = 0; i < keys.length; i++) {
                Object key = keys[i];
                if (isOccupied(key)) {
                    if (!first)
                        appendable.append(separator);

                    appendable.append(String.valueOf(values[i]));

                    first = false;
                }
            }

            appendable.append(end);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

     public void put(K key, long value) {
        int index = findIndex(key);
        if (isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key)) {
            values[index] = value;
        } else {
            insertAt(key, value, index);
        }
    }

    public void removeKey(K key) {
        int index = findIndex(key);
        removeAt(key, index);
    }

    public void remove(Object key) {
        removeKey((K) key);
    }

    /**
     * findIndex returns an occupied slot only for the matching key, so occupancy alone decides; an
     * absent key throws instead of giving a default.
     */
    @Override
    public long get(Object key) {
        int index = findIndex(key);
        if (isOccupied(keys[index])) {
            return values[index];
        } else {
            throw new IllegalStateException("Key " + key + " not present.");
        }
    }

    /**
     * A stored value equal to ifAbsent looks the same as absence here; containsKey tells them
     * apart.
     */
    public long getOrDefault(Object key, long ifAbsent) {
        int index = findIndex(key);
        return (isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key)) ? values[index]
                : ifAbsent;
    }


    @Override
    public boolean containsKey(Object key) {
        int index = findIndex(key);
        return isOccupied(keys[index]) && keysEqual(unmaskKey(keys[index]), key);
    }


    /**
     * Format: an int count, then for each live entry the key via writeObject, null for the null
     * key, followed by its long.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(size());
        for (int i = 0; i < keys.length; i++) {
            if (isOccupied(keys[i])) {
                out.writeObject(unmaskKey(keys[i]));
                out.writeLong(values[i]);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        int capacity = tableSizeFor(ceil(size << 1));
        allocate(capacity);
        for (int i = 0; i < size; i++)
            put((K) in.readObject(), in.readLong());
    }

    /**
     * Offsets from the home slot are 17 times the triangular numbers (17, 51, 102, ...), which
     * reach every slot of a power-of-two table because 17 is odd. Returns the key's slot if found,
     * else the first tombstone passed, else the null slot that ended the chain.
     */
    int findIndex(Object element) {
        int index = hashIndex(element);
        int removedIndex = -1;

        if (isRemoved(keys[index]))
            removedIndex = index;
        else if (keys[index] == null || keysEqual(unmaskKey(keys[index]), element))
            return index;

        int i = index;
        int step = 17;

        while (true) {

            i += step;
            step += 17;

            index = i & (keys.length - 1);

            if (isRemoved(keys[index])) {
                if (removedIndex == -1) {
                    removedIndex = index;
                }

            } else if (keysEqual(unmaskKey(keys[index]), element)) {
                return index;
            } else if (keys[index] == null) {
                return removedIndex == -1 ? index : removedIndex;
            }
        }
    }

    /**
     * Folds high hash bits into the low ones, which alone choose the slot; null maps to slot 0.
     */
    int hashIndex(Object element) {
        int h = (element == null) ? 0 : element.hashCode(); /*  mixin */

        h ^= (h >>> 20) ^ (h >>> 12);
        h ^= (h >>> 7) ^ (h >>> 4);
        return (h) & (keys.length - 1);
    }

    protected void allocate(int sizeToAllocate) {
        keys = new Object[sizeToAllocate];
        values = new long[sizeToAllocate];
    }

}
