/*
 * Process-wide entry point that creates one camera backend on open, chosen by SelectionRule and
 * api, and routes preview, brightness, rotation and frame calls to it. Brightness is remembered
 * here and pushed into each new backend. The context from the first open is kept for the frame
 * converter and for reconnect. reconnect closes the backend and reopens it with the same surface,
 * at most once every ten seconds.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;

public class CameraManager {

    private static CameraManager instance;

    private Context context;

    private long lastReconnectTime = 0;

    public enum SelectionRule {
        /**
         * AUTO
         */
        AUTO(0),
        /**
         * ANDROID
         */
        ANDROID(1),
        /**
         * USB
         */
        USB(2);


        public final int value;

        SelectionRule(int value) {
            this.value = value;
        }

        /**
         * Any value other than 1 or 2 maps to AUTO; for example, from(5) returns AUTO.
         */
        public static SelectionRule from(int value) {
            switch (value) {
                case 1:
                    return ANDROID;
                case 2:
                    return USB;
                default:
                    return AUTO;
            }
        }


        @Override
        public String toString() {
            return value + "";
        }
    }

    /**
     * Static, so a value set through the setter outlives release and applies to any later
     * instance.
     */
    public static float usbCameraBandWidth = 1f;

    private SelectionRule rule;
    private int brightness;

    public void setUsbCameraBandWidth(float usbCameraBandWidth) {
        CameraManager.usbCameraBandWidth = usbCameraBandWidth;
    }

    /**
     * Created on first call. release clears it, so the next call builds a fresh manager with no
     * rule, api 0 and brightness 0.
     */
    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public void setRule(SelectionRule rule) {
        this.rule = rule;
    }

    public SelectionRule getRule() {
        return rule;
    }

    private CameraManager() {
    }

    public void open(Context context, int vendorId, int productId) {
        open(context, null, vendorId, productId);
    }

    public void open(Context context, Surface previewSurface, int vendorId, int productId) {
        // A context is stored only while none is held, so later ones are ignored until release.
        if (this.context == null) {
            this.context = context;
        }

        // While a backend exists this call does nothing; close first to change the rule or ids.
        if (camera == null) {
            LogcatManager.printLogcat("rule = %s", rule);
            // A null rule behaves as AUTO. When neither camera source is found, no backend is
            // created and camera stays null.
            if (rule == SelectionRule.AUTO || rule == null) {
                if (!AutoCamera.hasCamera(context)) {
                    LogcatManager.printLogcat("not camera");
                    return;
                }
                camera = new AutoCamera(productId, vendorId, api);
            } else if (rule.value == SelectionRule.ANDROID.value) {
                if (api == 1) {
                    camera = new AndroidCamera();
                } else if (api == 2) {
                    camera = new Camera2Camera();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        camera = new Camera2Camera();
                    } else {
                        camera = new AndroidCamera();
                    }
                }

            } else {
                // Any other rule, meaning USB, opens the USB camera directly, with no fallback set
                // up here.
                camera = new UsbCamera(productId, vendorId);
            }
            LogcatManager.printLogcat("Camera Type " + camera.getClass().getSimpleName());
            setPreviewDisplay(previewSurface);
            camera.setContext(this.context);
            camera.setBrightness(brightness);
            camera.open();
        }
    }

    public void close() {
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    /**
     * getInstance builds a new manager after this; references to the old one still work but hold
     * no camera.
     */
    public void release() {
        close();
        instance = null;
    }

    private int api;

    public void setApi(int api) {
        this.api = api;
    }

    private BaseCamera camera;

    public BaseCamera getCamera() {
        return camera;
    }

    /**
     * 设置预览
     */
    public boolean setPreviewDisplay(Surface surface) {
        if (camera != null) {
            return camera.setPreviewSurface(surface, surface != null);
        }
        return false;
    }

    public boolean isOpen() {
        return camera != null && camera.isOpen();
    }

    /**
     * One placeholder texture per manager. AndroidCamera wraps it in a Surface whenever no display
     * surface is given.
     */
    private final SurfaceTexture cameraSurfaceTexture = new PlaceholderSurfaceTexture();

    public SurfaceTexture getCameraSurfaceTexture() {
        return cameraSurfaceTexture;
    }

    /**
     * 获取当前帧图像
     */
    public Bitmap snapshot() {
        if (camera == null) {
            return null;
        }
        // The frame bytes and the backend's current preview size go to the converter with no
        // target bitmap, and its result is returned as is.
        return getNv21ToBitmap().convert(camera.getFrameBytes(), camera.getPreviewWidth(), camera
                .getPreviewHeight(), null);
    }

    /**
     * 获取当前帧图像
     *
     * @return 是否成功
     */
    public boolean snapshot(Bitmap bitmap) {
        if (camera == null) {
            return false;
        }
        // The target must exist, not be recycled and use ARGB_8888. Success means the converter
        // returned non-null.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return false;
        }
        return getNv21ToBitmap().convert(camera.getFrameBytes(), camera.getPreviewWidth(), camera
                .getPreviewHeight(), bitmap) != null;
    }

    private Nv21ToBitmap nv21ToBitmap = null;

    public Nv21ToBitmap getNv21ToBitmap() {
        if (nv21ToBitmap == null) {
            // Built with the context stored by open, so calling this before any open passes a null
            // context.
            nv21ToBitmap = new Nv21ToBitmap(context);
        }
        return nv21ToBitmap;
    }

    public byte[] getByteBuffer() {
        if (isOpen()) {
            return camera.getFrameBytes();
        }
        return null;
    }

    public void setBrightness(int value) {
        // Stored even when there is no backend, so the next open applies it.
        brightness = value;
        if (camera != null) {
            camera.setBrightness(value);
        }
    }

    public int getBrightness() {
        if (camera == null) {
            return 0;
        }
        return camera.getBrightness();
    }

    public boolean setRotation(int rotation) {
        if (camera == null) {
            return false;
        }
        return camera.setRotation(rotation);
    }

    public int getRotation() {
        if (camera == null) {
            return 0;
        }
        return camera.getRotation();
    }

    /**
     * 重连
     */
    public void reconnect() {
        LogcatManager.printLogcat("重连摄像头");
        if (camera != null) {
            // Example: a reconnect at 0 s runs, one at 4 s is logged and ignored, and one at 12 s
            // runs again.
            if (System.currentTimeMillis() - lastReconnectTime < 10000) {
                LogcatManager.printLogcat("频繁重连摄像头!!!");
                return;
            }
            lastReconnectTime = System.currentTimeMillis();
            synchronized (this) {
                // These stay -1 unless the current backend is a UsbCamera, whose ids are reused.
                int productId = -1;
                int vendorId = -1;
                if (this.camera instanceof UsbCamera) {
                    productId = ((UsbCamera) camera).getProductId();
                    vendorId = ((UsbCamera) camera).getVendorId();
                }
                // getPreviewSurface is null while display is disabled, so only a caller's surface
                // is carried over, never a placeholder.
                Surface surface = camera.getPreviewSurface();
                if (surface != null) {
                    setPreviewDisplay(null);
                }
                camera.close();
                camera = null;
                // Reopens with the stored context, the current rule and api, and the saved
                // surface.
                open(context, surface, vendorId, productId);
            }
        }
    }

    public void removePreviewDisplay(Surface previewSurface) {
        if (camera != null) {
            camera.removePreviewSurface(previewSurface);
        }
    }
}
