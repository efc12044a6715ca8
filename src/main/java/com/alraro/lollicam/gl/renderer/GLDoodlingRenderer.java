/*
 * Keeps a list of strokes and redraws all of them as point sprites on every frame. Each stroke is
 * a list of pixel points plus the brush type, size and colour captured when the stroke began. The
 * UI thread starts strokes and adds points through synchronized methods, and onDrawFrame reads the
 * same list while holding that lock, so the two threads never touch it at once. Changing any brush
 * setting ends the current stroke, so the next point starts a new one. Nothing is painted until
 * onSurfaceChanged has run and drawingBrush(true) has been called.
 */
package com.alraro.lollicam.gl.renderer;

import android.graphics.Color;
import android.opengl.GLES20;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.encoder.GlErrorChecker;
import com.alraro.lollicam.encoder.Texture2dProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Paints finger strokes as round brush dabs. Touch points arrive from the UI thread in view
 * pixels; each stroke keeps the brush type, size and colour it was started with. Points are
 * filled in between samples so fast strokes have no gaps.
 */
public class GLDoodlingRenderer extends GLLollicamRenderer {

    private static final String TAG = "GLDoodlingRenderer";

    /**
     * Brush types, as in DoodlingDrawView: the eraser clears, the marker paints solid, the soft
     * brush fades towards its edge.
     */
    public static final int BRUSH_ERASER = 0;
    public static final int BRUSH_MARKER = 1;
    public static final int BRUSH_SOFT = 2;

    /**
     * Converts pixel coordinates, with the origin at the top left and y pointing down, to
     * normalised device coordinates. Example in a 1000x2000 view: (250, 500) becomes x = 0.25*2-1
     * = -0.5 and y = 1-0.25*2 = 0.5.
     */
    private static final String VERTEX_SHADER =
            "uniform vec2 uViewSize;\n" +
            "uniform float uPointSize;\n" +
            "attribute vec2 aPosition;\n" +
            "void main() {\n" +
            "    vec2 ndc = vec2(aPosition.x / uViewSize.x * 2.0 - 1.0, 1.0 - aPosition.y / uViewSize.y * 2.0);\n" +
            "    gl_Position = vec4(ndc, 0.0, 1.0);\n" +
            "    gl_PointSize = uPointSize;\n" +
            "}\n";

    /**
     * d is 0 at the dab centre and 1 at its rim, and fragments past the rim are discarded, so each
     * sprite is round. uSoft 0 keeps alpha at 1, while uSoft 1 fades it linearly: halfway out, d =
     * 0.5 gives alpha 0.5. The output colour is premultiplied by alpha, which the blend functions
     * in onDrawFrame rely on.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform vec4 uColor;\n" +
            "uniform float uSoft;\n" +
            "void main() {\n" +
            "    float d = length(gl_PointCoord - vec2(0.5)) * 2.0;\n" +
            "    if (d > 1.0) discard;\n" +
            "    float alpha = mix(1.0, 1.0 - d, uSoft);\n" +
            "    gl_FragColor = vec4(uColor.rgb * uColor.a * alpha, uColor.a * alpha);\n" +
            "}\n";

    /**
     * The brush settings are copied in when the stroke is created, so later setter calls do not
     * restyle strokes already made.
     */
    private static class Stroke {
        final int brushType;
        final float size;
        final int color;
        final List<float[]> points = new ArrayList<>();

        Stroke(int brushType, float size, int color) {
            this.brushType = brushType;
            this.size = size;
            this.color = color;
        }
    }

    /**
     * Changed by the UI thread and read by onDrawFrame on the GL thread; every access happens
     * under this object's lock.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * null means the next addTouchPoint opens a new stroke. The setters and onPause reset it to
     * force that.
     */
    private Stroke currentStroke = null;
    private int brushType = BRUSH_MARKER;
    /**
     * Passed to the shader as gl_PointSize, so it is a diameter in pixels.
     */
    private float brushSize = 28;
    private int brushColor = Color.WHITE;
    /**
     * Volatile because drawingBrush writes it without taking the lock.
     */
    private volatile boolean drawBrush = false;

    private int program = 0;
    private int aPositionLoc;
    private int uViewSizeLoc;
    private int uPointSizeLoc;
    private int uColorLoc;
    private int uSoftLoc;
    private int viewWidth = 0;
    private int viewHeight = 0;

    public GLDoodlingRenderer() {
    }

    @Override
    public void destroy() {
        onPause();
    }

    /**
     * Drops every stroke; the brush settings stay.
     */
    public synchronized void onPause() {
        strokes.clear();
        currentStroke = null;
        drawBrush = false;
    }

    public synchronized void setChangeBrushType(int type) {
        brushType = type;
        // Ending the current stroke makes the next touch point start a new stroke that records the
        // changed setting. The size and colour setters do the same.
        currentStroke = null;
    }

    /**
     * @param size brush diameter in pixels
     */
    public synchronized void setChangeBrushSize(int size) {
        brushSize = size;
        currentStroke = null;
    }

    /**
     * @param color ARGB colour
     */
    public synchronized void setChangeBrushColor(int color) {
        brushColor = color;
        currentStroke = null;
    }

    /**
     * Starts a new stroke with the current brush.
     */
    public synchronized void addStorkeIdx() {
        currentStroke = new Stroke(brushType, brushSize, brushColor);
        strokes.add(currentStroke);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "stroke " + strokes.size() + " type " + brushType + " size " + brushSize);
        }
    }

    /**
     * Adds a point to the current stroke, starting one if needed, plus dabs a quarter brush apart
     * back to the previous point.
     */
    public synchronized void addTouchPoint(float x, float y) {
        if (currentStroke == null) {
            addStorkeIdx();
        }
        List<float[]> points = currentStroke.points;
        if (!points.isEmpty()) {
            float[] last = points.get(points.size() - 1);
            float dx = x - last[0];
            float dy = y - last[1];
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // Dabs are placed at most a quarter of the diameter apart, and never closer than one
            // pixel. Example: size 28 gives spacing 7, and a 30-pixel jump gives steps 4, adding
            // points at 7.5, 15 and 22.5 before the end point at 30. A jump shorter than twice the
            // spacing adds no point in between, and a repeated point is still appended.
            float spacing = Math.max(1.0f, currentStroke.size / 4.0f);
            int steps = (int) (distance / spacing);
            for (int i = 1; i < steps; i++) {
                float t = (float) i / steps;
                points.add(new float[]{last[0] + dx * t, last[1] + dy * t});
            }
        }
        points.add(new float[]{x, y});
    }

    /**
     * true asks the next frames to paint the strokes.
     */
    public void drawingBrush(boolean draw) {
        drawBrush = draw;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        isReady = false;
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        program = Texture2dProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPositionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        uViewSizeLoc = GLES20.glGetUniformLocation(program, "uViewSize");
        uPointSizeLoc = GLES20.glGetUniformLocation(program, "uPointSize");
        uColorLoc = GLES20.glGetUniformLocation(program, "uColor");
        uSoftLoc = GLES20.glGetUniformLocation(program, "uSoft");
        GlErrorChecker.checkGlError("doodling program");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        isReady = true;
    }

    /**
     * Strokes are painted oldest first, so later strokes (and the eraser) cover earlier ones.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The clear runs first, so when doodling is off or the surface is unsized the layer stays
        // fully transparent.
        if (!(isReady & drawing) || !drawBrush || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        GLES20.glUseProgram(program);
        // The view size lets the vertex shader turn pixel points into device coordinates.
        GLES20.glUniform2f(uViewSizeLoc, viewWidth, viewHeight);
        GLES20.glEnable(GLES20.GL_BLEND);

        synchronized (this) {
            for (Stroke stroke : strokes) {
                if (stroke.points.isEmpty()) {
                    continue;
                }
                // A new direct buffer in native byte order is filled for each stroke on each
                // frame, at two four-byte floats per point: 100 points need 800 bytes. Its
                // position is reset to 0 so GL reads from the first point.
                FloatBuffer buffer = ByteBuffer.allocateDirect(stroke.points.size() * 2 * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                for (float[] point : stroke.points) {
                    buffer.put(point);
                }
                buffer.position(0);

                if (stroke.brushType == BRUSH_ERASER) {
                    // Erasing replaces what is under the dab with transparency.
                    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    // Under this blend only the alpha of 1 matters. Because uSoft is 0 for the
                    // eraser, the destination is multiplied by 1 - 1 = 0 across the whole dab.
                    GLES20.glUniform4f(uColorLoc, 0.0f, 0.0f, 0.0f, 1.0f);
                } else {
                    // Premultiplied "over" blending: the shader has already multiplied rgb by
                    // alpha, so the source factor is ONE.
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    GLES20.glUniform4f(uColorLoc, Color.red(stroke.color) / 255.0f, Color.green(stroke.color) / 255.0f,
                            Color.blue(stroke.color) / 255.0f, Color.alpha(stroke.color) / 255.0f);
                }
                // Only the soft brush fades; the marker and eraser keep full alpha up to the rim.
                GLES20.glUniform1f(uSoftLoc, stroke.brushType == BRUSH_SOFT ? 1.0f : 0.0f);
                GLES20.glUniform1f(uPointSizeLoc, stroke.size);

                GLES20.glEnableVertexAttribArray(aPositionLoc);
                GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 8, buffer);
                // All points of one stroke go out in a single call, so they share one size, colour
                // and blend mode.
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, stroke.points.size());
                GLES20.glDisableVertexAttribArray(aPositionLoc);
            }
        }

        // Blending is turned off again so it does not carry into other GL work on this context.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(0);
        GlErrorChecker.checkGlError("doodling draw");
    }
}
