/*
 * Mutable bean describing the middleware: version, expiry, device serial, SDK, CPU architecture,
 * firmware and feature count, each with a getter and setter. The only derived value is
 * isActivator, which compares the expiry with the clock; toString prints every field.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 中台信息
 */
public class MiddlewareInfo {
    private String ver;
    /**
     * Compared with System.currentTimeMillis, so this holds epoch milliseconds; the default 0
     * reads as not activated.
     */
    private long expireTime;
    private String deviceSerial;
    private String sdk;
    private String cpuArch;
    private String firmware;
    /**
     * Kept as text rather than a number, so callers parse it themselves.
     */
    private String featureCount;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getSdk() {
        return sdk;
    }

    public void setSdk(String sdk) {
        this.sdk = sdk;
    }

    public String getCpuArch() {
        return cpuArch;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFeatureCount() {
        return featureCount;
    }

    public void setFeatureCount(String featureCount) {
        this.featureCount = featureCount;
    }

    /**
     * 是否已激活: an expiry still in the future.
     */
    public boolean isActivator() {
        // The comparison is strict, so the exact expiry instant already counts as expired; for
        // example, expireTime 1000 with the clock at 1000 gives false.
        return expireTime > System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "MiddlewareInfo{ver=" + ver + ", expireTime=" + expireTime + ", deviceSerial=" + deviceSerial
                + ", sdk=" + sdk + ", cpuArch=" + cpuArch + ", firmware=" + firmware + ", featureCount=" + featureCount + "}";
    }
}
