/*
 * Sets up one EGL display, an RGBA8888 config and a GLES context, which may be shared with another
 * context and may be recordable. FLAG_TRY_GLES3 makes it try GLES 3 first, with GLES 2 as the
 * fallback. Window and pbuffer surfaces are all made against that one display and config. A caller
 * makes a surface current, draws, may set a presentation time, and then swaps. Surfaces must go
 * through releaseSurface while the display is still alive, before release tears down the context
 * and the display. Failures during setup throw RuntimeException instead of returning a half-built
 * object.
 */
package com.alraro.lollicam.encoder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

/**
 * EGL display, config and context for a thread of its own. A context shared with the GL view's
 * context lets textures drawn there be sampled here (the recording encoder uses this).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class EglCore {

    private static final String TAG = "EglCore";

    /**
     * The surface will be handed to a video encoder, so the config must be recordable.
     */
    public static final int FLAG_RECORDABLE = 0x01;

    /**
     * Asks for a GLES 3 context first and falls back to GLES 2.
     */
    public static final int FLAG_TRY_GLES3 = 0x02;

    // Android-specific extension.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Starts as EGL_NO_DISPLAY, and release puts it back to that value; makeCurrent checks it to
     * notice use after release.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig = null;

    public EglCore() {
        this(null, 0);
    }

    /**
     * @param sharedContext context to share with, or null
     * @param flags         FLAG_RECORDABLE and/or FLAG_TRY_GLES3
     */
    public EglCore(EGLContext sharedContext, int flags) {
        // eglCreateContext takes a context object rather than null, so having no context to share
        // becomes EGL_NO_CONTEXT.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // On success, the major version is written to version[0] and the minor version to
        // version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Try GLES3 first when asked, then GLES2.
        if ((flags & FLAG_TRY_GLES3) != 0) {
            EGLConfig config = getConfig(flags, 3);
            if (config != null) {
                int[] attrib3List = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                        EGL14.EGL_NONE
                };
                EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, attrib3List, 0);

                // A failed GLES 3 attempt is seen through eglGetError rather than thrown.
                // eglContext then stays EGL_NO_CONTEXT, so the GLES 2 branch below runs.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    eglConfig = config;
                    eglContext = context;
                }
            }
        }
        // Reached when GLES 3 was not asked for, when no GLES 3 config matched, or when creating
        // the GLES 3 context failed.
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            EGLConfig config = getConfig(flags, 2);
            if (config == null) {
                throw new RuntimeException("Unable to find a suitable EGLConfig");
            }
            int[] attrib2List = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, attrib2List, 0);
            // Unlike the GLES 3 attempt, a failure here throws, because there is nothing left to
            // fall back to.
            checkEglError("eglCreateContext");
            eglConfig = config;
            eglContext = context;
        }

        int[] values = new int[1];
        // Reads back the client version actually obtained, 3 or 2, for the debug log.
        EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, values, 0);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "EGLContext created, client version " + values[0]);
        }
    }

    /**
     * Finds an RGBA8888 config for the given GLES version, recordable when asked.
     */
    private EGLConfig getConfig(int flags, int version) {
        // The ES2 bit is always set; a version 3 request sets the ES3 bit as well.
        int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
        if (version >= 3) {
            renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        }

        // The list has 13 ints. The pair at indexes 10 and 11 starts with EGL_NONE, so the list
        // ends there unless FLAG_RECORDABLE overwrites that pair with EGL_RECORDABLE_ANDROID, 1.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0,      // placeholder for recordable
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            attribList[attribList.length - 3] = EGL_RECORDABLE_ANDROID;
            attribList[attribList.length - 2] = 1;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is asked for, and EGL returns the best-sorted match. If the call
        // succeeds but matches nothing, configs[0] stays null, so null comes back in both cases.
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning(TAG, "unable to find RGB8888 / " + version + " EGLConfig");
            }
            return null;
        }
        return configs[0];
    }

    /**
     * Must be called on the thread that made the context current last.
     */
    public void release() {
        // The context is unbound before it is destroyed, and eglReleaseThread drops this thread's
        // EGL state before the display is terminated.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Android uses a reference-counted EGLDisplay, so one eglTerminate per eglInitialize.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        // The fields are reset in every case, so a second release skips all the EGL calls.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    /**
     * Uses eglDisplay, so it must run before release.
     */
    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }

    /**
     * The Surface must be a Surface, SurfaceTexture or SurfaceHolder.
     */
    public EGLSurface createWindowSurface(Object surface) {
        // Only a Surface or a SurfaceTexture passes this check.
        if (!(surface instanceof Surface) && !(surface instanceof android.graphics.SurfaceTexture)) {
            throw new RuntimeException("invalid surface: " + surface);
        }

        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // Uses the config chosen in the constructor, so the surface is recordable exactly when the
        // context's config is.
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface,
                surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    /**
     * The pbuffer has a fixed size and is not tied to any window.
     */
    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig,
                surfaceAttribs, 0);
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // Only logs; eglMakeCurrent still runs, and its failure throws below.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "NOTE: makeCurrent w/o display");
            }
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Returns EGL's result without checking for an error, so the caller decides what a false
     * means.
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    /**
     * Sends the presentation time stamp to EGL, in nanoseconds.
     */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // Sets the time stamp of the frame that the next swapBuffers on this surface queues.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    /**
     * If the query fails, value[0] keeps its default of 0, and 0 is returned.
     */
    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
        return value[0];
    }

    /**
     * Reads and clears one pending EGL error, and throws with its code in hex.
     */
    private void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
