/*
 * Generic contract for a searchable item: an id, a vector of any representation, and its dimension
 * count. It is Serializable, so items can be written with Java serialization.
 */
package search.core;

import java.io.Serializable;

/**
 * An item that can be searched by its vector.
 */
public interface Embedding<TId, TVector> extends Serializable {
    TId getId();

    TVector getVector();

    /**
     * @return the number of dimensions of the vector
     */
    int size();
}
