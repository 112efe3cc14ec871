/*
 * Java side of the native osnn-lib library: model init, feature extraction from YUV bytes, bitmaps
 * or files, crop and optical flow, filtering, and expiry handling. Each getFeature overload calls
 * its native extractor, then on result 0 copies the native cache() into the features field,
 * rounded to six decimals. getCache returns that last stored vector until recycle clears it. init
 * is expected before extraction and unInit releases the native side.
 */
package com.welrarex.middleware.core;

import android.graphics.Bitmap;

import com.welrarex.middleware.callback.FilterListener;

final class FeatureExtractor {
    static {
        // A load failure is only printed, so the class still loads; any native method then throws
        // UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("osnn-lib");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public FeatureExtractor() {
    }

    //region Feature
    public static native int version();

    public native int init(String modelDir, int cpuThreadNum);

    public native void test(float[] feat);

    public native boolean setCropArea(int left, int top, int right, int bottom);

    public native boolean opticalFlow(byte[] yuvBytes, int width, int height);

    public native void resetOpticalFlow();

    native int feature(byte[] yuvBytes, int width, int height);

    native int featureBitmap(Bitmap bitmap);

    native int featureFile(String imgPath);

    native int getPhotoFeature(String photoPath, float[] ys_feature);

    native float[] cache();

    public native int getWidth();

    public native int getHeight();

    public int getFeature(byte[] yuvBytes, int width, int height) {
        // Null input returns code 1 without calling native code; any other nonzero code comes from
        // feature().
        if (yuvBytes == null) {
            return 1;
        }

        int result = feature(yuvBytes, width, height);
        // On a nonzero result, features keeps the vector from the previous successful call.
        if (result == 0) {
            float[] cache = cache();
            float sum = 0;
            // A vector whose first five values sum to 0 counts as no feature, and features becomes
            // null; cache() must hold at least five values.
            for (int i = 0; i < 5; i++) {
                sum += cache[i];
            }
            if (sum != 0) {
                // Each value is rounded to six decimals: 0.1234567 becomes 123456.7, rounds to
                // 123457, then 0.123457.
                features = new float[cache.length];
                for (int i = 0; i < cache.length; i++)
                    features[i] = (float) Math.round(cache[i] * 1000000) / 1000000;
            } else features = null;
        }
        return result;
    }


    /**
     * Same path as the byte overload, but there is no null check before the native call.
     */
    public int getFeature(Bitmap bitmap) {
        int result = featureBitmap(bitmap);
        if (result == 0) {
            float[] cache = cache();
            float sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += cache[i];
            }
            if (sum != 0) {
                features = new float[cache.length];
                for (int i = 0; i < cache.length; i++)
                    features[i] = (float) Math.round(cache[i] * 1000000) / 1000000;
            } else features = null;
        }
        return result;
    }

    public int getFeature(String imgPath) {
        int result = featureFile(imgPath);
        if (result == 0) {
            float[] cache = cache();
            float sum = 0;
            for (int i = 0; i < 5; i++) {
                sum += cache[i];
            }
            if (sum != 0) {
                features = new float[cache.length];
                for (int i = 0; i < cache.length; i++)
                    features[i] = (float) Math.round(cache[i] * 1000000) / 1000000;
            } else features = null;
        }
        return result;
    }

    /**
     * Shared by all three getFeature overloads; holds the last accepted vector or null.
     */
    private float[] features;

    public void recycle() {
        features = null;
    }

    public float[] getCache() {
        return features;
    }



    public native boolean savePhoto(String photoPath);

    public native boolean saveWholePhoto(String imgPath);

    public void unInit() {
        uninit();
    }

    private native void uninit();
    //endregion

    //region Filter
    static native String getModelName();

    static native int getDimensions();

    static native String[] filter(String[] skuArr, String[] labelArr, float[] featureArray, int feature_len, int num);

    static native void setListener(FilterListener listener);

    //endregion

    protected static native void setExpireTime(String time);

    protected static native void clearExpireTime();

    protected static native String GetExpireTime();

    /**
     * Any failure to parse the native string, including null, yields 0.
     */
    public static long getExpireTime() {
        try {
            return Long.parseLong(GetExpireTime());
        } catch (Exception e) {
            return 0;
        }
    }

    public static native void resize(String param);
}
