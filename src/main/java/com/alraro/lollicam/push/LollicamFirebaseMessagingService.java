/*
 * Turns an incoming Firebase message into a local notification. Nothing is shown when the user has
 * turned notifications off in AppPreferences. The title and body are each chosen in order from a
 * localization key mapped to a string resource, then raw KeyTitle or KeyBody data, then the
 * notification payload. Extra data keys for event, link type, link, image and a notice flag are
 * passed unchanged to NotificationHelper.
 */
package com.alraro.lollicam.push;

import android.content.Context;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.json.JsonArgs;
import com.alraro.lollicam.notification.NotificationHelper;

public class LollicamFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = LollicamFirebaseMessagingService.class.getSimpleName();

    private Context context = null;
    private String fallbackText = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The application context is fetched again for each message and used for preferences and
        // the notification.
        context = getApplicationContext();

        if (remoteMessage.getData().toString() == null) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning(TAG, "invalid Message notification payload: " + remoteMessage.getNotification());
            }
            return;
        }

        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "onMessageReceived " + AppPreferences.getInstance(context).isNotificationUse() + ", " + remoteMessage.getData().toString());
        }

        // Check if App Notification is ON
        if (!AppPreferences.getInstance(context).isNotificationUse()) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "Gcm canceled by user");
            }
            return;
        }

        String title = null;
        String body = null;

        final Resources resources = getResources();

        // A known title key picks a string resource. An unknown key leaves the title null, and it
        // later becomes empty, with no fallback to KeyTitle.
        if (remoteMessage.getData().get("title_loc_key") != null) {
            String remoteTitle = remoteMessage.getData().get("title_loc_key");
            if (remoteTitle.equals("TITLE_SENT_MESSAGE")) {
                title = resources.getString(R.string.notification_title_sent_message);
            } else if (remoteTitle.equals("TITLE_REACTION_LIKE")) {
                title = resources.getString(R.string.notification_title_reaction_like);
            } else if (remoteTitle.equals("TITLE_REACTION_CUSTOM")) {
                title = resources.getString(R.string.notification_title_reaction_custom);
            } else if (remoteTitle.equals("TITLE_REACTION_TEXT")) {
                title = resources.getString(R.string.notification_title_reaction_text);
            }
        } else if (remoteMessage.getData().get("KeyTitle") != null) {
            title = remoteMessage.getData().get("KeyTitle");
        } else if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
        }

        // The localized body needs both the key and its JSON arguments. Only the first argument
        // fills the resource's format placeholder.
        if (remoteMessage.getData().get("body_loc_key") != null && remoteMessage.getData().get("body_loc_args") != null) {
            String remoteBody = remoteMessage.getData().get("body_loc_key");
            JsonArgs args = new JsonArgs(remoteMessage.getData().get("body_loc_args"));
            if (remoteBody.equals("BODY_SENT_MESSAGE")) {
                body = String.format(resources.getString(R.string.notification_body_sent_message), args.getArg(0));
            } else if (remoteBody.equals("BODY_REACTION_LIKE")) {
                body = String.format(resources.getString(R.string.notification_body_reaction_like), args.getArg(0));
            } else if (remoteBody.equals("BODY_REACTION_CUSTOM")) {
                body = String.format(resources.getString(R.string.notification_body_reaction_custom), args.getArg(0));
            } else if (remoteBody.equals("BODY_REACTION_TEXT")) {
                body = String.format(resources.getString(R.string.notification_body_reaction_text), args.getArg(0));
            }
        } else if (remoteMessage.getData().get("KeyBody") != null) {
            body = remoteMessage.getData().get("KeyBody");
        } else if (remoteMessage.getNotification() != null) {
            body = remoteMessage.getNotification().getBody();
        }

        // Empty strings replace a missing title or body, so the notification always gets non-null
        // text.
        if (title == null) {
            title = "";
        }

        if (body == null) {
            body = "";
        }

        String keyNoticeType = remoteMessage.getData().get("KeyNoticeType");
        String keyEvent = remoteMessage.getData().get("KeyEvent");
        String keyLinkType = remoteMessage.getData().get("KeyLinkType");
        String keyLink = remoteMessage.getData().get("KeyLink");
        String keyImageLink = remoteMessage.getData().get("KeyImageLink");

        // Example: KeyNoticeType "1" marks a notice. "0", any other value or a missing key does
        // not.
        boolean isNotice = (keyNoticeType != null && keyNoticeType.equals("1"));

        // The two trailing arguments are always passed as null from here.
        NotificationHelper.showNotification(context, isNotice,
                title, body, keyEvent, keyLinkType, keyLink,
                keyImageLink, null, null);
    }
}
