/*
 * Static helpers: one builds the ongoing notification for foreground scan work, and the other
 * passes the installed-package check on to the shared library.
 */
package com.lantavia.scanner;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.bd.android.shared.SharedUtils;

public class Utils {

    /**
     * The notification that a scan worker shows while it runs in the foreground.
     */
    public static NotificationCompat.Builder getPermanentNotificationBuilder(Context context) {
        // The channel id comes from a string resource; setOngoing stops the user from swiping the
        // notification away while the work runs.
        return new NotificationCompat.Builder(context, context.getString(R.string.FGND_SERVICES_ID))
                .setSmallIcon(R.drawable.notification_app_logo)
                .setContentTitle(context.getString(R.string.notification_fg_service_title))
                .setContentText(context.getString(R.string.notification_fg_service_content))
                .setOngoing(true);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return SharedUtils.isAppInstalled(context, packageName);
    }
}
