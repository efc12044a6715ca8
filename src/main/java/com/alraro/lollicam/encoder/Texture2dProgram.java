/*
 * Compiles and links a GLSL program that draws a texture onto a quad, and sets up each draw call
 * from the caller's coordinate buffers and matrices. The constructor picks the fragment shader and
 * the texture target from the program type and builds the program through createProgram and
 * loadShader. It then looks up the attribute and uniform locations that draw uses. Every GL call
 * here, release included, needs the context that created the program to be current on the calling
 * thread. createFloatBuffer prepares coordinate arrays in the layout that draw passes to
 * glVertexAttribPointer.
 */
package com.alraro.lollicam.encoder;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL program that draws a textured quad. TEXTURE_2D samples an ordinary texture (the native
 * renderer's output), TEXTURE_EXT an external one fed by a SurfaceTexture. The output size is the
 * viewport; flip mirrors the picture horizontally.
 */
public class Texture2dProgram {

    private static final String TAG = "Texture2dProgram";

    /**
     * The whole viewport as a triangle strip (bottom left, bottom right, top left, top right), and
     * the whole texture in the same order.
     */
    public static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    public static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * The texture matrix is applied first, then uFlip mirrors the result in texture space. mix
     * picks coord.x when uFlip is 0.0 and 1.0 - coord.x when it is 1.0, so x 0.25 is sampled at
     * 0.75 when flipped.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "uniform float uFlip;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vec2 coord = (uTexMatrix * aTextureCoord).xy;\n" +
            "    vTextureCoord = vec2(mix(coord.x, 1.0 - coord.x, uFlip), coord.y);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The extension line must come first and is required to declare a samplerExternalOES; the 2D
     * shader has no such line.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final ProgramType programType;
    private final int width;
    private final int height;
    private final int rotation;
    private final boolean flip;
    /**
     * Used both to bind the texture before drawing and to unbind it after, so both calls always
     * match the sampler type.
     */
    private final int textureTarget;

    /**
     * 0 after a failed compile or link, -1 after release.
     */
    private int programHandle;
    private int uMVPMatrixLoc;
    private int uTexMatrixLoc;
    private int uFlipLoc;
    private int aPositionLoc;
    private int aTextureCoordLoc;

    /**
     * @param width    output width, used as the viewport
     * @param height   output height, used as the viewport
     * @param rotation rotation in degrees the caller's matrix applies; kept for reference
     * @param flip     mirror the picture horizontally
     */
    public Texture2dProgram(ProgramType programType, int width, int height, int rotation, boolean flip) {
        this.programType = programType;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.flip = flip;

        if (programType == ProgramType.TEXTURE_EXT) {
            textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            programHandle = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            textureTarget = GLES20.GL_TEXTURE_2D;
            programHandle = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        // On failure the constructor returns before any location lookup, so the object exists but
        // holds handle 0.
        if (programHandle == 0) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(TAG, "Unable to create program");
            }
            return;
        }
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "Created program " + programHandle + " (" + programType + ") " + width + "x" + height + " " + rotation + " " + flip);
        }

        // These names must match the identifiers in VERTEX_SHADER. A uniform or attribute the
        // linker drops as unused has no location.
        aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        GlErrorChecker.checkLocation(aPositionLoc, "aPosition");
        aTextureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        GlErrorChecker.checkLocation(aTextureCoordLoc, "aTextureCoord");
        uMVPMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        GlErrorChecker.checkLocation(uMVPMatrixLoc, "uMVPMatrix");
        uTexMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        GlErrorChecker.checkLocation(uTexMatrixLoc, "uTexMatrix");
        uFlipLoc = GLES20.glGetUniformLocation(programHandle, "uFlip");
        GlErrorChecker.checkLocation(uFlipLoc, "uFlip");
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Must be called on the thread whose context created the program.
     */
    public void release() {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "deleting program " + programHandle);
        }
        GLES20.glDeleteProgram(programHandle);
        // -1 marks the program as released. glDeleteProgram itself ignores 0, so releasing after a
        // failed constructor has no GL effect.
        programHandle = -1;
    }

    /**
     * Draws vertexCount vertices of the quad with the texture bound to unit 0. The viewport is
     * the output size.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex,
                     int vertexCount, int coordsPerVertex, int vertexStride,
                     float[] texMatrix, FloatBuffer texBuffer, int textureId, int texStride) {
        // Set on every draw so that the output size holds even after other code on the same
        // context has changed the viewport.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(programHandle);
        GlErrorChecker.checkGlError("glUseProgram");

        // sTexture is never assigned, so it keeps the default uniform value 0 and samples unit 0;
        // that is why the texture is bound to unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);

        GLES20.glUniformMatrix4fv(uMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0);
        // The boolean becomes 0.0 or 1.0 because the shader uses it as the weight of mix.
        GLES20.glUniform1f(uFlipLoc, flip ? 1.0f : 0.0f);

        GLES20.glEnableVertexAttribArray(aPositionLoc);
        // aPosition is a vec4, so with 2 coordinates per vertex GL fills z with 0 and w with 1.
        GLES20.glVertexAttribPointer(aPositionLoc, coordsPerVertex,
                GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);

        GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
        // Texture coordinates are always read as two floats per vertex, texStride bytes apart.
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2,
                GLES20.GL_FLOAT, false, texStride, texBuffer);

        // With a triangle strip, 4 vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        GlErrorChecker.checkGlError("glDrawArrays");

        // Attributes, the binding and the program are reset so that later GL calls on this
        // context, such as another program's draw, start without this program's state.
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Returns the shader handle, or 0 when compilation fails. The info log is read before the
     * failed shader is deleted.
     */
    public static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GlErrorChecker.checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            }
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        // If the vertex shader fails, nothing else is created. If the fragment shader fails, the
        // compiled vertex shader is deleted before 0 is returned.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        GlErrorChecker.checkGlError("glCreateProgram");
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, pixelShader);
        GLES20.glLinkProgram(program);
        // Deleting the shaders right after linking only marks them. GL keeps them while they are
        // attached and frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            }
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    /**
     * A direct buffer in native order holding the coordinates, positioned at the start, as the
     * glVertexAttribPointer calls read it.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        // 4 bytes per float, so the 8 values of FULL_RECTANGLE_COORDS need 32 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        // put leaves the position after the last value; rewinding to 0 lets GL read from the first
        // coordinate.
        fb.position(0);
        return fb;
    }
}
