package com.alraro.lollicam.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationManagerCompat;
import android.util.DisplayMetrics;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;
import java.util.TimeZone;

/**
 * Screen, device, app and system state helpers.
 */
public class DensityUtils {

    /**
     * Below this much free space on the album's storage, saving a video is refused.
     */
    private static final long MIN_FREE_STORAGE_BYTES = 50L * 1024 * 1024;

    /**
     * Rounds to the nearest pixel, e.g. 12 dp at density 3.0 gives 36 px.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * The installed version name, or "" if the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Whole hours between local time and UTC right now, daylight saving included; e.g. 9 in Seoul
     * and -4 in New York in summer.
     */
    public static int getUtcOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    /**
     * False when the system reports low memory.
     */
    public static boolean hasEnoughMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return true;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("DensityUtils", "hasEnoughMemory avail=" + memoryInfo.availMem + " low=" + memoryInfo.lowMemory);
        }
        return !memoryInfo.lowMemory;
    }

    /**
     * True when the shared storage that holds the album has at least 50 MB free.
     */
    public static boolean hasEnoughStorage(Context context) {
        long usable = Environment.getExternalStorageDirectory().getUsableSpace();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug("DensityUtils", "hasEnoughStorage usable=" + usable);
        }
        return usable >= MIN_FREE_STORAGE_BYTES;
    }

    /**
     * Before Marshmallow (API 23) permissions are granted at install, with no runtime request.
     */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Photos carry the location as EXIF GPS tags, which every supported API level can write.
     */
    public static boolean isLocationMetadataSupported() {
        return true;
    }

    /**
     * A request for Fresco that renders progressive JPEGs as they arrive.
     */
    public static ImageRequest buildImageRequest(Uri uri) {
        return ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
    }

    /**
     * True unless this app's process is the foreground one. A process missing from the list
     * counts as background.
     */
    public static boolean isInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null) {
                for (String pkg : process.pkgList) {
                    if (pkg.equals(packageName)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Banner notifications can show only while the user allows this app's notifications.
     */
    public static boolean isBannerNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True for screens in the hdpi bucket (above mdpi, up to 240 dpi).
     */
    public static boolean isHdpi(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return densityDpi > DisplayMetrics.DENSITY_MEDIUM && densityDpi <= DisplayMetrics.DENSITY_HIGH;
    }

    public static Context getAppContext(Context context) {
        return context.getApplicationContext();
    }

    /**
     * True when some installed activity can handle the intent.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
