/*
 * Holds a FRESH row's id, name and category as public strings.
 */
package com.welrarex.middleware.bean;

/**
 * A cold-start (pre-learned) FRESH row.
 */
public class FeatureRecord {
    public String id;
    public String name;
    public String category;
}
