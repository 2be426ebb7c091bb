/*
 * Holds the state of one download request in a single shared instance and relays between the UI
 * and DownloadService. A startDownload overload records the items, retry budget, callback and
 * progress interval, then starts the service with an Intent. The service object is attached
 * separately through setService. Status codes passed to updateDownloadStatus and ProgressObject
 * values passed to updateProgress are turned into DownloadCallback calls, and failures are retried
 * through the service until the retry budget runs out.
 */
package com.seltalor.downloader.Business;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.calbetra.logger.Business.Logger;
import com.seltalor.downloader.Model.DownloadObject;
import com.seltalor.downloader.Model.ProgressObject;

import java.util.ArrayList;

/*
 * Manage communication between Service & UI
 */
public class ServiceManager {
    /**
     * Created on the first getInstance call; every caller of getInstance then shares this one
     * instance, and with it the state of the current request.
     */
    private static ServiceManager serviceManager = null;
    private DownloadService service;
    private Context context;
    /**
     * Position in downloadObjects of the item being fetched; it is -1 after a single-item start
     * until DOWNLOAD_START resets it to 0 or a progress update overwrites it.
     */
    private int currentDownloadingIndex;
    private DownloadCallback callback;

    public int getNumberOfItemsForDownload(){
        return downloadObjects.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    public boolean isItemDownloaded(int position){
        return downloadObjects.get(position).getDownloaded();
    }

    public ArrayList<DownloadObject> getDownloadObjects() {
        return downloadObjects;
    }

    public void setDownloadObjects(ArrayList<DownloadObject> downloadObjects) {
        this.downloadObjects = downloadObjects;
    }

    private ArrayList<DownloadObject> downloadObjects;

    public float getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    /**
     * Last progress value forwarded to the callback; updateProgress compares new values against it
     * so that only larger interval multiples are reported.
     */
    private long currentProgress;
    private long requestId;
    private int progressInterval;

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public int getProgressInterval() {
        return progressInterval;
    }

    public void setProgressInterval(int progressInterval) {
        this.progressInterval = progressInterval;
    }

    public DownloadService getService() {
        return service;
    }

    public int getCurrentDownloadingIndex() {
        return currentDownloadingIndex;
    }

    public void setCurrentDownloadingIndex(int currentDownloadingIndex) {
        this.currentDownloadingIndex = currentDownloadingIndex;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }

    private int notificationId;
    private Notification notification;

    public void setService(DownloadService service) {
        this.service = service;
    }

    /**
     * Attempts left, counted down on each failure, while initialRetryCount keeps the starting
     * value, so the two differ once any retry has happened.
     */
    private int retryCount;
    private int initialRetryCount;
    private boolean showNotificationFlag;

    public static ServiceManager getInstance() {
        if (serviceManager == null)
            serviceManager = new ServiceManager();

        return serviceManager;
    }

    /**
     * Queues several items under one request and overwrites any earlier request's state; the index
     * starts at 0, and the notification id and object are kept so they can be read back through
     * getNotificationId and getNotification.
     */
    public void startDownload(Context context, long requestId, ArrayList<DownloadObject> downloadObjects,
                              int retryCount,
                              boolean showNotification,
                              DownloadCallback callback, int progressUpdateInterval,
                              int notificationId, Notification mNotification) {
        this.requestId = requestId;
        this.downloadObjects = downloadObjects;
        this.showNotificationFlag = showNotification;
        this.retryCount = retryCount;
        this.initialRetryCount = retryCount;
        this.callback = callback;
        this.progressInterval = progressUpdateInterval;
        currentDownloadingIndex = 0;
        currentProgress = 0;
        this.notificationId = notificationId;
        this.notification = mNotification;
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "startDownlaod", "Call to service for multiple downlaod");
        // Starting the service last means every field above is already set when it starts.
        context.startService(new Intent(context, DownloadService.class));
    }

    /**
     * Wraps one item in a fresh list and starts the index at -1, unlike the list overload, which
     * starts at 0; the notification id and object keep whatever values they had before.
     */
    public void startDownload(Context context, long requestId, DownloadObject downloadObject,
                              int retryCount,
                              boolean showNotification,
                              DownloadCallback callback, int progressUpdateInterval) {
        this.context = context;
        this.requestId = requestId;
        this.downloadObjects = new ArrayList<>();
        this.downloadObjects.add(downloadObject);
        this.showNotificationFlag = showNotification;
        this.retryCount = retryCount;
        this.initialRetryCount = retryCount;
        this.callback = callback;
        this.progressInterval = progressUpdateInterval;
        currentDownloadingIndex = -1;
        currentProgress = 0;
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "startDownlaod", "Call to service for single download");
        context.startService(new Intent(context, DownloadService.class));
    }

    /**
     * Maps a DownloadService state constant to callbacks; a state matching no case has no effect.
     */
    public void updateDownloadStatus(int state, String errorMsg) {
        switch (state) {
            case DownloadService.DOWNLOAD_START:
                currentProgress = 0;
                currentDownloadingIndex = 0;
                // After a retry, retryCount is below initialRetryCount, so a later DOWNLOAD_START
                // does not call OnDownloadStarted a second time for the same request.
                if (retryCount == initialRetryCount) //first attempt only
                    callback.OnDownloadStarted(requestId);
                Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Started");
                break;
            case DownloadService.DOWNLOAD_COMPLETE:
                Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Completed");
                stopService();
                callback.onDownloadCompleted(requestId);
                break;
            case DownloadService.DOWNLOAD_FAIL: // retry while attempts remain
                // Example: with retryCount 2 the first failure gives onRetry(2), the second
                // onRetry(1), and the third onDownloadFailed, so at most retryCount + 1 attempts
                // are made.
                if (retryCount == 0) {
                    Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Failure");
                    stopService();
                    callback.onDownloadFailed(requestId, errorMsg);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Retry");
                    callback.onRetry(retryCount);
                    // Decremented after onRetry, so the callback receives the count from before
                    // this retry is used up.
                    retryCount--;
                    service.startDownload(); // download again
                }
                break;
            // Unlike complete and fail, cancel does not call stopService here.
            case DownloadService.DOWNLOAD_CANCEL:
                Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Cancel");
                callback.onDownloadCancelled(requestId);
                break;
        }
    }

    /**
     * stopForeground(false) removes foreground status but leaves the notification showing; nothing
     * happens if no service has been attached.
     */
    public void stopService() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Call to stop service");

        if (service != null) {
            service.stopForeground(false);
            service.stopSelf();
        }
    }

    /**
     * The item is chosen by currentDownloadingIndex, so the index must point at the item that has
     * just finished before this is called.
     */
    public void updateItemDownloadStatus() {
        final DownloadObject downloadObject = downloadObjects.get(currentDownloadingIndex);
        downloadObject.setDownloaded(true);
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Completed");
        callback.onChapterDownloadCompleted(requestId, downloadObject.getId(), downloadObject.getDestinationUrl());
    }

    public void sendServiceStoppedCallback() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Send callback to stop service");
        callback.onServiceStopped();
    }

    /**
     * Does nothing when no service has been attached.
     */
    public void cancelDownload() {
        if (service != null) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Ask service to stop download");
            service.cancelDownload(true);
        }
    }

    /**
     * The checks run in order and at most one branch fires; progressInterval must be non-zero, or
     * the modulo throws ArithmeticException. Example with interval 10, starting from 0: progress 1
     * is shown as the initial step, 5 is dropped, 10 is shown because it is a multiple above 1,
     * and a repeated 10 is dropped.
     */
    public void updateProgress(ProgressObject progressObject) {
        if (progressObject.isDownloadCompleted()) {
            // Reset to 0 so that the next item's first progress of 1 passes the initial-progress
            // check.
            currentProgress = 0;
            updateItemDownloadStatus();
        }
        else if(progressObject.isApplyImmediately()){
            Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "apply immediately");
            currentDownloadingIndex = progressObject.getCurrentDownloadingIndex();
            currentProgress = progressObject.getProgress();
            callback.onProgressUpdate(requestId, currentProgress, currentDownloadingIndex, progressObject.isFileLengthKnown());
        }
        else if(currentProgress == 0 && progressObject.getProgress() == 1){
            Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "show initial progress i.e. 1");
            currentDownloadingIndex = progressObject.getCurrentDownloadingIndex();
            currentProgress = progressObject.getProgress();
            callback.onProgressUpdate(requestId, currentProgress, currentDownloadingIndex, progressObject.isFileLengthKnown());
        }
        else if ((progressObject.getProgress() % progressInterval == 0) && progressObject.getProgress() > currentProgress) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "show progress by interval" + progressInterval);
            currentDownloadingIndex = progressObject.getCurrentDownloadingIndex();
            currentProgress = progressObject.getProgress();
            callback.onProgressUpdate(requestId, currentProgress, currentDownloadingIndex, progressObject.isFileLengthKnown());
        }
    }

    /**
     * Like the other callback relays, this needs a callback set by an earlier startDownload call.
     */
    public void sendTaskRemoveCallBack() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "Task Removal to handle app kill");
        callback.onTaskRemoved();
    }

}
