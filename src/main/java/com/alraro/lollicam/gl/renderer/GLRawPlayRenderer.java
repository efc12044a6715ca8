/*
 * Plays back recorded raw clips through native code on the GL thread. setMediaFile hands the
 * native player the clip files, and start switches playback on or off. onDrawFrame calls playFrame
 * only while the surface is sized, a file is loaded, drawing is on and playback is started, and
 * clears to black otherwise.
 */
package com.alraro.lollicam.gl.renderer;

import android.opengl.GLES30;
import android.support.annotation.NonNull;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.view.GlView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRawPlayRenderer extends GLLollicamRenderer {

    private static final String TAG = GLRawPlayRenderer.class.getSimpleName();

    private boolean isFileAvailable = false;
    private boolean mIsPlaying = false;
    private final GlView mGlView;

    public GLRawPlayRenderer(@NonNull GlView glView) {
        mGlView = glView;
    }

    @Override
    public void destroy() {

    }

    /**
     * Clears both flags before closing the native player, so onDrawFrame only clears afterwards.
     */
    public void close() {
        mIsPlaying = false;
        isFileAvailable = false;
        nativeClose();
    }

    /**
     * Clip i is read from video_i.bin under mediaFilePath; 2 clips give video_0.bin and
     * video_1.bin, passed with frameCount at 24 fps. A count of 0 or less skips the native call
     * and only marks no file as available.
     */
    public void setMediaFile(String mediaFilePath, int clipCount, int frameCount) {
        SLLog.logDebug(TAG, "setMediaFile " + clipCount + " " + frameCount);
        if (clipCount > 0) {
            String[] lstFile = new String[clipCount];
            for (int i = 0; i < clipCount; i++) {
                lstFile[i] = mediaFilePath + "/video_" + i + ".bin";
            }
            initialize(lstFile, frameCount, 24);
            isFileAvailable = true;
        } else {
            isFileAvailable = false;
        }
    }

    public void start(boolean isPlay) {
        mIsPlaying = isPlay;
    }

    /**
     * isReady is false during the native speed change, so frames drawn meanwhile only clear.
     */
    public void setSpeed(float speed) {
        isReady = false;
        nativeSetSpeed(speed);
        isReady = true;
    }

    public void setFrameMode(boolean isFrame) {
        nativeSetFrameMode(isFrame);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        isReady = false;
        gl.glClearColor(0, 0, 0, 1.0f);
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "onSurfaceCreated");
        nativeOnSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "onSurfaceChanged " + width + " " + height);
        setViewSize(width, height);

        isReady = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (isReady & isFileAvailable & drawing) {
            if (mIsPlaying) {
                // Only a true playFrame result is passed to the view.
                if (playFrame()) {
                    mGlView.notifyPlayState(true);
                }
            } else {
                gl.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            }
        } else {
            gl.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        }
    }

    public native void setViewSize(int width, int height);

    public native void initialize(String[] filePath, int innerFrameCount, int fps);

    public native void showFirstFrame();

    public native void nativeSetSpeed(float speed);

    public native void nativeSetFrameMode(boolean isFrameMode);

    public native void nativeOnSurfaceCreated();

    public native boolean playFrame();

    public native void nativeClose();
}
