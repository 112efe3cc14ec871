/*
 * Writes the elements to any Appendable between a start, separators and an end. joinToString
 * reuses that by writing into a fresh StringBuilder and returning its text.
 */
package app.lib.collections.api;

/**
 * Something whose elements can be written out between a start, separators and an end.
 */
public interface Joinable {
    void appendTo(Appendable appendable, String start, String separator, String end);

    default String joinToString(String start, String separator, String end) {
        StringBuilder builder = new StringBuilder();
        appendTo(builder, start, separator, end);
        return builder.toString();
    }
}
