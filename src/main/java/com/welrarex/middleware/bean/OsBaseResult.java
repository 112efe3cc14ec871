/*
 * Carries the ok flag and the message that every reply type extends.
 */
package com.welrarex.middleware.bean;

/**
 * Base of every server reply: {"ok":…, "msg":…}.
 */
public class OsBaseResult {
    public boolean ok;
    public String msg;
}
