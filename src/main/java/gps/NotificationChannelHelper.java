/*
 * Wraps the NotificationChannel constructor; that class exists only from API 26, so callers must
 * check the SDK level first.
 */
package gps;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class NotificationChannelHelper {
    private NotificationChannelHelper() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(final String id, final String name, final int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
