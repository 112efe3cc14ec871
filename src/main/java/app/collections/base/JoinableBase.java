/*
 * Every subclass's toString delegates to joinToString with "[", ", " and "]" as arguments.
 */
package app.collections.base;

import app.lib.collections.api.Joinable;

public abstract class JoinableBase implements Joinable {
    @Override
    public String toString() {
        return joinToString("[", ", ", "]");
    }
}
