/*
 * Drives the book detail screens under Robolectric against the test book server, checking the
 * not-purchased screen (display, sample streaming, getting the free book) and the owned screen
 * (refresh, removal, download, cancel, repeated failure). The tests share no fields. They meet
 * only through the app's singletons (the purchased-book and chapter data managers and the
 * shared-preference manager), the files directory and the server. Tests of the owned screen first
 * store a book with downloadFreeBook and pass that object to the screen under the "Object" extra.
 * Background work is awaited by polling with waitFor, and the main looper is idled where a click
 * posts work to it.
 */
package com.obdatra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.ChaptersDataManager;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookScreensTest extends AppTest {
    /**
     * The Robolectric application, used for system services, the files directory and as the
     * context passed to the data managers.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Assumes the view with this id is a TextView; a missing view gives a NullPointerException and
     * any other view type gives a ClassCastException.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns every notification posted so far through the shadowed notification manager, so the
     * download test can wait for the first one to appear.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theBookScreenShowsTheBookAndAStoredBookOpensTheOwnedScreen() throws Exception {
        // The intent carries a BookObject under "bookObject", which is read back and modified
        // further down.
        Intent intent = bookScreen(104);
        BookActivity screen = show(BookActivity.class, intent);
        assertEquals("The Lighthouse Keeper", text(screen, R.id.txtBooksBookTitle));
        assertTrue(text(screen, R.id.txtBooksAuthorName).contains("Maria Lind"));
        assertTrue(text(screen, R.id.txtBooksNarrator).contains("Tom Ashby"));
        assertTrue(text(screen, R.id.txtBooksISBN).contains("978-0-00-003848-4"));
        assertTrue(text(screen, R.id.txtNotPurchasedDescription).startsWith("A keeper on a lonely island"));

        // The serialized BookObject is taken from the same intent and changed, so that the screen
        // sees a zero duration ("00:00") and an empty preview link; the screen must then show the
        // not-available text and hide the sample card.
        BookObject noLength = (BookObject) intent.getSerializableExtra("bookObject");
        noLength.setDuration("00:00");
        noLength.setPreviewLink("");
        // new Intent(intent) copies the extras, and putExtra then replaces only the book.
        screen = show(BookActivity.class, new Intent(intent).putExtra("bookObject", noLength));
        assertTrue(text(screen, R.id.txtBooksDuration).contains(screen.getString(R.string.book_details_not_available)));
        assertEquals(View.GONE, screen.findViewById(R.id.cardBookDetailsPlaySample).getVisibility());

        // Once book 101 is stored, opening its not-purchased screen must hand over to the owned
        // screen, passing the stored PurchasedBookObject under "Object".
        downloadFreeBook(101);
        show(BookActivity.class, bookScreen(101));
        Intent owned = nextActivity();
        assertEquals(PurchasedBooksActivity.class.getName(), owned.getComponent().getClassName());
        assertEquals(101, ((PurchasedBookObject) owned.getSerializableExtra("Object")).getServerId());
    }

    @Test
    public void theSampleStreamsPausesAndResumes() throws Exception {
        BookActivity screen = show(BookActivity.class, bookScreen(106));
        View card = screen.findViewById(R.id.cardBookDetailsPlaySample);
        // The first tap starts streaming the preview; preparation is asynchronous, so the test
        // waits until the player exists and reports playing.
        card.performClick();
        waitFor(() -> {
            // Reads the activity's private "mediaPlayer" field by reflection, so the field name
            // here must match the activity's.
            MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
            return player != null && player.isPlaying();
        });
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        // The shadow's data source keeps the URL in a private "dataSource" field; this checks that
        // the preview is built from the book id 106.
        assertEquals("http://service.example/ObdaTra/preview/106.mp3", ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource"));
        // Later taps on the same card toggle pause and resume on the same player instance rather
        // than creating a new one.
        card.performClick();
        assertFalse(player.isPlaying());
        card.performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void gettingTheFreeBookNeedsTheNetworkAndAFailedPurchaseStoresNothing() throws Exception {
        BookActivity screen = show(BookActivity.class, bookScreen(104));
        View buy = screen.findViewById(R.id.btnBookDetailsPrice);
        // The current network is saved so it can be restored after the offline check.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the screen show the connect-to-internet toast instead of
        // sending a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        buy.performClick();
        assertEquals(screen.getString(R.string.book_activity_connect_internet), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // With the server stopped, the purchase request fails: the button is disabled while the
        // request runs, enabled again when it ends, and no book row is stored.
        server.stop();
        buy.performClick();
        assertFalse(buy.isEnabled());
        waitFor(buy::isEnabled);
        assertFalse(PurchasedBooksDataManager.getInstance().checkIfBookExists(context, 104));
    }

    @Test
    public void theFreeBookIsDownloadedWithItsKeyCoverAndChapters() throws Exception {
        PurchasedBookObject book = downloadFreeBook(104);
        // purchases() is keyed by Long book id, so 104L is needed; exactly one purchase must be
        // recorded for the download.
        assertEquals(1, (int) server.purchases().get(104L));
        assertEquals("obdatra-key-0104", book.getDecryptionKey());
        assertEquals(4, book.getChapterList().size());
        for (ChapterObject chapter : book.getChapterList()) {
            assertTrue(chapter.isDownloaded());
            // Each chapter file must exist and be non-empty, since File.length() returns 0 for a
            // missing file.
            assertTrue(new File(chapter.getLocalUrl()).length() > 0);
        }
        // The cover is stored as Books/<id>/<id>.png under the app's files directory.
        assertTrue(new File(context.getFilesDir(), "Books/104/104.png").exists());
    }

    @Test
    public void theOwnedScreenRefreshesTheBookAndDownloadsCancelsAndRemovesIt() throws Exception {
        PurchasedBookObject book = downloadFreeBook(103);
        // A stale title is written to the database first, so that the refresh the owned screen
        // performs from the server can be seen both on screen and in the stored row.
        book.setBookName("Old title");
        PurchasedBooksDataManager.getInstance().updateBookDetails(context, book);
        PurchasedBooksActivity screen = show(PurchasedBooksActivity.class, new Intent(context, PurchasedBooksActivity.class).putExtra("Object", book));
        waitFor(() -> "The Hound of the Baskervilles".equals(text(screen, R.id.txtBooksBookTitle)));
        assertEquals("The Hound of the Baskervilles", PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 103).getBookName());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBookDetailsPlay).getVisibility());

        // Removing asks for confirmation; the positive button deletes the book's folder and
        // chapter rows, and idle() lets that work finish before the checks.
        screen.findViewById(R.id.btnBookDetailsRemove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(context.getFilesDir(), "Books/103").exists());
        assertEquals(0, ChaptersDataManager.getInstance().getChaptersByBook(context, 103).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBookDetailsDownload).getVisibility());

        // The chapters wait behind other background work, so the tap lands before they arrive.
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute(Runnable) uses AsyncTask's default serial executor, so this task holds
        // it until the latch opens and later AsyncTask work queues behind it.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        screen.findViewById(R.id.btnBookDetailsDownload).performClick();
        // The download's first notification must carry the download_init text before the cancel is
        // sent.
        waitFor(() -> !notifications().isEmpty());
        assertEquals(context.getString(R.string.download_init), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Cancel is sent while the chapter fetch is still blocked; releasing the latch afterwards
        // lets the download see the cancel and end with the failure toast.
        tapCancel();
        busy.countDown();
        waitFor(() -> screen.getString(R.string.purchasedBook_download_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The downloading flag must be cleared after a cancel, or the next tap could not start a
        // new download.
        assertFalse(SharedPreferenceManager.getInstance().isDownloading(context));

        // A second, unhindered download must finish with the success toast, show the play button
        // and mark the stored book downloaded.
        screen.findViewById(R.id.btnBookDetailsDownload).performClick();
        waitFor(() -> screen.getString(R.string.purchased_activity_book_download).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBookDetailsPlay).getVisibility());
        assertTrue(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 103).isDownloaded());
    }

    /** Taps the download notification's Cancel button, as the notification shade would. */
    private void tapCancel() throws Exception {
        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists, so
        // send() throws and the test fails unless the download has registered this cancel action
        // with request code 0.
        android.app.PendingIntent.getBroadcast(context, 0, new Intent("com.obdatra.pro1.DOWNLOAD_CANCEL"),
                android.app.PendingIntent.FLAG_NO_CREATE).send();
        // The broadcast is delivered on the main looper, so it is idled for the receiver to run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadThatKeepsFailingEndsWithTheFailureToast() throws Exception {
        // Downloading and then removing the book leaves its row stored but its files gone, so the
        // owned screen offers Download again.
        PurchasedBookObject book = downloadFreeBook(102);
        PurchasedBooksActivity screen = show(PurchasedBooksActivity.class, new Intent(context, PurchasedBooksActivity.class).putExtra("Object", book));
        screen.findViewById(R.id.btnBookDetailsRemove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.findViewById(R.id.btnBookDetailsDownload).performClick();
        // Polls until the download service has been started, advancing the main looper by 20 ms
        // and sleeping the same real time so background threads can progress.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The server stops only after the service has started, so the download fails during its
        // run and ends with the failure toast, the book still not downloaded and the Download
        // button visible.
        server.stop();
        waitFor(() -> screen.getString(R.string.purchasedBook_download_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 102).isDownloaded());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBookDetailsDownload).getVisibility());
    }
}
