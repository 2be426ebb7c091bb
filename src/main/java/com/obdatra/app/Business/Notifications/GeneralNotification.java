/*
 * Posts a plain text notification with a title and description, using the standard layout rather
 * than a custom view. It auto-cancels when tapped, plays the default notification sound and opens
 * LauncherActivity with the notification type set to general.
 */
package com.obdatra.app.Business.Notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Splash.LauncherActivity;
import com.calbetra.logger.Business.Logger;

public class GeneralNotification {

    /**
     * This function shows a notification to user.
     *
     * @param context         Relative context.
     * @param title Title of notification.
     * @param description Description of notification.
     */
    public static void showNotification(Context context, String title, String description) {
        Logger.getInstance().write(Logger.LogLevel.Info, "GeneralNotification",
                "showNotification", "Showing general notification");

        // create Notification builder
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        // Define on click behaviour of notification
        Intent intent = new Intent(context, LauncherActivity.class);
        // Unlike BookNotification, no ID extra is added, so the launcher receives only the type.
        intent.putExtra(GeneralConstants.NOTIFICATION_TYPE, GeneralConstants.NOTIFICATION_GENERAL);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A time-based action makes each intent distinct, so request code 0 does not return an
        // earlier PendingIntent with stale extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_ONE_SHOT allows the tap intent to be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Define the visual properties of notification
        mNotifyBuilder.setSmallIcon(R.drawable.book_notification).setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(description)
                .setContentTitle(title)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Posting under an id from SharedPreferenceManager replaces any earlier notification that
        // used the same id.
        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification and issue it.
        notif.notify(SharedPreferenceManager.getInstance().getNotificationId(context), mNotifyBuilder.build());
    }
}
