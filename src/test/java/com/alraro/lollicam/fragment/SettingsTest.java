/*
 * Robolectric tests for SettingsActivity and its detail pages. open() builds the activity and
 * stores it, together with the root view of the fragment tagged SettingsFragment, in fields that
 * click() and the other helpers use. open() must therefore run first, and calling it again
 * replaces both fields. Every click is followed by an idle of the main looper, so posted
 * transactions and callbacks finish before the asserts. setUp snapshots nine preference flags that
 * the tests flip, and tearDown restores them and also turns tester mode off. The first test starts
 * from MainActivity's gallery page, uses idleUntil to wait for background loading, and hands the
 * settings result back by hand.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.activity.SettingsActivity;
import com.alraro.lollicam.dialog2.DevModeDialog;
import com.alraro.lollicam.location.LocationService;
import com.alraro.lollicam.utils.NetworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * SettingsActivity and its pages, reached from the album's settings button.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppPreferences pref;
    private SettingsActivity activity;
    private View root;

    /**
     * Holds the values read in setUp, in the same order that tearDown writes them back; a new flag
     * must be added at the same index in both places.
     */
    private boolean[] saved;

    @Before
    public void setUp() {
        pref = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        saved = new boolean[] {pref.isAutoSaveSetting(), pref.isVideoWatermarkAuto(), pref.isUseLocation(),
                pref.isNotificationUse(), pref.isSetLocaleByDevice(), pref.isCameraTutorialShown(),
                pref.isFilterTutorialShown(), pref.isVideoTutorialShown(), pref.isPhotoTutorialShown()};
    }

    @After
    public void tearDown() {
        // the preferences object outlives the test: put back what the tests change
        pref.setAutoSaveSetting(saved[0]);
        pref.setVideoWatermarkAuto(saved[1]);
        pref.setUseLocation(saved[2]);
        pref.setNotificationUse(saved[3]);
        pref.setSetLocaleByDevice(saved[4]);
        pref.setCameraTutorialShown(saved[5]);
        pref.setFilterTutorialShown(saved[6]);
        pref.setVideoTutorialShown(saved[7]);
        pref.setPhotoTutorialShown(saved[8]);
        // Tester mode is set to false instead of being restored, because setUp does not snapshot
        // it and the developer-mode test turns it on.
        pref.setTester(false);
    }

    @Test
    public void albumSettingsButtonOpensSettingsAndRestartedTutorialsReturnToTheCamera() throws Exception {
        // Granting every permission the app asks for keeps MainActivity off the
        // refused-permissions path that the rationale tests use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings button can appear only after asynchronous setup, so the looper is advanced
        // step by step until the view exists.
        idleUntil(() -> main.findViewById(R.id.settings_button) != null);
        // Moves to page 1, the gallery page that the next wait checks for, where the album's
        // settings button is.
        main.scrollToPage(1, false);
        idleUntil(() -> main.isGalleryPageSelected());
        main.findViewById(R.id.settings_button).performClick();
        // The request code is asserted so that receiveResult below reaches the branch of
        // MainActivity's result handling that matches this code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1040, started.requestCode);

        // Passes on the intent that MainActivity built, so SettingsActivity sees any extras it
        // carries.
        open(started.intent);
        // One click clears the camera and filter shown-flags, sets RESULT_OK and finishes the
        // settings screen.
        click(R.id.settings_tutorial);
        assertFalse(pref.isCameraTutorialShown());
        assertFalse(pref.isFilterTutorialShown());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Robolectric does not pass results between activities, so the result is fed to
        // MainActivity by hand. The null data shows that the result code alone switches
        // MainActivity to the camera page with its tutorial showing.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idleUntil(() -> main.isMainPageSelected());
        assertTrue(main.isMainPageSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tutorial_camera).getVisibility());
    }

    @Test
    public void togglesStoreUnderTheKeysTheirReadersUse() {
        open(null);
        // Each flag is read before its click, so the checks assume only that the value flips, not
        // what its starting value was.
        boolean autoSave = pref.isAutoSaveSetting();
        boolean watermark = pref.isVideoWatermarkAuto();
        boolean location = pref.isUseLocation();
        boolean notification = pref.isNotificationUse();
        boolean locale = pref.isSetLocaleByDevice();
        click(R.id.settings_autosave);
        click(R.id.settings_video_watermark_toggle);
        click(R.id.settings_location_metadata_toggle);
        click(R.id.settings_notification_toggle);
        click(R.id.settings_locale_by_device);
        assertEquals(!autoSave, pref.isAutoSaveSetting());
        assertEquals(!watermark, pref.isVideoWatermarkAuto());
        assertEquals(!location, pref.isUseLocation());
        assertEquals(!notification, pref.isNotificationUse());
        assertEquals(!locale, pref.isSetLocaleByDevice());

        // without a location permission the location row asks for it; granted, the row goes and tracking starts
        click(R.id.geo_settings);
        // The grant is applied to the shadow before onRequestPermissionsResult is called, so a
        // permission check inside the callback also sees the permission as granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(107, request.requestCode);
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(107, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, root.findViewById(R.id.geo_settings).getVisibility());
        // Shows that the grant starts LocationService directly from the permission callback.
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // a second screen shows what was stored
        open(null);
        assertEquals(!autoSave, ((ToggleButton) root.findViewById(R.id.settings_autosave)).isChecked());
    }

    @Test
    public void termsOpenInAWebViewAndTheCompanyPageFollowsItsLinks() {
        open(null);
        click(R.id.settings_terms);
        // The terms page is a separate fragment with its own tag; its own view, not root, holds
        // the title and the web view.
        Fragment terms = activity.getSupportFragmentManager().findFragmentByTag("SettingsTermsFragment");
        assertEquals("Terms of use", ((TextView) terms.getView().findViewById(R.id.settings_detail_title)).getText().toString());
        WebView web = terms.getView().findViewById(R.id.settings_terms);
        // The shadow WebView records the last URL passed to it, and nothing is fetched.
        assertEquals("https://www.example.com/terms", shadowOf(web).getLastLoadedUrl());
        terms.getView().findViewById(R.id.settings_detail_back).performClick();
        // The back button removes the fragment through a posted transaction, so the tag lookup
        // returns null only after the idle.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SettingsTermsFragment"));

        click(R.id.settings_company);
        Fragment company = activity.getSupportFragmentManager().findFragmentByTag("SettingsCompanyFragment");
        company.getView().findViewById(R.id.settings_company_homepage).performClick();
        // The homepage link leaves the app as an ACTION_VIEW intent, which the shadow records in
        // place of a browser.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com", link.getDataString());
    }

    @Test
    public void clearCachesEmptiesTheImageAndNoticeCaches() {
        // Stores a hidden notice and turns the album banner flag on, so the notice-cache button
        // has something to clear.
        pref.hideWebNotice("N1");
        pref.setAlbumBannerOn(true);
        open(null);
        click(R.id.settings_clear_cache);
        // The toast text is compared literally, so this check depends on the English string
        // resource.
        assertEquals("Clear Cache Complete", ShadowToast.getTextOfLatestToast());
        click(R.id.settings_clear_notice_cache);
        assertNull(pref.getHideWebNotice());
        assertFalse(pref.isAlbumBannerOn());
    }

    @Test
    public void developerModeOpensWithTheRightWordOnly() {
        open(null);
        View devRows = root.findViewById(R.id.dev_mode_layout);
        // The developer rows and the debug-mail row both start hidden.
        assertEquals(View.GONE, devRows.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.send_debug_mail).getVisibility());

        // The tap sequence runs before each word so that a dialog tagged DevModeDialog.TAG is
        // present for enterDevWord.
        tapForDevMode();
        // The digits are major then minor, the wrong order for version 1.0, so the rows stay
        // hidden and tester mode stays off.
        enterDevWord("개발자10");
        assertEquals(View.GONE, devRows.getVisibility());
        assertFalse(pref.isTester());

        // versionName "1.0": the word is the minor then the major number
        tapForDevMode();
        enterDevWord("개발자01");
        // The correct word shows the developer rows and turns tester mode on, which gives access
        // to the custom URL row clicked next.
        assertEquals(View.VISIBLE, devRows.getVisibility());
        assertTrue(pref.isTester());
        click(R.id.settings_custom_url);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SettingsCustomUriFragment"));
    }

    @Test
    public void urlOverridesAreUsedByTheNetworkCode() {
        // from the built-in addresses (the test host points the app at its local content server)
        pref.setDevModeUrlCustomEnable(false);
        pref.setDevHostnamesDynamic("");
        pref.setDevHostnameStatic("");
        pref.setDevHostnameContentsZipfile("");
        pref.setDevHostnameContentsThumbnail("");
        open(null);
        click(R.id.settings_custom_url);
        Fragment urls = activity.getSupportFragmentManager().findFragmentByTag("SettingsCustomUriFragment");
        View page = urls.getView();
        // Each URL row contains the same layout, so the EditText is found by its shared id inside
        // that row's own view.
        EditText dynamic = page.findViewById(R.id.settings_url_custom_dynamic).findViewById(R.id.edit_text_value);
        EditText statics = page.findViewById(R.id.settings_url_custom_static).findViewById(R.id.edit_text_value);
        assertFalse(dynamic.isEnabled());
        page.findViewById(R.id.settings_url_custom_toggle_button).performClick();
        assertTrue(dynamic.isEnabled());
        // the marketing toggle switched on and off leaves the fields editable
        page.findViewById(R.id.settings_maketing_test_toggle_button).performClick();
        page.findViewById(R.id.settings_maketing_test_toggle_button).performClick();
        assertTrue(dynamic.isEnabled());
        dynamic.setText("http://127.0.0.1:8080");
        // an emptied host name leaves that URL at its default
        statics.setText("");
        // Leaving the page is what saves the fields and the switch; the preference and URL checks
        // only pass after back is clicked and the looper idles.
        page.findViewById(R.id.settings_back_btn).performClick();
        idle();

        assertTrue(pref.isDevModeUrlCustomEnable());
        // NetworkHelper joins the custom host with the API path. The static URL keeps its default
        // host because its field was emptied, and the zip URL is built from the content id c1.
        assertEquals("http://127.0.0.1:8080/api/v3/categories", NetworkHelper.getDefaultApiUrl(activity));
        assertEquals("https://static.example.com/api/v1/floatingButtons", NetworkHelper.getFloatingButtonsUrl(activity));
        assertEquals("http://cdn.example/zipfiles/c1_android_enc.zip", NetworkHelper.getZipUrl(activity, "c1"));
    }

    @Test
    public void marketingNameDialogOpensOnTheFifthTap() {
        open(null);
        // After four taps there is no dialog, so the dialog opens exactly on the fifth tap.
        for (int i = 0; i < 4; i++) {
            click(R.id.viewHiddenMarketing);
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MarketingDialogFragment"));
        click(R.id.viewHiddenMarketing);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MarketingDialogFragment"));
    }

    // ------------------------------------------------------------------------------------------

    private void open(Intent intent) {
        // A null intent makes Robolectric build the activity with a default intent; setup() brings
        // it to the resumed state, and idle() lets the settings fragment attach.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // Every click helper searches this root, so views on detail pages or dialogs have to be
        // reached through their own fragment's view.
        root = activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment").getView();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        // Idles after each click so that changes posted to the looper are visible to the next
        // step.
        idle();
    }

    /** Five taps on the title and five on the version row. */
    private void tapForDevMode() {
        // The title and version taps alternate, five of each, for ten clicks in all.
        for (int i = 0; i < 5; i++) {
            click(R.id.settings_title);
            click(R.id.settings_version_layout);
        }
    }

    private void enterDevWord(String word) {
        // If the tap sequence opened no dialog, this lookup returns null and the next line throws.
        DevModeDialog dialog = (DevModeDialog) activity.getSupportFragmentManager().findFragmentByTag(DevModeDialog.TAG);
        ((EditText) dialog.getView().findViewById(R.id.editPassword)).setText(word);
        dialog.getView().findViewById(R.id.dialog_btn_yes).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper as time passes, while background work goes on, until done (20 s at most). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of a real 20 ms sleep, about 20 s of wall time. Each round also
        // moves the looper clock forward 100 ms so delayed posts fire. The condition is checked
        // before each round, and when time runs out the loop simply ends, leaving the caller's
        // asserts to catch the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }
}
