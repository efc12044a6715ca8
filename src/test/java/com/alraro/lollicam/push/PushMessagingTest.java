/*
 * Tests LollicamFirebaseMessagingService and the token path on Robolectric. Messages are built as
 * the host delivers them and handed to onMessageReceived, then the notifications posted to the
 * shadow NotificationManager are checked by title, text and the intent behind each tap.
 * Notifications stay enabled in setUp, so the muted case depends on turning them off mid-test.
 * Token refresh is followed by hand: the started RegistrationIntentService intent is taken from
 * the shadow application and run directly.
 */
package com.alraro.lollicam.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.activity.PushPopupActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Push messages become notifications; a new token is stored. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private Context app;
    private LollicamFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Notifications on; otherwise no message in these tests would post anything.
        AppPreferences.getInstance(app).setNotificationUse(true);
        service = Robolectric.setupService(LollicamFirebaseMessagingService.class);
    }

    @Test
    public void messagesPostNotificationsThatOpenWhatTheyLinkTo() {
        // a notice with a page: the tap opens the push popup
        service.onMessageReceived(message(false, "KeyTitle", "New stickers", "KeyBody", "Spring pack is out",
                "KeyNoticeType", "1", "KeyLink", "http://localhost/notice/1"));
        // a notification payload with an in-app link: the tap opens the camera with the link
        service.onMessageReceived(message(true, "gcm.notification.title", "Album", "gcm.notification.body", "See your album",
                "KeyEvent", "PushAlbum", "KeyLinkType", "2", "KeyLink", "lollicam://album"));

        // Both kinds of message post: the data-only notice and the payload marked as a
        // notification.
        assertEquals(2, notifications().size());
        Notification notice = posted("New stickers");
        assertEquals("fcm_notice_channel_id", notice.getChannelId());
        assertEquals("Spring pack is out", notice.extras.getString(Notification.EXTRA_TEXT));
        // The shadow exposes the intent wrapped by the PendingIntent, so a tap's target can be
        // read without firing it.
        Intent popup = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(PushPopupActivity.class.getName(), popup.getComponent().getClassName());
        // The popup gets the message title and its link, the link arriving as KeyUrl.
        assertEquals("New stickers", popup.getStringExtra("KeyTitle"));
        assertEquals("http://localhost/notice/1", popup.getStringExtra("KeyUrl"));

        Notification link = posted("Album");
        assertEquals("See your album", link.extras.getString(Notification.EXTRA_TEXT));
        Intent main = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("lollicam://album", main.getStringExtra("KeyLink"));
        assertEquals("2", main.getStringExtra("KeyLinkType"));
        assertEquals("PushAlbum", main.getStringExtra("KeyEvent"));
    }

    @Test
    public void localisedAndUntitledMessagesPostAndNothingWhenNotificationsAreOff() {
        // Title and body come as resource keys, and the body key gets its argument "Ann" from a
        // JSON array.
        service.onMessageReceived(message(false, "title_loc_key", "TITLE_REACTION_LIKE",
                "body_loc_key", "BODY_REACTION_LIKE", "body_loc_args", "[\"Ann\"]"));
        // A message without KeyTitle still posts, with an empty title.
        service.onMessageReceived(message(false, "KeyBody", "no title here"));
        AppPreferences.getInstance(app).setNotificationUse(false);
        service.onMessageReceived(message(false, "KeyTitle", "muted", "KeyBody", "muted"));

        // Two notifications, because the third message arrived after notifications were turned
        // off.
        assertEquals(2, notifications().size());
        // The title key resolves to "New like" and the body key formats the argument into the
        // text.
        assertEquals("Ann liked your video.", posted("New like").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("no title here", posted("").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenRefreshStoresTheTokenWhereSettingsReadsIt() {
        // Cleared first, so the final equality can only hold if the registration service wrote the
        // token.
        AppPreferences.getInstance(app).setGcmPushToken("");
        Robolectric.setupService(LollicamFirebaseInstanceIDService.class).onTokenRefresh();

        // Robolectric only records started services, so the test takes the intent and runs the
        // service's onHandleIntent itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.setupService(RegistrationIntentService.class).onHandleIntent(started);

        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppPreferences.getInstance(app).getGcmPushToken());
    }

    /** As the host delivers it: keys and values in pairs; a notification payload is marked "gcm.n.e". */
    private static RemoteMessage message(boolean notification, String... pairs) {
        // The arguments must come in pairs; an odd count runs past the end of the array.
        Bundle bundle = new Bundle();
        if (notification) {
            bundle.putString("gcm.n.e", "1");
        }
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Returns the first notification with this title, and fails the test if there is none.
     */
    private Notification posted(String title) {
        for (Notification notification : notifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification titled \"" + title + "\"");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
