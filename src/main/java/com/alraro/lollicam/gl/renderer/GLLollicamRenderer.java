package com.alraro.lollicam.gl.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.alraro.lollicam.encoder.GlErrorChecker;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the renderers GlView and the other GL views drive. isReady is raised by a subclass once
 * its surface is sized, and drawing is switched by the view; a subclass draws only when both are
 * set.
 */
public abstract class GLLollicamRenderer implements GLSurfaceView.Renderer {

    protected volatile boolean isReady = false;
    protected volatile boolean drawing = true;

    /**
     * Releases what the renderer holds. Called from the UI thread when the view goes away.
     */
    public abstract void destroy();

    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    /**
     * GL helpers shared by the renderers. They must run on the GL thread.
     */
    protected static class AndroidOpenGLHelper {

        /**
         * Creates an external OES texture, the kind a SurfaceTexture fed by the camera or a decoder
         * needs, and returns its id.
         */
        public static int createTexture() {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GlErrorChecker.checkGlError("glGenTextures");

            int textureId = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GlErrorChecker.checkGlError("glBindTexture " + textureId);

            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GlErrorChecker.checkGlError("glTexParameter");

            return textureId;
        }
    }
}
