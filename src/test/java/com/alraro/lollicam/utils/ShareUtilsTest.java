/*
 * Checks that the share list adapter collects activities accepting ACTION_SEND for a video type,
 * keeps one entry per package, orders the known apps by a ranking, and leaves out an unranked
 * package. addShareActivity registers each share activity on Robolectric's shadow package manager
 * before the adapter loads its targets, and getAppName is checked for a known package.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alraro.lollicam.adapter.ShareListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void installedShareAppsAreListedOnceEachByRank() throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        addShareActivity(packages, "com.facebook.katana", "ShareActivity");
        addShareActivity(packages, "com.whatsapp", "ContactPicker");
        // A second activity in the same package tests that entries are merged per package.
        addShareActivity(packages, "com.whatsapp", "StatusPicker");
        addShareActivity(packages, "org.example.unknown", "Send");

        // the share dialog's list
        ShareListAdapter adapter = new ShareListAdapter(context);
        adapter.loadShareTargets("video/mp4");
        // Four activities give two entries: the duplicate package is merged and the unknown one
        // dropped.
        assertEquals(2, adapter.getItemCount());
        Intent first = adapter.intentAt(0);
        assertEquals(Intent.ACTION_SEND, first.getAction());
        // The package registered second comes first, so the order comes from a ranking, not from
        // registration order.
        assertEquals("com.whatsapp", first.getPackage());
        assertEquals("com.facebook.katana", adapter.intentAt(1).getPackage());
        assertEquals("WhatsApp", ShareUtils.getAppName(context, "com.whatsapp"));
    }

    private static void addShareActivity(ShadowPackageManager packages, String packageName, String activity)
            throws Exception {
        // The class name is the package name plus the given simple name.
        ComponentName component = new ComponentName(packageName, packageName + "." + activity);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The wildcard type lets the filter match the "video/mp4" the adapter asks for.
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(component, filter);
    }
}
