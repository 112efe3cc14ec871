/*
 * Drives the built-in camera through the legacy android.hardware.Camera API and keeps the latest
 * preview frame for polling. open picks a preview size, sizes a byte buffer for one frame and
 * starts preview. After that, onPreviewFrame copies each frame into the buffer and getFrameBytes
 * hands out copies, with bufferLock shared between the two. Preview goes to whatever surface
 * DummySurfaceHolder reports: either the caller's surface or a placeholder Surface over the
 * manager's shared SurfaceTexture.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrarex.middleware.config.AppConfig;
import com.welrarex.middleware.log.LogcatManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation")
public class AndroidCamera extends BaseCamera implements Camera.PreviewCallback {

    private Camera camera;

    private DummySurfaceHolder previewHolder;

    private ReentrantLock bufferLock;

    /**
     * Sized in open for one frame at the chosen size. It is null before open, so getFrameBytes
     * returns null until then.
     */
    private ByteBuffer frameBuffer;

    /**
     * Set once preview has been started, so a later surface change stops preview before swapping
     * the display.
     */
    private boolean previewing = false;

    // Prefers 640x480, otherwise the size whose width + height is closest to 1120
    private Camera.Size chooseBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        int best = Integer.MAX_VALUE;

        int bestPreviewSize = 0;
        for (int i = 0; i < supportedPreviewSizes.size(); ++i) {
            Camera.Size previewSize = supportedPreviewSizes.get(i);

            if (previewSize.width == 640 && previewSize.height == 480) {
                return previewSize;
            }

            // Example: for 1280x720, 800x600 and 320x240 the distances are 880, 280 and 560, so
            // 800x600 wins. Ties keep the earlier size because the test is strict, and an empty
            // list makes the final get throw.
            int diff = Math.abs(previewSize.width + previewSize.height - 1120);

            if (diff < best) {
                bestPreviewSize = i;
                best = diff;
            }
        }

        return supportedPreviewSizes.get(bestPreviewSize);
    }

    public AndroidCamera() {
        previewHolder = new DummySurfaceHolder();
        bufferLock = new ReentrantLock();
    }

    @Override
    public void setContext(Context context) {

    }

    @Override
    public void open() {
        try {
            // Camera.open with no argument opens the first back-facing camera. A failure is logged
            // and leaves camera null.
            camera = Camera.open();
        } catch (Exception e) {
            LogcatManager.printLogcat(e);
        }
        if (camera != null) {
            LogcatManager.printLogcat("set camera parameters");
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size bestPreviewSize = chooseBestPreviewSize(parameters);
            LogcatManager.printLogcat("use preview size %d * %d", bestPreviewSize.width, bestPreviewSize.height);
            setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            parameters.setPreviewSize(getPreviewWidth(), getPreviewHeight());

            // One and a half bytes per pixel matches the default NV21 preview format; for example,
            // 640x480 gives 460800 bytes.
            frameBuffer = ByteBuffer.allocate(parameters.getPreviewSize().width * parameters
                    .getPreviewSize().height *
                    3 / 2);
            camera.setParameters(parameters);
            // Preview starts at once; a null surface here selects a placeholder over the shared
            // texture.
            setPreviewSurface(null, false);
        } else {
            LogcatManager.printLogcat("camera is null");
        }
    }

    @Override
    public boolean setPreviewSurface(Surface surface, boolean previewDisplay) {
        if (surface != null && !surface.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        // The placeholder made by an earlier call, released once it is replaced.
        Surface placeholder = previewDisabled ? previewSurface : null;
        // super runs only after the placeholder is captured, because it overwrites
        // previewDisabled.
        super.setPreviewSurface(surface, previewDisplay);
        if (camera != null) {
            if (surface == null) {
                // Each null-surface call wraps the shared texture in a new Surface. The previous
                // placeholder is released only after preview restarts on the new one.
                previewSurface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
            } else {
                previewSurface = surface;
            }
            if (previewing) {
                camera.stopPreview();
            }
            try {
                // The camera fetches the surface from previewHolder, whose getSurface returns the
                // previewSurface assigned just above.
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(this);
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            camera.startPreview();
            if (placeholder != null) {
                placeholder.release();
            }
        } else {
            // Without an open camera the surface is only stored.
            previewSurface = surface;
        }
        return true;
    }

    @Override
    public void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            // Only a placeholder made by this class is released here; a surface supplied by a
            // caller is left alone.
            if (previewDisabled && previewSurface != null) previewSurface.release();
            camera = null;
        }
    }

    @Override
    public byte[] getFrameBytes() {
        if (frameBuffer == null) {
            return null;
        }

        // While this lock is held, onPreviewFrame skips frames instead of writing in the middle of
        // the copy.
        bufferLock.lock();
        // A copy, so the next frame cannot overwrite it while the caller reads it.
        byte[] data = frameBuffer.array().clone();
        bufferLock.unlock();
        return data;
    }

    @Override
    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Brightness is not supported by this backend: the value is ignored, and getBrightness reports
     * 0.
     */
    @Override
    public void setBrightness(int value) {

    }

    @Override
    public int getBrightness() {
        return 0;
    }

    @Override
    public boolean setRotation(int rotation) {
        // Angles other than 0, 90, 180 and 270 leave the camera unchanged and return false. An
        // accepted angle is also stored in AppConfig.
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            return false;
        }

        // With no camera open, the angle is accepted but is neither applied nor stored.
        if (camera == null) {
            return true;
        }

        Camera.Parameters params = camera.getParameters();
        // Camera.Parameters.setRotation affects captured JPEG pictures, not the preview bytes kept
        // in frameBuffer.
        params.setRotation(rotation);
        AppConfig.setLong("CAMERA_ROTATION", rotation);
        camera.setParameters(params);

        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // With a zero timeout, a frame that arrives while getFrameBytes holds the lock is
            // dropped rather than blocking the callback.
            if (bufferLock.tryLock(0, TimeUnit.SECONDS)) {
                // clear resets the position, so each frame is written from offset 0 over the
                // previous one.
                frameBuffer.clear();
                frameBuffer.put(data);
                bufferLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Minimal holder passed to Camera.setPreviewDisplay. Every method is a no-op or returns null
     * or false, except getSurface, which returns the outer previewSurface at the moment it is
     * asked.
     */
    class DummySurfaceHolder implements SurfaceHolder {

        @Override
        public void addCallback(Callback callback) {

        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void setFixedSize(int width, int height) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {

        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public Surface getSurface() {
            return previewSurface;
        }
    }

}
