/*
 * Receives Firebase push messages and routes each one by its payload. A data message whose "Type"
 * entry is "book" goes to BookNotification with the whole data map. Otherwise, a message with a
 * notification payload is shown through GeneralNotification. A message matching neither branch is
 * dropped without any output.
 */
package com.obdatra.app.Business.Service;

import android.util.Log;

import com.obdatra.app.Business.Notifications.BookNotification;
import com.obdatra.app.Business.Notifications.GeneralNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calbetra.logger.Business.Logger;

public class NotificationMessageHandlerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("tag", "message received");
        // The data check runs first, so a message with both a "book" data entry and a notification
        // payload is handled only as a book notification; calling equals on the literal means a
        // missing "Type" key simply fails the test.
        if (remoteMessage.getData() != null && "book".equals(remoteMessage.getData().get("Type"))) {
            Logger.getInstance().write(Logger.LogLevel.Info, "NotificationMessageHandlerService", "onMessageReceived", "Sending push notification");
            BookNotification.processNotification(getApplicationContext(), remoteMessage.getData());
        } else if (remoteMessage.getNotification() != null) {
            // This default title is kept when the payload title is null or empty; the body is
            // passed on unchanged even if it is null.
            String title = "Free AudioBooks";
            if (remoteMessage.getNotification().getTitle() != null && !remoteMessage.getNotification().getTitle().isEmpty())
                title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            GeneralNotification.showNotification(this, title, message);
        }
    }
}
