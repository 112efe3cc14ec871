/*
 * Adds a token string and its expiry to the base reply's ok and msg.
 */
package com.welrarex.middleware.bean;

public class OsTokenResult extends OsBaseResult {
    public String token;
    /**
     * Expiry in seconds since the epoch.
     */
    public long expires_time;
}
