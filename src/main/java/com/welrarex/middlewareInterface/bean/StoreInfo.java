/*
 * Immutable store name, contact person and phone, fixed at construction. toString prints all three
 * between braces with no field names, as in StoreInfo{name, person, tel}.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * 门店信息
 */
public class StoreInfo {
    private final String storeName;
    private final String contactPerson;
    private final String contactTel;

    public StoreInfo(String storeName, String contactPerson, String contactTel) {
        this.storeName = storeName;
        this.contactPerson = contactPerson;
        this.contactTel = contactTel;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public String getContactTel() {
        return contactTel;
    }

    @Override
    public String toString() {
        return "StoreInfo{" + storeName + ", " + contactPerson + ", " + contactTel + "}";
    }
}
