package com.alraro.lollicam.encoder;

import android.opengl.GLES20;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

/**
 * Reports pending GL errors after a GL call. Errors are logged, not thrown, so a GL thread on a
 * host without a working GL keeps running.
 */
public class GlErrorChecker {

    private static final String TAG = "GlErrorChecker";

    /**
     * Drains every pending error and returns false if there was one.
     */
    public static boolean checkGlError(String op) {
        boolean clean = true;
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            clean = false;
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logErrorMessage(TAG, op + ": glError 0x" + Integer.toHexString(error));
            }
        }
        return clean;
    }

    /**
     * A GLSL location of -1 means the name is not in the program.
     */
    public static void checkLocation(int location, String label) {
        if (location < 0 && SLConfig.isLoggingEnabled()) {
            SLLog.logErrorMessage(TAG, "Unable to locate '" + label + "' in program");
        }
    }
}
