/*
 * Static factories for notification builders and channels keyed by a channel id; both constructors
 * exist only from Android 8.0 (API 26).
 */
package uz.smartscreen.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApi {

    private NotificationApi() {
    }

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
