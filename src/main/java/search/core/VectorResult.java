/*
 * Serializable result type whose index and vector accessors both return null.
 */
package search.core;

import java.io.Serializable;

public class VectorResult<TVector> implements Serializable {

   public int[] getIndices() {
        return null;
    }

    public TVector getVector() {
        return null;
    }


}
