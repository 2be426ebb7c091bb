/*
 * Receives an image download's request id, or -1 on failure.
 */
package com.obdatra.app.Business.Downloader;

public interface ImageDownloadCallback {

    void onImageDownload(long requestId);
}
