/*
 * Base of Level: a number that orders priorities and a name shown by toString.
 */
package logging.core;

/**
 * A logging priority, ordered by its number.
 */
public class Priority {
    /**
     * Package-private, so classes in logging.core can read the number directly.
     */
    final int level;
    final String levelStr;

    protected Priority(int level, String levelStr) {
        this.level = level;
        this.levelStr = levelStr;
    }

    public final int toInt() {
        return level;
    }

    /**
     * True when this priority is at least r; a missing r lets everything through.
     */
    public boolean isGreaterOrEqual(Priority r) {
        // For example, WARN at 30000 against INFO at 20000 gives true.
        return r == null || level >= r.level;
    }

    @Override
    public final String toString() {
        return levelStr;
    }
}
