/*
 * Starts LauncherActivity in different states and checks which screen it opens next: the first run
 * with its disclaimer and device registration, an offline start, preparing the last book, the
 * chapter-order database repair with a retry, and notification taps. Each test sets preferences or
 * server state, shows the launcher with a fresh launch intent, and reads the class name of the
 * next started activity. The results are checked in SharedPreferenceManager, the local databases,
 * MediaPlaybackServiceManager and the devices the book store server recorded.
 */
package com.obdatra.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.ChaptersDataManager;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.UI.Splash.DBUpdateActivity;
import com.obdatra.app.UI.Splash.LauncherActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferenceManager preferences = SharedPreferenceManager.getInstance();

    private Intent launch() {
        return new Intent(context, LauncherActivity.class);
    }

    private static String screenOf(Intent intent) {
        // The intent must be explicit; an implicit one has no component, and this line would then
        // dereference null.
        return intent.getComponent().getClassName();
    }

    @Test
    public void theFirstRunShowsTheDisclaimerRegistersTheDeviceAndOpensTheDashboard() throws Exception {
        show(LauncherActivity.class, launch());
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        // The dashboard is only expected after OK is clicked on the disclaimer.
        disclaimer.findViewById(R.id.btnDisclaimerOk).performClick();
        assertEquals(DashboardActivity.class.getName(), screenOf(nextActivity()));
        // Registration finishes asynchronously, so the stored device id is read only once it is no
        // longer empty.
        waitFor(() -> !preferences.getDeviceId(context).isEmpty());
        String deviceId = preferences.getDeviceId(context);
        // BookStoreServer.device stores the whole POST body under the id it returns, so these
        // fields are what the app sent.
        assertEquals("Android", server.devices().get(deviceId).getString("OSName"));
        assertEquals("1.8.3.1", server.devices().get(deviceId).getString("AppVersion"));

        show(LauncherActivity.class, launch());
        // The latest dialog is still the first one, which shows that the second launch opened no
        // disclaimer.
        assertSame(disclaimer, ShadowDialog.getLatestDialog());
        assertEquals(DashboardActivity.class.getName(), screenOf(nextActivity()));
        assertEquals(2, preferences.getDialogCount(context));
        // The second registration sends the stored ID. BookStoreServer.device keeps an id it
        // already knows, so the one entry is updated in place and the map size stays 1.
        waitFor(() -> server.devices().get(deviceId).getString("DeviceTimezone") != null);
        assertEquals(1, server.devices().size());
    }

    @Test
    public void offlineTheAppOpensMyBooksAndAFailedRegistrationDoesNotStopIt() throws Exception {
        preferences.setFirstRun(context, false);
        server.stop();
        // With no active network and the server stopped, the app sees no connection and
        // registration cannot succeed.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        show(LauncherActivity.class, launch());
        assertEquals(MyBooksActivity.class.getName(), screenOf(nextActivity()));
        // The device id stays empty because registration failed, yet the launcher still opens
        // MyBooks.
        assertEquals("", preferences.getDeviceId(context));
    }

    @Test
    public void theLastBookIsPreparedAtStartAndTheAppMovesOn() throws Exception {
        PurchasedBookObject book = downloadFreeBook(102);
        preferences.setCurrentBookId(context, 102);
        show(LauncherActivity.class, launch());
        assertEquals(DashboardActivity.class.getName(), screenOf(nextActivity()));
        assertEquals(102, MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId());
        assertEquals(book.getChapterList().get(0).getLocalUrl(), MediaPlaybackServiceManager.getInstance().getChapterObject().getLocalUrl());
        // The book and its first chapter are loaded into the service, but playback is not started.
        assertFalse(MediaPlaybackServiceManager.getInstance().getService().isPlaying());
    }

    @Test
    public void theDatabaseRepairWritesChapterOrdersAndRetriesAfterAnError() throws Exception {
        PurchasedBookObject book = downloadFreeBook(101);
        for (ChapterObject chapter : book.getChapterList()) {
            // Every chapter's version and order are set to 0, so the test can later see whether
            // the repair wrote the server's orders.
            ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context, chapter.getServerId(), 0, 0);
        }
        preferences.setDB4FirstRun(context, true);
        server.stop();
        show(LauncherActivity.class, launch());
        DBUpdateActivity repair = show(DBUpdateActivity.class, nextActivity());
        View retry = repair.findViewById(R.id.btnRetry);
        // With the server stopped, the repair fails and shows Retry; the flag stays set so that
        // the repair runs again.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(repair.getString(R.string.update_connection_fail), ((TextView) repair.findViewById(R.id.txtMsg)).getText().toString());
        assertTrue(preferences.isDB4FirstRun(context));

        serverUp();
        // The server's book stays at version 1 while its chapters have versions 1, 1, 1 and 0.
        JSONObject served = ReflectionHelpers.<Map<Long, JSONObject>>getField(server, "books").get(101L);
        // getField returns the server's live books map, so these edits change what it serves next.
        // BookStoreServer.version adds fileVersion - 1 for each chapter, so 2 + 0 + 0 + 0 - 1 = 1,
        // and the served book version does not change while the last chapter's version drops.
        JSONArray chapters = served.put("version", 2).getJSONArray("chapters");
        chapters.getJSONObject(chapters.length() - 1).put("fileVersion", 0);
        // Now that the server is up, Retry succeeds and control goes back to the launcher with the
        // flag cleared.
        retry.performClick();
        assertEquals(LauncherActivity.class.getName(), screenOf(nextActivity()));
        assertFalse(preferences.isDB4FirstRun(context));
        int order = 1;
        // The chapters are checked in the order returned, and their stored orders must run 1, 2, 3
        // and so on.
        for (ChapterObject chapter : ChaptersDataManager.getInstance().getChaptersByBook(context, 101)) {
            assertEquals(order++, chapter.getOrder());
        }
        assertEquals(0, PurchasedBooksDataManager.getInstance().getVersionForBook(context, 101));
    }

    @Test
    public void notificationTapsOpenTheirScreens() throws Exception {
        preferences.setFirstRun(context, false);
        // Notification type 1 opens MyBooks.
        show(LauncherActivity.class, launch().putExtra("notificationType", 1));
        assertEquals(MyBooksActivity.class.getName(), screenOf(nextActivity()));

        PurchasedBookObject book = new PurchasedBookObject();
        // Type 2 carries a serialized book. The player intent must have fromNotification set to
        // true and still carry a book.
        show(LauncherActivity.class, launch().putExtra("notificationType", 2).putExtra("book", book));
        Intent player = nextActivity();
        assertEquals(PlayerActivity.class.getName(), screenOf(player));
        assertTrue(player.getBooleanExtra("fromNotification", false));
        assertNotEquals(null, player.getSerializableExtra("book"));

        Intent bookScreen = bookScreen(105);
        assertEquals(BookActivity.class.getName(), screenOf(bookScreen));
        assertEquals("Twenty Thousand Leagues Under the Sea", show(BookActivity.class, bookScreen).getTitle());

        show(LauncherActivity.class, launch().putExtra("notificationType", 3));
        // The type 3 path shows its error as a toast that may come late, so the test waits for
        // that toast before checking that it falls back to the dashboard.
        waitFor(() -> context.getString(R.string.dashboard_activity_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DashboardActivity.class.getName(), screenOf(nextActivity()));
    }
}
