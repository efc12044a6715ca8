/*
 * Renders the camera frames that arrive in a SurfaceTexture onto a full-view quad, and the
 * fragment shader keeps only a centred circle of it. onSurfaceCreated builds the external texture,
 * the SurfaceTexture and the shader program. onSurfaceChanged records the view size and raises
 * isReady. onDrawFrame then latches the newest camera frame and draws it. onFrameAvailable only
 * raises a flag that the GL thread consumes under the same lock, and resizeCircle changes the crop
 * ratio through a volatile field.
 */
package com.alraro.lollicam.gl.renderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.encoder.GlErrorChecker;
import com.alraro.lollicam.encoder.Texture2dProgram;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview inside a circle that fills the shorter side of the view; outside it
 * the view stays transparent. The preview is cropped, not stretched, using the ratio given to
 * resizeCircle.
 */
public class GLCircleRenderer extends GLLollicamRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "GLCircleRenderer";

    /**
     * aPosition is in normalised device coordinates, and vPosition rescales it so that 1.0 means
     * half the shorter side. Texture coordinates are scaled about 0.5 before the SurfaceTexture
     * transform is applied, so the crop is taken from the middle of the frame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "uniform vec2 uPosScale;\n" +
            "uniform vec2 uTexScale;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vPosition;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vPosition = aPosition.xy * uPosScale;\n" +
            "    vec2 centered = (aTextureCoord.xy - 0.5) * uTexScale + 0.5;\n" +
            "    vTextureCoord = (uTexMatrix * vec4(centered, 0.0, 1.0)).xy;\n" +
            "}\n";

    /**
     * A fragment farther than 1.0 from the centre in vPosition units gets zero colour and zero
     * alpha. With the transparent clear colour, this leaves the corners see-through.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vPosition;\n" +
            "uniform samplerExternalOES sTexture;\n" +

            "void main() {\n" +
            "    if (length(vPosition) > 1.0) {\n" +
            "        gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
            "    } else {\n" +
            "        gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "    }\n" +
            "}\n";

    private SurfaceTexture mSTexture;
    /**
     * Stays -1 until onSurfaceCreated creates the external texture.
     */
    private int textureId = -1;
    private int program = 0;
    private int aPositionLoc;
    private int aTextureCoordLoc;
    private int uTexMatrixLoc;
    private int uPosScaleLoc;
    private int uTexScaleLoc;
    private final float[] texMatrix = new float[16];
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;

    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Volatile because resizeCircle can run off the GL thread. Non-positive ratios are ignored
     * there, so the divisions by previewRatio in onDrawFrame never divide by zero.
     */
    private volatile float previewRatio = 1.0f;
    /**
     * Set by onFrameAvailable and cleared by onDrawFrame, both while holding this object's lock.
     */
    private boolean updateSurface = false;

    public GLCircleRenderer() {
        android.opengl.Matrix.setIdentityM(texMatrix, 0);
    }

    /**
     * The texture the camera preview goes to. It exists once the GL surface is created.
     */
    public SurfaceTexture getmSTexture() {
        return mSTexture;
    }

    /**
     * @param aspectRatio preview height over width, e.g. 720/1280 = 0.5625
     */
    public void resizeCircle(float aspectRatio) {
        if (aspectRatio > 0) {
            previewRatio = aspectRatio;
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "resizeCircle " + aspectRatio);
        }
    }

    @Override
    public void destroy() {
        if (mSTexture != null) {
            mSTexture.release();
            mSTexture = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Draws stay off until onSurfaceChanged supplies a size for the new surface.
        isReady = false;
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        textureId = AndroidOpenGLHelper.createTexture();
        // A recreated surface gets a new texture id, so the SurfaceTexture bound to the old id is
        // released before it is replaced. A caller still holding the old object from getmSTexture
        // then holds a released one.
        if (mSTexture != null) {
            mSTexture.release();
        }
        mSTexture = new SurfaceTexture(textureId);
        mSTexture.setOnFrameAvailableListener(this);

        program = Texture2dProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPositionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        aTextureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        uTexMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
        uPosScaleLoc = GLES20.glGetUniformLocation(program, "uPosScale");
        uTexScaleLoc = GLES20.glGetUniformLocation(program, "uTexScale");
        GlErrorChecker.checkGlError("circle program");

        vertexBuffer = Texture2dProgram.createFloatBuffer(Texture2dProgram.FULL_RECTANGLE_COORDS);
        texBuffer = Texture2dProgram.createFloatBuffer(Texture2dProgram.FULL_RECTANGLE_TEX_COORDS);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        isReady = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear runs before the checks, so a paused or unsized renderer shows a fully
        // transparent view rather than an old frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!(isReady & drawing) || mSTexture == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // updateTexImage latches only the most recent frame. If several frames arrive between
        // draws, one call here catches up.
        synchronized (this) {
            if (updateSurface) {
                mSTexture.updateTexImage();
                mSTexture.getTransformMatrix(texMatrix);
                updateSurface = false;
            }
        }

        // Positions are measured in units of half the shorter side, so the circle of radius 1
        // touches the shorter edges and stays round. The preview (previewRatio = its upright
        // width over height) is cropped around its centre to the view's ratio: a 0.5625 preview
        // in a square view keeps its full width and the middle 56.25% of its height.
        float viewRatio = (float) viewWidth / viewHeight;
        // Example: a 1920x1080 view gives viewRatio 1.78, so posScaleX is 1.78. The right edge at
        // x = 1.0 maps to 1.78, outside the circle, while the top edge maps to exactly 1.0.
        float posScaleX = viewRatio > 1.0f ? viewRatio : 1.0f;
        float posScaleY = viewRatio > 1.0f ? 1.0f : 1.0f / viewRatio;
        float texScaleX = 1.0f;
        float texScaleY = 1.0f;
        // Example for the else branch: a 1080x1920 view (0.5625) with previewRatio 0.75 gives
        // texScaleX = 0.5625 / 0.75 = 0.75. This keeps the middle 75% of the width and the full
        // height.
        if (viewRatio > previewRatio) {
            texScaleY = previewRatio / viewRatio;
        } else {
            texScaleX = viewRatio / previewRatio;
        }

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The texture binds to the external OES target, not GL_TEXTURE_2D, to match
        // samplerExternalOES in the fragment shader.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glUniform2f(uPosScaleLoc, posScaleX, posScaleY);
        GLES20.glUniform2f(uTexScaleLoc, texScaleX, texScaleY);

        GLES20.glEnableVertexAttribArray(aPositionLoc);
        // Each vertex is two floats, hence the stride of 8 bytes.
        GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);

        // Four vertices as a strip make two triangles covering the whole viewport. The circular
        // shape comes from the fragment shader, not from the geometry.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlErrorChecker.checkGlError("circle draw");

        // The attribute arrays, texture binding and program are reset so that later GL work on
        // this context starts from default state.
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only the flag is set here. The frame is latched later on the GL thread in onDrawFrame,
        // where the texture's context is current.
        updateSurface = true;
    }
}
