/*
 * Checks how NoticeUtils.executeMarketing routes a link by its flag and scheme. Web links open a
 * NoticeWebFragment2 on the activity's back stack, store links open a store app when one resolves,
 * settings links start an ACTION_VIEW intent, album and camera links move the main screen, and
 * unknown, closing or null links do nothing. Each call passes an event name, a flag, the link, a
 * message id and an optional app url. Started activities are read from Robolectric's shadow
 * activity and shown pages through shownPage; the last test runs the real MainActivity past its
 * splash.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.fragment.NoticeWebFragment2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/** Marketing links. */
@RunWith(RobolectricTestRunner.class)
public class NoticeUtilsTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // A fresh activity for each test keeps back stack counts and started intents from leaking
        // between tests.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void webAndStoreLinksOpenTheInAppPageAndSettingsLinksOpenSettings() {
        NoticeUtils.executeMarketing(activity, "PushClicked", 3, "https://localhost/event", "m1", null);
        assertEquals("https://localhost/event", shownPage());
        // no store app installed: the store's web page
        NoticeUtils.executeMarketing(activity, "PushClicked", 2, "market://details?id=com.example", "m2", null);
        // With nothing resolving the market scheme, the id query is carried over to the store's
        // web address; each page is pushed on the back stack, hence two entries.
        assertEquals("http://play.google.com/store/apps/details?id=com.example", shownPage());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        NoticeUtils.executeMarketing(activity, "PushClicked", 2, "lollicam://setting/notice", "m3", null);
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, notice.getAction());
        assertEquals(Uri.parse("lollicam://setting"), notice.getData());
        assertEquals("notice", notice.getStringExtra("extra_scheme"));
        NoticeUtils.executeMarketing(activity, "PushClicked", 2, "lollicam://setting", "m4", null);
        // A settings link without a path sets no extra.
        assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("extra_scheme"));
    }

    @Test
    public void storeAppsOpenDirectlyAndUnknownOrClosingLinksDoNothing() {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "com.example.store.Details";
        // Registering a resolver for this exact market intent makes a store app count as
        // installed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);

        // flag 1: the market link, with the app url as the fallback
        NoticeUtils.executeMarketing(activity, "AlbumBannerClicked", 1, "market://details?id=com.example", "m1", "https://localhost/app");
        // Under flag 1 the market link wins over the fallback app url once a store app resolves.
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
        NoticeUtils.executeMarketing(activity, "PushClicked", 2, "market://details?id=com.example", "m2", null);
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        NoticeUtils.executeMarketing(activity, "PushClicked", 2, "lollicam://unknown", "m3", null);
        NoticeUtils.executeMarketing(activity, "PushClicked", 3, "action://close", "m4", null);
        NoticeUtils.executeMarketing(activity, "PushClicked", 2, null, "m5", null);
        // Idling runs anything these three calls posted, so the empty results below are not just
        // pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void storeLinkWithoutStoreAppOrAppUrlOpensNothing() {
        // a notice popup's tap passes no app url
        NoticeUtils.executeMarketing(activity, "PushClicked", 1, "market://details?id=com.example", "m1", null);
        // Flag 1 with no store app and a null app url has nothing to fall back on, so no activity
        // starts and no page is added.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void albumAndCameraLinksMoveTheMainScreenAlsoFromAPushTap() throws Exception {
        // The permissions are granted before the activity is built, so it starts with them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Thirty passes of 20 ms real sleep plus 100 ms of looper time move on about 600 ms of
        // wall time and 3 s of looper time, covering a splash timed either way.
        for (int i = 0; i < 30; i++) {     // past the splash, as the launcher does
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        // a push tap hands its link to the camera screen
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("KeyLinkType", "2").putExtra("KeyLink", "lollicam://album"));
        assertTrue(main.isGalleryPageSelected());
        // A camera link brings the main page back from the gallery.
        NoticeUtils.executeMarketing(main, "PushClicked", 2, "lollicam://camera", "m2", null);
        assertTrue(main.isMainPageSelected());
    }

    private String shownPage() {
        // Fragment commits run later, so pending transactions are executed before the top fragment
        // and its KeyWebLink argument are read.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof NoticeWebFragment2);
        return page.getArguments().getString("KeyWebLink");
    }
}
