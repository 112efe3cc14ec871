/*
 * Holds a PIC row's id, stored path, sku and linked feature id as strings.
 */
package com.welrarex.middleware.bean;

/**
 * A PIC row: a stored picture and the FRESH feature (fid) computed from it.
 */
public class PicRecord {
    public String id;
    public String path;
    public String sku;
    public String fid;
}
