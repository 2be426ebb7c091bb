/*
 * Drives the dashboard screen under Robolectric: the popular and new book grids, the full paged
 * list with its error and retry states, the category drawer, the language dialog, feedback, issue
 * reports, outbound intents, the rate-prompt counter and back handling. home() opens the activity,
 * waits until its main layout is visible and stores it in the home field. The list, books, title
 * and click helpers all read that field, so each test calls home() first. Failure paths are driven
 * by stopping the test server and restarting it with serverUp, and the mails sent by feedback and
 * issue reports are read from the mail test server.
 */
package com.obdatra.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until home() runs; a second call replaces it with a newly opened screen.
     */
    private DashboardActivity home;

    private DashboardActivity home() throws Exception {
        home = show(DashboardActivity.class, new Intent(context, DashboardActivity.class));
        // The dashboard layout becomes visible only after loading, so the helpers below only see
        // filled lists once this wait returns.
        waitFor(() -> home.findViewById(R.id.relLayDashboard).getVisibility() == View.VISIBLE);
        return home;
    }

    private RecyclerView list(int id) {
        return (RecyclerView) home.findViewById(id);
    }

    private int books(int id) {
        RecyclerView list = list(id);
        // Returns 0 while no adapter is set, so waitFor conditions can poll a list before its
        // first data arrives without a NullPointerException.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private String title() {
        // Fails with a NullPointerException if the toolbar has no title set.
        return ((android.support.v7.widget.Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    /** Clicks the row of a list whose text is the given one. */
    private void clickRow(RecyclerView list, String text) throws Exception {
        // The wait requires more than one item, so a list holding a single item would never be
        // searched.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // Lays the list out by hand at 600 by 1000 pixels so that it binds child rows; only rows
        // that fit in that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is either a TextView itself or holds one with id txtNavDrawerItems; any other
            // row layout causes a ClassCastException.
            TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.txtNavDrawerItems);
            if (label.getText().toString().equals(text)) {
                label.performClick();
                return;
            }
        }
        // No visible row had exactly this text.
        throw new AssertionError("no row " + text);
    }

    /** Scrolls straight to the footer, past the last book, as a fast fling does: that asks for the next page. */
    private void scrollToEnd(RecyclerView list) throws Exception {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Lets the scroll listener run and post its request for the next page.
        idle();
    }

    @Test
    public void homeFillsBothGridsTheDrawerAndThePlayerLink() throws Exception {
        home();
        // Both grids show 4 books, and the popular grid offers its More button.
        assertEquals(4, books(R.id.recyclerExtPopularBooks));
        assertEquals(4, books(R.id.recyclerExtNewBooks));
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgDashboardPopularMore).getVisibility());
        waitFor(() -> books(R.id.recyclerExtNavCategoryList) == 3);
        // The player link is saved to shared preferences in the background, so the test waits for
        // a non-empty value.
        waitFor(() -> !SharedPreferenceManager.getInstance().getPlayerLink(context).isEmpty());
        assertEquals("http://shop.example/audiobooks", SharedPreferenceManager.getInstance().getPlayerLink(context));

        // Tapping a cell's image opens the not-purchased book screen with that book's BookObject
        // under "bookObject".
        list(R.id.recyclerExtPopularBooks).getChildAt(0).findViewById(R.id.nImgBookCell).performClick();
        Intent book = nextActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("The Hound of the Baskervilles", ((BookObject) book.getSerializableExtra("bookObject")).getBookName());
    }

    @Test
    public void theFullListLoadsPagesRetriesAFailedPageAndEnds() throws Exception {
        home();
        click(R.id.imgDashboardPopularMore);
        assertEquals(home.getString(R.string.dashboard_activity_popular_books), title());
        RecyclerView all = list(R.id.recyclerExtDashboardBooksList);
        // After the initial load the full list holds 11 entries.
        waitFor(() -> books(R.id.recyclerExtDashboardBooksList) == 11);
        // With the server down, reaching the footer makes the next-page request fail, and the
        // footer shows its error layout.
        server.stop();
        scrollToEnd(all);
        waitFor(() -> all.findViewById(R.id.lytError) != null && all.findViewById(R.id.lytError).getVisibility() == View.VISIBLE);
        // The retry button reloads the failed page once the server is back; the count rises from
        // 11 to 13.
        serverUp();
        all.findViewById(R.id.btnError).performClick();
        waitFor(() -> books(R.id.recyclerExtDashboardBooksList) == 13);
        // Scrolling to the end again shows the no-data text, since there is no further page.
        scrollToEnd(all);
        assertEquals(View.VISIBLE, all.findViewById(R.id.txtPendingNoData).getVisibility());

        // Back leaves the full list and restores the grids and the dashboard title.
        home.onBackPressed();
        assertEquals(View.VISIBLE, home.findViewById(R.id.scrollDashboardPopular).getVisibility());
        assertEquals(home.getString(R.string.dashboard_title), title());
    }

    @Test
    public void aFailedFirstPageShowsTheErrorViewAndTheListsReloadWhenTheNetworkReturns() throws Exception {
        home();
        // The server is stopped before the list opens, so its very first page fails.
        server.stop();
        click(R.id.imgDashboardNewMore);
        RecyclerView all = list(R.id.recyclerExtDashboardBooksList);
        // Waits until the screen has registered a receiver for connectivity changes, which is what
        // later triggers the reload.
        waitFor(() -> {
            for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) return true;
            }
            return false;
        });
        ViewGroup parent = (ViewGroup) all.getParent();
        int shown = 0;
        ViewGroup overlay = null;
        // Counts the visible siblings of the list; exactly one, the error overlay, must be visible
        // and the list itself hidden.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown++;
                overlay = (ViewGroup) parent.getChildAt(i);
            }
        }
        assertEquals(View.GONE, all.getVisibility());
        assertEquals(1, shown);
        // The overlay's first two children are its title and description texts, in that order.
        assertEquals(home.getString(R.string.list_error_books), ((TextView) overlay.getChildAt(0)).getText().toString());
        assertEquals(home.getString(R.string.list_error_desc), ((TextView) overlay.getChildAt(1)).getText().toString());
        serverUp();
        // The broadcast reaches the registered receiver, which reloads the list to 11 entries now
        // that the server is up.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> books(R.id.recyclerExtDashboardBooksList) == 11);
    }

    @Test
    public void aCategoryShowsItsBooksAndTheDrawerTitleReturnsToTheGrids() throws Exception {
        home();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // Picking "Mystery" sets the toolbar title, lists that category's 5 books and stores the
        // category, id 3, on the ApplicationController singleton.
        clickRow(list(R.id.recyclerExtNavCategoryList), "Mystery");
        assertEquals("Mystery", title());
        waitFor(() -> books(R.id.recyclerExtDashboardBooksList) == 5);
        assertEquals(3, com.obdatra.app.Business.ApplicationController.getInstance().getCategoryObject().getId());
        // Tapping the drawer title returns to the dashboard title and hides the category layout.
        click(R.id.txtNavDrawerTitle);
        assertEquals(home.getString(R.string.dashboard_title), title());
        assertEquals(View.GONE, home.findViewById(R.id.relLayDashboardCategory).getVisibility());
    }

    @Test
    public void choosingALanguageReloadsTheGridsWithIt() throws Exception {
        home();
        click(R.id.linLayNavLanguage);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView languages = (RecyclerView) dialog.findViewById(R.id.recyclerExtLanguageList);
        // The language dialog loads 4 languages in the background before a row can be picked.
        waitFor(() -> languages.getAdapter().getItemCount() == 4);
        // Picking Spanish closes the dialog, shows the name in the drawer and reloads the grids;
        // the popular grid then holds 3 books and hides its More button.
        clickRow(languages, "Spanish");
        assertFalse(dialog.isShowing());
        assertEquals("Spanish", ((TextView) home.findViewById(R.id.txtNavDrawerLanguageName)).getText().toString());
        waitFor(() -> books(R.id.recyclerExtPopularBooks) == 3);
        assertEquals(View.GONE, home.findViewById(R.id.imgDashboardPopularMore).getVisibility());
    }

    @Test
    public void feedbackChecksItsFieldsThenPostsAndMailsIt() throws Exception {
        home();
        click(R.id.linLayFeedback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = (EditText) dialog.findViewById(R.id.etxtFeedbackName);
        EditText text = (EditText) dialog.findViewById(R.id.etxtFeedbackDescription);
        // An empty submit sets errors on both fields and sends nothing.
        dialog.findViewById(R.id.btnFeedbackSubmit).performClick();
        assertEquals(home.getString(R.string.reg_enter_email_id), email.getError().toString());
        assertEquals(home.getString(R.string.enter_feedback), text.getError().toString());
        // "reader@" fails the e-mail check, so the field shows the valid-email error instead of
        // the empty-field error.
        email.setText("reader@");
        text.setText("More German books, please");
        dialog.findViewById(R.id.btnFeedbackSubmit).performClick();
        assertEquals(home.getString(R.string.reg_valid_email_id), email.getError().toString());

        // With the server down, the submit ends by hiding the progress view and leaves the dialog
        // open.
        server.stop();
        email.setText("reader@mail.example");
        dialog.findViewById(R.id.btnFeedbackSubmit).performClick();
        waitFor(() -> dialog.findViewById(R.id.progressFeedback).getVisibility() == View.GONE);
        assertTrue(dialog.isShowing());

        // A successful submit closes the dialog, shows the sent toast and posts the description to
        // the server.
        serverUp();
        dialog.findViewById(R.id.btnFeedbackSubmit).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(home.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("More German books, please", server.feedback().get(0).getString("Description"));
        // The test waits for two received mails and expects the feedback text in the second one.
        waitFor(() -> mail.getReceivedMessages().length == 2);
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[1]).contains("More German books, please"));
    }

    @Test
    public void reportIssueMailsTheLog() throws Exception {
        home();
        click(R.id.linLayIssueReport);
        // The success toast text is compared as a literal string, and the first mail must contain
        // a part named log.txt.
        waitFor(() -> "Issue reported Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]).contains("log.txt"));
    }

    @Test
    public void shareRateSummariesAndMyBooksSendTheirIntents() throws Exception {
        home();
        // No activity resolves the rate intent yet, so the screen shows the no-application toast
        // instead of crashing.
        click(R.id.linLayNavRate);
        assertEquals(home.getString(R.string.handle_no_application), ShadowToast.getTextOfLatestToast());
        // A fake store activity is registered for the market intent, so the summaries link can
        // resolve and be started.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=com.booksummaries.app")), store);
        click(R.id.linLaySummariesLink);
        assertEquals("market://details?id=com.booksummaries.app", nextActivity().getDataString());
        // Share goes through a chooser that wraps an ACTION_SEND intent carrying the app link
        // text.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), store);
        click(R.id.linLayNavShare);
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(home.getString(R.string.dashboard_activity_app_link),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // My Books is opened with isFromDashBoard set to true.
        click(R.id.linLayNavDownloaded);
        Intent myBooks = nextActivity();
        assertEquals(MyBooksActivity.class.getName(), myBooks.getComponent().getClassName());
        assertTrue(myBooks.getBooleanExtra("isFromDashBoard", false));
    }

    @Test
    public void theFifthLaunchAsksWhetherTheUserLikesTheApp() throws Exception {
        // After five increments, opening the dashboard shows the like-the-app prompt. Yes leads to
        // the rate dialog, and Remind resets the count to 0.
        for (int i = 0; i < 5; i++) {
            SharedPreferenceManager.getInstance().incrementDialogCount(context);
        }
        home();
        Dialog like = ShadowDialog.getLatestDialog();
        like.findViewById(R.id.btnLikeDialogYes).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.findViewById(R.id.btnThanksDialogRemind) != null);
        rate.findViewById(R.id.btnThanksDialogRemind).performClick();
        assertEquals(0, SharedPreferenceManager.getInstance().getDialogCount(context));

        // After No the count reads 6 rather than being reset as Remind does, and No leads to the
        // feedback dialog.
        for (int i = 0; i < 5; i++) {
            SharedPreferenceManager.getInstance().incrementDialogCount(context);
        }
        home();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLikeDialogNo).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnFeedbackSubmit) != null);
        assertEquals(6, SharedPreferenceManager.getInstance().getDialogCount(context));
    }

    @Test
    public void backClosesTheDrawerThenAsksTwiceBeforeLeaving() throws Exception {
        home();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // While the drawer is open, back only closes it and shows no toast.
        drawer.openDrawer(Gravity.START, false);
        home.onBackPressed();
        assertEquals(0, ShadowToast.shownToastCount());
        drawer.closeDrawer(Gravity.START, false);
        // With the drawer closed, the first back shows the press-again toast without finishing,
        // and the second back finishes the screen.
        home.onBackPressed();
        assertEquals(home.getString(R.string.dashboard_activity_press_backto_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
