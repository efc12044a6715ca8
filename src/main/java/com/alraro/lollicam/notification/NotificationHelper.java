package com.alraro.lollicam.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.activity.PushPopupActivity;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts the app's notifications on the channel MainActivity creates ("fcm_notice_channel_id"):
 * the geofence notifications of LocationService and the push notifications of
 * LollicamFirebaseMessagingService.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    private static final String CHANNEL_ID = "fcm_notice_channel_id";

    /**
     * Push notification ids, counted on from the start time: two pushes in the same millisecond
     * still get ids of their own.
     */
    private static final AtomicInteger pushIds = new AtomicInteger((int) (System.currentTimeMillis() & 0x0fffffff));

    /**
     * Plain geofence notification. A tap opens MainActivity with the geofence ("KeyDisplayGeofence").
     * One notification per geofence: a later one for the same id replaces it.
     */
    public static void showLegacyNotification(Context context, String geofenceId, String message) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: showLegacyNotification: id=" + geofenceId);
        }
        NotificationCompat.Builder builder = createGeofenceBuilder(context, geofenceId, message);
        notify(context, geofenceId != null ? geofenceId.hashCode() : 0, builder.build());
    }

    /**
     * Same as showLegacyNotification, with high priority and the default sound and vibration, so
     * that from Lollipop on it is shown as a heads-up banner.
     */
    public static void showBannerNotification(Context context, String geofenceId, String message) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "geo-mode: showBannerNotification: id=" + geofenceId);
        }
        NotificationCompat.Builder builder = createGeofenceBuilder(context, geofenceId, message);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setDefaults(Notification.DEFAULT_ALL);
        notify(context, geofenceId != null ? geofenceId.hashCode() : 0, builder.build());
    }

    /**
     * Push notification. A tap opens PushPopupActivity for a notice that carries a page (link),
     * otherwise MainActivity with the link extras ("KeyLinkType", "KeyLink", "KeyMsgId",
     * "KeyMarketUrl", "KeyEvent"), which it hands to NoticeUtils.executeMarketing. With an image
     * link that can be loaded, the image is shown as a big picture.
     */
    public static void showNotification(Context context, boolean isNotice, String title, String body,
                                        String event, String linkType, String link, String imageLink,
                                        String msgId, String marketUrl) {
        if (SLConfig.isLoggingEnabled()) {
            SLLog.logDebug(TAG, "showNotification: notice=" + isNotice + ", title=" + title + ", linkType=" + linkType + ", link=" + link);
        }

        Intent intent;
        if (isNotice && link != null && !link.isEmpty()) {
            intent = new Intent(context, PushPopupActivity.class);
            intent.putExtra("KeyTitle", title);
            intent.putExtra("KeyUrl", link);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("KeyEvent", event);
            intent.putExtra("KeyLinkType", linkType);
            intent.putExtra("KeyLink", link);
            intent.putExtra("KeyMsgId", msgId);
            intent.putExtra("KeyMarketUrl", marketUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // Each push gets its own id (and request code), so pending taps keep their own extras.
        int notificationId = pushIds.incrementAndGet() & 0x0fffffff;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags()));

        Bitmap image = loadImage(imageLink);
        if (image != null) {
            builder.setLargeIcon(image);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(body));
        }

        notify(context, notificationId, builder.build());
    }

    private static NotificationCompat.Builder createGeofenceBuilder(Context context, String geofenceId, String message) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("KeyDisplayGeofence", geofenceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int requestCode = geofenceId != null ? geofenceId.hashCode() : 0;
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, pendingIntentFlags()));
    }

    private static int pendingIntentFlags() {
        // From Android 12 on, a PendingIntent must state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Push messages arrive on a worker thread, so the image is read there. Any failure gives null
     * and the notification goes out without the image.
     */
    private static Bitmap loadImage(String imageLink) {
        if (imageLink == null || imageLink.isEmpty()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new URL(imageLink).openStream();
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logWarning(TAG, "showNotification: could not load image " + imageLink + ": " + t);
            }
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void notify(Context context, int id, Notification notification) {
        NotificationManagerCompat.from(context).notify(id, notification);
    }
}
