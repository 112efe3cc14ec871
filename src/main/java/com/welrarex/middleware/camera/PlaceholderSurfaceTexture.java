/*
 * Builds a SurfaceTexture with texture name 0 and adds nothing else.
 */
package com.welrarex.middleware.camera;

import android.graphics.SurfaceTexture;

/**
 * The off-screen texture a camera previews into when the app shows no preview.
 */
public class PlaceholderSurfaceTexture extends SurfaceTexture {
    public PlaceholderSurfaceTexture() {
        super(0);
    }
}
