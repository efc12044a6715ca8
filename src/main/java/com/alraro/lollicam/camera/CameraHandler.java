/*
 * Drives one android.hardware.Camera device for a live preview and passes each preview frame to a
 * FaceDetector. The constructor sorts the device's camera ids into front and back lists.
 * restartCamera, switchCameraIndex, toggleFacing and setPreviewRatioAndRestart open the chosen
 * camera, bind it to the stored SurfaceTexture, pick preview and video sizes, set orientation and
 * focus, and start preview with one reused callback buffer. The cameraRunning flag marks whether a
 * device is held, and switchInProgress lets only one switch run at a time. Results go back through
 * CameraListener, while focusAt, zoomBy and setTorch change parameters of the open camera.
 */
package com.alraro.lollicam.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import android.support.v4.math.MathUtils;
import com.alraro.lollicam.base.SLHandler;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.facedetect.FaceDetector;
import com.alraro.lollicam.utils.DeviceInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraHandler {

    /**
     * Callbacks this handler raises. onCameraStopped receives true when the stop is part of a
     * switch in reopenCamera and false from stopCamera. onCameraStarted carries whether the torch
     * flash mode is supported.
     */
    public interface CameraListener {

        void onFrameProcessed();

        void onCameraStopped(boolean switching);

        void onCameraStarted(boolean isSuccess, boolean isFlashSupported);

        void onFlashChanged(boolean on);

        void onFocusResult(boolean success);
    }

    private final String tag = "CameraHandler";

    /**
     * One buffer of the size configureParameters computes for the preview. It is handed to the
     * camera before preview starts, and previewCallback returns it after each frame.
     */
    private byte[] previewBuffer = null;

    /**
     * Kept across restarts; both start paths skip opening a camera while this is null.
     */
    private SurfaceTexture surfaceTexture = null;

    private Camera camera;

    private CameraListener listener = null;

    private SLHandler workerHandler = null;

    private FragmentActivity activity;

    /**
     * Sentinel ratio: while previewRatio still equals it, configureParameters matches the preview
     * to the real screen size instead of to a fixed ratio.
     */
    public static final float defaultRatio = DeviceInfo.screenAspectRatio;

    /**
     * Starts as true, so the first frame with no detection is reported to the listener as a
     * change.
     */
    private boolean faceDetected = true;

    private final FaceDetector faceDetector;

    private Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (faceDetector != null) {
                faceDetector.updateFaces(faces);
            }
        }
    };

    /**
     * Set by the three switch methods and cleared only at the end of reopenCamera, so a second
     * switch request made during a reopen returns false.
     */
    private final AtomicBoolean switchInProgress = new AtomicBoolean(false);

    private final List<Integer> frontCameraIds = new ArrayList<>();

    private final List<Integer> backCameraIds = new ArrayList<>();

    /**
     * Guarded both by compare-and-set and by synchronizing on this object in startCamera and
     * stopCamera, so only one caller can open or release the device at a time.
     */
    private final AtomicBoolean cameraRunning;

    /**
     * Holds a CameraInfo facing constant (back is 0, front is 1). It also indexes cameraIndexes.
     */
    private int facing = CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Remembers the chosen position in the id list for each facing, indexed by facing, so toggling
     * back reopens the camera that was last used for that side.
     */
    private final int[] cameraIndexes = new int[]{0, 0};

    private boolean flashSupported = false;

    private Camera.Size previewSize = null;

    private Camera.Size videoSize = null;

    private String focusMode = null;

    private float previewRatio = defaultRatio;

    private boolean faceTrackerReady = false;

    /**
     * On any camera error the device is released and the camera for the current facing and index
     * is opened again.
     */
    private final Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera mCamera) {
            SLLog.logErrorMessage(tag, "camera error - " + error);
            stopCamera();
            startCamera(facing, cameraIndexes[facing]);
        }
    };

    /**
     * Taken from the parameters of a camera that supports zoom; zoomBy does nothing while it is 0.
     */
    private int maxZoom = 0;

    private int currentZoom = 0;

    private int displayOrientation = 0;

    private int cameraCount = 0;

    private boolean previewPaused;

    private final int displayRotation;

    /**
     * Mode passed to FaceDetector.feedFrame for each frame. It is separate from the detectMode
     * given to the constructor, which only goes to the FaceDetector constructor.
     */
    private int detectMode = 3;

    /**
     * Runs for each filled buffer registered through setPreviewCallbackWithBuffer.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // While paused, the buffer is not returned, so the camera has no buffer to fill and
            // callbacks stop until setPreviewPaused(false) adds previewBuffer again.
            if (!previewPaused) {
                final boolean isDetected = faceDetector.feedFrame(data, detectMode);
                if (listener != null) {
                    // Only a change in detection is reported, and it goes through onFlashChanged
                    // with the new detection result.
                    if (isDetected != faceDetected) {
                        faceDetected = isDetected;
                        listener.onFlashChanged(isDetected);
                    }
                    listener.onFrameProcessed();
                }
                // With setPreviewCallbackWithBuffer the camera needs the buffer back before it can
                // deliver the next frame.
                camera.addCallbackBuffer(data);
            }
        }
    };

    /**
     * Passes the focus result on, then reapplies the stored focusMode when it is set and is not
     * auto focus. Failures to set it are logged, not thrown.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean b, Camera camera) {
            final CameraListener dispListener = listener;
            if (dispListener != null) {
                dispListener.onFocusResult(b);
            }
            try {
                if (camera != null && focusMode != null && !focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode(focusMode);
                    camera.setParameters(params);
                }
            } catch (RuntimeException e) {
                SLLog.logErrorWithTrace(tag, "Fail to set focusMode parameter.", e);
            }
        }
    };

    /**
     * Counts come from initCameraIds; any facing value other than front or back gives 0.
     */
    public int getCameraCount(int cameraType) {
        if (cameraType == CameraInfo.CAMERA_FACING_BACK) {
            return backCameraIds.size();
        } else if (cameraType == CameraInfo.CAMERA_FACING_FRONT) {
            return frontCameraIds.size();
        } else {
            return 0;
        }
    }

    public void setPreviewRatio(float ratio) {
        previewRatio = ratio;
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * A null texture is ignored, so the last non-null texture stays in use.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null) {
            this.surfaceTexture = surfaceTexture;
        }
    }

    public void setDetectMode(int detectMode) {
        this.detectMode = detectMode;
    }

    /**
     * Pausing also stops the camera from getting a buffer; resuming gives back previewBuffer so
     * frames flow again.
     */
    public void setPreviewPaused(boolean paused) {
        previewPaused = paused;
        if (camera != null) {
            if (paused) {
                camera.addCallbackBuffer(null);
            } else {
                camera.addCallbackBuffer(previewBuffer);
            }
        }
    }

    /**
     * The camera count must be read before initCameraIds, which loops over that count.
     */
    public CameraHandler(final FragmentActivity activity, int displayRotation, int detectMode) {
        this.displayRotation = displayRotation;

        faceDetector = new FaceDetector(detectMode);

        cameraRunning = new AtomicBoolean();
        cameraRunning.set(false);

        this.previewPaused = false;

        this.cameraCount = Camera.getNumberOfCameras();

        this.activity = activity;

        initCameraIds();
    }


    /*
      카메라 id 얻기(내부 전용)
      input : 카메라 타입(전면/후면), 카메라 인덱스
      output : int 카메라 id
     */
    private int getCameraId(int cameraType, int index) {
        // Returns -1 for an unknown facing or an index past the end of that facing's list; callers
        // treat a negative id as failure.
        int id = -1;
        if (cameraType == CameraInfo.CAMERA_FACING_FRONT && frontCameraIds.size() > index) {
            id = frontCameraIds.get(index);
        } else if (cameraType == CameraInfo.CAMERA_FACING_BACK && backCameraIds.size() > index) {
            id = backCameraIds.get(index);
        }

        return id;
    }

    /*
      카메라 재시작
     */
    public void restartCamera() {
        // Uses the current facing and its remembered index; does nothing if a camera is already
        // running.
        startCamera(facing, cameraIndexes[facing]);
    }

    /*
      카메라 상태 체크
      output : true - 별 이슈 없음, false - 스톱된 상태
     */
    public boolean isCameraRunning() {
        return cameraRunning.get();
    }


    /*
      카메라 시작
      input - int 타입 카메라 facing, int 카메라 인덱스
     */
    private void startCamera(final int cameraType, final int cameraIndex) {
        if (SLConfig.isLoggingEnabled())
            SLLog.logDebug(tag, "startCamera " + cameraRunning + " " + surfaceTexture);

        // Makes sure a worker handler is running; a stopped or missing one is replaced by a new
        // one.
        final boolean needInit = workerHandler == null || !workerHandler.isRunning();

        if (needInit) {
            workerHandler = new SLHandler(SLHandler.Type.WORK, "Camera");
            workerHandler.start();
        }

        synchronized (cameraRunning) {
            // Proceeds only when no camera is held, so calling start on a running camera does
            // nothing, and the flag is claimed before any device is opened.
            if (cameraRunning.compareAndSet(false, true)) {

                // With no ids at all, such as after initCameraIds failed, the flag is released and
                // a failed start is reported.
                if (frontCameraIds.size() == 0 && backCameraIds.size() == 0) {
                    cameraRunning.set(false);
                    listener.onCameraStarted(false, false);
                    return;
                }

                final int cameraId = getCameraId(cameraType, cameraIndex);

                if (cameraId < 0) {
                    cameraRunning.set(false);
                    listener.onCameraStarted(false, false);
                    return;
                }

                // Without a texture the flag is released with no listener callback, so the caller
                // hears nothing about this attempt.
                if (surfaceTexture != null) {

                    try {
                        // The order matters: initCamera needs the camera field set because it sets
                        // display orientation on it, and configureParameters needs that
                        // orientation for the face detector. The buffer must be added after
                        // previewBuffer is sized and before startPreview.
                        camera = openCamera(cameraId);

                        initCamera(camera, surfaceTexture, cameraType);

                        Camera.Parameters parameters = camera.getParameters();
                        configureParameters(parameters);
                        camera.setErrorCallback(errorCallback);
                        camera.setParameters(parameters);

                        camera.setPreviewCallbackWithBuffer(previewCallback);
                        camera.addCallbackBuffer(previewBuffer);
                        camera.startPreview();

                        if (listener != null) {
                            listener.onCameraStarted(true, flashSupported);
                        }

                        // Hardware face detection is started only when the camera reports it can
                        // detect at least one face.
                        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                            camera.setFaceDetectionListener(faceDetectionListener);
                            camera.startFaceDetection();
                        }
                    } catch (NullPointerException ex) {
                        SLLog.logErrorWithTrace(tag, "Error opening camera - NullPointerException: ", ex);

                        cameraRunning.set(false);
                        if (listener != null) {
                            listener.onCameraStarted(false, false);
                        }
                    } catch (IOException ex) {
                        Log.e(tag, "SetPreviewTexture failed.", ex);
                        if (camera != null) {
                            releaseCamera(camera);
                            camera = null;
                        }
                        cameraRunning.set(false);
                        if (listener != null) {
                            listener.onCameraStarted(false, false);
                        }
                    } catch (RuntimeException ex) {
                        SLLog.logErrorWithTrace(tag, "Error opening camera - RuntimeException: ", ex);

                        if (camera != null) {
                            releaseCamera(camera);
                            camera = null;
                        }

                        cameraRunning.set(false);
                        if (listener != null) {
                            listener.onCameraStarted(false, false);
                        }
                    }
                } else {
                    cameraRunning.set(false);
                }
            }
        }
    }

    /*
       카메라 stop..
     */
    public void stopCamera() {
        if (SLConfig.isLoggingEnabled())
            SLLog.logDebug(tag, "stopCamera");

        synchronized (cameraRunning) {
            // Releases only if a camera was held; the inner finally releases it even when
            // stopPreview throws.
            if (cameraRunning.compareAndSet(true, false)) {
                try {

                    try {
                        camera.stopPreview();
                    } finally {
                        releaseCamera(camera);
                        camera = null;
                    }
                } catch (NullPointerException ex) {
                    SLLog.logErrorWithTrace(tag, "Error Stopping camera - NullPointerException: ", ex);
                } catch (RuntimeException ex) {
                    SLLog.logErrorWithTrace(tag, "Error Stopping camera - RuntimeException: ", ex);
                }
            }
            // Raised on every call, even when no camera was running.
            if (listener != null) {
                listener.onCameraStopped(false);
            }
        }
    }

    /*
       camera reset
     */
    public void resetCamera() {
        // Only acts while no camera is running, stopping the worker handler so the next start
        // creates a new one and resetting zoom to 0.
        if (!cameraRunning.get()) {
            if (workerHandler != null && workerHandler.isRunning()) {
                workerHandler.stop();
                workerHandler = null;
            }
            currentZoom = 0;
        }
    }

    /*
       카메라 id 및 인덱스 초기화
     */
    private void initCameraIds() {
        if (SLConfig.isLoggingEnabled())
            SLLog.logDebug(tag, "initializeCameraIds " + cameraCount + " " + android.os.Build.MODEL);

        try {
            CameraInfo info = new CameraInfo();
            // Ids are read in device order, so within each list the lower id comes first.
            for (int idx = 0; idx < cameraCount; ++idx) {
                Camera.getCameraInfo(idx, info);
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    // On models in the DeviceInfo list each front id is inserted at the head and
                    // also appended, so it appears twice. Front ids 1 and 2 give 1 then [1, 1],
                    // then [2, 1, 1, 2], so switching cycles between 2 and 1.
                    if (Arrays.asList(DeviceInfo.specialLgModels).contains(android.os.Build.MODEL)) {
                        frontCameraIds.add(0, idx);
                    }
                    frontCameraIds.add(idx);
                } else if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                    backCameraIds.add(idx);
                }
            }

            cameraIndexes[CameraInfo.CAMERA_FACING_BACK] = 0;
            cameraIndexes[CameraInfo.CAMERA_FACING_FRONT] = 0;

        } catch (RuntimeException e) {
            SLLog.logErrorWithTrace(tag, "Getting camera IDs failed.", e);
            frontCameraIds.clear();
            backCameraIds.clear();
            cameraIndexes[CameraInfo.CAMERA_FACING_BACK] = 0;
            cameraIndexes[CameraInfo.CAMERA_FACING_FRONT] = 0;
        }
    }

    /**
     * Returns null for an id outside 0 to cameraCount - 1. Camera.open throws a RuntimeException
     * when the device cannot be opened, and that passes to the caller.
     */
    private Camera openCamera(final int cameraId) throws RuntimeException {
        Camera camera = null;

        if (cameraId >= 0 && cameraId < cameraCount) {
            camera = Camera.open(cameraId);
        }

        return camera;
    }

    /**
     * Binds the preview to the texture, then stores the display orientation worked out for this
     * facing and the screen rotation.
     */
    private void initCamera(@NonNull Camera camera, SurfaceTexture texture, final int cameraType) throws IOException {
        camera.setPreviewTexture(texture);

        displayOrientation = setCameraDisplayOrientation(cameraType, displayRotation);

        if (SLConfig.isLoggingEnabled())
            SLLog.logDebug(tag, "initCamera " + displayRotation + " " + displayOrientation);
    }

    private void printSizes(List<Camera.Size> sizes, String description) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(tag, "==== print sizes for " + description);
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    double ratio = (double) size.width / size.height;
                    SLLog.logDebug(tag, size.width + " " + size.height + " " + ratio);
                }
            }
            SLLog.logDebug(tag, "==== print sizes end " + description);
        }
    }

    /**
     * Picks preview and video sizes, sizes the frame buffer, and records flash, zoom and focus
     * support. It writes these only into the given Parameters and fields, so the caller must still
     * call setParameters.
     */
    private void configureParameters(@NonNull Camera.Parameters parameters) {
        Camera.Size previewSize;
        Camera.Size videoSize = null;

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        printSizes(parameters.getSupportedPreviewSizes(), "preview");
        printSizes(parameters.getSupportedVideoSizes(), "video");

        int picWidth;
        int picHeight;

        Point point = new Point();
        // getRealSize reports the full display size in current orientation, including any system
        // bar area.
        display.getRealSize(point);

        picWidth = point.x;
        picHeight = point.y;

        // An exact float compare: only a ratio never changed from the default leads to screen
        // matching. For a 1080 x 2340 portrait screen, findOptimalSize gets w = 1080 and h = 2340.
        if (previewRatio == defaultRatio) {
            double targetRatio = (double) picHeight / picWidth;

            if (SLConfig.isLoggingEnabled())
                SLLog.logDebug(tag, "full target ratio " + picWidth + " " + picHeight + " " + targetRatio);

            previewSize = findOptimalSize(parameters.getSupportedPreviewSizes(), picWidth, picHeight, "preview");
            if (previewSize != null) {
                // Width and height are swapped on purpose so the video search targets the
                // preview's own width/height ratio. A 1280 x 720 preview gives w = 720, h = 1280,
                // target 1.777, and a 1280 x 720 video size matches exactly.
                videoSize = findOptimalSize(parameters.getSupportedVideoSizes(), previewSize.height, previewSize.width, "video");
            }

        } else {

            previewSize = findSizeByRatio(parameters.getSupportedPreviewSizes(), previewRatio);
            if (previewSize != null) {
                videoSize = findOptimalSize(parameters.getSupportedVideoSizes(), previewSize.height, previewSize.width, "video");
            }

        }

        // With no video match, the preview size is reused; this is still null when the preview
        // search also failed.
        if (videoSize == null) {
            videoSize = previewSize;
        }

        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        } else {
            previewSize = parameters.getPreviewSize();
            // no matching preview size was found, so the video size falls back to the camera's current one
            if (videoSize == null) {
                videoSize = previewSize;
            }
        }

        SLLog.logDebug(tag, "displayMetrics w = " + picWidth + "  h = " + picHeight);
        SLLog.logDebug(tag, "previewSize w = " + previewSize.width + "  h = " + previewSize.height);
        SLLog.logDebug(tag, "videoSize w = " + videoSize.width + "  h = " + videoSize.height);

        this.previewSize = previewSize;
        this.videoSize = videoSize;

        // Width times height times 3/2 is the byte count of one frame at 12 bits per pixel, as in
        // the default NV21 preview format; 1280 x 720 gives 1,382,400 bytes before the extra added
        // below.
        final int bufSize = previewSize.width * previewSize.height * 3 / 2;
        this.previewBuffer = new byte[bufSize + 4084];

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Flash counts as supported only when torch mode is offered, since setTorch uses torch
        // mode.
        this.flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

        if (parameters.isZoomSupported()) {
            this.maxZoom = parameters.getMaxZoom();
        }

        // Continuous picture focus is chosen first and plain auto focus second; if neither is
        // offered, the focus mode and focusMode are left unchanged.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }

        // Uses the orientation set by initCamera and the current facing field, so initCamera must
        // run first.
        faceDetector.configureCamera(displayOrientation, previewSize.width, previewSize.height, facing);
    }

    /**
     * Detaches every callback and the texture before release so no callback reaches a released
     * camera; errors are logged and the release is treated as done.
     */
    private void releaseCamera(@NonNull Camera camera) {
        try {
            camera.setErrorCallback(null);
            camera.setPreviewTexture(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.setFaceDetectionListener(null);
            camera.addCallbackBuffer(null);
            camera.release();
        } catch (IOException | RuntimeException e) {
            SLLog.logErrorWithTrace(tag, "Release camera error.", e);
        }
    }

    /**
     * Reflects the chosen facing, which toggleFacing changes before reopening, not whether a
     * camera is open.
     */
    public boolean isFrontCamera() {
        return facing == CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Camera switch. ok.
     * cameraType에 해당하는 List 크기가 2가 넘을 경우 전면 또는 후면 최대 2개까지 돌려가면서 카메라 설정
     *
     * @return flag for switching
     */
    public boolean switchCameraIndex() {
        if (switchInProgress.compareAndSet(false, true)) {
            switch (facing) {
                case CameraInfo.CAMERA_FACING_FRONT: {
                    // This cycles through at most the first two ids of the current facing. With
                    // three front ids the index goes 0, 1, 0. With one id it stays 0 and the same
                    // camera is reopened. With no id it stays 0 as well.
                    cameraIndexes[facing] = (cameraIndexes[facing] + 1) % Math.max(1, Math.min(frontCameraIds.size(), 2));
                }
                break;
                case CameraInfo.CAMERA_FACING_BACK: {
                    cameraIndexes[facing] = (cameraIndexes[facing] + 1) % Math.max(1, Math.min(backCameraIds.size(), 2));
                }
                break;
            }

            reopenCamera(facing, cameraIndexes[facing]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Preview 크기 설정 (카메라 다시 시작하도록...)
     *
     * @return flag for switching
     */
    public boolean setPreviewRatioAndRestart(float ratio) {
        // The ratio is stored even when the switch is refused, so the next start uses it.
        previewRatio = ratio;

        if (switchInProgress.compareAndSet(false, true)) {
            reopenCamera(facing, cameraIndexes[facing]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Flips between front and back and reopens at the index last used for the new side; returns
     * false without change while another switch is running.
     */
    public boolean toggleFacing() {
        if (switchInProgress.compareAndSet(false, true)) {

            if (facing == CameraInfo.CAMERA_FACING_BACK) {
                facing = CameraInfo.CAMERA_FACING_FRONT;
            } else if (facing == CameraInfo.CAMERA_FACING_FRONT) {
                facing = CameraInfo.CAMERA_FACING_BACK;
            }

            reopenCamera(facing, cameraIndexes[facing]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike startCamera this does not synchronize on cameraRunning; it relies on switchInProgress
     * to keep switches apart.
     */
    private void reopenCamera(int facing, int index) {
        final boolean needInit = workerHandler == null || !workerHandler.isRunning();

        if (needInit) {
            workerHandler = new SLHandler(SLHandler.Type.WORK, "Camera");
            workerHandler.start();
        }

        // Releases the current camera only if one is held; the finally releases it even if
        // stopPreview throws.
        if (cameraRunning.compareAndSet(true, false)) {

            try {
                try {
                    camera.stopPreview();
                } finally {
                    releaseCamera(camera);
                    camera = null;
                }
            } catch (NullPointerException ex) {
                SLLog.logErrorWithTrace(tag, "Error Stopping camera - NullPointerException: ", ex);
            } catch (RuntimeException ex) {
                SLLog.logErrorWithTrace(tag, "Error Stopping camera - RuntimeException: ", ex);
            }
        }

        // Always reported with true, even if no camera was running.
        if (listener != null) {
            listener.onCameraStopped(true);
        }

        final int cameraId = getCameraId(facing, index);

        // A newly opened camera starts unzoomed, so the stored zoom step is reset to match.
        currentZoom = 0;

        // If the texture is missing or the id is negative, nothing is opened and no
        // onCameraStarted is raised, leaving the camera stopped.
        if (surfaceTexture != null && cameraId >= 0 && cameraRunning.compareAndSet(false, true)) {
            try {
                camera = openCamera(cameraId);

                initCamera(camera, surfaceTexture, facing);

                Camera.Parameters parameters = camera.getParameters();
                configureParameters(parameters);
                camera.setErrorCallback(errorCallback);
                camera.setParameters(parameters);

                camera.setPreviewCallbackWithBuffer(previewCallback);
                camera.addCallbackBuffer(previewBuffer);
                camera.startPreview();

                if (listener != null) {
                    listener.onCameraStarted(true, flashSupported);
                }

                if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
                    camera.setFaceDetectionListener(faceDetectionListener);
                    camera.startFaceDetection();
                }
            } catch (NullPointerException ex) {
                SLLog.logErrorWithTrace(tag, "Error opening camera - NullPointerException: ", ex);

                cameraRunning.set(false);

                if (listener != null) {
                    listener.onCameraStarted(false, false);
                }
            } catch (IOException ex) {
                Log.e(tag, "SetPreviewTexture failed.", ex);
                if (camera != null) {
                    releaseCamera(camera);
                    camera = null;
                }

                cameraRunning.set(false);

                if (listener != null) {
                    listener.onCameraStarted(false, false);
                }
            } catch (RuntimeException ex) {
                SLLog.logErrorWithTrace(tag, "Error opening camera - RuntimeException: ", ex);

                if (camera != null) {
                    releaseCamera(camera);
                    camera = null;
                }

                cameraRunning.set(false);

                if (listener != null) {
                    listener.onCameraStarted(false, false);
                }
            }
        }

        // Cleared on every path, since all failures are caught above, so a failed switch does not
        // block the next one.
        switchInProgress.set(false);
    }

    /**
     * Does nothing when no camera is open or torch mode is not supported; parameter errors are
     * printed, not thrown.
     */
    public void setTorch(boolean flashOn) {
        try {
            if (camera != null && flashSupported) {
                Camera.Parameters params = camera.getParameters();
                if (flashOn) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(params);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * x and y are fractions of the view, with 0 to 1 mapping to the camera's -1000 to 1000 area
     * space. The box is 0.25 to each side, so x = 0.5 gives left -500 and right 500, and x = 0.1
     * gives left -1300, clamped to -1000, and right -300.
     */
    public boolean focusAt(float x, float y) {
        float rectSizePct = 0.25f; // 25%
        final int left = (int) MathUtils.clamp((x - rectSizePct) * 2000 - 1000, -1000, 1000);
        final int top = (int) MathUtils.clamp((y - rectSizePct) * 2000 - 1000, -1000, 1000);
        final int right = (int) MathUtils.clamp((x + rectSizePct) * 2000 - 1000, -1000, 1000);
        final int bottom = (int) MathUtils.clamp((y + rectSizePct) * 2000 - 1000, -1000, 1000);

        try {
            // Without focus area support nothing is changed, yet the method still returns true; it
            // returns false only when an exception is caught.
            if (camera != null && camera.getParameters().getMaxNumFocusAreas() > 0) {
                Rect tapRect = new Rect(left, top, right, bottom);

                List<Camera.Area> focusArea = new ArrayList<>();
                // 1000 is the largest weight a Camera.Area accepts.
                focusArea.add(new Camera.Area(tapRect, 1000));

                Camera.Parameters parameters = camera.getParameters();
                // A tap needs auto focus mode for autoFocus to run a single focus pass over the
                // new area; focusMode is updated to match.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                }
                parameters.setFocusAreas(focusArea);
                camera.setParameters(parameters);
                camera.autoFocus(autoFocusCallback);
            }
        } catch (Exception e) {
            SLLog.logErrorWithTrace(tag, "AutoFocus failed.", e);
            return false;
        }

        return true;
    }

    /**
     * The step is clamped to 0 to maxZoom: with maxZoom 30, currentZoom 28 and factor 5 the result
     * is 33, which becomes 30. currentZoom changes only after setParameters succeeds.
     */
    public void zoomBy(int factor) {
        if (maxZoom > 0 && camera != null) {
            try {
                // A local copy keeps the same camera object in use through this call even if the
                // field is replaced meanwhile.
                Camera cameraTemp = camera;
                Camera.Parameters params = cameraTemp.getParameters();
                int mTempZoom = currentZoom + factor;

                if (mTempZoom > maxZoom) {
                    mTempZoom = maxZoom;
                }

                if (mTempZoom < 0) {
                    mTempZoom = 0;
                }

                SLLog.logDebug(tag, "mMaxZoom: " + maxZoom + ", current : " + mTempZoom);

                params.setZoom(mTempZoom);
                cameraTemp.setParameters(params);

                currentZoom = mTempZoom;

            } catch (Exception e) {
                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logErrorMessage(tag, "Failed to camera.setParameters: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A null watermark skips the check, but the tracker is marked ready either way.
     */
    public void initFaceTracker(String watermark) {
        if (SLConfig.isLoggingEnabled())
            SLLog.logErrorMessage(tag, "initFaceTracker: " + watermark);

        if (watermark != null) {
            faceDetector.checkFace(watermark);
        }
        faceTrackerReady = true;
    }

    /**
     * True only with an open camera that offers at least one focus area and auto focus mode, the
     * two things focusAt relies on.
     */
    public boolean supportsFocusArea() {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getMaxNumFocusAreas() > 0 &&
                parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Set by configureParameters; null until a camera has been configured.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public Camera.Size getVideoSize() {
        return videoSize;
    }

    /**
     * Set by initCamera; 0 until a camera has been opened.
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Keeps sizes whose height/width is within 0.0001 of the target and whose longer side is at
     * most 1024, then returns the widest. For target 0.75, 640 x 480 and 960 x 720 qualify, 1280 x
     * 960 is too large, so 960 x 720 wins. Returns null if none qualify.
     */
    private Camera.Size findSizeByRatio(List<Camera.Size> sizes, float targetRatio) {
        Camera.Size optSize = null;

        for (Camera.Size size : sizes) {

            int max = Math.max(size.width, size.height);
            float resultRatio = (float) size.height / size.width;
            int maxSize = 1024;

            if (Math.abs(resultRatio - targetRatio) < 0.0001f) {
                if (max <= maxSize) {
                    if (optSize == null || optSize.width < size.width) {
                        optSize = size;
                    }
                }
            }
        }

        return optSize;
    }

    /**
     * Compares each size's width/height with h/w, since the sizes are landscape and the target may
     * be portrait. A size is allowed only if its height is at most w, and below API 24 its longer
     * side must also be at most 1280. It first takes the first exact ratio match, then the allowed
     * size with the smallest ratio difference. Returns null for a null list or when no size is
     * allowed.
     */
    private Camera.Size findOptimalSize(List<Camera.Size> sizes, int w, int h, String description) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(tag, "getOptimalSize " + w + " " + h + " " + description + " " + sizes);
        }
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        // Try to find an size match aspect ratio
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;

            int max = Math.max(size.width, size.height);
            boolean isUnderMaxSize = Build.VERSION.SDK_INT >= 24 ? size.height <= w : max <= 1280 && size.height <= w;

            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(tag, "optimal size (exactly) " + size.width + " " + size.height + " " + ratio + " " + targetRatio + " " + Math.abs(ratio - targetRatio));
            }

            //target 사이즈를 가로 세로로 뒤집어서 비교
            if (Math.abs(ratio - targetRatio) == 0
                    && isUnderMaxSize) {
                optimalSize = size;
                break;
            }
        }

        // Cannot find the one match the target ratio. Try to find the closest one.
        if (optimalSize == null) {
            double minDiff = Double.MAX_VALUE;
            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;

                int max = Math.max(size.width, size.height);
                boolean isUnderMaxSize = Build.VERSION.SDK_INT >= 24 ? size.height <= w : max <= 1280 && size.height <= w;

                if (SLConfig.isLoggingEnabled()) {
                    SLLog.logDebug(tag, "optimal size (step 2) " + size.width + " " + size.height + " " + targetRatio + " " + minDiff);
                }

                if (Math.abs(targetRatio - ratio) < minDiff
                        && isUnderMaxSize) {
                    // A strict less-than keeps the first size found among those with equal ratio
                    // difference.
                    optimalSize = size;
                    minDiff = Math.abs(targetRatio - ratio);
                }
            }
        }

        if (optimalSize != null) {
            if (SLConfig.isLoggingEnabled())
                SLLog.logDebug(tag, "result size " + targetRatio + " " + ((double) optimalSize.width / (double) optimalSize.height) + " " + optimalSize.width + " " + optimalSize.height);
        } else {
            if (SLConfig.isLoggingEnabled())
                SLLog.logDebug(tag, "could not find optimal size " + targetRatio);
        }

        return optimalSize;
    }

    private int setCameraDisplayOrientation(int cameraType, int rotation) {
        CameraInfo info = new CameraInfo();
        // Reads info for the remembered index of this facing, not a passed index; the two are the
        // same on both start paths.
        Camera.getCameraInfo(getCameraId(cameraType, cameraIndexes[cameraType]), info);

        int degrees = 0;

        if (SLConfig.isLoggingEnabled())
            SLLog.logDebug(tag, "setCameraDisplayOrientation " + rotation + " " + info.orientation);

        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // A front camera's image is mirrored, so the sum is reversed. Sensor 270 and screen 90
        // give (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. A back camera with sensor 90 and
        // screen 0 gives (90 - 0 + 360) % 360 = 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // Uses the camera field, so the camera must already be open when this runs.
        camera.setDisplayOrientation(result);
        return result;
    }

    public void setPurikuraMode(boolean enablePurikura) {
        if (SLConfig.isLoggingEnabled())
            SLLog.logDebug(tag, "setEnablePurikuraMode " + enablePurikura);

        // Both settings go to the detector's current handle. Enabling loads the "face_japan"
        // config with whitening 0.4; disabling passes an empty name and whitening 0.
        int filterHandler = faceDetector.getHandle();
        if (enablePurikura) {
            faceDetector.setFaceModJson(filterHandler, "face_japan");
            faceDetector.setFaceWhitening(filterHandler, 0.4f);
        } else {
            faceDetector.setFaceModJson(filterHandler, "");
            faceDetector.setFaceWhitening(filterHandler, 0);
        }
    }
}
