/*
 * Turns the data map of an FCM message into a book notification with a custom expanded layout.
 * processNotification checks the ImagePath entry. If it is a valid URL, BitmapDownloadTask fetches
 * and decodes the image off the main thread, then calls showNotification from onPostExecute. Any
 * other value shows the notification at once without an image. showNotification fills in the
 * message, book name, author and picture, using the app icon when the bitmap is null. It opens
 * LauncherActivity with the ID entry when tapped.
 */
package com.obdatra.app.Business.Notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Splash.LauncherActivity;
import com.calbetra.logger.Business.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class BookNotification {

    /**
     * Function to initiate background task to display a notification.
     *
     * @param context         Relative context.
     * @param notificationMap Data received from fcm server.
     */
    public static void processNotification(Context context, Map<String, String> notificationMap) {
        // isValidUrl returns false for null or empty input, so a missing ImagePath entry goes to
        // the branch that shows the notification without an image.
        if (URLUtil.isValidUrl(notificationMap.get("ImagePath"))) {
            // check if application is downloading a book
            if (!SharedPreferenceManager.getInstance().isDownloading(context))
            {
                // execute uses the default serial executor, so this task waits behind any other
                // serially queued AsyncTask.
                BitmapDownloadTask task = new BitmapDownloadTask(context, notificationMap);
                task.execute(notificationMap.get("ImagePath"));
            }
            else
            {
                BitmapDownloadTask task = new BitmapDownloadTask(context, notificationMap);
                // While a book download is in progress, the thread pool executor lets the image
                // fetch run in parallel instead of waiting for serial tasks to finish.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notificationMap.get("ImagePath"));
            }
        }
        else
        {
            // A null image makes showNotification use the app icon instead.
            BookNotification.showNotification(context, notificationMap, null);
        }
    }

    /**
     * This function shows a notification to user.
     *
     * @param context         Relative context.
     * @param notificationMap Data received from fcm server.
     * @param image           Bitmap image to be displayed in notification.
     */
    private static void showNotification(Context context, Map<String, String> notificationMap,
                                         Bitmap image) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "BookNotification",
                "showNotification", "Showing book notification");

        // Create new notification background layout
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.book_notification);

        // create Notification builder
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);

        // Define on click behaviour of notification
        Intent intent = new Intent(context, LauncherActivity.class);
        // A missing ID key puts a null extra.
        intent.putExtra("ID", notificationMap.get("ID"));
        intent.putExtra(GeneralConstants.NOTIFICATION_TYPE, GeneralConstants.NOTIFICATION_PUSH);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A distinct action per notification keeps this intent from matching an earlier one.
        // Otherwise getActivity with request code 0 could return an existing PendingIntent
        // carrying the earlier ID extra.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Define the visual properties of notification
        mNotifyBuilder.setSmallIcon(R.drawable.book_notification).setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(remoteViews)
                .setContentText(notificationMap.get("Message"))
                .setContentTitle(notificationMap.get("BookName"))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Set the values for the view
        remoteViews.setTextViewText(R.id.txtBookNotificationTitle, notificationMap.get("Message"));
        // Missing map keys leave the matching text views with null text.
        remoteViews.setTextViewText(R.id.txtBookNotificationBookName, notificationMap.get("BookName"));
        remoteViews.setTextViewText(R.id.txtBookNotificationAuthorName, notificationMap.get("AuthorName"));

        // The image is null when ImagePath was not a valid URL, or when the download or decoding
        // failed.
        if (image != null) {
            remoteViews.setImageViewBitmap(R.id.nImgNotificationBook, image);
        } else {
            Logger.getInstance().write(Logger.LogLevel.Error, "BookNotification",
                    "showNotification", "Bitmap is not downloaded");
            remoteViews.setImageViewResource(R.id.nImgNotificationBook, R.drawable.app_icon_default);
        }
        // A notification posted earlier under the same id is replaced rather than duplicated.
        NotificationManager notif = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification and issue it.
        notif.notify(SharedPreferenceManager.getInstance().getNotificationId(context), mNotifyBuilder.build());
    }

    /**
     * This class implements AsyncTask and is used to download a given image
     * as a bitmap. After downloading it the notification is shown with
     * the downloaded bitmap.
     */
    static class BitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {
        /**
         * Kept from construction so onPostExecute can build the notification after the download.
         */
        private Context context;
        private Map<String, String> serverData;

        public BitmapDownloadTask(Context mContext, Map<String, String> data) {
            context = mContext;
            serverData = data;
        }

        /**
         * Runs on a background thread; only the first URL passed to execute is used.
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "BookNotification",
                    "doInBackground", "Starting bitmap download task");
            String imageUrl = urls[0];
            Bitmap mIcon = null;
            try {
                Logger.getInstance().write(Logger.LogLevel.Info, "BitmapDownloadTask",
                        "doInBackground", "ImagePath = " + imageUrl);
                // try-with-resources closes the stream even when decoding throws; decodeStream
                // returns null if the data is not an image.
                try (InputStream in = new URL(imageUrl).openStream()) {
                    mIcon = BitmapFactory.decodeStream(in);
                }
                return mIcon;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "BitmapDownloadTask",
                        "doInBackground", "Bitmap download failed-" + e.getMessage(), e.getStackTrace());
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground and is always given its result, null
         * included.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            BookNotification.showNotification(context, serverData, result);
        }
    }
}
