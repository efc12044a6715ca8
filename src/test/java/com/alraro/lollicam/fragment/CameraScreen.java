package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.database.FloatingButtonsDB;
import com.alraro.lollicam.gl.renderer.GLCameraRenderer;
import com.alraro.lollicam.location.GeocoderIntentService;
import com.alraro.lollicam.location.GeofenceManager;
import com.alraro.lollicam.location.GeolocationManager;
import com.alraro.lollicam.models.contents.ContentStub;
import com.alraro.lollicam.server.ContentServer;
import com.alraro.lollicam.view.GlView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * MainActivity started as the launcher starts it (permissions granted, main looper idled while
 * the load task runs), on a device with a back camera and a front camera, with the app pointed
 * at the content server stand-in on a data folder the test fills. The GL thread can't draw here,
 * so the camera renderer is a recording one and the test does a frame's work by hand.
 */
final class CameraScreen {
    final File data;
    final ContentServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainFragment main;
    Renderer renderer;
    private long fixTime = System.currentTimeMillis() - 3600000L;

    CameraScreen(File data) throws IOException {
        this.data = data;
        // a new process: no preferences or floating button database kept from an earlier test
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        FloatingButtonsDB buttons = ReflectionHelpers.getStaticField(FloatingButtonsDB.class, "instance");
        if (buttons != null) {
            ((SQLiteDatabase) ReflectionHelpers.getField(buttons, "database")).close();
            ReflectionHelpers.setStaticField(FloatingButtonsDB.class, "instance", null);
        }
        ReflectionHelpers.setStaticField(GeolocationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GeofenceManager.class, "instance", null);
        server = ContentServer.start(data, 0);
        server.pointAppAt(RuntimeEnvironment.getApplication());
    }

    /**
     * The LocationService the camera page bound at its start (the test host hands over its binder)
     * asks for fixes. The fused client fails without Play services, so fixes come through the
     * LocationManager fallback.
     */
    void awaitLocationService() throws Exception {
        await(() -> !shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's next fix, ten minutes after the one before. */
    void locate(double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        fixTime += 600000L;
        location.setTime(fixTime);
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf(locationManager()).simulateLocation(location);
        idle(500);
    }

    /** The geocoder the camera page started runs (the device runs a started service) and answers. */
    void runGeocoder() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(GeocoderIntentService.class.getName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildIntentService(GeocoderIntentService.class, intent).create().handleIntent();
        idle(100);
    }

    /** The content server's geofence list: one circle of 800 m around the point, open at all times. */
    void geofence(String id, double latitude, double longitude) throws IOException {
        write("geofences.json", "{'status':{'code':0,'msg':'ok'},'content':{'last_sync_at':" + System.currentTimeMillis()
                + ",'geofences':[{'geometry':{'type':'Point','coordinates':[" + longitude + "," + latitude + "]},"
                + "'properties':{'geo_id':'" + id + "','geo_title':'" + id + "','radius':800,'geo_message':'Hi','geo_version':1,"
                + "'geo_isValid':true,'items':[],'watermarks':[],'geo_display_time':{'start_date':'2000-01-01T00:00:00.000Z',"
                + "'expire_date':'2100-01-01T00:00:00.000Z','start_time':'00:00','end_time':'23:59',"
                + "'day_of_week':['sun','mon','tue','wed','thu','fri','sat']}}}]}}");
    }

    CameraScreen launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(3000);
        main = activity.getMainFragment();
        GlView glView = (GlView) main.getView().findViewById(com.alraro.lollicam.R.id.gl_view);
        renderer = new Renderer(activity, glView);
        ((Object[]) ReflectionHelpers.getField(glView, "renderers"))[0] = renderer;
        // the renderer's surface is there: it hands its camera texture over (GL thread's work)
        main.onCameraTextureReady(new SurfaceTexture(0));
        idle(100);
        return this;
    }

    void stop() {
        server.stop();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    CameraFragment menu() {
        return activity.getCameraMenuFragment();
    }

    <T extends Fragment> T child(String tag) {
        return (T) main.getChildFragmentManager().findFragmentByTag(tag);
    }

    void write(String name, String text) throws IOException {
        ContentStub.write(data, name, text);
    }

    /** A finger on the view's centre for the given time (a tap when 0). */
    static void press(View view, long millis) throws InterruptedException {
        press(view, view.getWidth() / 2f, view.getHeight() / 2f, millis);
    }

    /** A finger on the list's row at this adapter position; then a pause, so taps are not double taps. */
    static void pressRow(RecyclerView list, int position, long millis) throws InterruptedException {
        View row = list.getLayoutManager().findViewByPosition(position);
        assertTrue("row " + position + " is on screen", row != null);
        press(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, millis);
        idle(400);
    }

    private static void press(View view, float x, float y, long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain zip at name holding entries given as name, text, name, text... */
    void zip(String name, String... entries) throws IOException {
        ContentStub.zip(data, name, entries);
    }

    /** Runs the main looper as a device would, letting background tasks finish meanwhile. */
    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
        }
    }

    /** The camera renderer the GlView talks to, writing down what it is told. */
    static class Renderer extends GLCameraRenderer {
        /** What the renderer was told, in order (the constructor's own calls are not kept). */
        final List<String> calls = new ArrayList<>();
        private final GlView view;

        Renderer(MainActivity activity, GlView glView) {
            super(activity, activity, glView);
            view = glView;
        }

        String last(String prefix) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).startsWith(prefix)) {
                    return calls.get(i);
                }
            }
            return null;
        }

        @Override
        public void setFilter(String filterDir) {
            calls.add("filter " + filterDir);
        }

        @Override
        public void nativeChangeFilterStrength(float strength) {
            calls.add("strength " + Math.round(strength * 100) + "%");
        }

        @Override
        public void nativeSetVignette(boolean on) {
            calls.add("vignette " + on);
        }

        @Override
        public void nativeSetBlurVignette(boolean on) {
            calls.add("blur " + on);
        }

        @Override
        public void setItem(String itemDir) {
            calls.add("item " + itemDir);
        }

        @Override
        public void setDrawing(boolean drawing) {
            calls.add("drawing " + drawing);
            super.setDrawing(drawing);
        }

        @Override
        public void setFaceEffectParams() {
            if (calls != null) {
                // the levels the renderer hands on: shape type, slim, skin, eyes
                AppPreferences pref = AppPreferences.getInstance(view.getContext());
                calls.add("faceEffect " + pref.getFaceEffectType() + " " + pref.getFaceEffect() + " " + pref.getSkinEffect()
                        + " " + pref.getEyeEffect());
            }
            super.setFaceEffectParams();
        }

        /** A drawn frame with a capture pending: the picture is written and reported. */
        String drawCaptureFrame() {
            String path = ReflectionHelpers.getField(this, "mPhotoPath");
            boolean capture = ReflectionHelpers.getField(this, "capture");
            if (!capture) {
                return null;
            }
            ReflectionHelpers.setField(this, "capture", false);
            int result = nativeTakePicture(path, 0);
            view.notifyItemEvent(path, result == 0);
            return path;
        }
    }
}
