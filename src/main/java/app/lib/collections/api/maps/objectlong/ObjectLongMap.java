package app.lib.collections.api.maps.objectlong;

import app.lib.collections.api.Joinable;

/**
 * A map from objects to primitive longs.
 */
public interface ObjectLongMap<K> extends SizedLongMap, Joinable {
}
