/*
 * Holds the app's logging switches and the package and version facts that the logger and network
 * queries read, all as static state. init must run first. It resets every switch, reads the
 * package info, builds and caches the app-info JSON, then calls SLLog.start, which returns at once
 * unless logging and file logging are both on. Until init runs, the getters give the field
 * defaults, such as "unknown" and version code 0.
 */
package com.alraro.lollicam.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.json.JsonBuilder;
import com.alraro.lollicam.utils.DeviceInfo;

import java.util.Locale;

public class SLConfig {
    /**
     * Defaults that apply only before init; init sets all four switches to false.
     */
    private static boolean loggingEnabled = true;
    private static boolean logcatEnabled = true;
    private static boolean fileLoggingEnabled = false;
    private static boolean initialized = true;
    private static boolean analyticsEnabled = false;

    /**
     * Kept from init; getLocale needs it to read the app preferences and throws if init has not
     * run.
     */
    private static Context appContext;
    private static String appLabel = "unknown";
    private static String versionName = "unknown";
    private static int versionCode = 0;
    private static String versionInfo = "unknown";
    private static String fullVersionInfo = "unknown";
    private static String packageName = "unknown";
    private static String platformName = "unknown";
    /**
     * Empty means not built yet; getAppInfo fills it once and reuses it afterwards.
     */
    private static String appInfoCache = "";
    private static String extraInfo = "";

    static public final ReleaseType releaseType = ReleaseType.COMMON;

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    public static boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    public static boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * The debug mail carries the log files, so it can be sent only while logging to files is on;
     * otherwise SLLog.createReportIntent gives null.
     */
    public static boolean canSendDebugMail() {
        return isLoggingEnabled() && isFileLoggingEnabled();
    }

    public static void init(Context context) {
        appContext = context;

        // Every switch goes off here, so no logcat or file output and no debug mail happen after
        // init unless these fields are changed.
        loggingEnabled = false;
        logcatEnabled = false;
        fileLoggingEnabled = false;
        initialized = true;
        analyticsEnabled = false;

        // Must come before getAppInfo, because the JSON reads the version name and code this step
        // fills.
        loadPackageInfo(appContext);

        DeviceInfo.init(appContext);

        getAppInfo(appContext);

        // Returns at once while logging or file logging is off, as it is right after the lines
        // above.
        SLLog.start(context);
    }

    public static void stopLogger() {
        SLLog.scheduleStop();
    }

    /**
     * If the package is not found, the fields set so far keep their values: packageName is already
     * set, the rest stay "unknown" and 0.
     */
    private static void loadPackageInfo(Context context) {
        try {
            packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            appLabel = pm.getApplicationLabel(pi.applicationInfo).toString();
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            // With label "Cam", version name "1.2" and code 12 this gives "Cam/1.2/12"; the full
            // form puts the package name after the label.
            versionInfo = appLabel + "/" + versionName + "/" + versionCode;
            fullVersionInfo = appLabel + "/" + packageName + "/" + versionName + "/" + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static String getAppLabel() {
        return appLabel;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getAppInfo(Context context) {
        // Built only on the first call; later calls ignore the context and return the cached
        // string.
        if (appInfoCache == null || appInfoCache.equals("")) {
            String language = context.getResources().getConfiguration().locale.getLanguage();

            JsonBuilder json = new JsonBuilder();
            json.put("appVersion", getVersionName());
            json.put("buildVersion", getVersionCode());
            json.put("osVersion", Build.VERSION.RELEASE);
            // Country from the default locale, uppercased, while the language comes from the
            // context's resource configuration.
            json.put("locale", Locale.getDefault().getCountry().toUpperCase());
            json.put("lang", language);
            json.put("phoneModel", Build.MODEL);
            json.put("osType", "android");
            json.put("pkg", SLConfig.getPackageName());
            json.put("store", "ForMinishot");
            appInfoCache = json.toString();
        }

        if (isLoggingEnabled()) {
            SLLog.logDebug("LOLLICAM", "appInfo " + appInfoCache);
        }

        return appInfoCache;
    }

    public static String getLocale() {
        // The remote value is used unless it is empty or the preferences say to follow the device,
        // in which case the device country is used.
        String locale = FirebaseRemoteConfig.getInstance().getString("locale");
        if (TextUtils.isEmpty(locale) || AppPreferences.getInstance(appContext).isSetLocaleByDevice()) {
            locale = Locale.getDefault().getCountry().toUpperCase();
        }
        return locale;
    }

    public static String getQueryInfo() {
        String locale = getLocale();
        // With version "1.2", package "a.b", locale "KR" and code 12 this yields
        // "?appVersion=1.2&pkg=a.b&locale=KR&version=12&platform=android"; values are not
        // URL-encoded.
        String queryInfo = "?"
                + "appVersion=" + SLConfig.getVersionName()
                + "&pkg=" + SLConfig.getPackageName()
                + "&locale=" + locale
                + "&version=" + SLConfig.getVersionCode()
                + "&platform=android";
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("LOLLICAM", "queryInfo " + queryInfo);
        }
        return queryInfo;
    }

    /**
     * Only COMMON is used, through the releaseType constant.
     */
    public enum ReleaseType {
        DEBUG,
        COMMON,
        RELEASE,
    }
}
