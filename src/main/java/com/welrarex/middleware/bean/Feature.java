/*
 * Holds one feature vector tagged with a sku and an id, and exposes the id and vector through the
 * Embedding interface. Equality and hashing use only id and sku, not the vector contents; sku can
 * change after construction while id and vector cannot.
 */
package com.welrarex.middleware.bean;

import search.core.Embedding;

public class Feature implements Embedding<String, float[]> {

    private String sku;
    private final String id;
    private final float[] vector;

    public Feature(String sku, float[] vector, String id) {
        this.id = id;
        this.sku = sku;
        this.vector = vector;
    }

    public void setDynamic(boolean dynamic) {
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public float[] getVector() {
        return vector;
    }

    @Override
    public int size() {
        // Reads the stored array's length, so a feature built with a null vector throws here.
        return vector.length;
    }

    @Override
    public String toString() {
        return "{" + sku + ", " + id + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Feature feature = (Feature) o;

        // Two features with equal ids but different skus are unequal, and null ids or skus match
        // only null.
        if (id != null ? !id.equals(feature.id) : feature.id != null) return false;
        return sku != null ? sku.equals(feature.sku) : feature.sku == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        return result;
    }
}
