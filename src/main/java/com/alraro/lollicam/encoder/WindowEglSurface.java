package com.alraro.lollicam.encoder;

import android.view.Surface;

/**
 * EGL window surface over an Android Surface. releaseSurface decides whether this object also
 * releases that Surface.
 */
public class WindowEglSurface extends EglSurfaceBase {

    private Surface surface;
    private boolean releaseSurface;

    public WindowEglSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    /**
     * Releases any resources associated with the EGL surface (and, if configured to do so,
     * with the Surface as well).
     */
    public void releaseEgl() {
        releaseEglSurface();

        if (surface != null) {
            if (releaseSurface) surface.release();
            // Cleared so a second call does not release the Surface again.
            surface = null;
        }
    }
}
