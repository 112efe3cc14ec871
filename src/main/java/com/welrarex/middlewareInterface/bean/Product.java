/*
 * Names a sku for pre-learning and tracks whether that is finished through the mutable completed
 * flag; sku and name are fixed at construction.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 预学习商品: a sku and its name; pre-learn takes the features of a category that names it.
 */
public class Product {
    private final String sku;
    private final String name;
    private boolean completed;

    public Product(String sku, String name) {
        this.sku = sku;
        this.name = name;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * A pre-learn category belongs to this product when it contains the product's name.
     */
    public boolean match(String category) {
        // This is a substring test, so the name "apple" also matches the category "pineapple". A
        // null or empty name matches nothing.
        return category != null && name != null && !name.isEmpty() && category.contains(name);
    }
}
