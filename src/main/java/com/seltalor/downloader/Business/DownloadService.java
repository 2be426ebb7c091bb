/*
 * Downloads a list of items one after another over HTTP into local files, as a started Android
 * service running an AsyncTask, and reports each stage to the ServiceManager singleton.
 * onStartCommand registers the service with ServiceManager and then starts the task. onPreExecute
 * moves the service to the foreground and reads the resume index, item list and progress interval
 * from ServiceManager. doInBackground streams each item and publishes ProgressObject updates,
 * which onProgressUpdate forwards on the main thread. The result string becomes a complete or fail
 * status in onPostExecute. cancelDownload instead leads to onCancelled, where a static flag
 * decides whether a cancel status is sent.
 */
package com.seltalor.downloader.Business;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.calbetra.logger.Business.Logger;
import com.seltalor.downloader.Model.DownloadObject;
import com.seltalor.downloader.Model.ProgressObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadService extends Service {

    /**
     * Compared case-insensitively with the task result, so the "Success" that doInBackground
     * returns matches. Any other string, such as an HTTP response message, an exception message or
     * "Download Cancelled", is reported as a failure.
     */
    public static final String DOWNLOAD_SUCCESS = "success";
    /**
     * Status codes passed to ServiceManager.updateDownloadStatus at each stage of the task.
     */
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_CANCEL = 2;
    public static final int DOWNLOAD_FAIL = 3;
    public static final int DOWNLOAD_COMPLETE = 4;
    /**
     * Static, so it is shared by every instance. cancelDownload writes it before cancelling, and
     * onCancelled reads it afterwards on the main thread.
     */
    private static boolean showCancelNotification = false;
    /**
     * Replaced on each startDownload call; cancelDownload acts only on the task stored here.
     */
    private DownloadTask downloadTask;

    public DownloadService() {

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not offered: bind requests get no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onStartCommand", "log for service start");
        // Registered before the task is created, so ServiceManager holds this instance for as long
        // as the download runs.
        ServiceManager.getInstance().setService(this);
        startDownload();
        // If the system kills the process, the service is not recreated, so an interrupted
        // download does not restart on its own.
        return START_NOT_STICKY;
    }

    public void startDownload() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "startDownload", "start AsyncTask for download");
        // The request id is read once here and kept by the task for the whole run.
        downloadTask = new DownloadTask(ServiceManager.getInstance().getRequestId());
        // doInBackground runs on a worker thread. onPreExecute, onProgressUpdate, onPostExecute
        // and onCancelled run on the main thread.
        downloadTask.execute();

    }

    /**
     * cancel(true) also interrupts the worker thread. doInBackground stops at its next isCancelled
     * check, and onCancelled then runs instead of onPostExecute.
     */
    public void cancelDownload(boolean showNotification) {
        showCancelNotification = showNotification;
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "cancelDownload", "Received Request to cancel downloadshownotification = " + showNotification);
        if (downloadTask != null) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "cancelDownload", "Cancel AsyncTask for download");
            downloadTask.cancel(true);
        }
    }


    @Override
    public void onDestroy() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onTaskRemoved", "service stopped");
        ServiceManager.getInstance().sendServiceStoppedCallback();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onTaskRemoved", "Required to handle app kill");
        // The task is being removed, so the download is cancelled without a cancel notification.
        cancelDownload(false);
        ServiceManager.getInstance().sendTaskRemoveCallBack();

        super.onTaskRemoved(rootIntent);
    }


    /**
     * Snapshot of the download state, copied from ServiceManager in onPreExecute.
     * currentDownloadingIndex advances as items are processed.
     */
    class DownloadTask extends AsyncTask<String, ProgressObject, String> {

        ArrayList<DownloadObject> downloadObjects;
        int currentDownloadingIndex, progressInterval;
        long currentProgress, requestId;


        public DownloadTask(long requestId) {
            this.requestId = requestId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPreExecute", "Start service in foreground");
            startForeground(ServiceManager.getInstance().getNotificationId(), ServiceManager.getInstance().getNotification());
            ServiceManager downloadInstance = ServiceManager.getInstance();
            // A value of -1 means no item has started yet, so the run begins at the first item.
            // Otherwise it resumes at the stored index.
            if (downloadInstance.getCurrentDownloadingIndex() == -1) {
                downloadInstance.setCurrentDownloadingIndex(0);
            }
            currentDownloadingIndex = downloadInstance.getCurrentDownloadingIndex();
            downloadObjects = downloadInstance.getDownloadObjects();
            currentProgress = 0;
            progressInterval = downloadInstance.getProgressInterval();
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPreExecute", "Update status for download start");
            ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_START, "Download Started");

        }

        @Override
        protected String doInBackground(String... strings) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Items already marked as downloaded are skipped, so a resumed run fetches only
                // the rest.
                for (int i = currentDownloadingIndex; i < downloadObjects.size(); i++) {

                    if (downloadObjects.get(i).getDownloaded())
                        continue;
                    // Cancellation is checked in three places: before each item, after connecting,
                    // and on each buffer read.
                    if (isCancelled()) {
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Download task cancelled while starting download of chapter " + i);
                        return "Download Cancelled";
                    }
                    currentDownloadingIndex = i;
                    currentProgress = 0;
                    // Resets the shown progress to 0 for the new item. forceUpdate is true so it
                    // applies at once, and showProgress is false because the length is not yet
                    // known.
                    updateProgress(currentProgress, currentDownloadingIndex, false, true, false);

                    //code to start download.
                    URL url = new URL(downloadObjects.get(i).getSourceUrl());
                    Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPreExecute", "Connect to server for file" + url);
                    connection = (HttpURLConnection) url.openConnection();
                    // 3 * 60 * 1000 = 180000 ms, a three-minute limit for connecting and the same
                    // limit for each read.
                    connection.setConnectTimeout(3 * 60 * 1000);
                    connection.setReadTimeout(3 * 60 * 1000);
                    connection.connect();

                    // Any status other than 200 ends the whole run, not just this item. The
                    // response message becomes the result, which onPostExecute reports as a
                    // failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Logger.getInstance().write(Logger.LogLevel.Error, "DownloadService", "doInBackground", "Connection Error" + connection.getResponseCode() + connection.getResponseMessage());
                        return connection.getResponseMessage();

                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Connection Success");

                    }
                    if (isCancelled()) {
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Download task cancelled while settting connections ");
                        return "Download Cancelled";
                    }
                    updateProgress(currentProgress, currentDownloadingIndex, false, true, true);
                    Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Process after connection success");

                    // Returns -1 when the server sends no Content-Length, which selects the
                    // byte-count branch below.
                    int fileLength = connection.getContentLength();

                    input = connection.getInputStream();
                    String filePath = downloadObjects.get(i).getDestinationUrl();
                    // The destination file is created or overwritten from the start. A partial
                    // file from an earlier attempt is not appended to.
                    output = new FileOutputStream(filePath);
                    byte[] buffer = new byte[4096];
                    int count;
                    long total = 0;
                    Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Start transferringbytes to local storage ");
                    while ((count = input.read(buffer)) != -1) {
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Check id download cancelled count=" + count);
                        if (isCancelled()) {
                            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Download task cancelled during transferring bytes ");
                            input.close();
                            return "Download Cancelled";
                        }

                        total += count;
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Check file length total =" + total + "count =" + count);
                        // Percent is computed in long arithmetic. For example, a total of 2048 of
                        // 8192 bytes gives 2048 * 100 / 8192 = 25.
                        if (fileLength > 0) {
                            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "File Length Known" + fileLength);
                            long progressOfFile = total * 100 / fileLength;
                            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Progress =" + progressOfFile);
                            updateProgress(progressOfFile, currentDownloadingIndex, false, false, true);
                        } else {
                            // With an unknown length, the raw byte count is published and
                            // showProgress is false, so the value is not a percentage.
                            updateProgress(total, currentDownloadingIndex, false, false, false);
                        }
                        output.write(buffer, 0, count);
                    }
                    // Each item's file and connection are released before the next one opens.
                    output.close();
                    input.close();
                    connection.disconnect();
                    Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Downlaod of chapter completed " + currentDownloadingIndex);
                    // Publishes 100 with downloadCompleted true, marking this chapter done before
                    // the loop moves on.
                    updateProgress(100, currentDownloadingIndex, true, true, true);
                }

                // Reached only after every item from the start index has been processed.
                return "Success";

            } catch (IOException ex) {
                Logger.getInstance().write(Logger.LogLevel.Error, "DownloadService", "doInBackground", ex.getMessage(), ex.getStackTrace());
                // getMessage may be null. onPostExecute then still takes the failure branch,
                // because equalsIgnoreCase(null) is false.
                return ex.getMessage();
            } finally {
                // Closes whatever streams are still open on early returns and exceptions. On the
                // normal path they were already closed inside the loop.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ex) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DownloadService", "doInBackground", ex.getMessage(), ex.getStackTrace());

                    // A return inside finally replaces whatever value the try or catch block was
                    // returning.
                    return ex.getMessage();
                }
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadService", "doInBackground", "Close the connection");
                if (connection != null)
                    connection.disconnect();
            }


        }

        /**
         * Update current progress in publish progress of Asynctask
         *
         * @param progress                progress of file download
         * @param currentDownloadingIndex index of the chapter being downloaded
         */
        private void updateProgress(long progress, int currentDownloadingIndex, boolean downloadCompleted, boolean forceUpdate, boolean showProgress) {

            // downloadCompleted, forceUpdate and showProgress are stored as the downloadCompleted,
            // applyImmediately and fileLengthKnown flags of the ProgressObject that ServiceManager
            // receives.
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "updateProgress", "Details required for progress update");
            ProgressObject progressObject = new ProgressObject();
            progressObject.setProgress(progress);
            progressObject.setCurrentDownloadingIndex(currentDownloadingIndex);
            progressObject.setDownloadCompleted(downloadCompleted);
            progressObject.setApplyImmediately(forceUpdate);
            progressObject.setFileLengthKnown(showProgress);
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "updateProgress", "Publish progress from Asynctask");
            // Queues the object to be delivered to onProgressUpdate on the main thread.
            publishProgress(progressObject);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Chooses the status code from the result string alone. Cancelled runs never get here,
            // because AsyncTask calls onCancelled instead.
            if (DOWNLOAD_SUCCESS.equalsIgnoreCase(result)) {
                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPostExecute", "Success of download");
                ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_COMPLETE, result);
            } else {
                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPostExecute", "failure of download");
                ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_FAIL, result);
            }
        }

        @Override
        protected void onCancelled() {
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onCancelled", "Cancel callback of Asynctask");
            // ServiceManager is told to stop the service before any cancel status is sent.
            ServiceManager.getInstance().stopService();
            // False when the cancellation came from onTaskRemoved, or from cancelDownload(false).
            if (showCancelNotification) {
                Logger.getInstance().write(Logger.LogLevel.Info, "Download Service", "OnCancelled", "Cancel with notification");
                ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_CANCEL, "Download Cancelled");
            } else {
                Logger.getInstance().write(Logger.LogLevel.Info, "Download Service", "OnCancelled", "Cancel without notification");
            }
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(ProgressObject... values) {
            super.onProgressUpdate(values);
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onProgressUpdate", "Update progress from AsyncTask");
            // Only the first value is used; updateProgress always publishes exactly one object per
            // call.
            ServiceManager.getInstance().updateProgress(values[0]);
        }
    }


}
