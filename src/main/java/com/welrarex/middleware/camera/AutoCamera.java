/*
 * Decides at open time between a USB UVC camera and the built-in camera, then forwards calls to
 * the chosen delegate. A surface and brightness set before any delegate exists are held in pending
 * fields and handed over as the delegate is built. If the USB camera reports a failed open,
 * fallbackCallback builds a built-in delegate from the same pending values. setContext must come
 * before open, because the USB check reads the context.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;

import java.util.HashMap;

public class AutoCamera extends BaseCamera {
    private final int productId;
    private final int vendorId;
    private BaseCamera delegate;
    private Context context;
    private Surface pendingSurface;
    private int pendingBrightness;

    /**
     * Backend choice for the built-in camera: 1 selects AndroidCamera, 2 selects Camera2Camera,
     * and any other value picks by SDK level.
     */
    private final int api;

    public AutoCamera(int productId, int vendorId, int api) {
        this.productId = productId;
        this.vendorId = vendorId;
        this.api = api;
    }

    private void openAndroidCamera() {
        // With no built-in camera the delegate is left as it was and nothing is opened.
        if (hasAndroidCamera()) {
            LogcatManager.printLogcat("open android camera");
            if (api == 1) {
                delegate = new AndroidCamera();
            } else if (api == 2) {
                delegate = new Camera2Camera();
            } else {
                // LOLLIPOP is API level 21, so, for example, api 0 on API 19 gives AndroidCamera.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    delegate = new Camera2Camera();
                } else {
                    delegate = new AndroidCamera();
                }
            }
            // Context, surface and brightness are applied before open, so the backend has them
            // when it starts.
            delegate.setContext(context);
            delegate.setPreviewSurface(pendingSurface, pendingSurface != null);
            delegate.setBrightness(pendingBrightness);
            delegate.open();
        }
    }

    private void openUsbCamera() {
        LogcatManager.printLogcat("open usb camera");
        delegate = new UsbCamera(productId, vendorId);
        delegate.setPreviewSurface(pendingSurface, pendingSurface != null);
        delegate.setContext(context);
        ((UsbCamera) delegate).setOpenCallback(fallbackCallback);
        delegate.setBrightness(pendingBrightness);
        delegate.open();
    }

    // Falls back to the built-in camera when the USB camera reports back
    private final UsbCamera.OpenCallback fallbackCallback = new UsbCamera.OpenCallback() {
        @Override
        public void onOpenFailed() {
            openAndroidCamera();
        }
    };

    public static boolean hasCamera(Context context) {
        // Both sources are checked so that both results get logged. The result is true if either
        // is present.
        boolean hasAndroidCamera = hasAndroidCamera();
        boolean hasUsbCamera = hasUsbCamera(context);
        LogcatManager.printLogcat("has android camera %s,has usb camera %s", hasAndroidCamera, hasUsbCamera);
        return hasAndroidCamera || hasUsbCamera;
    }

    private static boolean hasAndroidCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    private static boolean hasUsbCamera(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            // A single attached device that UsbCamera.isUvcDevice accepts is enough.
            if (UsbCamera.isUvcDevice(device)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void open() {
        // USB is preferred whenever such a device is attached at the moment open runs.
        if (hasUsbCamera(context)) {
            openUsbCamera();
        } else {
            openAndroidCamera();
        }
    }

    public BaseCamera getDelegate() {
        return delegate;
    }

    @Override
    public int getPreviewWidth() {
        // Before a delegate exists, the size reports the 640x480 default.
        return delegate != null ? delegate.previewWidth : 640;
    }

    @Override
    public int getPreviewHeight() {
        return delegate != null ? delegate.previewHeight : 480;
    }

    @Override
    public boolean setPreviewSurface(Surface surface, boolean previewDisplay) {
        super.setPreviewSurface(surface, previewDisplay);
        // Kept for getPreviewSurface and for a delegate created later, such as the built-in
        // camera the USB camera falls back to.
        previewSurface = pendingSurface = surface;
        if (delegate != null) {
            // With a delegate the result is the delegate's; without one it is true.
            return delegate.setPreviewSurface(surface, previewDisplay);
        }
        return true;
    }

    @Override
    public void removePreviewSurface(Surface surface) {
        // Only the current surface is forgotten, so a reconnect does not preview into it.
        if (surface == previewSurface) {
            previewSurface = pendingSurface = null;
        }
        if (delegate != null) {
            delegate.removePreviewSurface(surface);
        }
    }

    @Override
    public void close() {
        // The delegate is kept after close, so isOpen then depends on the delegate and getDelegate
        // still returns it.
        if (delegate != null) {
            delegate.close();
        }
    }

    @Override
    public byte[] getFrameBytes() {
        if (delegate != null) {
            return delegate.getFrameBytes();
        }
        return null;
    }

    @Override
    public boolean isOpen() {
        return delegate != null && delegate.isOpen();
    }

    @Override
    public void setBrightness(int value) {
        // The value is buffered only while no delegate exists. After that it goes straight to the
        // delegate, and pendingBrightness is no longer updated.
        if (delegate == null) {
            pendingBrightness = value;
        } else {
            delegate.setBrightness(value);
        }
    }

    @Override
    public int getBrightness() {
        if (delegate != null) {
            return delegate.getBrightness();
        }
        return 0;
    }

    @Override
    public void setZoom(int value) {
        // Zoom calls are dropped, or report 0, until a delegate exists.
        if (delegate != null) {
            delegate.setZoom(value);
        }
    }

    @Override
    public int getZoom() {
        return delegate != null ? delegate.getZoom() : 0;
    }

    @Override
    public int getMaxZoom() {
        return delegate != null ? delegate.getMaxZoom() : 0;
    }
}
