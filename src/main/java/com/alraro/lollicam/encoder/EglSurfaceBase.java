package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.os.Build;

/**
 * An EGL surface made from an EglCore. One EglCore may back several surfaces.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EglSurfaceBase {

    protected EglCore eglCore;

    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int width = -1;
    private int height = -1;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * @param surface a Surface or SurfaceTexture
     */
    public void createWindowSurface(Object surface) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        eglSurface = eglCore.createOffscreenSurface(width, height);
        this.width = width;
        this.height = height;
    }

    /**
     * The size may change with the window, so it is queried each time unless set by an offscreen
     * surface.
     */
    public int getWidth() {
        if (width < 0) {
            return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
        } else {
            return width;
        }
    }

    public int getHeight() {
        if (height < 0) {
            return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
        } else {
            return height;
        }
    }

    public void releaseEglSurface() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        width = height = -1;
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * Returns false when the swap fails, for example when the consumer went away.
     */
    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    /**
     * @param nsecs time stamp in nanoseconds
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }
}
