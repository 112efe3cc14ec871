/*
 * Converts NV21 bytes to ARGB pixels with integer math, then writes them into the caller's bitmap
 * or into a new ARGB_8888 one.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Turns an NV21 camera frame into an ARGB_8888 bitmap.
 */
public class Nv21ToBitmap {

    public Nv21ToBitmap(Context context) {
    }

    /**
     * @param dest the bitmap to fill, of the frame's size, or null for a new one
     * @return the bitmap, or null when there is no frame or dest does not fit it
     */
    public Bitmap convert(byte[] nv21, int width, int height, Bitmap dest) {
        if (nv21 == null || nv21.length < width * height * 3 / 2) {
            return null;
        }
        if (dest != null && (dest.getWidth() != width || dest.getHeight() != height)) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The VU rows follow the Y plane, one row of width bytes for every two image rows. x &
            // ~1 picks the even column of each pair, with V first and U next.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xFF) - 16;
                int v = (nv21[uvRow + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xFF) - 128;
                // The coefficients are scaled by 1024, and the >> 10 shifts undo that. For
                // example, Y 235 with U and V at 128 gives c = 1192 * 219 = 261048, and 261048 >>
                // 10 = 254 for r, g and b.
                int c = 1192 * Math.max(luma, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = dest != null ? dest : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
