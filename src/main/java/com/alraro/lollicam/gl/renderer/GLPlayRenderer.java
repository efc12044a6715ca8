package com.alraro.lollicam.gl.renderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.encoder.Texture2dProgram;
import com.alraro.lollicam.media.MoviePlayer;
import com.alraro.lollicam.view.GlView;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the clips the hardware encoder recorded (dir/encoded_video_0.mp4 ...) one after another
 * in a loop, decoding them with MoviePlayer into a SurfaceTexture drawn on the view. The sibling
 * of GLRawPlayRenderer, which plays the raw clips through native code.
 */
public class GLPlayRenderer extends GLLollicamRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = GLPlayRenderer.class.getSimpleName();

    /**
     * One frame at 24 fps, the rate the clips are recorded at.
     */
    private static final long FRAME_DURATION_USEC = 41666;

    private final GlView mGlView;

    private boolean isFileAvailable = false;
    private volatile boolean mIsPlaying = false;
    private volatile float mSpeed = 1.0f;
    private volatile boolean mFrameMode = false;
    private File[] mClipFiles = new File[0];

    private int mTextureId = -1;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private Texture2dProgram mProgram;
    private final float[] mTexMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexBuffer;

    private final Object mFrameLock = new Object();
    private boolean mFrameAvailable = false;

    private volatile ClipLoop mClipLoop = null;

    public GLPlayRenderer(@NonNull GlView glView) {
        mGlView = glView;
        Matrix.setIdentityM(mMvpMatrix, 0);
        Matrix.setIdentityM(mTexMatrix, 0);
    }

    @Override
    public void destroy() {
        close();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Stops playback; later draws only clear the screen until a file is set again.
     */
    public void close() {
        mIsPlaying = false;
        isFileAvailable = false;
        stopPlayback();
    }

    /**
     * Example: clipCount 2 gives dir/encoded_video_0.mp4 and dir/encoded_video_1.mp4. With
     * clipCount <= 0 no file is available, so draws only clear the screen. frameCount is only
     * logged; the decoder finds the frames in the files.
     */
    public synchronized void setMediaFile(String mediaFilePath, int clipCount, int frameCount) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "setMediaFile " + clipCount + " " + frameCount);
        stopPlayback();
        if (clipCount > 0) {
            File[] files = new File[clipCount];
            for (int i = 0; i < clipCount; i++) {
                files[i] = new File(mediaFilePath + "/encoded_video_" + i + ".mp4");
            }
            mClipFiles = files;
            isFileAvailable = true;
        } else {
            mClipFiles = new File[0];
            isFileAvailable = false;
        }
    }

    /**
     * false stops the players; true starts them on the next drawn frame.
     */
    public void start(boolean isPlay) {
        mIsPlaying = isPlay;
        if (!isPlay) {
            stopPlayback();
        }
    }

    /**
     * 2 plays twice as fast, 0.5 half as fast.
     */
    public void setSpeed(float speed) {
        if (speed > 0) {
            mSpeed = speed;
        }
    }

    /**
     * In frame mode every frame is shown for one 24 fps frame time, whatever its time stamp.
     */
    public void setFrameMode(boolean isFrame) {
        mFrameMode = isFrame;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        isReady = false;
        gl.glClearColor(0, 0, 0, 1.0f);
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "onSurfaceCreated");

        // A new EGL context invalidates the old texture, so playback restarts on the new one.
        stopPlayback();
        if (mSurface != null) {
            mSurface.release();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mTextureId = AndroidOpenGLHelper.createTexture();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);

        mVertexBuffer = Texture2dProgram.createFloatBuffer(Texture2dProgram.FULL_RECTANGLE_COORDS);
        mTexBuffer = Texture2dProgram.createFloatBuffer(Texture2dProgram.FULL_RECTANGLE_TEX_COORDS);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (SLConfig.isLoggingEnabled()) SLLog.logDebug(TAG, "onSurfaceChanged " + width + " " + height);
        if (mProgram != null) {
            mProgram.release();
        }
        mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT, width, height, 0, false);

        isReady = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Draws only when sized, a file is set and drawing is on. When stopped the screen is
        // cleared to black.
        if (isReady & isFileAvailable & drawing) {
            if (mIsPlaying) {
                if (mClipLoop == null) {
                    startPlayback();
                }

                boolean newFrame;
                synchronized (mFrameLock) {
                    newFrame = mFrameAvailable;
                    mFrameAvailable = false;
                }
                if (newFrame) {
                    mSurfaceTexture.updateTexImage();
                    mSurfaceTexture.getTransformMatrix(mTexMatrix);
                }
                gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                mProgram.draw(mMvpMatrix, mVertexBuffer, 0, 4, 2, 2 * 4, mTexMatrix, mTexBuffer, mTextureId, 2 * 4);
                if (newFrame) {
                    mGlView.notifyPlayState(true);
                }
            } else {
                gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        } else {
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameLock) {
            mFrameAvailable = true;
        }
    }

    private synchronized void startPlayback() {
        if (mClipLoop != null || !mIsPlaying || !isFileAvailable) {
            return;
        }
        if (mSurface == null || mClipFiles.length == 0) {
            return;
        }
        mClipLoop = new ClipLoop(mClipFiles, mSurface);
        new Thread(mClipLoop, "GLPlayRenderer").start();
    }

    private synchronized void stopPlayback() {
        if (mClipLoop != null) {
            mClipLoop.stop();
            mClipLoop = null;
        }
    }

    /**
     * Plays the clips in order, over and over, until stopped. A clip that cannot be opened is
     * skipped; if none can, the loop ends.
     */
    private class ClipLoop implements Runnable, MoviePlayer.RenderCallback {
        private final File[] files;
        private final Surface surface;
        private volatile boolean stopped = false;
        private volatile MoviePlayer current = null;
        private long prevMonoUsec = 0;
        private long prevPresentUsec = 0;

        ClipLoop(File[] files, Surface surface) {
            this.files = files;
            this.surface = surface;
        }

        void stop() {
            stopped = true;
            MoviePlayer player = current;
            if (player != null) {
                player.requestStop();
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                int played = 0;
                for (int i = 0; i < files.length && !stopped; i++) {
                    try {
                        MoviePlayer player = new MoviePlayer(files[i], surface, i, this);
                        current = player;
                        prevMonoUsec = 0;
                        player.play();
                        played++;
                    } catch (IOException | RuntimeException e) {
                        if (SLConfig.isLoggingEnabled()) {
                            SLLog.logErrorMessage(TAG, "clip " + files[i] + " failed " + e);
                        }
                    } finally {
                        current = null;
                    }
                }
                if (played == 0) {
                    break;
                }
            }
        }

        /**
         * Holds each frame until it is due: its time stamp gap, or one frame time in frame mode,
         * divided by the speed.
         */
        @Override
        public void preRender(long presentationTimeUsec, int position, MoviePlayer moviePlayer) {
            if (prevMonoUsec == 0) {
                prevMonoUsec = System.nanoTime() / 1000;
                prevPresentUsec = presentationTimeUsec;
                return;
            }
            long frameDelta = mFrameMode ? FRAME_DURATION_USEC : presentationTimeUsec - prevPresentUsec;
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            frameDelta = (long) (frameDelta / mSpeed);

            long desiredUsec = prevMonoUsec + frameDelta;
            long nowUsec = System.nanoTime() / 1000;
            while (nowUsec < desiredUsec - 100 && !stopped) {
                long sleepTimeUsec = Math.min(desiredUsec - nowUsec, 500000);
                try {
                    Thread.sleep(sleepTimeUsec / 1000, (int) (sleepTimeUsec % 1000) * 1000);
                } catch (InterruptedException ie) {
                    // keep waiting
                }
                nowUsec = System.nanoTime() / 1000;
            }
            prevMonoUsec += frameDelta;
            prevPresentUsec = presentationTimeUsec;
        }

        @Override
        public void postRender(Surface surface, int position) {
        }

        @Override
        public void loopReset() {
            prevMonoUsec = 0;
        }
    }
}
