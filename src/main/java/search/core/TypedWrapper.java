/*
 * Empty serializable implementation of the marker, adding no state or behaviour.
 */
package search.core;

public class TypedWrapper<T> implements TypedMarker<T> {
}
