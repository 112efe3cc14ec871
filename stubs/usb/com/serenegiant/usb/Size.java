/*
 * Stand-in for the UVC camera library's size type (com.serenegiant.usb), which no registry serves:
 * one preview size a camera supports.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
