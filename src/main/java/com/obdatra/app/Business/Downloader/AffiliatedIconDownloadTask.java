/*
 * Downloads an image from the URL passed as the first argument on a background thread, decodes it
 * into a bitmap and saves it in the affiliated directory under a file name guessed from the URL.
 * If that succeeds, it broadcasts the server URL and the local path. doInBackground sets imageURL
 * and filePath, and onPostExecute reads them afterwards, so the broadcast carries the values from
 * the same run.
 */
package com.obdatra.app.Business.Downloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * AffiliatedIconDownloadTask: Task to download affiliatedBook image from the server and complete download process
 */
public class AffiliatedIconDownloadTask extends AsyncTask<String, Integer, Long> {
    private Context context;
    /**
     * Starts at 0 and is returned as the task result; each failing step sets it to -1, so 0 at the
     * end means every step succeeded.
     */
    private long requestId;
    private String imageURL, filePath;

    public AffiliatedIconDownloadTask(Context context) {
        this.context = context;
        this.requestId = 0L;
    }

    @Override
    protected Long doInBackground(String... sUrl) {
        imageURL = sUrl[0];
        try {
            Bitmap bmp = null;
            Logger.getInstance().write(Logger.LogLevel.Info, "AffiliatedIconDownloadTask", "doInBackground", "Starting image download");
            // The try-with-resources block closes the stream even if decoding throws. decodeStream
            // yields null for data it cannot decode, and the null check below handles that.
            try (InputStream is = new URL(imageURL).openStream()) {
                bmp = BitmapFactory.decodeStream(is);
            }
            File rootDir = new File(AppConfig.getAffiliatedDirectory(context));
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
            // The file name comes from the URL itself, so two URLs that guess the same name write
            // to the same file.
            filePath = AppConfig.getAffiliatedDirectory(context) + File.separator + URLUtil.guessFileName(imageURL, null, null);
            if (bmp != null) {
                if (ImageModifier.saveBitmapToFile(bmp, filePath) == null)
                    requestId = -1;
            } else
                requestId = -1;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "AffiliatedIconDownloadTask", "doInBackground", "Image downloading failed-" + e.getMessage(), e.getStackTrace());
            requestId = -1;
        }

        return requestId;
    }

    @Override
    protected void onPostExecute(Long result) {
        // The result -1 covers download, decode and save failures alike; for any of them, no
        // broadcast is sent.
        if (result != -1) {
            Intent intent = new Intent();
            intent.setAction(GeneralConstants.BROADCAST_AFFILIATED_DOWNLOAD);
            intent.putExtra(GeneralConstants.AFFILIATED_ICON_SERVER_URL, imageURL);
            intent.putExtra(GeneralConstants.AFFILIATED_ICON_LOCAL_URL, filePath);
            context.sendBroadcast(intent);
        }
    }
}
