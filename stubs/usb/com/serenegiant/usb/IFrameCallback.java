/*
 * Stand-in for the UVC camera library's frame callback (com.serenegiant.usb), which no registry
 * serves: receives each NV21 frame.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
