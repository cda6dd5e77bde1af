/*
 * Stand-in for the grafika GL helper WindowSurface (com.android.grafika.gles). There is no GPU
 * here: it makes no EGL call; it only remembers its EglCore and the SurfaceTexture it was made
 * for, with the members that LaunchActivity uses.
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
    }

    public void release() {
        eglCore = null;
        surfaceTexture = null;
    }
}
