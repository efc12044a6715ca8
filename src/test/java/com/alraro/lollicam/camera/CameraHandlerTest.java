/*
 * Drives CameraHandler against Robolectric's shadow camera. setUp registers two camera infos,
 * builds an activity and a handler for an unrotated display, and attaches a listener. The listener
 * turns each callback into a string in events, so a test checks the order of callbacks by
 * comparing events as text. The handler must be given a SurfaceTexture before restartCamera opens
 * anything. camera() reads the handler's private camera field, so the test can reach whichever
 * Camera is open at that moment.
 */
package com.alraro.lollicam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Camera control on Robolectric's camera: a back camera (id 0) and a front camera (id 1). */
@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {

    /**
     * Each callback appends one entry. Tests clear the list before the step they check, so the
     * expected string holds only that step's callbacks.
     */
    private final List<String> events = new ArrayList<>();
    private final CameraHandler.CameraListener listener = new CameraHandler.CameraListener() {
        public void onFrameProcessed() { events.add("frame"); }
        public void onCameraStopped(boolean switching) { events.add("stopped " + switching); }
        public void onCameraStarted(boolean success, boolean flash) { events.add("started " + success + " " + flash); }
        public void onFlashChanged(boolean on) { events.add("face " + on); }
        public void onFocusResult(boolean success) { events.add("focused " + success); }
    };
    private FragmentActivity activity;
    private CameraHandler handler;

    @BeforeClass
    public static void loadNativeLibrary() {
        // the face detector's library, loaded by MainActivity before the camera starts
        System.loadLibrary("lollicam");
    }

    @Before
    public void setUp() {
        // The camera infos go to ShadowCamera before the handler is built, so these ids, facings
        // and sensor orientations make up the whole device the handler sees.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        handler = new CameraHandler(activity, Surface.ROTATION_0, 0);
        handler.setListener(listener);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private Camera camera() {
        // The field is read by reflection on every call, so after a facing switch this returns the
        // newly opened Camera rather than the released one.
        return ReflectionHelpers.getField(handler, "camera");
    }

    @Test
    public void opensSwitchesFocusesAndStopsTheCamera() {
        assertEquals(1, handler.getCameraCount(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // Without a surface texture, restartCamera opens nothing, as the last test shows.
        handler.setSurfaceTexture(new SurfaceTexture(0));
        handler.restartCamera();

        // the front camera first, mirrored: (270 + 0) turned back to 90
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = camera();
        assertTrue(shadowOf(front).isPreviewing());
        assertEquals(90, handler.getDisplayOrientation());
        assertEquals("[started true false]", events.toString());
        // the 320x470 screen's closest preview size within its width
        assertEquals(320 + "x" + 240, handler.getPreviewSize().width + "x" + handler.getPreviewSize().height);
        assertEquals(handler.getPreviewSize(), handler.getVideoSize());
        // The frame is 1.5 bytes per pixel at the 320x240 preview size: 320 * 240 = 76800, and
        // 76800 * 3 / 2 = 115200 bytes are handed to the preview callback.
        shadowOf(front).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertTrue(events.contains("frame"));

        events.clear();
        // Switching releases the front camera and reports stopped with switching set to true. It
        // then opens camera 0 and reports started, without flash.
        assertTrue(handler.toggleFacing());
        assertFalse(handler.isFrontCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertEquals("[stopped true, started true false]", events.toString());

        // a 3:4 preview ratio takes the widest size of that ratio
        assertTrue(handler.setPreviewRatioAndRestart(0.75f));
        assertEquals(640, handler.getPreviewSize().width);

        Camera back = camera();
        events.clear();
        // The screen centre (0.5, 0.5) maps to 0,0 in the camera's -1000..1000 focus-area space.
        // The handler is expected to switch to auto focus with a 1000-wide square around that
        // point.
        assertTrue(handler.focusAt(0.5f, 0.5f));
        Camera.Parameters parameters = back.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertEquals(new Rect(-500, -500, 500, 500), parameters.getFocusAreas().get(0).rect);
        // The listener hears the focus result only when the camera's auto-focus callback fires.
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertEquals("[focused true]", events.toString());

        // this camera has no torch and no zoom: both requests leave it as it is
        handler.setTorch(true);
        handler.zoomBy(3);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, back.getParameters().getFlashMode());
        assertEquals(0, back.getParameters().getZoom());

        // Stopping releases the back camera and clears the running state.
        handler.stopCamera();
        assertFalse(handler.isCameraRunning());
        assertTrue(shadowOf(back).isReleased());
    }

    @Test
    public void deviceWithOnlyAFrontCameraStartsIt() {
        // This drops both cameras from setUp, so the device has a single front camera under id 0.
        // The handler is rebuilt for a display turned by 90.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        handler = new CameraHandler(activity, Surface.ROTATION_90, 0);
        handler.setListener(listener);
        handler.setSurfaceTexture(new SurfaceTexture(0));
        handler.restartCamera();

        assertEquals("[started true false]", events.toString());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // that camera's 270 on a display turned by 90, mirrored: (270 + 90) turned back to 0
        assertEquals(0, handler.getDisplayOrientation());
        handler.stopCamera();
    }

    @Test
    public void cameraWithoutSurfaceTextureStaysClosed() {
        // setSurfaceTexture is never called here, so restartCamera leaves the camera closed and
        // sends no callback. resetCamera on a handler that never started must not throw.
        handler.restartCamera();
        assertFalse(handler.isCameraRunning());
        assertTrue(events.isEmpty());
        handler.resetCamera();
    }
}
