/*
 * Drives MainActivity's camera page under Robolectric and checks its own controls: the self-timer,
 * the torch and camera switch, tap-to-focus, the aspect ratio cycle, the geofence button and the
 * floating buttons. Each test gets a CameraScreen built in setUp on a fresh temporary folder, and
 * that screen's constructor clears the app's singletons; a test must call launch before touching
 * any view. Tests act through clicks or CameraScreen.press, then run the main looper with idle or
 * await. They read private state of MainFragment, its CameraHandler and the renderer by field name
 * through ReflectionHelpers, so those names must match the app's fields.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.camera.CameraHandler;
import com.alraro.lollicam.enums.CameraRatioType;
import com.alraro.lollicam.location.GeofenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The camera page's own buttons: timer, flash, switch camera, aspect ratio, the floating button. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt for every test, so no test sees another's data folder, preferences or server.
     */
    private CameraScreen screen;

    @Before
    public void setUp() throws Exception {
        // The folder becomes the content server's root; files written with screen.write or ImageIO
        // land here.
        screen = new CameraScreen(tmp.newFolder("data"));
    }

    @After
    public void tearDown() {
        // Stops the server started by the CameraScreen constructor; JUnit runs this even when the
        // test fails.
        screen.stop();
    }

    private ImageButton button(int id) {
        return (ImageButton) screen.activity.findViewById(id);
    }

    /**
     * Returns the resource id Robolectric recorded when the button's current drawable was created,
     * so a test can tell which icon a state change set.
     */
    private int imageOf(int id) {
        return shadowOf(button(id).getDrawable()).getCreatedFromResId();
    }

    private Camera.Size previewSize() {
        // MainFragment keeps its CameraHandler in a private field named cameraHandler; the name
        // here must match it.
        CameraHandler handler = ReflectionHelpers.getField(screen.main, "cameraHandler");
        return handler.getPreviewSize();
    }

    @Test
    public void timerDelaysThePictureByTheChosenSeconds() throws Exception {
        screen.launch();
        ImageButton timer = button(R.id.timer_btn);
        // Each click moves the timer one step, 3 s, then 10 s, then off, and the drawable level
        // carries the seconds; the fourth click comes back to 3 s for the shot below.
        timer.performClick();
        assertEquals(3, timer.getDrawable().getLevel());
        assertTrue(timer.isSelected());
        timer.performClick();
        assertEquals(10, timer.getDrawable().getLevel());
        timer.performClick();
        assertEquals(0, timer.getDrawable().getLevel());
        assertFalse(timer.isSelected());
        timer.performClick();

        long tapped = SystemClock.uptimeMillis();
        // A press of 0 ms is a tap on the shutter; while the countdown runs, the timer button is
        // disabled.
        CameraScreen.press(screen.activity.findViewById(R.id.shutter_btn), 0);
        assertFalse(timer.isEnabled());
        String picture = null;
        // The GL thread does not draw here, so the loop polls every 100 ms of looper time until
        // the renderer has a capture pending and writes the picture.
        while (picture == null) {
            CameraScreen.idle(100);
            picture = screen.renderer.drawCaptureFrame();
        }
        // Uptime is measured from the tap, so with the 3 s timer the picture may come no sooner
        // than 3000 ms later; the message shows the actual gap.
        assertTrue("picture after " + (SystemClock.uptimeMillis() - tapped), SystemClock.uptimeMillis() - tapped >= 3000);
        assertTrue(timer.isEnabled());
    }

    /**
     * Gives the camera with this id off and torch as its supported flash modes, then releases it.
     */
    private static void giveTorch(int id) {
        Camera camera = Camera.open(id);
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
    }

    private String flashMode() {
        // Reads, two private fields deep, the Camera the handler holds now, so the result follows
        // whichever camera the last switch opened.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.main, "cameraHandler"), "camera");
        return camera.getParameters().getFlashMode();
    }

    @Test
    public void flashAndSwitchCamera() throws Exception {
        // Only the back camera, id 0, has a torch at launch; the front camera gets one later,
        // after the launch checks.
        giveTorch(0);
        screen.launch();
        // the app starts on the front camera, which has no torch yet, so no flash button
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.flashBtnView).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.camIdBtnView).getVisibility());
        giveTorch(1);

        // The switch reopens the camera through the looper, so the idle lets the new id open
        // before the checks.
        button(R.id.switch_camera_btn).performClick();
        CameraScreen.idle(100);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.flashBtnView).getVisibility());
        button(R.id.flash_btn).performClick();
        assertTrue(button(R.id.flash_btn).isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        button(R.id.switch_camera_btn).performClick();
        CameraScreen.idle(100);
        // Switching away from the back camera with the torch on clears the flash button's
        // selection, and the newly opened camera's flash mode reads off.
        assertFalse("switching turns the flash off", button(R.id.flash_btn).isSelected());
        assertEquals("the other camera's torch too", Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /** The view's centre in the window, e.g. "160,235". */
    private static String centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Left edge plus half the width: a view at (0,75) of size 320x320 gives "160,235".
        return (at[0] + view.getWidth() / 2) + "," + (at[1] + view.getHeight() / 2);
    }

    @Test
    public void tapOnThePreviewShowsTheFocusRingUnderTheFinger() throws Exception {
        screen.launch();
        View ring = screen.main.getView().findViewById(R.id.camera_focus_view);
        View preview = screen.main.getView().findViewById(R.id.gl_view);
        // a single tap (at the preview's centre) is told once no second tap can follow; in Full, then in 3:4
        for (int i = 0; i < 2; i++) {
            CameraScreen.press(preview, 0);
            CameraScreen.idle(400);
            assertTrue(ring.isShown());
            // Window coordinates include any top margin the 3:4 layout adds, so matching centres
            // show the ring under the touch point in both layouts.
            assertEquals(centre(preview), centre(ring));
            assertEquals(View.VISIBLE, screen.main.getView().findViewById(R.id.exposure_control).getVisibility());
            button(R.id.main_camera_ratio_button).performClick();
            // After two ratio clicks the page is left on 1:1; the check after the loop expects the
            // ring to be hidden once this wait has run.
            CameraScreen.idle(2000);
        }
        assertFalse(ring.isShown());
    }

    @Test
    public void ratioButtonCyclesFullThreeToFourAndSquare() throws Exception {
        screen.launch();
        View preview = screen.main.getView().findViewById(R.id.camera_preview_container);
        // In Full the camera previews 320 wide; 3:4 restarts it 640 wide, and going back to Full
        // returns it to 320.
        assertEquals(320, previewSize().width);
        ImageButton ratio = button(R.id.main_camera_ratio_button);

        ratio.performClick();
        CameraScreen.idle(100);
        assertEquals(CameraRatioType.RATIO_3_TO_4, screen.main.getCameraRatioType());
        assertEquals(R.drawable.lol_camera_3_to_4, imageOf(R.id.main_camera_ratio_button));
        // The chosen ratio is held by the fragment and also written to AppPreferences.
        assertEquals(CameraRatioType.RATIO_3_TO_4, AppPreferences.getInstance(screen.activity).getCameraRatio());
        assertEquals("the camera restarts on a 4:3 preview", 640, previewSize().width);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        // In 3:4 the container is 4/3 of its width tall with integer division, e.g. 480 wide gives
        // 640 high; a positive top margin moves it down.
        assertEquals(preview.getWidth() * 4 / 3, lp.height);
        assertTrue(lp.topMargin > 0);
        // The renderer's mSaveSizeRatio is 0 in 3:4 and 1 in square; the field name must match the
        // renderer's.
        assertEquals(0f, (float) ReflectionHelpers.getField(screen.renderer, "mSaveSizeRatio"), 0f);

        ratio.performClick();
        CameraScreen.idle(100);
        assertEquals(CameraRatioType.RATIO_1_TO_1, screen.main.getCameraRatioType());
        // In square the ratio and switch icons take gray variants and the timer button is
        // activated; Full clears that again.
        assertEquals(R.drawable.lol_camera_1_to_1_gray, imageOf(R.id.main_camera_ratio_button));
        assertEquals(R.drawable.lol_camera_switch_gray, imageOf(R.id.switch_camera_btn));
        assertTrue(button(R.id.timer_btn).isActivated());
        assertEquals(preview.getWidth(), ((RelativeLayout.LayoutParams) preview.getLayoutParams()).height);
        assertEquals("a square is saved", 1f, (float) ReflectionHelpers.getField(screen.renderer, "mSaveSizeRatio"), 0f);

        ratio.performClick();
        CameraScreen.idle(100);
        assertEquals(CameraRatioType.RATIO_FULL, screen.main.getCameraRatioType());
        assertEquals(R.drawable.lol_camera_full, imageOf(R.id.main_camera_ratio_button));
        assertFalse(button(R.id.timer_btn).isActivated());
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, ((RelativeLayout.LayoutParams) preview.getLayoutParams()).height);
        assertEquals(320, previewSize().width);
    }

    @Test
    public void geoButtonShowsInsideAGeofenceAndGoesOnLeavingIt() throws Exception {
        // Written before launch, so the server already holds one 800 m circle at this point when
        // the sync runs.
        screen.geofence("seoul", 37.5665, 126.978);
        screen.launch();
        screen.awaitLocationService();
        View geo = screen.activity.findViewById(R.id.geo_btn);
        // the first fix starts the geocoder; its answer syncs the geofences from the server
        screen.locate(37.5665, 126.978);
        screen.runGeocoder();
        CameraScreen.await(() -> !GeofenceManager.getInstance(screen.activity).getGeofences().isEmpty());
        // Having the fences does not show the button; it appears only after the next fix lands
        // inside one.
        assertEquals(View.GONE, geo.getVisibility());

        // 0.0005 degrees of latitude north, about 55 m from the centre, well inside the 800 m
        // radius.
        screen.locate(37.567, 126.978);
        assertEquals(View.VISIBLE, geo.getVisibility());
        assertTrue(screen.menu().isOnGeofence());
        geo.performClick();
        // The geo button opens the fragment tagged ItemSlotFragment among MainFragment's child
        // fragments.
        assertTrue(screen.<ItemSlotFragment>child("ItemSlotFragment").isVisible());

        // 3.7 km north: out of the fence
        screen.locate(37.6, 126.978);
        assertFalse(screen.menu().isOnGeofence());
        // The menu's flag changes at once, but the button may go later, so await polls for up to a
        // minute.
        CameraScreen.await(() -> geo.getVisibility() == View.GONE);
    }

    /**
     * Builds one floating button entry as single-quoted JSON; its image URL names id.png under
     * ${server}, matching the PNG files the test writes into the data folder.
     */
    private String button(String id, String text, boolean atStart) {
        return "{'id':'" + id + "','btn_image_url':'${server}/" + id + ".png','text':'" + text + "','link_type':'0',"
                + "'link':'https://example.com/" + id + "','msg_id':'m-" + id + "','market_url':'','show_app_start':" + atStart + "}";
    }

    @Test
    public void floatingButtonsShowFromTheStoredConfigAndRunTheirLink() throws Exception {
        // Three stored buttons in list order; only the two with show_app_start true are expected
        // to appear.
        screen.write("floating_buttons.json", "{'status':{'code':0,'msg':'ok'},'content':{'version':7,'items':[],"
                + "'floatingButtons':[" + button("sale", "Big sale", true) + "," + button("news", "News", true) + ","
                + button("later", "Not at start", false) + "]}}");
        for (String id : new String[] {"sale", "news", "later"}) {
            // Small 8x8 images, so each button's image URL points at a real file.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(screen.data, id + ".png"));
        }
        // a browser for the links
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        // Registers an activity that handles https VIEW intents, so a link click resolves;
        // Robolectric records the started intent instead of running it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        screen.launch();

        View menu = screen.menu().getView();
        View floating = menu.findViewById(R.id.viewFloating);
        CameraScreen.await(() -> floating.getVisibility() == View.VISIBLE);
        assertEquals("Big sale", ((TextView) menu.findViewById(R.id.textViewFloatingMessage)).getText().toString());
        menu.findViewById(R.id.imageViewFloating).performClick();
        // getNextStartedActivity takes the intent off the queue, so each check reads only the
        // intent its own click started.
        Intent link = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/sale", link.getDataString());

        // closed, the next stored button takes its place
        menu.findViewById(R.id.imageButtonFloatingClose).performClick();
        CameraScreen.await(() -> floating.getVisibility() == View.VISIBLE);
        assertEquals("News", ((TextView) menu.findViewById(R.id.textViewFloatingMessage)).getText().toString());
        menu.findViewById(R.id.textViewFloatingMessage).performClick();
        assertEquals("https://example.com/news", shadowOf(screen.activity).getNextStartedActivity().getDataString());
        menu.findViewById(R.id.imageButtonFloatingClose).performClick();
        // After the second close no button with show_app_start is left, so the view stays gone
        // once a second has run.
        CameraScreen.idle(1000);
        assertEquals(View.GONE, floating.getVisibility());
    }
}
