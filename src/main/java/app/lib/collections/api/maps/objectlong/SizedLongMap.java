/*
 * Gives read access to a map of long values: its size, a key check and a lookup.
 */
package app.lib.collections.api.maps.objectlong;

/**
 * A map to long values that can be compared entry by entry.
 */
public interface SizedLongMap {
    int size();

    boolean containsKey(Object key);

    long get(Object key);
}
