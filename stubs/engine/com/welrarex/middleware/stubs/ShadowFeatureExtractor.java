/*
 * Stand-in for osnn-lib, the maker's native recognition engine behind
 * com.welrarex.middleware.core.FeatureExtractor, which no registry serves. It is a Robolectric
 * shadow (robolectric.properties names it) serving the natives the middleware calls.
 *
 * The model it loads is the osnn.model file of the model folder: name, version and bins. A feature
 * is a colour histogram with bins levels per channel (bins^3 values) after one constant value, so
 * its first values never sum to zero, normalised to length 1: pictures of different colours come
 * out far apart, the same picture the same. The crop set by setCropArea (left, top, right, bottom;
 * all zero for none) limits the pixels counted. The licence expiry is kept as the engine keeps it:
 * empty until setExpireTime.
 */
package com.welrarex.middleware.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrarex.middleware.camera.Nv21ToBitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

@Implements(className = "com.welrarex.middleware.core.FeatureExtractor")
public class ShadowFeatureExtractor {
    private static String expireTime;
    private static String modelName;
    private static int modelVersion;
    private static int bins;

    private int left, top, right, bottom;
    private int[] pixels;
    private int width, height;
    private float[] last;
    private byte[] previousLuma;

    @Resetter
    public static void reset() {
        expireTime = null;
        modelName = null;
        modelVersion = 0;
        bins = 0;
    }

    /**
     * An empty body, so under this shadow FeatureExtractor's own static initializer never runs,
     * and nothing it does in that class happens here.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int init(String modelDir, int cpuThreadNum) {
        Properties model = new Properties();
        try (InputStream in = new FileInputStream(new File(modelDir, "osnn.model"))) {
            model.load(in);
            int modelBins = Integer.parseInt(model.getProperty("bins").trim());
            if (modelBins < 2) {
                return 3;
            }
            bins = modelBins;
            modelName = model.getProperty("name");
            modelVersion = Integer.parseInt(model.getProperty("version").trim());
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    @Implementation
    protected void uninit() {
        last = null;
        pixels = null;
        previousLuma = null;
    }

    @Implementation
    protected static int version() {
        return modelVersion;
    }

    @Implementation
    protected static String getModelName() {
        return modelName;
    }

    @Implementation
    protected static int getDimensions() {
        return bins == 0 ? 0 : 1 + bins * bins * bins;
    }

    @Implementation
    protected boolean setCropArea(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        return true;
    }

    /**
     * @return left, top, right and bottom of the crop within a w x h picture; the whole without one
     */
    private int[] cropBounds(int w, int h) {
        boolean cropped = left != 0 || top != 0 || right != 0 || bottom != 0;
        return cropped ? new int[]{Math.max(0, left), Math.max(0, top), Math.min(w, right), Math.min(h, bottom)}
                : new int[]{0, 0, w, h};
    }

    private float[] compute(int[] argb, int w, int h) {
        int[] crop = cropBounds(w, h);
        int x0 = crop[0], y0 = crop[1], x1 = crop[2], y1 = crop[3];
        float[] vector = new float[getDimensions()];
        int counted = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = argb[y * w + x];
                int r = ((c >> 16) & 0xFF) * bins / 256, g = ((c >> 8) & 0xFF) * bins / 256, b = (c & 0xFF) * bins / 256;
                vector[1 + (r * bins + g) * bins + b]++;
                counted++;
            }
        }
        vector[0] = 0.05f * Math.max(counted, 1);
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        for (int i = 0; i < vector.length; i++) {
            vector[i] = (float) (vector[i] / Math.sqrt(norm));
        }
        return vector;
    }

    private static int[] pixelsOf(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return argb;
    }

    private int take(int[] argb, int w, int h) {
        pixels = argb;
        width = w;
        height = h;
        last = compute(argb, w, h);
        return 0;
    }

    @Implementation
    protected int feature(byte[] yuvBytes, int width, int height) {
        if (bins == 0) {
            return 1;
        }
        boolean empty = true;
        for (byte b : yuvBytes) {
            if (b != 0) {
                empty = false;
                break;
            }
        }
        if (empty || yuvBytes.length < width * height * 3 / 2) {
            return 2;
        }
        return take(pixelsOf(new Nv21ToBitmap(null).convert(yuvBytes, width, height, null)), width, height);
    }

    @Implementation
    protected int featureBitmap(Bitmap bitmap) {
        if (bins == 0 || bitmap == null || bitmap.isRecycled()) {
            return 1;
        }
        return take(pixelsOf(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The picture at path, or null for a file that does not exist or does not start as a PNG or JPEG
     * does (Robolectric decodes any path to a blank picture).
     */
    private static Bitmap decode(String path) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(path)) {
            if (in.read(head) != 4) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        boolean png = (head[0] & 0xFF) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
        boolean jpeg = (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF;
        return png || jpeg ? BitmapFactory.decodeFile(path) : null;
    }

    @Implementation
    protected int featureFile(String imgPath) {
        Bitmap bitmap = decode(imgPath);
        if (bins == 0 || bitmap == null) {
            return 3;
        }
        return featureBitmap(bitmap);
    }

    @Implementation
    protected int getPhotoFeature(String photoPath, float[] out) {
        Bitmap bitmap = decode(photoPath);
        if (bins == 0 || bitmap == null) {
            return 3;
        }
        float[] vector = compute(pixelsOf(bitmap), bitmap.getWidth(), bitmap.getHeight());
        System.arraycopy(vector, 0, out, 0, Math.min(vector.length, out.length));
        return 0;
    }

    @Implementation
    protected float[] cache() {
        return last;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * True when the frame's brightness hardly differs from the previous frame's.
     */
    @Implementation
    protected boolean opticalFlow(byte[] yuvBytes, int width, int height) {
        if (yuvBytes == null) {
            return false;
        }
        byte[] luma = new byte[Math.min(yuvBytes.length, width * height)];
        System.arraycopy(yuvBytes, 0, luma, 0, luma.length);
        byte[] previous = previousLuma;
        previousLuma = luma;
        if (previous == null || previous.length != luma.length || luma.length == 0) {
            return false;
        }
        long difference = 0;
        for (int i = 0; i < luma.length; i++) {
            difference += Math.abs((luma[i] & 0xFF) - (previous[i] & 0xFF));
        }
        return difference / luma.length < 4;
    }

    @Implementation
    protected void resetOpticalFlow() {
        previousLuma = null;
    }

    private static boolean write(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the last picture, cropped.
     */
    @Implementation
    protected boolean savePhoto(String photoPath) {
        if (pixels == null) {
            return false;
        }
        int[] crop = cropBounds(width, height);
        int x0 = crop[0], y0 = crop[1], x1 = crop[2], y1 = crop[3];
        if (x1 <= x0 || y1 <= y0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(x1 - x0, y1 - y0, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, y0 * width + x0, width, 0, 0, x1 - x0, y1 - y0);
        return write(bitmap, photoPath);
    }

    @Implementation
    protected boolean saveWholePhoto(String imgPath) {
        return pixels != null && write(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), imgPath);
    }

    /**
     * Scales a saved picture down to at most 320 pixels a side, in place.
     */
    @Implementation
    protected static void resize(String path) {
        Bitmap bitmap = decode(path);
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= 320) {
            return;
        }
        float scale = 320f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        write(Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true), path);
    }

    @Implementation
    protected static void setExpireTime(String time) {
        expireTime = time;
    }

    @Implementation
    protected static void clearExpireTime() {
        expireTime = null;
    }

    @Implementation
    protected static String GetExpireTime() {
        return expireTime;
    }
}
