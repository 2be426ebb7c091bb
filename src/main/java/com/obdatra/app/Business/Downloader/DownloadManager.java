/*
 * Downloads the audio chapters of one purchased book through a single shared instance, and turns
 * the download service's callbacks into notifications, stored flags and broadcasts.
 * downloadChapters(Context, book) stores the context, the book and a notification click intent.
 * makeRequestForUpdate then compares the book's chapter list with the chapter database, deletes
 * stale rows and files, inserts rows for chapters to fetch, and hands the resulting file list to
 * ServiceManager with this object as the callback. The callbacks read the shared book, context and
 * intent, and those that end a download call resetFields, so the book and counters only mean
 * something between a start and its end. If no chapter needs fetching, the book is finalized at
 * once without starting the service.
 */
package com.obdatra.app.Business.Downloader;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.Notifications.DownloadNotification;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.ChaptersDataManager;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Splash.LauncherActivity;
import com.calbetra.logger.Business.Logger;
import com.seltalor.downloader.Business.DownloadCallback;
import com.seltalor.downloader.Business.ServiceManager;
import com.seltalor.downloader.Model.DownloadObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the DownloadCallback for ServiceManager; its fields hold the state of one book's
 * download at a time.
 */
public class DownloadManager implements DownloadCallback {
    /**
     * Created on first use and kept afterwards; between downloads only its fields are cleared.
     */
    private static DownloadManager downloadManager = null;

    /**
     * Opens LauncherActivity with the download notification type; built in downloadChapters and
     * attached to each notification this class shows.
     */
    private Intent intent;
    /**
     * Null when no download is tracked; callbacks check it before reading the book.
     */
    private PurchasedBookObject purchasedBook = null;
    /**
     * Set only by downloadChapters(Context, ...); later calls and callbacks use this stored
     * context.
     */
    private Context context;
    /**
     * Number of chapters handed to the service, used as the total in notification text such as
     * 2/5.
     */
    private int numberOfItemsForDownload = 0;
    /**
     * -1 means no item has started yet; onProgressUpdate stores the service's item index here.
     */
    private int currentDownloadingIndex = -1;
    private long currentProgress = 0;


    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DownloadManager getInstance() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    private DownloadManager() {

    }

    /**
     * Clears the per-download state so getDownloadingBookId reports -1; context and intent are
     * kept.
     */
    private void resetFields() {
        this.purchasedBook = null;
        this.numberOfItemsForDownload = 0;
        this.currentDownloadingIndex = -1;
        this.currentProgress = 0;
    }

    public PurchasedBookObject getPurchasedBook() {
        return purchasedBook;
    }

    /**
     * Returns -1 while no download is tracked, otherwise the tracked book's server id.
     */
    public long getDownloadingBookId() {
        if (purchasedBook == null) {
            return -1;
        } else {
            return purchasedBook.getServerId();
        }
    }

    public int getNumberOfItemsForDownload() {
        return numberOfItemsForDownload;
    }

    /**
     * Removes any earlier download notification and rebuilds the click intent before any work
     * starts; the item count stays cleared until makeRequestForUpdate recomputes it.
     */
    public void downloadChapters(Context context, PurchasedBookObject purchasedBookObject) {

        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager", "downloadChapters", "Intialize values for download");
        this.context = context;
        this.purchasedBook = purchasedBookObject;
        this.numberOfItemsForDownload = 0;


        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager", "downloadChapters", "Remove Previous download notification");
        DownloadNotification.removeDownloadNotifications(context);

        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager", "downloadChapters", "Configure intent for notification click");
        intent = new Intent(context, LauncherActivity.class);
        intent.putExtra(GeneralConstants.NOTIFICATION_TYPE, GeneralConstants.NOTIFICATION_DOWNLOAD);
        // With both flags, a LauncherActivity already in the task has the activities above it
        // cleared and receives this intent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        downloadChapters();
    }

    private void downloadChapters() {
        // Marks the in-memory book as downloading before any file or database work.
        this.purchasedBook.setDownloadInProgress(true);

        // Only non-public books request a key; the request is asynchronous, so the steps below run
        // without waiting for its answer.
        if (!purchasedBook.isPublic()) {
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "get Decryption key for commercial books");
            getDecryptionKey();
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Create Directory for books");
        // The book directory has to exist before the service writes chapter files into it under
        // getBookPath.
        FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, purchasedBook.getServerId()));
        makeRequestForUpdate();

    }

    /**
     * Sends an authorized GET to GET_ENCRYPTION_KEY plus the book's server id; the listener stores
     * the key on the captured book and in the database, and the error listener only logs the error
     * and passes it to VolleyErrorHandler.
     */
    private void getDecryptionKey() {
        // The download may end, and clear purchasedBook, before the key arrives.
        final PurchasedBookObject purchasedBook = this.purchasedBook;
        Response.Listener<String> stringListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager",
                        "downloadChapters", "Save Response for decryption key");
                // Drops the first and last characters, so a body of "abc" including its quotes
                // yields abc; the body has to be at least two characters long.
                String decryptionKey = response.substring(1, response.length() - 1);
                purchasedBook.setDecryptionKey(decryptionKey);
                PurchasedBooksDataManager.getInstance().updateBookDecryptionKey(context, purchasedBook.getServerId(), decryptionKey);


            }

        };


        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A Volley error may carry no message, so a fixed text is logged in that case.
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DownloadManager", "getDecryptionKey",
                            APIConstants.API_ERROR_RESPONSE + error.getMessage(), null);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DownloadManager", "getDecryptionKey",
                            "Api Error ResponseUnknown Error", null);
                }
                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "getDecryptionKey", "Getting decryption key");
        VolleyGet.getInstance().makeStringRequestAuthorized(Request.Method.GET,
                APIConstants.GET_ENCRYPTION_KEY + purchasedBook.getServerId(), stringListener, errorHandler);
    }


    /**
     * Reconciles the server chapter list with the stored chapters, then either starts the service
     * or finalizes the book.
     */
    public void makeRequestForUpdate() {
        // chaptersList collects chapters whose rows and files get deleted; chaptersListForDownload
        // collects chapters whose rows get inserted.
        ArrayList<ChapterObject> chaptersList = new ArrayList<>();
        ArrayList<ChapterObject> chaptersListForDownload = new ArrayList<>();

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager",
                "downloadChapters", "Loop to decide chapters for delete and insert");
        for (int counter = 0; counter < this.purchasedBook.getChapterList().size(); counter++) {
            ChapterObject chapterObject = this.purchasedBook.getChapterList().get(counter);
            // A chapter with no stored row is new and only needs inserting.
            if (!ChaptersDataManager.getInstance().checkIfChapterExists(context, chapterObject.getServerId())) {
                chaptersListForDownload.add(chapterObject);
            } else {
                int localVersion = ChaptersDataManager.getInstance().getVersionForChapter(context, chapterObject.getServerId());
                // A stored chapter with an older version, e.g. local 1 against server 2, is both
                // deleted and re-inserted so it is fetched again; an equal or higher local version
                // is kept.
                if (localVersion < chapterObject.getVersion()) {
                    chaptersList.add(chapterObject);
                    chaptersListForDownload.add(chapterObject);
                } else {
                    // Up-to-date chapters take their stored local path and are written back, so
                    // the in-memory book shows them as downloaded.
                    chapterObject.setDownloaded(true);
                    chapterObject.setLocalUrl(ChaptersDataManager.getInstance().getLocalUrlForChapter(context, chapterObject.getServerId()));
                    ChaptersDataManager.getInstance().updateChapterDetails(context, chapterObject);
                }
            }
        }

        // Adds the stored chapters of this book that the server list no longer contains.
        chaptersList.addAll(getUnusableChapters(context, this.purchasedBook));

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager",
                "makeRequestForUpdate", "Removing unusable chapters from database");
        // Deleting runs before inserting, so an outdated chapter's old row and file are gone
        // before its new row with the same server id is added.
        for (ChapterObject chapterObject : chaptersList) {
            FileHandler.getInstance().deleteFile(chapterObject.getLocalUrl());
            ChaptersDataManager.getInstance().deleteChapterByServerId(context, chapterObject.getServerId());
        }

        for (ChapterObject chapterObject : chaptersListForDownload) {
            ChaptersDataManager.getInstance().insertChapterDetails(context, chapterObject);
        }

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "makeRequestsForDownload", "Started chapters downloading");
        // The download set comes from this database query for the book, not directly from
        // chaptersListForDownload.
        ArrayList<ChapterObject> chapters = ChaptersDataManager.getInstance().getChaptersForDownload(context, this.purchasedBook.getServerId());

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Intialize values for download");
        ArrayList<DownloadObject> downloadObjectList = new ArrayList<DownloadObject>();
        for (ChapterObject chapterObject : chapters) {
            // Each chapter maps to its download URL and to bookPath/serverId.mp3; chapter 42 of
            // book 7 goes to getBookPath(context, 7)/42.mp3.
            DownloadObject downloadObject = new DownloadObject(chapterObject.getServerId(),
                    APIConstants.GET_DOWNLOAD_LINK + chapterObject.getServerId(),
                    AppConfig.getBookPath(context, chapterObject.getBookServerId()) + File.separator + chapterObject.getServerId() + ".mp3");
            downloadObjectList.add(downloadObject);
        }

        // Set before startDownload so the progress callbacks already see the total.
        this.numberOfItemsForDownload = chapters.size();

        if (chapters.size() > 0) {
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Call Service for downlaod");
            PurchasedBooksDataManager.getInstance().updateDownloadAndUpdateFlags(context, this.purchasedBook.getServerId());
            Notification downloadNotification = DownloadNotification.getNotification(context, this.purchasedBook.getBookName(), context.getString(R.string.download_init), intent);

            // Passing this makes the callback methods below receive the events of this download.
            ServiceManager.getInstance().startDownload(context,purchasedBook.getServerId(),downloadObjectList,
                    3,false,this,
                    5,2,downloadNotification);


        } else {
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager",
                    "downloadChapters", "Update status of book for change where no download required");
            // With nothing to fetch, the book is stored at its server version, and the broadcast
            // carries the book's server id where a completed download would carry the service's
            // request id.
            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBook.getServerId(), purchasedBook.getServerVersion());
            SharedPreferenceManager.getInstance().setDownloading(context, false);
            sendDownloadBroadcast(purchasedBook.getServerId());
            // resetFields has to come after sendDownloadBroadcast, which reads purchasedBook.
            resetFields();
        }

    }

    /**
     * Returns the stored chapters of the book that are missing from its current chapter list, or
     * every stored chapter of the book when that list is empty.
     */
    private static ArrayList<ChapterObject> getUnusableChapters(Context context, PurchasedBookObject purchasedBookObject) {
        ArrayList<ChapterObject> chapterObjects;
        String chaptersIds = "";
        for (ChapterObject chapterObject : purchasedBookObject.getChapterList()) {
            // Ids 3, 5 and 9 build 3,5,9, with a trailing comma, which is cut below to give 3,5,9.
            chaptersIds += chapterObject.getServerId() + ",";
        }
        if (!chaptersIds.equals("")) {
            chaptersIds = chaptersIds.substring(0, chaptersIds.length() - 1);
            chapterObjects = ChaptersDataManager.getInstance().getUnusableChapters(context, chaptersIds, purchasedBookObject.getServerId());
        } else {
            chapterObjects = ChaptersDataManager.getInstance().getChaptersByBook(context, purchasedBookObject.getServerId());
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "removeUnusableChapters", "Removing unusable chapters");

        return chapterObjects;
    }

    //handling callback events of media downloader specifically for DownloadManager


    @Override
    public void OnDownloadStarted(long requestId) {

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "OnDownloadStarted", "Callback for download start");
        // The downloading flag is set before the book is checked; the else branch turns it back
        // off when no book is tracked.
        DownloadNotification.removeDownloadNotifications(context);
        SharedPreferenceManager.getInstance().setDownloading(context, true);
        if (purchasedBook != null) {
            DownloadNotification.showNotification(context, this.purchasedBook.getBookName(), context.getString(R.string.download_init), this.intent);
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "OnDownloadStarted", "send broadcast for download start");
            Intent intent = new Intent();
            intent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_START);
            context.sendBroadcast(intent);
        } else {
            SharedPreferenceManager.getInstance().setDownloading(context, false);
        }
    }


    /**
     * Cancellation and failure send the same status broadcast with request id -1, while completion
     * passes the service's request id.
     */
    @Override
    public void onDownloadCancelled(long requestId) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCancelled", "Callback for download cancellation");
        SharedPreferenceManager.getInstance().setDownloading(context, false);
        if (purchasedBook != null) {
            DownloadNotification.completeDownload(context, purchasedBook.getBookName(), context.getString(R.string.download_cancel), this.intent);
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCancelled", "Send broadcast for download cancellation");
            Intent intent = new Intent();
            intent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_STATUS);
            intent.putExtra(GeneralConstants.PURCHASEDBOOK_UPDATE_FLAG, purchasedBook.isUpdated());
            intent.putExtra(GeneralConstants.PURCHASEDBOOK_SERVER_ID, purchasedBook.getServerId());
            intent.putExtra(GeneralConstants.REQUEST_ID, -1);
            context.sendBroadcast(intent);
        }
        resetFields();
    }

    /**
     * Same steps as cancellation but with the failure text; the error message itself is only
     * logged.
     */
    @Override
    public void onDownloadFailed(long requestId,String errorMessage) {

        Logger.getInstance().write(Logger.LogLevel.Error, "Download Manager", "onDownloadFailed", errorMessage);
        SharedPreferenceManager.getInstance().setDownloading(context, false);
        if (purchasedBook != null) {
            DownloadNotification.completeDownload(context, purchasedBook.getBookName(), context.getString(R.string.download_fail), this.intent);

            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadFailed", "Send broadcast for download failure");
            Intent intent = new Intent();
            intent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_STATUS);
            intent.putExtra(GeneralConstants.PURCHASEDBOOK_UPDATE_FLAG, purchasedBook.isUpdated());
            intent.putExtra(GeneralConstants.PURCHASEDBOOK_SERVER_ID, purchasedBook.getServerId());
            intent.putExtra(GeneralConstants.REQUEST_ID, -1);
            context.sendBroadcast(intent);
        }
        resetFields();
    }

    /**
     * Only completion updates the stored book version, so a cancelled or failed download leaves
     * the stored version as it was.
     */
    @Override
    public void onDownloadCompleted(long requestId) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCompleted", "callback for download completion");
        SharedPreferenceManager.getInstance().setDownloading(context, false);

        if (purchasedBook != null) {
            DownloadNotification.completeDownload(context, purchasedBook.getBookName(), context.getString(R.string.download_complete), intent);
            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBook.getServerId(), purchasedBook.getServerVersion());

            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCompleted", "Send broadcast for download completion");
            sendDownloadBroadcast(requestId);
        }

        // Runs even when no book was tracked, so the fields are cleared after every completion
        // callback.
        resetFields();
    }


    /**
     * Reads purchasedBook without a null check, so callers invoke it while the book is still set
     * and before resetFields.
     */
    private void sendDownloadBroadcast(long requestId) {
        Intent intent = new Intent();
        intent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_STATUS);
        intent.putExtra(GeneralConstants.PURCHASEDBOOK_UPDATE_FLAG, purchasedBook.isUpdated());
        intent.putExtra(GeneralConstants.PURCHASEDBOOK_SERVER_ID, purchasedBook.getServerId());
        intent.putExtra(GeneralConstants.REQUEST_ID, requestId);
        context.sendBroadcast(intent);
    }


    /**
     * The progress values choose the notification: itemIndex -1 is the setup state, progress 0 is
     * a chapter just starting, and anything else is a percentage.
     */
    @Override
    public void onProgressUpdate(long requestId,long downloadProgress,int itemIndex,boolean isFileLengthKnown) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate", "index=" + itemIndex + ", progress" + downloadProgress);
        SharedPreferenceManager.getInstance().setDownloading(context, true);
        // Stored before the null check, so getCurrentProgress and getCurrentDownloadingIndex
        // follow the service even after a reset.
        this.currentProgress = downloadProgress;
        this.currentDownloadingIndex = itemIndex;
        if (purchasedBook != null) {
            // itemIndex + 1 == 0 holds only for itemIndex -1.
            if (itemIndex + 1 == 0) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate",
                        "Initialization state of download");
                DownloadNotification.showNotification(context, purchasedBook.getBookName(),
                        context.getString(R.string.download_init), intent);
                sendProgressBroadCast();
            } else if (downloadProgress == 0) {

                //next chapter initialized
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate", "Processing chapter" + (itemIndex + 1));
                // Item indexes are zero-based, so itemIndex 1 of 5 items shows as 2/5.
                DownloadNotification.showNotification(context, purchasedBook.getBookName(), context.getString(R.string.processing_chapter) + " " + (itemIndex + 1) + "/" + numberOfItemsForDownload, intent);
                sendProgressBroadCast();

            } else {
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate", "Loading chapter" + (itemIndex + 1));
                // For itemIndex 1, progress 40 and five items, the text reads 2/5 - 40% and the
                // bar is set to 40.
                DownloadNotification.setProgress(context, purchasedBook.getBookName(), (int) downloadProgress, context.getString(R.string.download_chapter) + " " + (itemIndex + 1) + "/" + numberOfItemsForDownload + " - " + downloadProgress + "%", intent);
                sendProgressBroadCast();
            }
        }
    }

    /**
     * The broadcast carries no extras; the current index and progress are available through the
     * getters of this class.
     */
    private void sendProgressBroadCast() {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onChapterDownloadCompleted", "Send broadcast for download progress");
        Intent intent = new Intent();
        intent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_PROGRESS);
        context.sendBroadcast(intent);
    }


    @Override
    public void onChapterDownloadCompleted(long requestId,long downloadObjectId,String destinationFilePath) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onChapterDownloadCompleted", "Completed chapter with id" + downloadObjectId);
        // Records each chapter as downloaded, with its file path, as soon as its file completes
        // rather than when the whole download ends.
        ChaptersDataManager.getInstance().updateChapterDownloadStatus(context, downloadObjectId, destinationFilePath, true);
    }

    @Override
    public void onServiceStopped() {
        // Clears the state without touching notifications or sending broadcasts.
        resetFields();
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onServiceStopped", "Download Service stopped");
    }

    @Override
    public void onTaskRemoved() {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onTaskRemoved", "handle condition for app kill");
        // Removes the download notifications and clears the state when the app's task is removed.
        DownloadNotification.removeDownloadNotifications(context);
        resetFields();
    }

    @Override
    public void onRetry(int retryCount) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onRetry", "Retry = " + retryCount);
    }

    //end of implementation for DownloadCallback

    public void cancelDownload() {
        // Delegates to ServiceManager; the fields of this class are not changed here.
        ServiceManager.getInstance().cancelDownload();
    }

    //getters and setters for DownloadManager


    public void setNumberOfItemsForDownload(int numberOfItemsForDownload) {
        // Overrides the total shown in notification text.
        this.numberOfItemsForDownload = numberOfItemsForDownload;
    }


    public int getCurrentDownloadingIndex() {
        return currentDownloadingIndex;
    }

    public void setCurrentDownloadingIndex(int currentDownloadingIndex) {
        this.currentDownloadingIndex = currentDownloadingIndex;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Takes an int and widens it to the long field.
     */
    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }


}
