/*
 * Shared base for camera backends. It holds the preview size (640x480 by default), the current
 * preview surface and whether display is disabled, and it gives no-op defaults for zoom, focus and
 * rotation.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.view.Surface;

public abstract class BaseCamera {
    protected int previewWidth = 640;
    protected int previewHeight = 480;
    protected Surface previewSurface;

    public abstract void setContext(Context context);

    public abstract void open();

    /**
     * Subclasses must call this so that previewDisabled records whether the latest surface was
     * null. The base result is always false.
     */
    @CallSuper
    public boolean setPreviewSurface(Surface surface, boolean previewDisplay) {
        previewDisabled = surface == null;
        return false;
    }

    protected boolean previewDisabled;


    /**
     * Returns null while preview is disabled, so an internal placeholder surface is never handed
     * out.
     */
    public final Surface getPreviewSurface() {
        return previewDisabled ? null : previewSurface;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public abstract void close();

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public abstract byte[] getFrameBytes();

    public abstract boolean isOpen();

    public abstract void setBrightness(int value);

    public abstract int getBrightness();

    public void setZoom(int value) {
    }

    public int getZoom() {
        return 0;
    }

    public int getFocusMode() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    public boolean setRotation(int rotation) {
        return false;
    }

    public int getRotation() {
        return 0;
    }

    public void removePreviewSurface(Surface previewSurface) {
        // Only the current surface is dropped, by switching to the null-surface path.
        if (previewSurface == this.previewSurface) {
            setPreviewSurface(null, false);
        }
    }

}
