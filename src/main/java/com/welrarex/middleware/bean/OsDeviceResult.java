/*
 * Adds licence fields to the base reply. ActivationManager.accept stores expire_time in the engine
 * and probation and soft_type in AppConfig.
 */
package com.welrarex.middleware.bean;

/**
 * Device info reply: the licence expiry in ms (0 when none), whether it is a probation licence,
 * and the licence type.
 */
public class OsDeviceResult extends OsBaseResult {
    public long expire_time;
    public boolean probation;
    public String soft_type;
}
