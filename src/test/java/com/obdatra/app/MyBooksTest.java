/*
 * Drives the My Books screen end to end: it stores books through the shared test base, opens the
 * list, and checks rows, row buttons, dialogs and the activities they start. The `screen` field
 * holds the activity that is showing. `myBooks` or a direct `show` must set it before `row` or
 * `confirm` can be used. Books are stored oldest to newest, so the list shows the most recently
 * stored book at position 0.
 */
package com.obdatra.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.ChaptersDataManager;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;
import com.obdatra.app.UI.Player.PlayerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyBooksTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PurchasedBooksDataManager books = PurchasedBooksDataManager.getInstance();
    /**
     * The activity under test. Each call to `myBooks` replaces it, so later `row` lookups go to
     * the newest screen.
     */
    private MyBooksActivity screen;

    /**
     * `fromDashboard` becomes the `isFromDashBoard` extra, which decides where pressing back leads
     * in the last test.
     */
    private MyBooksActivity myBooks(boolean fromDashboard) throws Exception {
        screen = show(MyBooksActivity.class, new Intent(context, MyBooksActivity.class).putExtra("isFromDashBoard", fromDashboard));
        return screen;
    }

    /**
     * Rows appear only after the adapter is attached and laid out, so this polls until the list
     * has more than `position` children; `row(1)` waits for at least two.
     */
    private View row(int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerMyBooks);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Accepts the most recent `AlertDialog` by clicking its positive button, then lets queued work
     * run so the effect is visible when the call returns.
     */
    private void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theListShowsTheStoredBooksNewestFirstOrTheEmptyTexts() throws Exception {
        myBooks(true);
        // With nothing stored, the adapter is still attached but empty, and the list view itself
        // is hidden.
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recyclerMyBooks)).getAdapter() != null);
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerMyBooks)).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerMyBooks).getVisibility());

        // 101 is stored first and 106 second, so 106 ("Beyond the Salt Road") is row 0 and 101 is
        // row 1.
        downloadFreeBook(101);
        downloadFreeBook(106);
        // A fresh screen is opened because the first one was built while the store was still
        // empty.
        myBooks(true);
        assertEquals("Beyond the Salt Road", text(row(0), R.id.txtMyBooksBookName));
        assertEquals("By Daniel Okafor", text(row(0), R.id.txtMyBooksAuthorName));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imgMyBook).getVisibility());
        assertEquals("Pride and Prejudice", text(row(1), R.id.txtMyBooksBookName));

        // Clicking row 1 should open the owned-book screen with book 101, passed as the
        // serializable `Object` extra.
        row(1).findViewById(R.id.cardMyBooks).performClick();
        Intent owned = nextActivity();
        assertEquals(PurchasedBooksActivity.class.getName(), owned.getComponent().getClassName());
        assertEquals(101, ((PurchasedBookObject) owned.getSerializableExtra("Object")).getServerId());
    }

    @Test
    public void eachResumeFlagsUpdatesAndStoresTheShopLinkAndIcon() throws Exception {
        downloadFreeBook(104);
        downloadFreeBook(101);
        // Lowering book 104's stored version to 1 makes the resume check flag it as having an
        // update.
        books.updateBookVersion(context, 104, 1);
        // Clearing the shop fields for 101 makes the resume step fetch the link and icon again and
        // store them.
        books.updateAffiliatedDetails(context, 101L, "", "", "", "");
        myBooks(true);
        waitFor(() -> books.getBookWithChaptersById(context, 104).isUpdated());
        waitFor(() -> books.getBookWithChaptersById(context, 101).hasValidAffiliatedDetails());
        // The icon must be saved on disk inside a folder named `Affiliated`.
        PurchasedBookObject shop = books.getBookWithChaptersById(context, 101);
        assertEquals("http://shop.example/books/101", shop.getAffiliatedLink());
        assertTrue(new File(shop.getAffiliatedIconLocalUrl()).getParent().endsWith("Affiliated"));
        // Book 101 was stored last, so it is row 0, and its shop button shows once valid details
        // are present.
        waitFor(() -> row(0).findViewById(R.id.circleImgShop).getVisibility() == View.VISIBLE);

        // No activity can handle the link yet, so the click shows the "no application" toast
        // instead of starting anything.
        row(0).findViewById(R.id.circleImgShop).performClick();
        assertEquals(screen.getString(R.string.handle_no_application), ShadowToast.getTextOfLatestToast());
        // Registers a fake browser for exactly this `ACTION_VIEW` intent, so the second click can
        // resolve and start it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/books/101")), browser);
        row(0).findViewById(R.id.circleImgShop).performClick();
        assertEquals("http://shop.example/books/101", nextActivity().getDataString());
    }

    @Test
    public void rowActionsUpdateDeleteAndPlayTheirBook() throws Exception {
        downloadFreeBook(104);
        // Setting chapter 1011's version to 0 marks it stale, so the update downloads that file
        // again.
        ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context, 1011, 0, 1);
        books.updateBookVersion(context, 104, 1);
        myBooks(true);
        waitFor(() -> books.getBookWithChaptersById(context, 104).isUpdated());
        long before = new File(context.getFilesDir(), "Books/104/1011.mp3").lastModified();
        // File modification times can be as coarse as one second, so this pause makes sure a
        // rewritten file gets a later timestamp than `before`.
        Thread.sleep(1000);
        row(0).findViewById(R.id.circleImgUpdate).performClick();
        waitFor(() -> screen.getString(R.string.purchased_activity_book_update).equals(ShadowToast.getTextOfLatestToast()));
        // After the update the stored version goes from 1 to 2 and the update flag clears.
        assertEquals(2, books.getVersionForBook(context, 104));
        assertFalse(books.getBookWithChaptersById(context, 104).isUpdated());
        assertTrue(new File(context.getFilesDir(), "Books/104/1011.mp3").lastModified() > before);

        // The play button opens the player with `reset` set, so the player starts this book.
        row(0).findViewById(R.id.circleImgPlay).performClick();
        Intent player = nextActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("reset", false));

        // While 104 is the service's current book, deleting it is refused with a toast.
        MediaPlaybackServiceManager.getInstance().setCurrentBook(context, books.getBookWithChaptersById(context, 104));
        row(0).findViewById(R.id.circleImgDelete).performClick();
        assertEquals(screen.getString(R.string.purchased_book_cant_delete), ShadowToast.getTextOfLatestToast());
        // Replacing the current book with an empty object releases 104, so the second delete goes
        // ahead once confirmed.
        MediaPlaybackServiceManager.getInstance().setCurrentBook(context, new PurchasedBookObject());
        row(0).findViewById(R.id.circleImgDelete).performClick();
        confirm();
        assertEquals(screen.getString(R.string.MyBooks_remove_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getFilesDir(), "Books/104").exists());
        // A deleted book stays in the list, and its row now offers a download.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.circleImgDownload).getVisibility());
    }

    @Test
    public void aRowDownloadShowsItsProgressAndTheCoverLandsOnItsOwnRow() throws Exception {
        downloadFreeBook(101);
        downloadFreeBook(105);
        myBooks(true);
        // Row 1 is book 101, which is removed here so it can be downloaded again below.
        row(1).findViewById(R.id.circleImgDelete).performClick();
        confirm();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the download stops at once with the "unable" toast; the saved
        // network info is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(1).findViewById(R.id.circleImgDownload).performClick();
        assertEquals(screen.getString(R.string.download_unable), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The shared "downloading" flag blocks a second download and shows the progress toast.
        SharedPreferenceManager.getInstance().setDownloading(context, true);
        row(1).findViewById(R.id.circleImgDownload).performClick();
        assertEquals(screen.getString(R.string.purchased_activity_download_progress), ShadowToast.getTextOfLatestToast());
        SharedPreferenceManager.getInstance().setDownloading(context, false);

        // Book 105's cover path is recorded so the test can check that downloading 101 does not
        // overwrite it.
        String firstCover = books.getBookWithChaptersById(context, 105).getLocalImageUrl();
        new File(context.getFilesDir(), "Books/101").mkdirs();
        // This job holds the serial `AsyncTask` executor until `countDown`, so tasks queued after
        // it wait. That keeps row 1 in its in-progress state long enough to check the progress bar
        // and text.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        row(1).findViewById(R.id.circleImgDownload).performClick();
        waitFor(() -> screen.getString(R.string.download_start).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> row(1).findViewById(R.id.progressDownload).getVisibility() == View.VISIBLE);
        assertTrue(text(row(1), R.id.txtMyBooksDownloadProgress).startsWith(screen.getString(R.string.download_init)));
        // Releasing the latch lets the queued download run to its end.
        busy.countDown();
        waitFor(() -> screen.getString(R.string.purchased_activity_book_download).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> books.getBookWithChaptersById(context, 101).getLocalImageUrl().endsWith("Books/101/101.png"));
        // The new cover must be written to `Books/101/101.png`, and row 0's book 105 must keep its
        // own cover.
        assertEquals(firstCover, books.getBookWithChaptersById(context, 105).getLocalImageUrl());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.circleImgPlay).getVisibility());
    }

    @Test
    public void theSharePromptAndUpLeadWhereTheyShould() throws Exception {
        // `isFromPurchase` makes the screen open a share dialog; with `isFromDashBoard` false,
        // back goes to the dashboard.
        screen = show(MyBooksActivity.class, new Intent(context, MyBooksActivity.class)
                .putExtra("isFromPurchase", true).putExtra("isFromDashBoard", false));
        // No app can take the share intent, so the click shows the "no application" toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShare).performClick();
        assertEquals(screen.getString(R.string.handle_no_application), ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertEquals(DashboardActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Opened from the dashboard, back only finishes the screen. `idle` runs any posted work
        // before the check that no activity was started.
        myBooks(true).onBackPressed();
        assertTrue(screen.isFinishing());
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
