/*
 * Carries one progress report for the download manager: a progress value, the index of the item it
 * belongs to, and flags for completion, known file length and immediate delivery.
 * ServiceManager.updateProgress checks the completion flag first, then the immediate flag, and
 * only after that filters the value by its interval. A new object starts with zero progress, index
 * 0 and every flag false.
 */
package com.seltalor.downloader.Model;

public class ProgressObject {
    long progress;
    int currentDownloadingIndex;
    boolean isDownloadCompleted;
    boolean isFileLengthKnown;
    public ProgressObject(){
        progress = 0;
        currentDownloadingIndex = 0;
        isDownloadCompleted = false;
        isFileLengthKnown = false;
        applyImmediately = false;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public int getCurrentDownloadingIndex() {
        return currentDownloadingIndex;
    }

    public void setCurrentDownloadingIndex(int currentDownloadingIndex) {
        this.currentDownloadingIndex = currentDownloadingIndex;
    }

    public boolean isDownloadCompleted() {
        return isDownloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        isDownloadCompleted = downloadCompleted;
    }

    public boolean isFileLengthKnown() {
        return isFileLengthKnown;
    }

    public void setFileLengthKnown(boolean fileLengthKnown) {
        isFileLengthKnown = fileLengthKnown;
    }

    public boolean isApplyImmediately() {
        return applyImmediately;
    }

    public void setApplyImmediately(boolean applyImmediately) {
        this.applyImmediately = applyImmediately;
    }

    boolean applyImmediately;
}
