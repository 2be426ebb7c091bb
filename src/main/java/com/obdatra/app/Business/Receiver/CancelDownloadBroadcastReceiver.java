package com.obdatra.app.Business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdatra.app.Business.Downloader.DownloadManager;

/**
 * Cancels the running download when it receives the DOWNLOAD_CANCEL action. Any other action is
 * ignored.
 */
public class CancelDownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if("com.obdatra.pro1.DOWNLOAD_CANCEL".equals(intent.getAction())){
            DownloadManager.getInstance().cancelDownload();
        }
    }
}
