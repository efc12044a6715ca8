/*
 * Checks that fetching the album banner copies the node for the device's country into
 * AppPreferences, and that the test-mode preference picks between the live and the test subtree. A
 * temporary JSON file in the shape of the remote tree is passed to the helper through a system
 * property. Each fetch is followed by idling the main looper so the callback that stores the
 * values can run. The last part rewrites the tree without any country node and then points at a
 * missing file, and checks that the banner stored before survives both.
 */
package com.alraro.lollicam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alraro.lollicam.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The album banner read from the Realtime Database for the device's country. */
@RunWith(RobolectricTestRunner.class)
public class AlbumBannerHelperTest {

    @After
    public void tearDown() {
        // The property is global to the JVM, so it is cleared to keep later tests from reading
        // this test's file.
        System.clearProperty("firebase.database.file");
    }

    @Test
    public void fetchStoresTheCountrysBannerAndKeepsItWhenNothingIsRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(app);
        // With test mode off the fetch reads under "marketing"; with it on, under
        // "marketing_test".
        prefs.setAlbumBannerTestMode(false);
        File tree = File.createTempFile("database", ".json");
        tree.deleteOnExit();
        try (FileWriter out = new FileWriter(tree)) {
            // The live tree holds US and KR and the test tree holds only US, each with different
            // values, so the values that end up in the preferences show which subtree and country
            // were read.
            out.write("{\"marketing\":{\"albumbanner\":{\"android\":{\"v1\":{"
                    + "\"US\":" + banner(true, "http://localhost/us.png", "lollicam://setting", "m1")
                    + ",\"KR\":" + banner(true, "http://localhost/kr.png", "lollicam://album", "m2") + "}}}},"
                    + "\"marketing_test\":{\"albumbanner\":{\"android\":{\"v1\":{"
                    + "\"US\":" + banner(false, "http://localhost/test.png", "lollicam://camera", "t1") + "}}}}}");
        }
        System.setProperty("firebase.database.file", tree.getPath());

        AlbumBannerHelper.fetchAlbumBanner(app);     // the default locale's country is US
        // The values are stored from a callback posted to the main looper; without idling, the
        // assertions would still see the old preferences.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.isAlbumBannerOn());
        assertEquals("http://localhost/us.png", prefs.getAlbumBannerImageUrl());
        assertEquals("lollicam://setting", prefs.getAlbumBannerLink());
        // The link type is kept as the text "2" that banner() writes, not as a number.
        assertEquals("2", prefs.getAlbumBannerLinkType());
        assertEquals("m1", prefs.getAlbumBannerMsgId());

        prefs.setAlbumBannerTestMode(true);
        AlbumBannerHelper.fetchAlbumBanner(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The test banner is written with is_album_banner_on false, so this proves the test
        // subtree replaced the live one.
        assertFalse(prefs.isAlbumBannerOn());
        assertEquals("lollicam://camera", prefs.getAlbumBannerLink());

        // no node for the country, then no readable file: the stored banner stays
        prefs.setAlbumBannerTestMode(false);
        try (FileWriter out = new FileWriter(tree)) {
            out.write("{\"marketing\":{}}");
        }
        // No idle between the two fetches: the single idle below runs whatever both of them
        // posted.
        AlbumBannerHelper.fetchAlbumBanner(app);
        System.setProperty("firebase.database.file", tree.getPath() + ".missing");
        AlbumBannerHelper.fetchAlbumBanner(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Both link and message id are still the test banner's values from the second fetch, so
        // neither an empty tree nor a missing file overwrote them.
        assertEquals("lollicam://camera", prefs.getAlbumBannerLink());
        assertEquals("t1", prefs.getAlbumBannerMsgId());
    }

    /**
     * Builds one country node as JSON text, with the link type fixed at "2" and an empty market
     * url so only the four arguments differ; the arguments are pasted in without escaping, so they
     * must not contain quotes.
     */
    private static String banner(boolean on, String image, String link, String msgId) {
        return "{\"is_album_banner_on\":" + on + ",\"album_banner_image_url\":\"" + image + "\",\"album_banner_link_type\":\"2\","
                + "\"album_banner_link\":\"" + link + "\",\"album_banner_msgid\":\"" + msgId + "\",\"album_banner_market_url\":\"\"}";
    }
}
