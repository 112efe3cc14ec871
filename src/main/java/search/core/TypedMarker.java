/*
 * Serializable marker interface parameterised by a type, declaring no methods.
 */
package search.core;

import java.io.Serializable;

public interface TypedMarker<T> extends Serializable {
}
