/*
 * Hands out the JDK's shared empty enumeration through a static accessor.
 */
package app.lib.logging.helpers;

import java.util.Collections;
import java.util.Enumeration;

public class EmptyEnumeration {
    public static Enumeration getInstance() {
        return Collections.emptyEnumeration();
    }
}
