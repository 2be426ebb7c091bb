/*
 * Downloads one image on a background thread, decodes it into a bitmap and saves it to the path
 * given at construction. doInBackground returns the request id on success and -1 on any failure,
 * and onPostExecute passes that value to the callback on the main thread.
 */
package com.obdatra.app.Business.Downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.calbetra.logger.Business.Logger;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Integer, Long> {


    private String filePath;
    private ImageDownloadCallback callback;
    private long requestId;


    public ImageDownloadTask(String filePath, long requestId,ImageDownloadCallback callback) {

        this.filePath = filePath;
        this.callback = callback;
        this.requestId = requestId;
    }


    @Override
    protected Long doInBackground(String... sUrl) {
        // Only the first URL passed to execute is used.
        String imageUrl = sUrl[0];


        try {
            Logger.getInstance().write(Logger.LogLevel.Info,"ImageDownloadTask","doInBackground","Starting image download");

            Bitmap myBitmap;
            // try-with-resources closes the stream even when decoding throws.
            try (InputStream input = new URL(imageUrl).openStream()) {
                myBitmap = BitmapFactory.decodeStream(input);
            }
            // A null bitmap means the stream could not be decoded as an image, and a null File
            // that it could not be saved; both count as a failure.
            if (myBitmap != null) {
                if (ImageModifier.saveBitmapToFile(myBitmap, filePath) == null) {
                    requestId = -1;
                }
            }else{
                requestId = -1;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,"ImageDownloadTask","doInBackground","Image downloading failed-"+ex.getMessage(),ex.getStackTrace());
            // Any exception while opening, reading or saving also reports -1.
            requestId = -1;
        }
        return requestId;
    }

    @Override
    protected void onPostExecute(Long result) {
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onImageDownload(result);
        }

    }


}
