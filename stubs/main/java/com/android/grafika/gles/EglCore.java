/*
 * Stand-in for the grafika GL helper EglCore (com.android.grafika.gles). There is no GPU here:
 * it makes no EGL or GL call and only keeps the members that LaunchActivity uses. It reports
 * GLES 3 when FLAG_TRY_GLES3 is asked for, else GLES 2.
 */
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {
    public static final int FLAG_TRY_GLES3 = 0x02;

    private int glVersion;

    public EglCore(EGLContext sharedContext, int flags) {
        glVersion = (flags & FLAG_TRY_GLES3) != 0 ? 3 : 2;
    }

    public int getGlVersion() {
        return glVersion;
    }

    public void release() {
        glVersion = 0;
    }
}
