/*
 * Builds and clears the media-player notification for the book that MediaPlaybackServiceManager
 * reports as current. updateNotificationLayout reads that book, fills a custom RemoteViews layout
 * with its title, chapter name and cover, and wires the play/pause button to a broadcast carrying
 * a NOTIFICATION_ACTION code. A tap on the notification body reopens PlayerActivity through
 * configMainPendingIntent. The caller posts the returned Notification itself, and
 * removePlayerNotifications cancels it by NOTIFICATION_PLAYER_ID, so posting has to use that same
 * id.
 */
package com.obdatra.app.Business.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.R;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class PlayerNotification {
    /**
     * Wraps a BROADCAST_AUDIO_CONTROL broadcast whose NOTIFICATION_ACTION extra holds the given
     * code. Every call uses request code 0 and an Intent that differs only in its extras, so
     * Android treats them as the same PendingIntent. FLAG_CANCEL_CURRENT drops the earlier one,
     * which leaves only the latest play or pause code live.
     */
    private static PendingIntent getPendingIntent(Context context, int code){
        Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "PendingIntent", "Getting pending intent");
        Intent intent = new Intent();
        intent.setAction(GeneralConstants.BROADCAST_AUDIO_CONTROL);
        intent.putExtra(GeneralConstants.NOTIFICATION_ACTION, code);

        return  PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns null when the current book has an empty name or no chapters, so callers must check
     * before posting. playState true means audio is playing: the button shows the pause icon,
     * sends the pause code and the notification is ongoing, so it cannot be swiped away. false
     * shows play and lets it be dismissed.
     */
    public  static Notification updateNotificationLayout(Context context, Boolean  playState) {
        PurchasedBookObject currentBook = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        if((!currentBook.getBookName().equalsIgnoreCase("") && !currentBook.getChapterList().isEmpty())){
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

            Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "updateNotificationLayout", "Updating player notification");

            PendingIntent pIntent = PendingIntent.getActivity(context, 0, configMainPendingIntent(context, currentBook), PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setContentTitle(currentBook.getBookName())
                    .setSmallIcon(R.drawable.player_notification)
                    .setContentIntent(pIntent);


            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
            view.setTextViewText(R.id.txtNotificationBookName, currentBook.getBookName());
            // getCurrentChapter is cast to int and used as a list index, so it must lie inside the
            // chapter list or get throws; for example, chapter 2 in a three-chapter list shows the
            // third entry's name.
            view.setTextViewText(R.id.txtNotificationAuthorName, currentBook.getChapterList().get((int) currentBook.getCurrentChapter()).getChapterName());
            if(playState) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "updateNotificationLayout", "Pausing audio");
                view.setImageViewResource(R.id.imgBtnPlay, R.drawable.notification_pause);
                view.setOnClickPendingIntent(R.id.imgBtnPlay, getPendingIntent(context, GeneralConstants.NOTIFICATION_ACTION_PAUSE));
                mBuilder.setOngoing(true);
            }
            else {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "updateNotificationLayout", "Playing audio");
                view.setImageViewResource(R.id.imgBtnPlay, R.drawable.notification_play);
                view.setOnClickPendingIntent(R.id.imgBtnPlay, getPendingIntent(context, GeneralConstants.NOTIFICATION_ACTION_PLAY));
                mBuilder.setOngoing(false);
            }

            // The cover falls back to app_icon_default both when the local file is missing and
            // when decoding throws FileNotFoundException.
            File imgFile = new  File(currentBook.getLocalImageUrl());

            if(imgFile.exists()){
                try {
                    Bitmap bmp = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + imgFile.getAbsolutePath()), 200);
                    view.setImageViewBitmap(R.id.imgNotificationCover, bmp);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PlayerNotification", "updateNotificationLayout", e.getMessage(), e.getStackTrace());
                    view.setImageViewResource(R.id.imgNotificationCover, R.drawable.app_icon_default);
                }
            }
            else{
                view.setImageViewResource(R.id.imgNotificationCover, R.drawable.app_icon_default);
            }

            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setCustomBigContentView(view);
            // setOnlyAlertOnce keeps later rebuilds for play/pause changes from sounding or
            // vibrating again while the notification is already showing.
            mBuilder.setOnlyAlertOnce(true);

            return mBuilder.build();
        }
        return null;
    }

    public static void removePlayerNotifications(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "removePlayerNotifications", "Removing player notification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only a notification posted under NOTIFICATION_PLAYER_ID; if none is showing,
        // nothing changes.
        notificationManager.cancel(GeneralConstants.NOTIFICATION_PLAYER_ID);
    }

    private static Intent configMainPendingIntent(Context context, PurchasedBookObject book){
        Intent i = new Intent(context, PlayerActivity.class);
        i.putExtra("reset", false);
        i.putExtra("book", book);
        i.putExtra(GeneralConstants.NOTIFICATION_TYPE, GeneralConstants.NOTIFICATION_PLAYER);
        i.putExtra("fromNotification", true);
        // CLEAR_TOP together with SINGLE_TOP finishes any activities above an existing
        // PlayerActivity and hands it this intent through onNewIntent, instead of stacking a
        // second instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return i;
    }
}
