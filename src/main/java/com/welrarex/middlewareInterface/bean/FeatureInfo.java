/*
 * Plain holder with public mutable fields and no checks; the String fields start as null.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 特征信息: one stored feature of a sku, with its picture file (null when it has none).
 */
public class FeatureInfo {
    public String id;
    public String file;
    public String sku;
    public boolean isFast;
}
