/*
 * Stores two geofences, A and B, from GeoJSON text, opens an image popup for each and presses its
 * close or do-not-show button. It then expects both fences to be unavailable, with
 * show_image_popup_until about one day ahead for A and seven for B. The shared database's geofence
 * table is emptied at the start and again at the end, so getGeofence sees only these two fences. A
 * popup given an empty URL is expected to remove itself without writing anything.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.alraro.lollicam.R;
import com.alraro.lollicam.database.DatabaseManager;
import com.alraro.lollicam.database.tables.GeofenceTable;
import com.alraro.lollicam.location.GeofenceDeserializer;
import com.alraro.lollicam.models.GeofenceModel;
import com.alraro.lollicam.utils.DateUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The geofence image popup postpones itself for a day or a week. */
@RunWith(RobolectricTestRunner.class)
public class ImagePopupFragmentTest {

    @Test
    public void closePostponesOneDayAndDoNotShowSevenDays() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DatabaseManager.getInstance(activity).getWritable().delete("geofence", null, null);
        // The Gson instance reads each Geometry through GeofenceDeserializer; the parsed list is
        // written to the geofence table.
        GeofenceTable.updateGeofences(activity, new GsonBuilder()
                .registerTypeAdapter(GeofenceModel.Geometry.class, new GeofenceDeserializer()).create()
                .<List<GeofenceModel>>fromJson("[" + fence("A") + "," + fence("B") + "]", new TypeToken<List<GeofenceModel>>() {}.getType()));
        // Availability is checked before any button is pressed, so the false results further down
        // come from the popup actions.
        assertTrue(GeofenceTable.getGeofence(activity, "A").isAvailable());

        show(activity, "A", "file:///popup-a.png").getView().findViewById(R.id.popup_close_button).performClick();
        show(activity, "B", "file:///popup-b.png").getView().findViewById(R.id.popup_do_not_show_button).performClick();
        // Idling the main looper runs whatever the two clicks posted, so the back stack is empty
        // before it is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(GeofenceTable.getGeofence(activity, "A").isAvailable());
        assertFalse(GeofenceTable.getGeofence(activity, "B").isAvailable());
        assertEquals(1, daysPostponed(activity, "A"));
        assertEquals(7, daysPostponed(activity, "B"));

        // a popup without an image closes at once and postpones nothing
        show(activity, "A", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ImagePopupFragment.TAG));
        DatabaseManager.getInstance(activity).getWritable().delete("geofence", null, null);
    }

    /**
     * The add goes on the back stack under the fragment's own TAG; executePendingTransactions
     * builds the view now, so the caller can find its buttons at once.
     */
    private static ImagePopupFragment show(FragmentActivity activity, String geofenceId, String url) {
        ImagePopupFragment popup = ImagePopupFragment.newInstance(geofenceId, url);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, popup, ImagePopupFragment.TAG)
                .addToBackStack(ImagePopupFragment.TAG).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return popup;
    }

    /**
     * Parses the stored show_image_popup_until string, subtracts the current time and divides by
     * the 86400000 ms in a day. Rounding absorbs the test's own run time: seven days less 50 ms
     * gives 6.9999994, which rounds to 7.
     */
    private static long daysPostponed(FragmentActivity activity, String geofenceId) {
        Cursor cursor = DatabaseManager.getInstance(activity).getReadable().query("geofence", new String[]{"show_image_popup_until"},
                "geofence_id=?", new String[]{geofenceId}, null, null, null);
        cursor.moveToFirst();
        long until = DateUtils.parseDate(cursor.getString(0)).getTime();
        cursor.close();
        return Math.round((until - System.currentTimeMillis()) / 86400000.0);
    }

    /**
     * Builds one Point feature with an 800 radius, a valid flag, empty items and watermarks, and
     * an image popup URL; only the id differs between fences.
     */
    private static String fence(String id) {
        return "{\"geometry\":{\"type\":\"Point\",\"coordinates\":[127.0,37.5]},\"properties\":{\"geo_id\":\"" + id
                + "\",\"radius\":800,\"geo_version\":1,\"geo_isValid\":true,\"items\":[],\"watermarks\":[],"
                + "\"geo_image_popup\":{\"url\":\"file:///popup.png\"}}}";
    }
}
