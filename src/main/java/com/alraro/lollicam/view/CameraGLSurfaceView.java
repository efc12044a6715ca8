/*
 * Shows the camera preview through a GLCircleRenderer on a translucent GL surface layered above
 * the window. setCameraHandler must run before startPreview. startPreview passes the renderer's
 * surface texture to the CameraHandler and restarts the camera. The handler then calls back
 * onCameraStarted, where the preview size reshapes the circle. The renderer draws continuously, so
 * new frames reach the screen without explicit render requests.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;

import com.alraro.lollicam.camera.CameraHandler;
import com.alraro.lollicam.gl.renderer.GLCircleRenderer;

public class CameraGLSurfaceView extends GLSurfaceView implements CameraHandler.CameraListener {

    private GLCircleRenderer circleRenderer;
    private CameraHandler cameraHandler;

    protected CameraGLSurfaceView() {
        super(null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The area outside the circle is transparent, so the surface needs an alpha channel and
        // has to sit above the window.
        setEGLContextClientVersion(2);
        // Requests 8 bits for each RGBA channel, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);

        circleRenderer = new GLCircleRenderer();
        setRenderer(circleRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void setCameraHandler(FragmentActivity fragmentActivity) {
        // The display rotation is read once, at this call, and handed to the handler along with
        // the other arguments.
        cameraHandler = new CameraHandler(fragmentActivity, fragmentActivity.getWindowManager().getDefaultDisplay().getRotation(), 1);
        cameraHandler.setListener(this);
    }

    public void startPreview() {
        setVisibility(VISIBLE);
        // The texture must be set before restartCamera, so the restarted preview renders into the
        // renderer's texture.
        cameraHandler.setSurfaceTexture(circleRenderer.getmSTexture());
        cameraHandler.restartCamera();
    }

    @Override
    public void onCameraStarted(boolean hasMultipleCameraFacings, boolean isFront) {
        final Camera.Size size = cameraHandler.getPreviewSize();

        // Height over width, e.g. a 1280x720 preview gives 720/1280 = 0.5625.
        float aspectRatio = (float) size.height / (float) size.width;
        circleRenderer.resizeCircle(aspectRatio);
        requestRender();
    }

    @Override
    public void onCameraStopped(boolean hasMultipleCameraFacings) {

    }

    @Override public void onFrameProcessed() {
    }

    @Override public void onFlashChanged(boolean result) {
    }

    @Override public void onFocusResult(boolean result) {
    }
}
