/*
 * Robolectric tests that put MainActivity into the refused-permissions state and check where the
 * rationale fragment's settings button sends the user. refused() builds the activity, answers its
 * permission request with all denials and drains the main looper. openSettings() then finds the
 * rationale fragment by its tag and clicks its button, and each test reads the intent that the
 * shadow activity recorded. The second test registers a settings activity that answers only the
 * application-list action, so the fallback intent is the one that can start.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Permissions refused: the rationale screen sends the user to the app's system settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRationaleFragmentTest {

    /** MainActivity started without permissions; the user refuses them in the system dialog. */
    private MainActivity refused() {
        // setup() runs create, start and resume, and the permission request must already exist by
        // then; it is read back from the shadow because no system dialog appears.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Puts one denial per requested permission, so the result array matches the request
        // whatever its length.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Drains the main looper so that work posted in response to the refusal, such as showing
        // the rationale fragment, has run before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void openSettings(MainActivity activity) {
        // The fragment is looked up by its tag string; the assertions fail the test if the refusal
        // path did not add the fragment or left it hidden.
        PermissionRationaleFragment rationale = (PermissionRationaleFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PermissionRationaleFragment");
        assertNotNull(rationale);
        assertTrue(rationale.isVisible());
        rationale.getView().findViewById(R.id.buttonPermissionSetting).performClick();
    }

    @Test
    public void settingsButtonOpensTheAppsDetailsInSystemSettings() {
        MainActivity activity = refused();
        openSettings(activity);
        // checkActivities is off in this test, so the shadow records the app-details intent even
        // though no activity in the test resolves it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.alraro.lollicam", intent.getDataString());
        // The flag is checked through a mask, so other flags on the intent do not affect the
        // result.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutAnAppDetailsScreenTheAppListOpens() {
        MainActivity activity = refused();
        // a device whose settings app has only the list of applications
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.ManageApplications");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter("android.settings.MANAGE_APPLICATIONS_SETTINGS");
        // Implicit startActivity intents match only filters that carry CATEGORY_DEFAULT, so
        // without it the fallback would not resolve either.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(settings, filter);
        openSettings(activity);
        assertEquals("android.settings.MANAGE_APPLICATIONS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
