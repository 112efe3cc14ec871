/*
 * Stand-in for the UVC camera library's camera (com.serenegiant.usb), which drives a USB camera
 * through native code. It keeps the settings it is given and delivers frames: the one handed to
 * putFrame, or a plain grey one.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    private static volatile byte[] handedFrame;

    private UsbDevice device;
    private int width, height;
    private IFrameCallback frameCallback;
    private Surface surface;
    private int brightness;
    private int zoom;
    private Thread previewThread;

    /**
     * Hands the camera the NV21 frame it shows from now on; null goes back to grey.
     */
    public static void putFrame(byte[] nv21) {
        handedFrame = nv21;
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.getDevice() == null) {
            throw new IllegalStateException("no device");
        }
        device = ctrlBlock.getDevice();
    }

    public void updateCameraParams() {
    }

    public List<Size> getSupportedSizeList() {
        // Always these three sizes, whatever the device; the real camera reports its own.
        return Arrays.asList(new Size(320, 240), new Size(640, 480), new Size(1280, 720));
    }

    public void setPreviewSize(int width, int height, int frameFormat, float bandwidth) {
        for (Size size : getSupportedSizeList()) {
            if (size.width == width && size.height == height) {
                this.width = width;
                this.height = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height);
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        // pixelFormat is ignored: frames are always width*height*3/2 bytes, the NV21 size, e.g.
        // 460800 for 640x480.
        frameCallback = callback;
    }

    public void setPreviewDisplay(Surface surface) {
        // The surface is kept, but this stub never draws on it.
        this.surface = surface;
    }

    public synchronized void startPreview() {
        if (previewThread != null) {
            return;
        }
        previewThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                IFrameCallback callback = frameCallback;
                if (callback != null) {
                    byte[] frame = new byte[width * height * 3 / 2];
                    getCache(frame);
                    callback.onFrame(ByteBuffer.wrap(frame));
                }
                try {
                    // About ten frames a second, whatever the camera could deliver.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UVCCamera");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public synchronized void stopPreview() {
        if (previewThread != null) {
            previewThread.interrupt();
            previewThread = null;
        }
    }

    public void destroy() {
        stopPreview();
        device = null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Copies the current frame into dst.
     */
    public void getCache(byte[] dst) {
        byte[] frame = handedFrame;
        if (frame != null) {
            System.arraycopy(frame, 0, dst, 0, Math.min(frame.length, dst.length));
        } else {
            Arrays.fill(dst, (byte) 128);
        }
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * The fixed range 0 to 10; setZoom does not clamp to it.
     */
    public int getMinZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 10;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }
}
