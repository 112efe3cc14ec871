/*
 * Plain holder of two public text fields that callers fill and read directly.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 同步特征: a sku and its feature as comma-separated floats.
 */
public class FeatureResult {
    public String sku;
    public String feature;
}
