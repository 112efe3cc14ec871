/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2): its settings.
 */
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    private FetchConfiguration() {
    }

    public static class Builder {
        /**
         * Ignores the context; Fetch2's builder also sets limits, a namespace and more.
         */
        public Builder(Context context) {
        }

        public FetchConfiguration build() {
            return new FetchConfiguration();
        }
    }
}
