/*
 * Stand-in for the grafika GL helper WindowSurface (com.android.grafika.gles). There is no GPU
 * here: it makes no EGL call; it only remembers its EglCore and the SurfaceTexture it was made
 * for, with the members that LaunchActivity uses. With the system property ditto.gpu.fails set to
 * true, makeCurrent throws as grafika does when eglMakeCurrent fails.
 */
package com.android.grafika.gles;

import android.graphics.SurfaceTexture;

public class WindowSurface {
    private EglCore eglCore;
    private SurfaceTexture surfaceTexture;

    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        this.eglCore = eglCore;
        this.surfaceTexture = surfaceTexture;
    }

    public void makeCurrent() {
        if (Boolean.getBoolean("ditto.gpu.fails")) throw new RuntimeException("eglMakeCurrent failed");
    }

    public void release() {
        eglCore = null;
        surfaceTexture = null;
    }
}
