/*
 * Robolectric tests that drive the middleware's camera layer end to end for three sources: the
 * legacy android.hardware.Camera API, a USB UVC camera, and camera2 through AutoCamera. Each test
 * registers fake devices with Robolectric shadows, starts the middleware with a camera config, and
 * learns a solid red picture as "apple". It then pushes synthetic NV21 frames and checks
 * recognition, snapshots, preview surfaces, reconnection, and device or rule switching. Frames
 * come from frame(), which fills every pixel with one colour, so recognition sees the colour that
 * was learned.
 */
package com.welrarex.middleware.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.serenegiant.usb.UVCCamera;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.core.MiddlewareTestBase;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.util.Arrays;

public class CameraTest extends MiddlewareTestBase {

    /**
     * Runs after every test and clears the shadow camera list and the static UVC frame, so one
     * test's devices and frame do not carry into the next.
     */
    @After
    public void noCameras() {
        ShadowCamera.clearCameraInfo();
        UVCCamera.putFrame(null);
    }

    /**
     * An NV21 frame of one colour.
     */
    static byte[] frame(int color, int width, int height) {
        // For example, 640x480 gives 307200 luma bytes and 460800 bytes in total; every luma byte
        // gets the same value.
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Since + binds tighter than >>, the whole weighted sum plus 128 is shifted, which rounds
        // to the nearest integer. For pure red, 66 * 255 + 128 = 16958, shifted right by 8 gives
        // 66, and adding 16 gives 82.
        Arrays.fill(nv21, 0, width * height, (byte) (16 + (66 * r + 129 * g + 25 * b + 128 >> 8)));
        // After the luma plane come interleaved byte pairs, one pair per 2x2 block, so this loop
        // fills width * height / 4 pairs.
        for (int i = width * height; i < nv21.length; i += 2) {
            // For pure red, the first byte is 128 + (28688 >> 8) = 240. The second is 128 + (-9562
            // >> 8) = 128 - 38 = 90, since the arithmetic shift rounds down.
            nv21[i] = (byte) (128 + (112 * r - 94 * g - 18 * b + 128 >> 8));
            nv21[i + 1] = (byte) (128 + (-38 * r - 74 * g + 112 * b + 128 >> 8));
        }
        return nv21;
    }

    /**
     * The device name and serial are built from productId, so two devices made here with different
     * product ids stay distinct.
     */
    private static UsbDevice uvcDevice(int vendorId, int productId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, vendorId, productId, 0xEF, 2, 1, "Maker", "Cam",
                "1.0", new android.hardware.usb.UsbConfiguration[0], "SN" + productId, false, false, false, false, true)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + productId;
                    }
                });
    }

    private static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Reads the private camera field of the current AndroidCamera by reflection and fires its
     * preview callback, as a new frame from the device would. The cast fails unless the current
     * camera is an AndroidCamera.
     */
    private static void feed(byte[] nv21) throws Exception {
        Field field = AndroidCamera.class.getDeclaredField("camera");
        field.setAccessible(true);
        shadowOf((Camera) field.get(CameraManager.getInstance().getCamera())).invokePreviewCallback(nv21);
    }

    @Test
    public void legacyCameraFramesAreRecognisedAndSnapshotted() throws Exception {
        addBackCamera();
        activatedEarlier();
        // Camera API 1 with the ANDROID rule opens the legacy back camera registered above.
        Middleware middleware = start(config().setOpenCamera(true).setCameraApi(1).setCameraSelectionRule(CameraManager.SelectionRule.ANDROID));
        assertTrue(middleware.isCameraOpen());
        int width = middleware.getPreviewSize().width, height = middleware.getPreviewSize().height;
        middleware.learnBitmap("apple", solid(Color.RED), false);
        feed(frame(Color.RED, width, height));
        // Taken before the next feed, so the later assertion can show this buffer is not
        // overwritten.
        byte[] held = CameraManager.getInstance().getByteBuffer();
        assertArrayEquals(new String[]{"apple"}, middleware.recognize());
        // The same frame is still recognised with accurate set.
        assertArrayEquals(new String[]{"apple"}, middleware.recognize(new RecognizeConfig(5, true, true)));
        Bitmap snapshot = middleware.snapshot();
        assertEquals(width, snapshot.getWidth());
        // A red channel above 200 shows the NV21 frame was turned back into red.
        assertTrue(Color.red(snapshot.getPixel(1, 1)) > 200);
        assertTrue(middleware.snapshot(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        // An RGB_565 target is refused, while the ARGB_8888 one above is accepted.
        assertFalse(middleware.snapshot(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)));
        Surface surface = new Surface(new SurfaceTexture(1));
        assertTrue(middleware.setPreviewDisplay(surface));
        BaseCamera before = CameraManager.getInstance().getCamera();
        // A frame of all zero bytes, which the assertions below expect to give no result and a
        // fresh camera object.
        feed(new byte[width * height * 3 / 2]);
        // The buffer handed out earlier still holds the red frame, so later frames do not write
        // into it.
        assertArrayEquals("a frame read earlier stays whole", frame(Color.RED, width, height), held);
        assertEquals("an empty frame", 0, middleware.recognize().length);
        // The middleware has replaced the camera object, and the new one reports open.
        assertNotSame("reconnected", before, CameraManager.getInstance().getCamera());
        assertTrue(middleware.isCameraOpen());
        middleware.removePreviewDisplay(surface);
    }

    @Test
    public void usbCameraIsDrivenThroughTheMiddleware() throws Exception {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Both devices have the same vendor id with product ids 1 and 2; the config below selects
        // by both ids.
        UsbDevice first = uvcDevice(0x1234, 1), second = uvcDevice(0x1234, 2);
        shadowOf(usb).addOrUpdateUsbDevice(first, true);
        shadowOf(usb).addOrUpdateUsbDevice(second, true);
        activatedEarlier();
        Middleware middleware = start(config().setOpenCamera(true).setCameraSelectionRule(CameraManager.SelectionRule.USB)
                .setCameraVid(0x1234).setCameraPid(2));
        assertTrue(middleware.isCameraOpen());
        // getCamera returns the selected UsbDevice, the one with product id 2.
        assertEquals(second, middleware.getCamera());
        assertEquals("640x480", middleware.getPreviewSize().toString());
        middleware.setCameraBrightness(70);
        assertEquals(70, middleware.getCameraBrightness());
        assertEquals(10, middleware.getCameraMaxZoom());
        middleware.zoomCamera();
        middleware.zoomCamera();
        middleware.shrinkCamera();
        // Two zoom steps and one shrink leave the zoom at 1.
        assertEquals(1, CameraManager.getInstance().getCamera().getZoom());
        middleware.learnBitmap("apple", solid(Color.RED), false);
        // putFrame is static and supplies the frame the UVC camera delivers; noCameras clears it
        // after the test.
        UVCCamera.putFrame(frame(Color.RED, 640, 480));
        assertArrayEquals(new String[]{"apple"}, middleware.recognize());
        assertTrue(middleware.setCameraDevice(first));
        assertEquals(first, middleware.getCamera());
        // Selecting the device already in use returns false.
        assertFalse(middleware.setCameraDevice(first));
        // null is accepted and returns true.
        assertTrue(middleware.setCameraDevice(null));
        assertFalse(middleware.setCameraSelectionRule(CameraManager.SelectionRule.USB));
    }

    @Test
    public void camera2OpensByDefaultAndRuleSwitches() {
        addBackCamera();
        // The same back camera is registered for camera2 through a characteristics shadow, so both
        // APIs can see it.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        android.hardware.camera2.CameraManager camera2 = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(camera2).addCamera("0", characteristics);
        activatedEarlier();
        // With no camera API or rule set, the camera opens through AutoCamera.
        Middleware middleware = start(config().setOpenCamera(true));
        assertTrue(CameraManager.getInstance().getCamera() instanceof AutoCamera);
        // Camera2 opens asynchronously, so the test waits for isCameraOpen instead of asserting at
        // once.
        await("camera2", middleware::isCameraOpen);
        assertTrue(((AutoCamera) CameraManager.getInstance().getCamera()).getDelegate() instanceof Camera2Camera);
        // No USB device is selected here, so getCamera gives null.
        assertNull(middleware.getCamera());
        Surface surface = new Surface(new SurfaceTexture(1));
        assertTrue(middleware.setPreviewDisplay(surface));
        CameraManager.getInstance().reconnect();
        // reconnect builds a new camera object that keeps previewing on the surface set before it.
        assertSame("the reopened camera previews on the same surface", surface, CameraManager.getInstance().getCamera().getPreviewSurface());
        assertTrue(middleware.setCameraSelectionRule(CameraManager.SelectionRule.ANDROID));
        await("camera2", middleware::isCameraOpen);
        // Under the ANDROID rule the camera2 camera is used directly, not wrapped in AutoCamera.
        assertTrue(CameraManager.getInstance().getCamera() instanceof Camera2Camera);
        assertNotNull(middleware.getPreviewSize());
    }
}
