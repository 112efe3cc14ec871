/*
 * Unchecked base type for search errors, requiring a message and a cause.
 */
package search.core;

/**
 * Base of the search exceptions.
 */
public abstract class BaseException extends RuntimeException {
    protected BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
