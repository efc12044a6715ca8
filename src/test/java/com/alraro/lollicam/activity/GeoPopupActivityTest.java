/*
 * Drives the geofence popup and the heads-up banner through Robolectric, launching each with the
 * extras a geofence alert carries and checking which activity a tap starts. Both screens hand the
 * geofence id to MainActivity under KeyDisplayGeofence. The popup finishes as soon as either
 * button is pressed, while the banner stays open after a tap and is finishing only once the main
 * looper has been advanced five seconds.
 */
package com.alraro.lollicam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alraro.lollicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The geofence popup and the heads-up banner. */
@RunWith(RobolectricTestRunner.class)
public class GeoPopupActivityTest {

    @Test
    public void goOpensTheCameraWithTheGeofenceAndLaterCloses() {
        GeoPopupActivity popup = Robolectric.buildActivity(GeoPopupActivity.class, geoIntent("Welcome to A", "A")).setup().get();
        assertEquals("Welcome to A", ((TextView) popup.findViewById(R.id.geo_popup_text)).getText().toString());

        // Go must start MainActivity with the geofence id and finish the popup in the same click.
        popup.findViewById(R.id.btn_popup_go).performClick();
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("A", main.getStringExtra("KeyDisplayGeofence"));
        assertTrue(popup.isFinishing());

        // A fresh popup is built because the first one is already finishing.
        GeoPopupActivity later = Robolectric.buildActivity(GeoPopupActivity.class, geoIntent("Welcome to A", "A")).setup().get();
        later.findViewById(R.id.btn_popup_later).performClick();
        // Later closes the popup without starting any activity.
        assertNull(shadowOf(later).getNextStartedActivity());
        assertTrue(later.isFinishing());
    }

    @Test
    public void headsUpOpensTheCameraOnTapAndClosesItself() {
        // The image URL is on localhost, so loading it sends nothing off this machine.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushHeadsUpActivity.class)
                .putExtra("KeyText", "Welcome to A").putExtra("KeyImage", "http://localhost/a.png").putExtra("KeyGeofence", "A");
        PushHeadsUpActivity headsUp = Robolectric.buildActivity(PushHeadsUpActivity.class, intent).setup().get();
        assertEquals("Welcome to A", ((TextView) headsUp.findViewById(R.id.heads_up_notification_text)).getText().toString());

        // The handler is called directly with a null view, so it must not read its view argument.
        headsUp.onClickHeadsUpNotification(null);
        Intent main = shadowOf(headsUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("A", main.getStringExtra("KeyDisplayGeofence"));
        // Unlike the popup, the banner does not finish on the tap itself.
        assertFalse(headsUp.isFinishing());

        // Five seconds of main-looper time let the banner's delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(headsUp.isFinishing());
    }

    /**
     * The message is the popup's text and the geofence id is what Go forwards.
     */
    private static Intent geoIntent(String message, String geofenceId) {
        return new Intent(RuntimeEnvironment.getApplication(), GeoPopupActivity.class)
                .putExtra("KeyMessage", message).putExtra("KeyGeofence", geofenceId);
    }
}
