/*
 * Search error that passes its message and cause to BaseException.
 */
package search.core;

public class SearchException extends BaseException {

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
