/*
 * Loads the album banner settings once from Firebase Realtime Database and stores them in
 * AppPreferences. The path is built from a test or live root, then "albumbanner/android/v1", then
 * the device's upper-cased country code. A single-value listener reads the node once and maps it
 * onto AlbumBannerDataModel. Its six fields are written into preferences, where other code can
 * read them later. The call returns at once, and the preferences change only when the listener
 * fires.
 */
package com.alraro.lollicam.utils;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.models.AlbumBannerDataModel;

import java.util.Locale;

public class AlbumBannerHelper {

    private static final String TAG = "d";

    public final static void fetchAlbumBanner(final Context context) {

        // The country comes from the device's default locale, not from location, and is
        // upper-cased to match the node key; for example, "kr" becomes the child "KR".
        String country = Locale.getDefault().getCountry();
        country = country.toUpperCase();
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "requestAlbumBanner " + country + " " + AppPreferences.getInstance(context).isAlbumBannerTestMode());
        }

        DatabaseReference dbRef;
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        // The test-mode preference switches the root between "marketing_test" and "marketing", so
        // both trees need the same layout below the root.
        if (AppPreferences.getInstance(context).isAlbumBannerTestMode()) {
            dbRef = rootRef.child("marketing_test");
        } else {
            dbRef = rootRef.child("marketing");
        }
        DatabaseReference albumBannerRef = dbRef.child("albumbanner");
        DatabaseReference platformRef = albumBannerRef.child("android");
        DatabaseReference versionRef = platformRef.child("v1");
        DatabaseReference regionRef = versionRef.child(country);
        // addListenerForSingleValueEvent delivers one callback and then detaches, so each
        // fetchAlbumBanner call triggers at most one preference update.
        regionRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                AlbumBannerDataModel albumBannerDataModel = dataSnapshot.getValue(AlbumBannerDataModel.class);
                // getValue returns null when the node does not exist, and then all previously
                // saved banner preferences stay unchanged.
                if (albumBannerDataModel != null) {
                    if (SLConfig.isLoggingEnabled()) {
                        SLLog.logDebug(TAG, "requestAlbumBanner received " + albumBannerDataModel.is_album_banner_on);
                    }
                    AppPreferences.getInstance(context).setAlbumBannerImageUrl(albumBannerDataModel.album_banner_image_url);
                    AppPreferences.getInstance(context).setAlbumBannerLink(albumBannerDataModel.album_banner_link);
                    AppPreferences.getInstance(context).setAlbumBannerLinkType(albumBannerDataModel.album_banner_link_type);
                    AppPreferences.getInstance(context).setAlbumBannerMarketUrl(albumBannerDataModel.album_banner_market_url);
                    AppPreferences.getInstance(context).setAlbumBannerMsgId(albumBannerDataModel.album_banner_msgid);
                    // The on/off flag is written last, after the URL, link, type, market URL and
                    // message id.
                    AppPreferences.getInstance(context).setAlbumBannerOn(albumBannerDataModel.is_album_banner_on);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (SLConfig.isLoggingEnabled()) {
                    // A cancelled read only logs, leaving the stored banner values as they were.
                    SLLog.logDebug(TAG, "requestAlbumBanner onCancelled " + databaseError);
                }
            }
        });
    }
}
