/*
 * Holds plain public fields: the hit and selected flags plus the candidate's bitmap.
 */
package com.welrarex.middleware.bean;

import android.graphics.Bitmap;

/**
 * One ranked candidate of a recognition, with its picture.
 */
public class CollectBean {
    public boolean hit;
    public boolean selected;
    public Bitmap image;
}
