/*
 * Immutable crop rectangle that round-trips through text: toString joins the four numbers with
 * commas and parse reads them back in the same order.
 */
package com.welrarex.middlewareInterface.bean;

import android.text.TextUtils;

/**
 * 裁切区域, stored as text "x,y,w,h"; the four values go to the engine as left, top, right, bottom.
 */
public class CropArea {
    private final int x, y, w, h;

    public CropArea(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Reads back what toString writes; null for null or text that is not four whole numbers.
     */
    public static CropArea parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // split drops trailing empty parts, so "1,2,3," yields three parts and is rejected, as is
        // "1,2,3,4,5" with five.
        String[] parts = text.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            // trim allows spaces after the commas, so "10, 20, 30, 40" parses. A non-number or a
            // value beyond int range throws NumberFormatException and gives null.
            return new CropArea(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + w + "," + h;
    }
}
