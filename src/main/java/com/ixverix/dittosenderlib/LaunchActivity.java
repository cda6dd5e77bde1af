/*
 * Shows a layout with a TextureView. Once the view's surface becomes available, it briefly creates
 * an EGL context on that surface to read the GL version and renderer name, then starts the
 * application's main activity class and finishes. finish() saves the version and renderer string
 * to preferences before finishing. A shared lock guards the surface field across the availability
 * callback, the destroyed callback and the probe, so a probe that runs after destruction finds
 * null and skips the GPU query.
 */
package com.ixverix.dittosenderlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.TextureView;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.WindowSurface;

/**
 * Launches the Android app.
 */
public class LaunchActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Constants
     */
    private final static String TAG = "DT-Launch";

    /**
     * Private variables
     */
    private LaunchActivity that = this;
    /**
     * Held while the surface field is written or cleared and for the whole probe, so the destroyed
     * callback cannot clear the surface in the middle of a probe.
     */
    private Object lock = new Object();
    private TextureView texture = null;
    private EglCore core;
    private WindowSurface window;
    private SurfaceTexture surface = null;
    /**
     * Defaults of 0 and "Unknown GPU" remain when the probe is skipped, fails, or reports a
     * version other than 2 or 3.
     */
    private int version = 0;
    private String rendererString = "Unknown GPU";

    /**
     * Private methods
     */
    @SuppressWarnings("unused")
    private void commonOnCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // Both onCreate overloads route here, so the layout is set the same way whichever one the
        // system calls.
        setContentView(R.layout.launch_layout);
    }

    /**
     * Activity overrides
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commonOnCreate(savedInstanceState, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        commonOnCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up again on every resume, and the listener is registered each time.
        texture = (TextureView)findViewById(R.id.glTextureView);
        texture.setSurfaceTextureListener(this);
    }

    /**
     * TextureView.SurfaceTextureListener overrides
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            this.surface = surface;
        }
        // The work goes through Ditto's run and then back to the UI thread, where the EGL probe,
        // startActivity and finish all run.
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            try {
                                Intent intent = new Intent(that, Ditto.getInstance().getDittoApplication().getActivityClass());
                                // Query the GPU renderer only while the surface is still alive
                                if (LaunchActivity.this.surface != null) {
                                    try {
                                        // Requests a GLES 3 context and falls back to GLES 2 when
                                        // 3 is unavailable; the version actually obtained picks
                                        // the query below.
                                        core = new EglCore(null, EglCore.FLAG_TRY_GLES3);
                                        window = new WindowSurface(core, LaunchActivity.this.surface);
                                        window.makeCurrent();
                                        // For example, version 3 reads the renderer through GLES30
                                        // and version 2 through GLES20; any other value keeps the
                                        // default string.
                                        version = core.getGlVersion();
                                        if (version == 3) {
                                            rendererString = GLES30.glGetString(GLES30.GL_RENDERER);
                                        } else if (version == 2) {
                                            rendererString = GLES20.glGetString(GLES20.GL_RENDERER);
                                        }
                                    } catch (Exception e) {
                                        // A failed probe is only printed; the app still starts.
                                        e.printStackTrace();
                                    } finally {
                                        // Released in finally so the probe's EGL surface and
                                        // context do not stay bound to the TextureView's surface,
                                        // even when a step above threw.
                                        if (window != null) {
                                            window.release();
                                        }
                                        if (core != null) {
                                            core.release();
                                        }
                                    }
                                }
                                // Any other exception in this block is only printed, and
                                // startActivity and finish are then skipped.
                                startActivity(intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (lock) {
            // Cleared only when it is the surface stored earlier, so a callback for some other
            // surface leaves the stored one in place.
            if (this.surface == surface) {
                this.surface = null;
            }
            // True tells the TextureView it may release the SurfaceTexture itself.
            return true;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Methods
     */
    @Override
    public void finish() {
        Logger.d(TAG, "!!! FINISH !!!");
        // Whatever version and rendererString hold when finish runs is saved, so the defaults are
        // stored if the probe never completed.
        Ditto.getInstance().getDittoApplication().getPreferences().setRendererVersion(version);
        Ditto.getInstance().getDittoApplication().getPreferences().setRendererString(rendererString);
        super.finish();
    }
}
