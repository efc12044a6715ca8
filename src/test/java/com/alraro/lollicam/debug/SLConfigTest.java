/*
 * Checks SLConfig's app info and the query string it builds for requests. The query's locale comes
 * from the device's default locale at first. It comes from the remote config once a values file
 * has been fetched and activated, and from the device again when the locale-by-device preference
 * is on. tearDown clears the preference and the values file and fetches again, so later tests see
 * the defaults.
 */
package com.alraro.lollicam.debug;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alraro.lollicam.AppPreferences;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SLConfigTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppPreferences.getInstance(context).setSetLocaleByDevice(false);
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY);
        // Fetching and activating again after the property is cleared drops the KR value loaded in
        // the test.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    @Test
    public void appInfoCarriesThePackagesIdentity() throws Exception {
        assertEquals("Lollicam", SLConfig.getAppLabel());
        JSONObject info = new JSONObject(SLConfig.getAppInfo(context));
        // These are the version name, version code and package that the test build reports.
        assertEquals("1.0", info.getString("appVersion"));
        assertEquals(1, info.getInt("buildVersion"));
        assertEquals("com.alraro.lollicam", info.getString("pkg"));
        assertEquals("android", info.getString("osType"));
    }

    @Test
    public void queryTakesTheRemoteLocaleUnlessSettingsChoseTheDevices() throws Exception {
        // The device country, upper-cased, is what the query holds while neither the remote config
        // nor the preference sets one.
        String device = Locale.getDefault().getCountry().toUpperCase();
        assertEquals("?appVersion=1.0&pkg=com.alraro.lollicam&locale=" + device + "&version=1&platform=android",
                SLConfig.getQueryInfo());

        File values = temp.newFile("remote.json");
        Files.write(values.toPath(), "{\"locale\": \"KR\"}".getBytes(StandardCharsets.UTF_8));
        // The property points the remote config at this file. fetch(0) followed by activateFetched
        // then loads its locale value of KR.
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values.getPath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
        assertEquals("?appVersion=1.0&pkg=com.alraro.lollicam&locale=KR&version=1&platform=android",
                SLConfig.getQueryInfo());

        // the Settings toggle "locale by device" is what the requests' query reads
        AppPreferences.getInstance(context).setSetLocaleByDevice(true);
        // The regex keeps only the &locale=...& part, which in this query sits between pkg and
        // version.
        assertEquals("&locale=" + device + "&",
                SLConfig.getQueryInfo().replaceAll(".*(&locale=[^&]*&).*", "$1"));
    }
}
