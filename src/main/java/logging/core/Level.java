/*
 * The four levels, numbered from DEBUG 10000 up to ERROR 40000 in steps of 10000, so Priority's
 * numeric comparison orders them by severity.
 */
package logging.core;

public class Level extends Priority {
    public static final Level DEBUG = new Level(10000, "DEBUG");
    public static final Level INFO = new Level(20000, "INFO");
    public static final Level WARN = new Level(30000, "WARN");
    public static final Level ERROR = new Level(40000, "ERROR");

    protected Level(int level, String levelStr) {
        super(level, levelStr);
    }
}
