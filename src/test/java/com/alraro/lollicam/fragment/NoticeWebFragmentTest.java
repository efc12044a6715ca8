/*
 * Opens the notice web page in a plain FragmentActivity and calls its JS bridge, registered as
 * "lollicam_notice", by reflection, the way a page script would. Hides written by the bridge or by
 * AppPreferences are then read back through ContentsNetworkLoader's shouldShowNotice and
 * shouldShowUpdateNotice. setUp clears every hidden notice, so each test starts with none hidden.
 * Expiry is tested without moving the clock: the stored hide records are rewritten with a
 * createdAt two days in the past. Link handling is checked through the intent the activity starts
 * and through the back stack count after the page closes.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.data.HideNoticeList;
import com.alraro.lollicam.models.PopupNotice;
import com.alraro.lollicam.models.VersionInfo;
import com.alraro.lollicam.models.contents.ContentsNetworkLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The web notice page, its JS bridge, and hiding notices for a day or a week. */
@RunWith(RobolectricTestRunner.class)
public class NoticeWebFragmentTest {
    /**
     * The same pattern is used for the Gson date format and for SimpleDateFormat, so the rewritten
     * createdAt strings parse like the stored ones.
     */
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private FragmentActivity activity;
    private AppPreferences prefs;
    private ContentsNetworkLoader loader;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        prefs = AppPreferences.getInstance(activity);
        prefs.clearHideWebNotice();
        loader = new ContentsNetworkLoader(activity, null);
    }

    @Test
    public void theBridgeHidesANoticeForADayOrAWeek() throws Exception {
        // Both notices last one more day; they differ only in which hide they receive, a day or a
        // week.
        PopupNotice day = notice("N1", 1);
        PopupNotice week = notice("N2", 1);
        assertTrue(loader.shouldShowNotice(day));

        WebView page = open("http://localhost/notice/1", "N1");
        assertEquals("http://localhost/notice/1", shadowOf(page).getLastLoadedUrl());
        bridge(page, "Check1DayNoView");
        // A back stack count of 0 shows that the bridge call also closed the page.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        bridge(open("http://localhost/notice/2", "N2"), "WebToApp_Hide", "{\"duration\":7}");
        assertFalse(loader.shouldShowNotice(day));
        assertFalse(loader.shouldShowNotice(week));
        // N3 was never hidden, so it shows; N4's until lies a day in the past, so it doesn't.
        assertTrue(loader.shouldShowNotice(notice("N3", 1)));
        assertFalse("expired", loader.shouldShowNotice(notice("N4", -1)));

        // two days later the day is over, the week is not
        Gson gson = new GsonBuilder().setDateFormat(DATE).create();
        // The stored list is edited as a JSON tree, so only the "notices" array and each entry's
        // createdAt need to be known.
        JsonObject stored = gson.toJsonTree(prefs.getHideWebNotice()).getAsJsonObject();
        String twoDaysAgo = new SimpleDateFormat(DATE, Locale.US).format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        for (JsonElement hidden : stored.getAsJsonArray("notices")) {
            hidden.getAsJsonObject().addProperty("createdAt", twoDaysAgo);
        }
        prefs.setHideWebNotice(gson.fromJson(stored, HideNoticeList.class));
        // Two days ago plus one day is already past, so the day hide has lapsed; plus seven days
        // is still ahead, so the week hide holds.
        assertTrue(loader.shouldShowNotice(day));
        assertFalse(loader.shouldShowNotice(week));
    }

    @Test
    public void theUpdateNoticeShowsForANewerVersionUntilHiddenForTheDay() {
        VersionInfo newer = new Gson().fromJson("{\"version\":\"99.0\",\"url\":\"market://details?id=com.alraro.lollicam\"}", VersionInfo.class);
        // Version "99.0" is taken as newer and shows; "0.9" and a missing version don't.
        assertTrue(loader.shouldShowUpdateNotice(newer));
        assertFalse(loader.shouldShowUpdateNotice(new Gson().fromJson("{\"version\":\"0.9\"}", VersionInfo.class)));
        assertFalse("no version", loader.shouldShowUpdateNotice(new Gson().fromJson("{}", VersionInfo.class)));
        // The update notice is hidden under the id "Update", like any other notice.
        prefs.hideWebNotice("Update");
        assertFalse(loader.shouldShowUpdateNotice(newer));
    }

    @Test
    public void pageLinksAndEventsCloseThePageAndFollowTheLink() throws Exception {
        WebView page = open("http://localhost/notice/1", "N1");
        // Acts as if the page navigated to an app-scheme link. The page is expected to close and
        // an activity to start with that URI.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "lollicam://setting");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Uri.parse("lollicam://setting"), shadowOf(activity).getNextStartedActivity().getData());

        // With link_type 2, the test expects the link's last segment, "notice", as the
        // extra_scheme of the next started intent.
        bridge(open("http://localhost/notice/1", "N1"), "WebToApp_SendEvent",
                "{\"link_type\":2,\"link\":\"lollicam://setting/notice\",\"msg_id\":\"m1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("notice", settings.getStringExtra("extra_scheme"));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Passes the link and notice id under KeyWebLink and KeyNoticeId. Executing the transaction
     * builds the view, so the returned WebView's shadow already holds the loaded URL, the client
     * and the JS interface.
     */
    private WebView open(String url, String noticeId) {
        NoticeWebFragment fragment = new NoticeWebFragment();
        Bundle args = new Bundle();
        args.putString("KeyWebLink", url);
        args.putString("KeyNoticeId", noticeId);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack("NoticeWebFragment").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (WebView) fragment.getView().findViewById(R.id.notice_webview);
    }

    /** Calls the page's JS bridge as the page's script does. */
    private void bridge(WebView page, String method, String... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("lollicam_notice");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * until is epoch milliseconds daysLeft days from now, so a negative daysLeft gives a notice
     * that has already ended.
     */
    private static PopupNotice notice(String id, int daysLeft) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"until\":" + (System.currentTimeMillis() + daysLeft * 86400000L) + "}", PopupNotice.class);
    }
}
