/*
 * Builds and updates the notification that tracks a book download. Every issuing method posts
 * under the fixed id NOTIFICATION_DOWNLOAD_ID, so each call replaces what the previous one showed.
 * The sequence is: an indeterminate bar first, then a percentage bar via setProgress, then
 * completeDownload hides the bar and the cancel button and makes the notification dismissible.
 * removeDownloadNotifications takes it away. Tapping opens the caller's intent, and the cancel
 * button sends a broadcast with action BROADCAST_DOWNLOAD_CANCEL.
 */
package com.obdatra.app.Business.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.R;
import com.calbetra.logger.Business.Logger;

public class DownloadNotification {

    /**
     * Builds the same ongoing, indeterminate-progress notification as showNotification but returns
     * it without posting, so no id is applied here. The content PendingIntent uses request code 0
     * with FLAG_CANCEL_CURRENT, which cancels any earlier PendingIntent for an equal intent before
     * creating a new one.
     */
    public static Notification getNotification(Context context, String title, String message, Intent intent) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification",
                "showNotification", "Showing download notification");

        // Create new notification background layout
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);

        // create Notification builder
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        // Define on click behaviour of notification
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Define the visual properties of notification
        mNotifyBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(remoteViews);

        // make sticky notification
        mNotifyBuilder.setOngoing(true);

        // Set the values for the view
        remoteViews.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        remoteViews.setTextViewText(R.id.txtDownloadNotificationStatus, message);
        // The bar and the cancel button are made visible explicitly, since completeDownload hides
        // both.
        remoteViews.setViewVisibility(R.id.progressDownloadNotification, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.btnDownloadNotificationCancel, View.VISIBLE);
        // A max and progress of 0 with indeterminate set to true shows a spinning bar with no
        // percentage.
        remoteViews.setProgressBar(R.id.progressDownloadNotification, 0, 0, true);

        // set cancel pending intent
        Intent cancelIntent = new Intent();
        // The cancel intent carries only an action, so any receiver registered for
        // BROADCAST_DOWNLOAD_CANCEL gets the button press.
        cancelIntent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_CANCEL);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent across all
        // calls instead of creating a new one each time.
        pendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnDownloadNotificationCancel, pendingIntent);

        // Build notification.
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification",
                "showNotification", "build download notification");
        return mNotifyBuilder.build();
    }

    /**
     * Posts the same layout and state that getNotification builds, so the download notification
     * first appears with an indeterminate bar.
     */
    public static void showNotification(Context context, String title, String message, Intent intent) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification",
                "showNotification", "Showing download notification");

        // Create new notification background layout
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);

        // create Notification builder
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        // Define on click behaviour of notification
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Define the visual properties of notification
        mNotifyBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(remoteViews);

        // make sticky notification
        mNotifyBuilder.setOngoing(true);

        // Set the values for the view
        remoteViews.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        remoteViews.setTextViewText(R.id.txtDownloadNotificationStatus, message);
        remoteViews.setViewVisibility(R.id.progressDownloadNotification, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.btnDownloadNotificationCancel, View.VISIBLE);
        remoteViews.setProgressBar(R.id.progressDownloadNotification, 0, 0, true);

        // set cancel pending intent
        Intent cancelIntent = new Intent();
        cancelIntent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_CANCEL);
        pendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnDownloadNotificationCancel, pendingIntent);

        // Build notification and issue it.
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification",
                "showNotification", "build download notification");
        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing NOTIFICATION_DOWNLOAD_ID replaces any download notification already on screen.
        notif.notify(GeneralConstants.NOTIFICATION_DOWNLOAD_ID, mNotifyBuilder.build());
    }

    /**
     * Rebuilds the whole notification on every call, with progress read as a percentage of a bar
     * whose maximum is 100.
     */
    public static void setProgress(Context context, String title, int progress, String message, Intent intent) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification",
                "setProgress", "Show download progress notification");

        // Create new notification background layout
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);

        // create Notification builder
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        // Define on click behaviour of notification
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Define the visual properties of notification
        mNotifyBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(remoteViews);

        // make sticky notification
        mNotifyBuilder.setOngoing(true);

        // Set the values for the view
        remoteViews.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        remoteViews.setTextViewText(R.id.txtDownloadNotificationStatus, message);
        remoteViews.setViewVisibility(R.id.progressDownloadNotification, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.btnDownloadNotificationCancel, View.VISIBLE);
        // Example: progress 45 fills the bar to 45 of 100; indeterminate is false, so the real
        // value is drawn.
        remoteViews.setProgressBar(R.id.progressDownloadNotification, 100, progress, false);

        // set cancel pending intent
        Intent cancelIntent = new Intent();
        cancelIntent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_CANCEL);
        pendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnDownloadNotificationCancel, pendingIntent);

        // Build notification and issue it.
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification",
                "setProgress", "build download progress notification");
        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notif.notify(GeneralConstants.NOTIFICATION_DOWNLOAD_ID, mNotifyBuilder.build());
    }

    /**
     * Used for both completion and failure; the message passed in is the only thing that tells
     * them apart.
     */
    public static void completeDownload(Context context, String title, String message, Intent intent) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification",
                "completeDownload", "Show download completion/failure dialog");

        // Create new notification background layout
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification);

        // create Notification builder
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        // Define on click behaviour of notification
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Define the visual properties of notification
        mNotifyBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(remoteViews)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // disable sticky behaviour
        mNotifyBuilder.setOngoing(false);

        // Set the values for the view
        remoteViews.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        remoteViews.setTextViewText(R.id.txtDownloadNotificationStatus, message);
        // Hiding the bar and the cancel button means no cancel broadcast can be sent from the
        // finished notification.
        remoteViews.setViewVisibility(R.id.progressDownloadNotification, View.GONE);
        remoteViews.setViewVisibility(R.id.btnDownloadNotificationCancel, View.GONE);

        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification and issue it.
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification",
                "completeDownload", "build download completion/failure dialog");
        // Replaces the progress notification, because it uses the same id.
        notif.notify(GeneralConstants.NOTIFICATION_DOWNLOAD_ID, mNotifyBuilder.build());
    }

    /**
     * Cancels the download notification whatever state it is in; nothing happens if none is
     * showing.
     */
    public static void removeDownloadNotifications(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification",
                "removeDownloadNotifications", "Removing download notification");
        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notif.cancel(GeneralConstants.NOTIFICATION_DOWNLOAD_ID);
    }
}
