/*
 * Wraps a native face-processing engine identified by an integer handle, forwarding camera setup,
 * preview frames, JSON settings and detected face rectangles to it. Each public method passes the
 * stored handle, except setFaceModJson and setFaceWhitening, which take the handle as an argument.
 * updateFaces turns Android camera face results into fixed-size rectangle arrays. It uses a static
 * flag, shared by every instance, to send one empty update after faces vanish.
 */
package com.alraro.lollicam.facedetect;

import android.hardware.Camera;

public class FaceDetector {
	
	private final String logTag = FaceDetector.class.getSimpleName();
	/**
	 * Static, so the last detection state is shared across all instances rather than kept per
	 * detector.
	 */
	public static boolean facesDetected = false;

    private int handle = 0;

	public native void checkFaceInfo(int detectHandle, String jsonstring);

	native private void setCameraInfo(int detectHandle, int displayOrientation, int layoutWidth, int layoutHeight, int cameraId);

    native private void setFaceModJsonName(int detectHandle, String jsonname);

    native private void setFaceWhiteningLevel(int detectHandle, float level);

    native private void setFaceRectsInfo(int detectHandle, int[] detectedFaceRect);

    native private void feedFaceRects(int detectHandle, int numFaces, int[][] detectedFaceRect);

    native private boolean setFrame(int detectHandle, byte[] frame, int info);

    native private boolean isPepsiDetecting();

    native private void setPepsiDetecting(boolean capture);

    native private int[] getFeedFaceBBox(String selected_json, int detectHandle);
    native private int[] getFaceBBox();
    native private float getFaceRollAngle();
    native private int[] getLogoBBox();

    public FaceDetector(int handle) {
        this.handle = handle;
    }

    public boolean feedFrame(byte[] frame, int info) {
        return setFrame(handle, frame, info);
    }

    public void configureCamera(int displayOrientation, int layoutWidth, int layoutHeight, int cameraId) {
        // Skips configuration when either dimension is zero or negative, for example before the
        // view has been laid out.
        if ((layoutWidth > 0) && (layoutHeight > 0)) {
            setCameraInfo(handle, displayOrientation, layoutWidth, layoutHeight, cameraId);
        }
    }

    public void checkFace(String face_json) {
        if (face_json != null) {
            checkFaceInfo(handle, face_json);
        }
    }

    public int getHandle() {
        return handle;
    }

    /**
     * Uses the handle argument, not the stored field; the same holds for setFaceWhitening.
     */
    public void setFaceModJson(int handle, String json_name) {
        setFaceModJsonName(handle, json_name);
    }

    public void setFaceWhitening(int handle, float level) {
        setFaceWhiteningLevel(handle, level);
    }

    public void updateFaces(Camera.Face[] faces) {
        boolean bFeedFaces = false;
        // A null array throws NullPointerException here.
        int numFaces = faces.length;
        // when faces disappear, the empty result is still fed once
        if (numFaces > 0) {
            bFeedFaces = true;
            facesDetected = true;
        }
        else {
            bFeedFaces = facesDetected;
            facesDetected = false;
        }

        if (bFeedFaces) {
            // Caps the count at five; for example, seven detected faces send only the first five.
            if (numFaces > 5) numFaces = 5;
            // Always five rows of left, top, right, bottom; rows past numFaces keep their default
            // 0, so an empty update sends a count of 0 with an untouched table.
            int[][] detectedFaceRect = new int[5][4];
            for (int k = 0; k < numFaces; k++) {
                // Camera.Face rects use the camera driver's -1000..1000 coordinate space and are
                // passed through unconverted.
                detectedFaceRect[k][0] = faces[k].rect.left;
                detectedFaceRect[k][1] = faces[k].rect.top;
                detectedFaceRect[k][2] = faces[k].rect.right;
                detectedFaceRect[k][3] = faces[k].rect.bottom;
            }
            feedFaceRects(handle, numFaces, detectedFaceRect);
        }
    }
}
