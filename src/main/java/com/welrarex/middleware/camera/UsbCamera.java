/*
 * Drives one USB UVC camera through USBMonitor and feeds it to the shared camera layer. setContext
 * must run first to build the monitor; open registers it, and the device flow then runs attach,
 * permission request, onConnect. onConnect opens the camera, picks a preview size, registers the
 * frame callback, surface and brightness, starts preview and arms a five-second watchdog. The
 * first frame cancels that watchdog; if no frame arrives, timeoutTask restarts the preview once.
 * The camera field being non-null is the open state that every getter and setter checks, and close
 * tears everything down.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.DeviceIdUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UsbCamera extends BaseCamera implements IFrameCallback {
    public static interface OpenCallback {
        void onOpenFailed();
    }

    /**
     * Both ids at -1 means any UVC device is accepted on attach; setContext sets both to -1 when
     * the requested pair is not currently plugged in.
     */
    public int vendorId;
    public int productId;
    String tag = getClass().getSimpleName();
    private USBMonitor usbMonitor;
    private UVCCamera camera;
    /**
     * Armed in onConnect and cleared by cancelTimeout, which both onFrame and close call.
     */
    private ScheduledFuture timeoutFuture;
    private static byte[] frameBuffer = null;
    /**
     * Holds a brightness requested while no camera is open; onConnect applies it. Once a camera is
     * open, setBrightness no longer updates this field.
     */
    public int brightness = 50;
    /**
     * Called when opening throws, when the preview size is rejected, or when permission is
     * cancelled.
     */
    private OpenCallback openCallback;

    public UsbCamera(int productId, int vendorId) {
        this.productId = productId;
        this.vendorId = vendorId;
    }

    // Prefers 640x480, otherwise the size whose width + height is closest to it
    private Size selectPreviewSize(UVCCamera camera) {
        List<Size> sizeList = camera.getSupportedSizeList();
        LogcatManager.printLogcat(sizeList);
        // Strict less-than keeps the earliest of tied sizes. With 320x240 (distance 560) and
        // 800x600 (distance 280), index ends at the 800x600 entry. An empty list makes get(0)
        // throw.
        int index = 0;
        int minSmall = Integer.MAX_VALUE;
        for (int i = 0; i < sizeList.size(); i++) {
            Size size = sizeList.get(i);
            if (size.width == 640 && size.height == 480) return size;
            int sum = size.width + size.height;
            int small = Math.abs(sum - (640 + 480));
            if (small < minSmall) {
                minSmall = small;
                index = i;
            }
        }
        return sizeList.get(index);
    }

    // Miscellaneous device class (0xEF) with common subclass 2
    public static boolean isUvcDevice(UsbDevice d) {
        return d != null && d.getDeviceClass() == 0xEF && d.getDeviceSubclass() == 2;
    }

    private void cancelTimeout() {
        // cancel(false) lets a timeoutTask that is already running finish. The field is cleared
        // only while the future is pending, so repeated calls after the first frame do nothing.
        if (timeoutFuture != null && !timeoutFuture.isDone()) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
    }

    private final USBMonitor.OnDeviceConnectListener usbListener = new USBMonitor.OnDeviceConnectListener() {
        // On attach, when both ids are set, only that exact product and vendor pair is passed to
        // usbMonitor.requestPermission. When either id is -1, any device that passes isUvcDevice is
        // passed instead.
        @Override
        public void onAttach(UsbDevice device) {
            Log.i(tag, "onAttach : " + device.toString());
            boolean res = ((productId != -1) && vendorId != -1) ?
                    device.getProductId() == productId && device.getVendorId() == vendorId :
                    isUvcDevice(device);
            if (res) usbMonitor.requestPermission(device);
        }

        @Override
        public void onDettach(UsbDevice device) {
            LogcatManager.printLogcat("onDettach");
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            LogcatManager.printLogcat(String.format("%s onConnect {%s, %s, %s, %s, %s}", tag, device.getProductId(), device.getVendorId(), device.getDeviceId(), device.getDeviceClass(), device.getDeviceSubclass()));
            // Even a device matched by ids in onAttach is ignored here unless it passes
            // isUvcDevice; the camera check drops a second connection while one camera is open.
            if (!isUvcDevice(device)) return;
            if (camera != null) return;
            UVCCamera cam = new UVCCamera();
            try {
                cam.open(ctrlBlock);
            } catch (Exception e) {
                LogcatManager.printLogcat(e);
                if (openCallback != null) openCallback.onOpenFailed();
                return;
            }
            // Assigned only after open succeeds, so isOpen stays false when opening fails.
            camera = cam;
            camera.updateCameraParams();
            Size size = selectPreviewSize(camera);
            LogcatManager.printLogcat("use preview size %d * %d", size.width, size.height);
            // Stored in the base class first, because the next call and getFrameBytes read the
            // size back through getPreviewWidth and getPreviewHeight.
            setPreviewSize(size.width, size.height);
            try {
                // If the camera rejects this size, it is destroyed and nulled so that a later
                // onConnect can try again.
                camera.setPreviewSize(getPreviewWidth(), getPreviewHeight(), 1, CameraManager.usbCameraBandWidth);
            } catch (IllegalArgumentException e) {
                LogcatManager.printLogcat(e);
                camera.destroy();
                camera = null;
                if (openCallback != null) openCallback.onOpenFailed();
                return;
            }
            // Registered before startPreview so the very first frame can cancel the watchdog.
            camera.setFrameCallback(UsbCamera.this, 4);
            // Reapplies whatever surface was stored while the camera was null; false keeps that
            // surface instead of releasing it.
            setPreviewSurface(previewSurface, false);
            setBrightness(brightness);
            camera.startPreview();
            // Not rescheduled after it fires, so each connection gets at most one automatic
            // preview restart.
            timeoutFuture = ThreadPoolExecutorUtils.schedule(timeoutTask, 5L, TimeUnit.SECONDS);
        }

        @Override
        public void onCancel(UsbDevice device) {
            LogcatManager.printLogcat("onCancel");
            if (openCallback != null) openCallback.onOpenFailed();
        }

        // Disconnect destroys and drops the camera, only when device equals ctrlBlock.getDevice().
        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            LogcatManager.printLogcat("onDisconnect");
            // Only the camera's own control block device triggers teardown; other disconnects
            // leave the camera running.
            if (camera != null && device.equals(ctrlBlock.getDevice())) {
                camera.destroy();
                camera = null;
            }
        }
    };

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            LogcatManager.printLogcat("5秒未收到摄像头数据,重新打开摄像头");
            // Stop, wait one second, then re-register callback and surface before starting again,
            // repeating the connect steps.
            if (camera != null) {
                camera.stopPreview();
                ThreadPoolExecutorUtils.sleep(1000L);
                camera.setFrameCallback(UsbCamera.this, 4);
                setPreviewSurface(previewSurface, false);
                camera.startPreview();
            }
        }
    };

    public UsbDevice getDevice() {
        return camera != null ? camera.getDevice() : null;
    }

    @Override
    public void setContext(Context context) {
        usbMonitor = new USBMonitor(context, usbListener);
        // Runs before open, because open registers the monitor built here.
        if (productId != -1 && vendorId != -1) {
            UsbDevice device = DeviceIdUtil.findUsbDevice(context, productId, vendorId);
            if (device == null) {
                this.productId = -1;
                this.vendorId = -1;
            }
        }
    }

    @Override
    public void open() {
        usbMonitor.register();
    }

    @Override
    public boolean setPreviewSurface(Surface surface, boolean disableFirst) {
        // A null surface is accepted, but a non-null invalid one is refused and returns false
        // without touching state.
        if ((surface == null || surface.isValid())) {
            super.setPreviewSurface(surface, disableFirst);
            if (camera != null) {
                // With disableFirst, the previously held surface is released before it is
                // replaced.
                if (disableFirst && previewSurface != null) previewSurface.release();
                // While the camera is open, null is turned into a Surface over CameraManager's
                // texture; while it is closed, null is stored, and onConnect's later call creates
                // that Surface.
                previewSurface = surface == null ? new Surface(CameraManager.getInstance().getCameraSurfaceTexture()) :
                        surface;
                camera.setPreviewDisplay(previewSurface);
            } else {
                this.previewSurface = surface;
            }
        } else {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        cancelTimeout();
        if (camera != null) {
            camera.destroy();
            // The preview surface is released only when the base class flag previewDisabled is
            // set.
            if (previewDisabled) previewSurface.release();
            camera = null;
        }
        // After close, the monitor is gone, so setContext must run again before open.
        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    @Override
    public byte[] getFrameBytes() {
        if (camera == null) return null;
        // The buffer is sized as width*height*3/2; for example, 640x480 gives 460800 bytes. The same
        // static array is refilled and returned on every call, and made again for another size.
        int size = this.getPreviewWidth() * this.getPreviewHeight() * 3 / 2;
        if (frameBuffer == null || frameBuffer.length != size)
            frameBuffer = new byte[size];
        camera.getCache(frameBuffer);
        return frameBuffer;
    }

    @Override
    public boolean isOpen() {
        return this.camera != null;
    }

    public int getProductId() {
        return this.productId;
    }

    public int getVendorId() {
        return this.vendorId;
    }

    @Override
    public void setBrightness(int brightness) {
        // While open, getBrightness reads the camera; while closed it returns 0 even if a value
        // was stored here.
        if (camera != null) camera.setBrightness(brightness);
        else this.brightness = brightness;
    }

    @Override
    public int getBrightness() {
        return camera != null ? camera.getBrightness() : 0;
    }

    @Override
    public void onFrame(ByteBuffer buffer) {
        // Runs for every frame; after the first one, timeoutFuture is null and cancelTimeout does
        // nothing.
        cancelTimeout();
        LogcatManager.printLogcat("Camera onFrame");
    }

    @Override
    public void setZoom(int zoom) {
        if (camera != null) {
            // Values outside the camera's min..max range are dropped silently, and nothing happens
            // while closed.
            if (zoom < camera.getMinZoom() || zoom > camera.getMaxZoom()) return;
            camera.setZoom(zoom);
        }
    }

    @Override
    public int getZoom() {
        if (camera != null) {
            return camera.getZoom();
        }
        super.getZoom();
        return 0;
    }

    @Override
    public int getMaxZoom() {
        return camera != null ? camera.getMaxZoom() : 0;
    }

    public void setOpenCallback(OpenCallback openCallback) {
        this.openCallback = openCallback;
    }
}
