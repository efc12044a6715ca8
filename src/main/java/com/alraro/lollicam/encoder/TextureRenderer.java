package com.alraro.lollicam.encoder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.nio.FloatBuffer;

/**
 * Draws the recorded texture into the encoder surface through a Texture2dProgram, with the
 * rotation matrix built by TextureMovieEncoder, and an optional watermark in the lower right
 * corner. A ratio of 1 crops the picture to its centre square.
 */
public class TextureRenderer {

    private static final String TAG = "TextureRenderer";

    private static final int SIZEOF_FLOAT = 4;
    private static final int COORDS_PER_VERTEX = 2;
    private static final int VERTEX_STRIDE = COORDS_PER_VERTEX * SIZEOF_FLOAT;
    private static final int TEX_STRIDE = 2 * SIZEOF_FLOAT;

    /**
     * The watermark takes this share of the output width.
     */
    private static final float WATERMARK_WIDTH_RATIO = 0.25f;
    private static final float WATERMARK_MARGIN_RATIO = 0.03f;

    private Texture2dProgram program;
    private final float[] mvpMatrix;
    private final float aspectRatio;
    private final int width;
    private final int height;
    private final boolean flip;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;

    private Texture2dProgram watermarkProgram;
    private Bitmap watermark;
    private int watermarkTextureId = -1;
    private Bitmap uploadedWatermark;
    private FloatBuffer watermarkVertexBuffer;
    private FloatBuffer watermarkTexBuffer;
    private final float[] identityMatrix = new float[16];

    /**
     * @param mvpMatrix   rotation applied to the picture
     * @param aspectRatio save ratio; 1 crops to a square
     * @param width       width of the source picture
     * @param height      height of the source picture
     * @param flip        the picture is mirrored
     */
    public TextureRenderer(Texture2dProgram program, float[] mvpMatrix, float aspectRatio, int width, int height, boolean flip) {
        this.program = program;
        this.mvpMatrix = mvpMatrix;
        this.aspectRatio = aspectRatio;
        this.width = width;
        this.height = height;
        this.flip = flip;
        Matrix.setIdentityM(identityMatrix, 0);
    }

    /**
     * Builds the vertex and texture coordinate buffers. The encoder thread's context must be
     * current.
     */
    public void prepare() {
        vertexBuffer = Texture2dProgram.createFloatBuffer(Texture2dProgram.FULL_RECTANGLE_COORDS);

        // A square save keeps the centre of the longer side: 720x1280 samples rows 280..1000.
        float left = 0.0f, right = 1.0f, bottom = 0.0f, top = 1.0f;
        if (aspectRatio == 1f && width > 0 && height > 0) {
            if (height > width) {
                float visible = (float) width / height;
                bottom = (1.0f - visible) / 2.0f;
                top = bottom + visible;
            } else if (width > height) {
                float visible = (float) height / width;
                left = (1.0f - visible) / 2.0f;
                right = left + visible;
            }
        }
        texBuffer = Texture2dProgram.createFloatBuffer(new float[]{
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        });

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "prepare " + width + "x" + height + " ratio " + aspectRatio + " crop " + left + "," + bottom + "," + right + "," + top + " flip " + flip);
        }
    }

    /**
     * Taken up on the next drawn frame, on the encoder thread.
     */
    public void setWatermark(Bitmap watermark) {
        this.watermark = watermark;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        program.draw(mvpMatrix, vertexBuffer, 0, Texture2dProgram.FULL_RECTANGLE_COORDS.length / COORDS_PER_VERTEX,
                COORDS_PER_VERTEX, VERTEX_STRIDE, texMatrix, texBuffer, textureId, TEX_STRIDE);

        drawWatermark();
    }

    private void drawWatermark() {
        if (watermark == null || watermark.isRecycled()) {
            return;
        }

        if (watermarkTextureId < 0 || uploadedWatermark != watermark) {
            if (watermarkTextureId >= 0) {
                GLES20.glDeleteTextures(1, new int[]{watermarkTextureId}, 0);
                watermarkProgram.release();
            }
            uploadedWatermark = watermark;
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            watermarkTextureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTextureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, watermark, 0);
            GlErrorChecker.checkGlError("watermark texImage2D");

            watermarkProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D,
                    program.getWidth(), program.getHeight(), 0, false);

            // Lower right corner in normalized device coordinates, keeping the bitmap's ratio on
            // the output.
            int outWidth = Math.max(program.getWidth(), 1);
            int outHeight = Math.max(program.getHeight(), 1);
            float w = 2.0f * WATERMARK_WIDTH_RATIO;
            float h = w * ((float) watermark.getHeight() / watermark.getWidth()) * ((float) outWidth / outHeight);
            float margin = 2.0f * WATERMARK_MARGIN_RATIO;
            float right = 1.0f - margin;
            float bottom = -1.0f + margin * ((float) outWidth / outHeight);
            watermarkVertexBuffer = Texture2dProgram.createFloatBuffer(new float[]{
                    right - w, bottom,
                    right, bottom,
                    right - w, bottom + h,
                    right, bottom + h,
            });
            // Bitmap rows run top down, so the texture is sampled upside down.
            watermarkTexBuffer = Texture2dProgram.createFloatBuffer(new float[]{
                    0.0f, 1.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f,
            });
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        watermarkProgram.draw(identityMatrix, watermarkVertexBuffer, 0, 4, COORDS_PER_VERTEX, VERTEX_STRIDE,
                identityMatrix, watermarkTexBuffer, watermarkTextureId, TEX_STRIDE);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * @param doEglCleanup true deletes the GL objects; pass false when the context is already
     *                     gone or no longer current
     */
    public void release(boolean doEglCleanup) {
        if (doEglCleanup) {
            if (program != null) {
                program.release();
            }
            if (watermarkProgram != null) {
                watermarkProgram.release();
            }
            if (watermarkTextureId >= 0) {
                GLES20.glDeleteTextures(1, new int[]{watermarkTextureId}, 0);
            }
        }
        program = null;
        watermarkProgram = null;
        watermarkTextureId = -1;
    }
}
