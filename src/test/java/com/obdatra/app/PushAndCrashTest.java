/*
 * Checks two paths that run outside the normal screens. One is incoming push messages, which post
 * notifications that open the launcher. The other is the crash flow: the default
 * uncaught-exception handler starts `ErrorActivity`, which sends the user's report to the stub
 * server and by mail. `server` and `mail` come from the shared test base and record what reaches
 * them.
 */
package com.obdatra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.obdatra.app.Business.Service.NotificationMessageHandlerService;
import com.obdatra.app.UI.ErrorActivity;
import com.obdatra.app.UI.Splash.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAndCrashTest extends AppTest {

    /**
     * Returns every notification the shadow notification manager has recorded, in posting order.
     */
    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void bookAndGeneralMessagesPostNotificationsThatOpenTheApp() throws Exception {
        // The service is built and created directly, and `onMessageReceived` is called without
        // going through Firebase.
        NotificationMessageHandlerService service = Robolectric.buildService(NotificationMessageHandlerService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("Type", "book");
        data.put("ID", "103");
        data.put("Message", "New in the store");
        data.put("BookName", "The Hound of the Baskervilles");
        data.put("AuthorName", "Arthur Conan Doyle");
        data.put("ImagePath", "http://service.example/ObdaTra/images/cover/103.png");
        // The book message is waited for, so it can post later. The general message that follows
        // is counted right away.
        service.onMessageReceived(new RemoteMessage(data, null));
        waitFor(() -> posted().size() == 1);
        service.onMessageReceived(new RemoteMessage(new HashMap<String, String>(), new RemoteMessage.Notification("Hello", "News")));
        assertEquals(2, posted().size());

        // Both notifications open `LauncherActivity`. The `notificationType` extra is 3 for the
        // book message and 4 for the general one, and the book message also carries its `ID`.
        Intent book = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(3, book.getIntExtra("notificationType", 0));
        assertEquals("103", book.getStringExtra("ID"));
        assertEquals("New in the store", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent general = shadowOf(posted().get(1).contentIntent).getSavedIntent();
        assertEquals(4, general.getIntExtra("notificationType", 0));
        assertEquals("Hello", posted().get(1).extras.getString(Notification.EXTRA_TITLE));
    }

    private ErrorActivity crashScreen() {
        // Calls the installed default handler directly with an exception; the handler's started
        // activity intent is then used to build the error screen.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken player"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
    }

    @Test
    public void theCrashReportIsPostedAndMailedThenTheScreenCloses() throws Exception {
        ErrorActivity screen = crashScreen();
        ((EditText) screen.findViewById(R.id.etxtEmail)).setText("reader@mail.example");
        ((EditText) screen.findViewById(R.id.etxtComments)).setText("It stopped");
        // A valid email lets the report go out. The screen closes with a thank-you toast, the
        // feedback reaches the stub server with `EmailId` and `Description`, and the mail holds
        // the address and the exception message.
        screen.findViewById(R.id.btnSend).performClick();
        waitFor(screen::isFinishing);
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> server.feedback().size() == 1);
        assertEquals("reader@mail.example", server.feedback().get(0).getString("EmailId"));
        assertEquals("It stopped", server.feedback().get(0).getString("Description"));
        String message = GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
        assertTrue(message.contains("Email Id: reader@mail.example"));
        assertTrue(message.contains("broken player"));
    }

    @Test
    public void anInvalidEmailSendsNothing() {
        ErrorActivity screen = crashScreen();
        ((EditText) screen.findViewById(R.id.etxtEmail)).setText("reader@");
        // An incomplete address sets an error on the email field, and no feedback reaches the
        // server; the close button still finishes the screen.
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals(screen.getString(R.string.error_valid_email), ((EditText) screen.findViewById(R.id.etxtEmail)).getError().toString());
        assertEquals(0, server.feedback().size());
        screen.findViewById(R.id.iBtnClose).performClick();
        assertTrue(screen.isFinishing());
    }
}
