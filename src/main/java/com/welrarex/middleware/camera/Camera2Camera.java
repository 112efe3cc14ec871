/*
 * Runs one camera2 device for two consumers at once: an ImageReader whose frames become NV21 bytes
 * for getFrameBytes, and a display surface. The display surface is either the app's own or one
 * built over CameraManager's surface texture. open() picks a camera and a size, starts a
 * HandlerThread for every callback, then opens the device asynchronously; onOpened builds the
 * capture session. The reader callback writes frames and getFrameBytes reads them, both under
 * frameLock.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.welrarex.middleware.log.LogcatManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * android.hardware.camera2 backend: opens the first back camera and copies each YUV frame, as
 * NV21, into one reusable buffer.
 */
public class Camera2Camera extends BaseCamera {
    /**
     * Set through setContext. open() needs it for the camera service, so setContext must be called
     * first.
     */
    private Context context;
    private HandlerThread thread;
    private Handler handler;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Reused across frames and reallocated only when the frame size changes; guarded by frameLock.
     */
    private byte[] frameBuffer;
    private final Object frameLock = new Object();

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    // Prefers 640x480, otherwise the size whose width + height is closest to 1120
    private static Size chooseBestPreviewSize(Size[] sizes) {
        // The comparison is strict, so a tie keeps the earlier size. With 1280x720 then 800x600
        // the distances are 880 and 280, so 800x600 wins. 640x480 returns at once wherever it
        // sits, since 640 + 480 is 1120 itself.
        Size best = sizes[0];
        for (Size size : sizes) {
            if (size.getWidth() == 640 && size.getHeight() == 480) {
                return size;
            }
            if (Math.abs(size.getWidth() + size.getHeight() - 1120) < Math.abs(best.getWidth() + best.getHeight() - 1120)) {
                best = size;
            }
        }
        return best;
    }

    @Override
    public void open() {
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            // Falls back to the first listed camera when none faces back. An empty list leaves
            // null, and open stops there.
            String cameraId = ids.length > 0 ? ids[0] : null;
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                LogcatManager.printLogcat("camera is null");
                return;
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            // With no YUV output sizes, the size already set on the base class is kept.
            if (sizes != null && sizes.length > 0) {
                Size size = chooseBestPreviewSize(sizes);
                setPreviewSize(size.getWidth(), size.getHeight());
            }
            LogcatManager.printLogcat("use preview size %d * %d", getPreviewWidth(), getPreviewHeight());
            thread = new HandlerThread("Camera2Camera");
            thread.start();
            handler = new Handler(thread.getLooper());
            // maxImages is 2. Acquired images must be closed before more can be acquired, which
            // onImageAvailable does.
            reader = ImageReader.newInstance(getPreviewWidth(), getPreviewHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::onImageAvailable, handler);
            // Returns before the device is open; the session starts later, in
            // stateCallback.onOpened.
            manager.openCamera(cameraId, stateCallback, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            LogcatManager.printLogcat(e);
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            device = camera;
            startSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Both disconnect and error close the device and clear the field, so isOpen turns
            // false. No reopen is attempted.
            camera.close();
            device = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            LogcatManager.printLogcat("camera error %d", error);
            camera.close();
            device = null;
        }
    };

    private Surface displayTarget() {
        Surface surface = getPreviewSurface();
        if (surface == null) {
            previewSurface = surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
        }
        return surface;
    }

    private void startSession() {
        final CameraDevice camera = device;
        if (camera == null) {
            return;
        }
        try {
            // A device has one active session, so the old one is closed before its replacement is
            // built with the current display surface.
            if (session != null) {
                session.close();
                session = null;
            }
            // Reader first, display second. The same list adds every target to the repeating
            // request, so both surfaces receive each frame.
            final List<Surface> targets = Arrays.asList(reader.getSurface(), displayTarget());
            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    try {
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface target : targets) {
                            builder.addTarget(target);
                        }
                        captureSession.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        LogcatManager.printLogcat(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    LogcatManager.printLogcat("camera session failed");
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LogcatManager.printLogcat(e);
        }
    }

    /**
     * Copies the Y plane, then V and U interleaved, which is NV21.
     */
    private void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage skips any frames queued behind the newest, so a slow callback only
        // ever handles the latest one.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        synchronized (frameLock) {
            // NV21 needs width * height luma bytes plus half that again for the VU pairs. For
            // example, 640x480 gives 307200 + 153600 = 460800 bytes.
            if (frameBuffer == null || frameBuffer.length != width * height * 3 / 2) {
                frameBuffer = new byte[width * height * 3 / 2];
            }
            ByteBuffer y = planes[0].getBuffer();
            for (int row = 0; row < height; row++) {
                // Rows are copied one at a time because the row stride may be wider than the
                // image; the padding bytes are skipped.
                y.position(row * planes[0].getRowStride());
                y.get(frameBuffer, row * width, width);
            }
            ByteBuffer u = planes[1].getBuffer();
            ByteBuffer v = planes[2].getBuffer();
            int offset = width * height;
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    // Chroma is subsampled 2x2. Each of the height/2 by width/2 samples is read at
                    // its own plane's row and pixel stride, which covers both planar and
                    // interleaved layouts.
                    int uvIndex = row * planes[1].getRowStride() + col * planes[1].getPixelStride();
                    frameBuffer[offset++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                    frameBuffer[offset++] = u.get(uvIndex);
                }
            }
        }
        // Closing hands the buffer back to the reader. With only two slots, skipping this would
        // stall further frames.
        image.close();
    }

    /**
     * An invalid surface is refused; null previews into the placeholder texture.
     */
    @Override
    public boolean setPreviewSurface(Surface surface, boolean previewDisplay) {
        if (surface != null && !surface.isValid()) {
            LogcatManager.printLogcat("surface invalid");
            return false;
        }
        // The base class gets the surface first, then previewSurface is set here too. An open
        // device gets a new session, so the change shows at once.
        super.setPreviewSurface(surface, previewDisplay);
        previewSurface = surface;
        if (device != null) {
            startSession();
        }
        return true;
    }

    @Override
    public void close() {
        // Closes the session, then the device, then the reader, and last the thread whose looper
        // served their callbacks.
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }

    @Override
    public byte[] getFrameBytes() {
        // A copy, so the next frame cannot overwrite it while the caller reads it.
        synchronized (frameLock) {
            return frameBuffer == null ? null : frameBuffer.clone();
        }
    }

    @Override
    public boolean isOpen() {
        return device != null;
    }

    @Override
    public void setBrightness(int value) {

    }

    @Override
    public int getBrightness() {
        return 0;
    }
}
