/*
 * Declares the callbacks a download client implements: download start with a progress interval,
 * per-chapter progress and completion, retries, cancellation, failure, overall completion, service
 * stop and task removal.
 */
package com.seltalor.downloader.Business;

public interface DownloadCallback {
    void OnDownloadStarted(long progressInterval);

    void onDownloadCancelled(long requestId);

    void onServiceStopped();

    void onTaskRemoved();

    void onProgressUpdate(long currentProgress, long requestId,
                          int chapterIndex, boolean showChapterCompletedAtIndex);


    void onRetry(int retryCount);

    void onChapterDownloadCompleted(long requestId, long currentProgress, String message);


    void onDownloadCompleted(long requestId);

    void onDownloadFailed(long requestId, String message);
}
