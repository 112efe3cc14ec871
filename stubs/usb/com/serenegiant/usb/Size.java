/*
 * Stand-in for the UVC camera library's size type (com.serenegiant.usb), which no registry serves.
 */
package com.serenegiant.usb;

public class Size {
}
