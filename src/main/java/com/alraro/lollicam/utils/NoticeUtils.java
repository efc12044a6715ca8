/*
 * Turns notice and marketing links into actions inside a FragmentActivity. schemeType sorts a link
 * string into one of the internal type codes, and makeSchemeRunnable maps that code to a
 * SchemeTask subclass that holds the activity plus the scheme or a value cut from it.
 * executeMarketing picks a route by flag: a browser view intent, a store intent with a fallback,
 * or an in-app task posted to the UI thread; it then reports an analytics event whether or not
 * anything was opened. Most tasks act only when the activity is MainActivity. A few helpers check
 * category schemes, rewrite store schemes to web addresses and parse int or flag strings
 * leniently.
 */
package com.alraro.lollicam.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.database.tables.CategoryTable;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.fragment.NoticeWebFragment2;

public class NoticeUtils {

        private static final String LOG_TAG = "NoticeUtils";

        /**
         * scheme type
         */
        private final static int SCHEME_TYPE_UNKNOWN = -1;
        /**
         * Type codes returned by schemeType and matched in makeSchemeRunnable's switch and the
         * isCategory checks; they only need to differ from one another, and since schemeType is
         * public, callers also see these raw ints.
         */
        private final static int SCHEME_TYPE_WEBVIEW = 1;
        private final static int SCHEME_TYPE_APP = 2;
        private final static int SCHEME_TYPE_CATEGORY = 3;
        private final static int SCHEME_TYPE_CATEGORY_DETAIL = 4;
        private final static int SCHEME_TYPE_TV_FEATURED = 5;
        private final static int SCHEME_TYPE_TV_POPULAR = 6;
        private final static int SCHEME_TYPE_CAMERA = 7;
        private final static int SCHEME_TYPE_ALBUM = 8;
        private final static int SCHEME_TYPE_SETTINGS = 9;
        private final static int SCHEME_TYPE_SETTINGS_NOTICE = 10;
        private final static int SCHEME_TYPE_MUSIC = 11;
        private final static int SCHEME_TYPE_MUSIC_DETAIL = 12;

        private final static int SCHEME_TYPE_CLOSE = 13;
        private final static int SCHEME_TYPE_SYNCAUTODOWNLOAD = 15;

        /**
         * Returns the scheme type of the given scheme.
         */
        public static int schemeType(String scheme) {
                if (scheme == null || scheme.isEmpty()) {
                        return SCHEME_TYPE_UNKNOWN;
                } else if (scheme.contains("http://") || scheme.contains("https://")) {
                        return SCHEME_TYPE_WEBVIEW;
                } else if (scheme.contains("market://") || scheme.contains("amzn://")) {
                        return SCHEME_TYPE_APP;
                } else if (scheme.contains("lollicam://category/")) { // lollicam://category/:CATEGORY
                        // Within the category prefix, the auto-download marker anywhere in the
                        // string turns the detail case into the sync-auto-download type.
                        if (scheme.contains("downloadauto")) {
                                return SCHEME_TYPE_SYNCAUTODOWNLOAD;
                        }
                        return SCHEME_TYPE_CATEGORY_DETAIL;
                } else if (scheme.equals("lollicam://category")) {
                        return SCHEME_TYPE_CATEGORY;
                } else if (scheme.equals("lollicam://lolliTV/popular")) {
                        return SCHEME_TYPE_TV_POPULAR;
                } else if (scheme.equals("lollicam://lolliTV")) {
                        return SCHEME_TYPE_TV_FEATURED;
                } else if (scheme.equals("lollicam://camera")) {
                        return SCHEME_TYPE_CAMERA;
                } else if (scheme.equals("lollicam://album")) {
                        return SCHEME_TYPE_ALBUM;
                } else if (scheme.equals("lollicam://setting/notice")) {
                        return SCHEME_TYPE_SETTINGS_NOTICE;
                } else if (scheme.equals("lollicam://setting")) {
                        return SCHEME_TYPE_SETTINGS;
                } else if (scheme.equals("action://close")) {
                        return SCHEME_TYPE_CLOSE;
                } else if (scheme.contains("lollicam://music/")){ //lollicam://music/category
                        return SCHEME_TYPE_MUSIC_DETAIL;
                } else if (scheme.equals("lollicam://music")) {
                        return SCHEME_TYPE_MUSIC;
                }
                return SCHEME_TYPE_UNKNOWN;
        }

        /**
         * Acts on a marketing link according to flag: 0 opens url with a view intent when some
         * activity can handle it, 1 tries url and then appUrl as store links, and 2 and 3 both
         * treat url as an in-app scheme and post the resulting task to the UI thread; other flags
         * do nothing. Nothing is opened when url or activity is null, but the analytics event is
         * still sent with eventAction and the category, or "unknown" when category is null.
         */
        public static void executeMarketing(FragmentActivity activity, String eventAction, int flag, String url, String category, String appUrl) {
                if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(LOG_TAG, "executeMarketing " + flag + " " + url + " " + category + " " + appUrl);
                }
                if (url != null && activity != null) {
                        switch (flag) {
                                case 0: // link to run browser...
                                {
                                        Uri uri = Uri.parse(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                        // resolveActivity returns null when no installed activity
                                        // handles the URI; checking first avoids the
                                        // ActivityNotFoundException that startActivity would
                                        // throw, and the link is then skipped without a log.
                                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                                activity.startActivity(intent);
                                        }
                                }
                                break;
                                case 1: // market link, falling back to the app url
                                {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        if (DensityUtils.canResolveIntent(activity, intent)) {
                                                activity.startActivity(intent);
                                        } else {
                                                // appUrl is tried only when the primary url cannot
                                                // be resolved; with a null appUrl the intent stays
                                                // null and control falls to the error log.
                                                intent = appUrl != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)) : null;
                                                if (intent != null && DensityUtils.canResolveIntent(activity, intent)) {
                                                        activity.startActivity(intent);
                                                } else {
                                                        if (SLConfig.isLoggingEnabled()) {
                                                                SLLog.logErrorMessage(LOG_TAG, "could not find market intent " + appUrl);
                                                        }
                                                }
                                        }
                                }
                                break;
                                case 2:
                                case 3: // in-app scheme
                                {
                                        // makeSchemeRunnable only builds the task; runOnUiThread
                                        // keeps the fragment transactions and page scrolling on
                                        // the main thread, and runs the task at once when already
                                        // on that thread.
                                        Runnable runnable = makeSchemeRunnable(activity, url);
                                        if (runnable != null) {
                                                activity.runOnUiThread(runnable);
                                        } else {
                                                if (SLConfig.isLoggingEnabled()) {
                                                        SLLog.logErrorMessage(LOG_TAG, "could not find runnable " + url);
                                                }
                                        }
                                }
                                break;
                                default:
                                        break;
                        }
                }

                // Sent on every call, regardless of flag, null arguments or whether anything was
                // opened.
                Analytics.sendEventWithLabel("Marketing", eventAction, category != null ? category : "unknown");
        }

        /**
         * Maps the scheme type to a task that captures activity and the relevant scheme or
         * extracted value. It returns null for an unknown scheme, and for a store scheme that
         * cannot be opened and has no web form. activity must be non-null for store schemes, since
         * its application context is used right away; the other task kinds use it only when run.
         */
        public static Runnable makeSchemeRunnable(FragmentActivity activity, String scheme) {
                if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(LOG_TAG, "make scheme runnable. " + scheme + "(" + schemeType(scheme) + ")");
                }
                Runnable task = null;
                // schemeType is evaluated again here after the log line; the classification is the
                // same both times.
                switch (schemeType(scheme)) {
                        case SCHEME_TYPE_WEBVIEW:
                                task = new ShowWebViewTask(activity, scheme);
                                break;
                        case SCHEME_TYPE_APP:
                                // A store scheme is opened directly when some app handles it;
                                // otherwise it is rewritten to the store's web page and shown in
                                // the in-app web view.
                                if (canResolveScheme(activity.getApplicationContext(), scheme)) {
                                        task = new StartActivityTask(activity, scheme, null);
                                } else {
                                        String url = toStoreUrl(scheme);
                                        if (url != null) {
                                                task = new ShowWebViewTask(activity, url);
                                        }
                                }
                                break;
                        case SCHEME_TYPE_CATEGORY:
                                // The plain category list passes a null category, so the main page
                                // is given no specific category.
                                task = new ShowContentsSlotTask(activity, "lollicam://category", null, false);
                                break;
                        case SCHEME_TYPE_CATEGORY_DETAIL:
                                // Skips the prefix and its slash: for the category prefix followed
                                // by "/dance", the start index is the prefix length + 1 and value
                                // is "dance"; a bare trailing slash yields an empty string.
                                String value = scheme.substring("lollicam://category".length() + 1, scheme.length());
                                task = new ShowContentsSlotTask(activity, "lollicam://category", value, false);
                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logDebug(LOG_TAG, "Category extra = " + value);
                                }
                                break;
                        case SCHEME_TYPE_MUSIC:
                                task = new ShowMusicSlotTask(activity, "lollicam://music", null);
                                break;
                        case SCHEME_TYPE_MUSIC_DETAIL:
                                // value was declared in the category-detail case, and a switch
                                // block is one scope, so this case reassigns it rather than
                                // declaring a new one. The slicing works the same way with the
                                // music prefix, so "/pop" after it yields "pop".
                                value = scheme.substring("lollicam://music".length() + 1, scheme.length());
                                task = new ShowMusicSlotTask(activity, "lollicam://music/",value);
                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logDebug(LOG_TAG, "Music Category extra = " + value);
                                }
                                break;
                        case SCHEME_TYPE_TV_FEATURED:
                                // Both TV cases keep the full scheme and differ only in the
                                // popular flag.
                                task = new ShowLolliTvTask(activity, scheme, false);
                                break;
                        case SCHEME_TYPE_TV_POPULAR:
                                task = new ShowLolliTvTask(activity, scheme, true);
                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logDebug(LOG_TAG, "lolliTV popular");
                                }
                                break;
                        case SCHEME_TYPE_CAMERA:
                                task = new ShowCameraTask(activity, "lollicam://camera");
                                break;
                        case SCHEME_TYPE_ALBUM:
                                task = new ShowAlbumTask(activity, scheme);
                                break;
                        case SCHEME_TYPE_SETTINGS:
                                task = new StartActivityTask(activity, scheme, null);
                                break;
                        case SCHEME_TYPE_SETTINGS_NOTICE:
                                // The notice sub-page is opened through the plain settings scheme
                                // with "notice" as the extra, which StartActivityTask puts under
                                // "extra_scheme".
                                task = new StartActivityTask(activity, "lollicam://setting", "notice");
                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logDebug(LOG_TAG, "Settings notice");
                                }
                                break;
                        case SCHEME_TYPE_CLOSE:
                                task = new CloseNoticeTask(activity, scheme);
                                break;
                        case SCHEME_TYPE_SYNCAUTODOWNLOAD:
                                // Removing the "/downloadauto" marker shortens the string by
                                // exactly that length, so rawScheme's length is the end index of
                                // the category within the original scheme. For the category prefix
                                // + "/dance/downloadauto", the raw string ends after "dance" and
                                // category is "dance".
                                String rawScheme = scheme.replace("/downloadauto","");
                                String category = scheme.substring("lollicam://category".length() + 1, rawScheme.length());
                                // Same task as a category detail, but autoDownload is true and is
                                // passed on to showMainFragmentMessage.
                                task = new ShowContentsSlotTask(activity, "lollicam://category", category, true);
                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logDebug(LOG_TAG, "Category auto download extra = " + category);
                                }
                                break;
                        default:
                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logDebug(LOG_TAG, "close or camera or default (runnable=null)");
                                }
                                break;
                }

                return task;
        }

        /**
         * Wraps the scheme in a view intent and defers to DensityUtils.canResolveIntent, the same
         * check executeMarketing uses for store links.
         */
        private static boolean canResolveScheme(Context context, String scheme) {
                final Uri uri = Uri.parse(scheme);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                return DensityUtils.canResolveIntent(context, intent);
        }

        /**
         * True only for category detail schemes; the bare category scheme and the auto-download
         * form both give false.
         */
        public static boolean isCategoryScheme(String scheme) {
                return (schemeType(scheme) == SCHEME_TYPE_CATEGORY_DETAIL);
        }

        /**
         * The && short-circuits, so the substring and the CategoryTable lookup run only for a
         * category detail scheme; the extracted name is the same one makeSchemeRunnable hands to
         * ShowContentsSlotTask.
         */
        public static boolean isCategoryReady(Context context, String scheme) {
                return (schemeType(scheme) == SCHEME_TYPE_CATEGORY_DETAIL)
                    && CategoryTable.hasCategory(context, scheme.substring("lollicam://category".length() + 1, scheme.length()));
        }

        /**
         * Rewrites a store scheme into the matching web address by replacing its prefix and
         * keeping the rest, such as a details query. The second form changes only when the apps
         * segment follows its scheme prefix; otherwise the string comes back unchanged. Returns
         * null when neither store scheme is present.
         */
        private static String toStoreUrl(String url) {
                String returnUrl = null;

                if (url.contains("market://")) {
                        returnUrl = url.replace("market://", "http://play.google.com/store/apps/");
                } else if (url.contains("amzn://")) {
                        returnUrl = url.replace("amzn://apps", "http://www.amazon.com/gp/mas/dl");
                }
                return returnUrl;
        }

        /**
         * Brings MainActivity to its main page and hands it the category and the auto-download
         * flag.
         */
        private static class ShowContentsSlotTask extends SchemeTask {

                private String category;
                private boolean autoDownload;

                public ShowContentsSlotTask(FragmentActivity activity, String scheme, String category, boolean autoDownload) {
                        super(activity, scheme);
                        this.category = category;
                        this.autoDownload = autoDownload;
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make ShowContentsSlotTask.");
                        }
                }

                @Override
                public void run() {
                        // The cast happens only after the instanceof check, so tasks built for any
                        // other FragmentActivity do nothing.
                        if (activity instanceof MainActivity) {
                                final MainActivity mainActivity = (MainActivity) activity;
                                // Scrolls, passing true, only when another page is showing, then
                                // always passes the category (null for the plain list) to
                                // showMainFragmentMessage.
                                if (!mainActivity.isMainPageSelected()) {
                                        mainActivity.scrollToPage(MainActivity.pageMain, true);
                                }
                                mainActivity.showMainFragmentMessage(category, autoDownload);
                        }
                }
        }

        /**
         * Holds the music category in extra; run moves MainActivity to its main page when another
         * page is selected.
         */
        private static class ShowMusicSlotTask extends SchemeTask {

                private String extra;

                public ShowMusicSlotTask(FragmentActivity activity, String scheme, String category) {
                        super(activity, scheme);
                        this.extra = category;

                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make ShowMusicSlotTask.");
                        }
                }

                @Override
                public void run() {
                        if (activity instanceof MainActivity) {
                                final MainActivity mainActivity = (MainActivity) activity;
                                if (!mainActivity.isMainPageSelected()) {
                                        mainActivity.scrollToPage(MainActivity.pageMain, true);
                                }
                        }
                }
        }

        /**
         * Shows the link in NoticeWebFragment2, passing it as the "KeyWebLink" argument.
         */
        private static class ShowWebViewTask extends SchemeTask {

                public ShowWebViewTask(FragmentActivity activity, String scheme) {
                        super(activity, scheme);
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make ShowWebViewTask.");
                        }
                }

                @Override
                public void run() {
                        final Fragment webFragment = new NoticeWebFragment2();
                        final Bundle bundle = new Bundle();
                        bundle.putString("KeyWebLink", scheme);

                        webFragment.setArguments(bundle);

                        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        // Replacing android.R.id.content puts the fragment over the whole activity
                        // layout; the back-stack entry lets Back remove it and restore the
                        // previous view.
                        transaction.replace(android.R.id.content, webFragment);
                        transaction.addToBackStack("WebViewFragment");
                        // Unlike commit, commitAllowingStateLoss does not throw when the activity
                        // state has already been saved, at the cost that the change may not
                        // survive a state restore.
                        transaction.commitAllowingStateLoss();
                }

        }

        /**
         * Sends MainActivity to its main page through scrollToPageOrCancel; other activities are
         * ignored.
         */
        private static class ShowCameraTask extends SchemeTask {

                public ShowCameraTask(FragmentActivity activity, String scheme) {
                        super(activity, scheme);
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make ShowCameraTask.");
                        }
                }

                @Override
                public void run() {
                        if (activity instanceof MainActivity) {
                                ((MainActivity) activity).scrollToPageOrCancel(MainActivity.pageMain);
                        }
                }
        }

        private static class ShowLolliTvTask extends SchemeTask {

                /**
                 * popular is true for the popular-list scheme and false for the featured one.
                 */
                private boolean popular;

                public ShowLolliTvTask(FragmentActivity activity, String scheme, boolean popular) {
                        super(activity, scheme);
                        this.popular = popular;
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make ShowAlbumTask.");
                        }
                }

                @Override
                public void run() {

                }
        }

        private static class CloseNoticeTask extends SchemeTask {

                public CloseNoticeTask(FragmentActivity activity, String scheme) {
                        super(activity, scheme);
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make CloseNoticeTask.");
                        }
                }

                @Override
                public void run() {
                }
        }

        /**
         * Follows the same pattern as ShowCameraTask, but targets MainActivity.pageMedia.
         */
        private static class ShowAlbumTask extends SchemeTask {

                public ShowAlbumTask(FragmentActivity activity, String scheme) {
                        super(activity, scheme);
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make ShowAlbumTask.");
                        }
                }

                @Override
                public void run() {
                        if (activity instanceof MainActivity) {
                                ((MainActivity) activity).scrollToPageOrCancel(MainActivity.pageMedia);
                        }
                }
        }

        /**
         * Starts whatever activity handles the scheme as a view intent, optionally with an extra.
         */
        private static class StartActivityTask extends SchemeTask {

                private String extra;
                private String scheme;

                public StartActivityTask(FragmentActivity activity, String scheme, String extra) {
                        super(activity, scheme);
                        this.extra = extra;
                        this.scheme = scheme;
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logDebug(LOG_TAG, "make StartActivityTask.");
                        }
                }

                @Override
                public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                        // A null or empty extra adds nothing, so the plain settings task sends no
                        // "extra_scheme".
                        if (extra != null && !extra.isEmpty()) {
                                intent.putExtra("extra_scheme", extra);
                        }

                        // No resolve check comes before this, so a scheme with no handler is
                        // caught here and only logged.
                        try {
                                activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logErrorMessage(LOG_TAG, "cannot found activity. scheme=" + scheme);
                                }
                        }
                }
        }

        /**
         * Common base for the tasks: it captures the activity and scheme at construction so the
         * task can run later on the UI thread.
         */
        private static abstract class SchemeTask implements Runnable {

                protected FragmentActivity activity;
                protected String scheme;

                public SchemeTask(FragmentActivity activity, String scheme) {
                        this.activity = activity;
                        this.scheme = scheme;
                }
        }

        /**
         * Parses value as a decimal int and returns defaultValue on any failure, including null,
         * empty, non-digit and out-of-int-range text; e.g. "42" gives 42, while "4.2" gives
         * defaultValue.
         */
        public static int parseIntOrDefault(String value, int defaultValue) {
                int newValue = 0;
                try {
                        newValue = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                        newValue = defaultValue;
                        if (SLConfig.isLoggingEnabled()) {
                                SLLog.logErrorMessage(LOG_TAG, "" + e);
                        }
                }

                return newValue;
        }

        /**
         * True only when value parses to exactly 1, so "1" and "01" count, while "2", "true", null
         * or unparsable text give false.
         */
        public static boolean isEnabledFlag(String value) {
                boolean flag = false;

                if (value != null) {
                        try {
                                int intFlag = Integer.parseInt(value);
                                flag = (intFlag == 1);
                        } catch (NumberFormatException e) {

                                if (SLConfig.isLoggingEnabled()) {
                                        SLLog.logErrorMessage(LOG_TAG, "" + e);
                                }
                        }
                }

                return flag;
        }
}
