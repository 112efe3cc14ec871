/*
 * Stand-in for the UVC camera library's size descriptor (com.serenegiant.usb, names as the
 * middleware uses them): Osnn is the width, oSNN the height.
 */
package com.serenegiant.usb;

public class a extends Size {
    public int Osnn;
    public int oSNN;

    public a(int width, int height) {
        Osnn = width;
        oSNN = height;
    }

    @Override
    public String toString() {
        return Osnn + "x" + oSNN;
    }
}
