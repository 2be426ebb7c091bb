/*
 * Runs a database update step and then moves on to LauncherActivity. For books marked not updated,
 * every chapter gets version 0 and an order renumbered from 1, locally. The ids of books marked
 * updated are sent in one GET request. The response decides, per book, whether to renumber locally
 * or take chapter orders from the server. Success, or having no updated books, clears the DB4
 * first-run flag and finishes; a failure shows a message and a retry button.
 */
package com.obdatra.app.UI.Splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.ChaptersDataManager;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.calbetra.logger.Business.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUpdateActivity extends AppCompatActivity {
    private Context context;
    private ProgressBar progressBar;
    private TextView txtMessage;
    private Button btnRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.db_update_activity);
        // Stored for use inside the Volley listeners and the retry handler.
        context = this;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtMessage = (TextView) findViewById(R.id.txtMsg);
        btnRetry = (Button) findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reads the updated books from the database again and repeats only the
                // server request; the local reset of non-updated books is not run again.
                btnRetry.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                txtMessage.setText(context.getString(R.string.update_message));
                makeRequestForVersionsOfDownloadedBooks(
                        PurchasedBooksDataManager
                                .getInstance()
                                .getAllUpdatedBookIDs(context));
            }
        });

        //for books that were not updated, reset the version and order of each chapter

        ArrayList<PurchasedBookObject> purchasedBooksList = PurchasedBooksDataManager
                .getInstance()
                .getAllNonUpdatedBookIDs(context);

        // Example: a book with chapters A, B and C gets orders 1, 2 and 3 with version 0 each,
        // following the list order from the database.
        if(purchasedBooksList.size() >0){
            PurchasedBookObject object;
            ChapterObject chapterObject;
            for(PurchasedBookObject purchasedBookObject:purchasedBooksList ){
                object = purchasedBookObject;
                for(int i=0;i<object.getChapterList().size();i++) {
                    chapterObject = object.getChapterList().get(i);
                    ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context,chapterObject.getServerId(),0,(i+1));
                }
            }
        }

        purchasedBooksList = PurchasedBooksDataManager
                .getInstance()
                .getAllUpdatedBookIDs(context);

        // With nothing to query, the request is skipped and the step completes at once.
        if (purchasedBooksList.size() > 0) {
            makeRequestForVersionsOfDownloadedBooks(purchasedBooksList);
        } else {
            exitSuccessful();
        }
    }

    /**
     * Reached only on success or when no book needs checking, so a failed request leaves the flag
     * as it was. finish() removes this activity so Back does not return to it.
     */
    private void exitSuccessful() {
        SharedPreferenceManager.getInstance().setDB4FirstRun(context, false);
        startActivity(new Intent(context, LauncherActivity.class));
        finish();
    }


    public void makeRequestForVersionsOfDownloadedBooks(final ArrayList<PurchasedBookObject> purchasedBooksList) {
        Response.Listener<JSONArray> responseHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks", "Success of makeRequestForVersionsOfDownloadedBooks");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject returns null for entries that are not objects, and those
                    // entries are skipped.
                    JSONObject jsonBookVersion = jsonArray.optJSONObject(i);

                    if (jsonBookVersion != null) {
                        // optLong and optInt return 0 when a key is missing.
                        Long serverId = jsonBookVersion.optLong("bookId");
                        Integer version = jsonBookVersion.optInt("bookVersion");

                        // When the versions differ, the book is reset from its locally stored
                        // chapter list, and the chapter data in the response is not used.
                        if (PurchasedBooksDataManager.getInstance().getVersionForBook(context, serverId) != version) {
                            //book version differs: reset the version and order of every chapter of the book

                            PurchasedBookObject bookObject = PurchasedBooksDataManager
                                    .getInstance()
                                    .getBookWithChaptersById(context, serverId);
                            for (int j = 0; j < bookObject.getChapterList().size(); j++) {
                                ChapterObject chapterObject = bookObject.getChapterList().get(j);
                                ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context,chapterObject.getServerId(),0,(j+1));
                            }
                        } else {
                            //update the order of each chapter from the server;
                            //if any chapter has a non-zero version, lower the stored book version by 1

                            boolean chapterUpdateFlag = false;
                            JSONArray chapterJsonArray = jsonBookVersion.optJSONArray("chapterList");
                            // A book whose version matches but which has no chapterList array is
                            // left unchanged.
                            if (chapterJsonArray != null) {
                                for (int j = 0; j < chapterJsonArray.length(); j++) {
                                    JSONObject chapterJSON = chapterJsonArray.optJSONObject(j);
                                    Long chapterServerId = chapterJSON.optLong("chapterId");
                                    Integer chapterOrder = chapterJSON.optInt("chapterOrder");
                                    Integer chapterVersion = chapterJSON.optInt("chapterVersion");

                                    // Any chapter with a non-zero version sets the flag, and a
                                    // later one does not clear it. Versions [3, 0] and [0, 2]
                                    // both give true.
                                    if (chapterVersion != 0) {
                                        chapterUpdateFlag = true;
                                    }

                                    // Every chapter from the server is stored with version 0 and
                                    // the server's order, whatever chapterVersion it carried.
                                    ChaptersDataManager.getInstance().updateChapterVersionAndOrderByServerId(context,chapterServerId,0,chapterOrder);

                                }
                                //lower the stored book version by 1
                                if (chapterUpdateFlag) {
                                    // The stored version is read again rather than reusing the
                                    // value compared above. For a stored version of 5, this writes
                                    // 4.
                                    PurchasedBooksDataManager.getInstance().updateBookVersion(context, serverId, (PurchasedBooksDataManager.getInstance().getVersionForBook(context, serverId) - 1));
                                }
                            }
                        }
                    }

                }
                // Runs after the whole array is processed, including an empty one, so any
                // successful response ends the step.
                exitSuccessful();
            }
        };
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (volleyError.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks",
                            "error Response" + volleyError.getMessage(), volleyError.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks",
                            "error Response" + volleyError.getMessage(), volleyError.getStackTrace());
                }

                // On failure the spinner is hidden and retry is shown; exitSuccessful is not
                // called, so the activity stays.
                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.VISIBLE);

                // Timeouts and missing connections get the connection message. Every other error
                // gets the server message and is also passed to VolleyErrorHandler.
                if ((volleyError instanceof TimeoutError) || (volleyError instanceof NoConnectionError)) {
                    txtMessage.setText(context.getString(R.string.update_connection_fail));
                } else {
                    txtMessage.setText(context.getString(R.string.update_server_fail));
                    VolleyErrorHandler.getVolleyErrorType(volleyError, context);
                }

            }
        };

        // Example: books 12, 7 and 30 build "12,7,30,"; the trailing comma is then cut, and
        // "12,7,30" is appended directly to the endpoint.
        String downloadedBooksIds = "";
        for (PurchasedBookObject purchasedBookObject : purchasedBooksList) {
            downloadedBooksIds = downloadedBooksIds + purchasedBookObject.getServerId() + ",";
        }

        // The guard avoids calling substring on an empty string, where length - 1 would be -1 and
        // throw.
        if (!purchasedBooksList.isEmpty()) {
            downloadedBooksIds = downloadedBooksIds.substring(0, downloadedBooksIds.length() - 1);
        }

        Logger.getInstance().write(Logger.LogLevel.Info, "DBUpdateActivity", "makeRequestForVersionsOfDownloadedBooks",
                "Getting updates or versions of my books");

        // Sent through the unauthorized request path. Either responseHandler or errorHandler
        // handles the outcome.
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET,
                APIConstants.GET_VERSIONS_FOR_BOOKS_AND_CHAPTERS + downloadedBooksIds,
                null, responseHandler, errorHandler);

    }

}
