/*
 * Listens for broadcasts and asks the DownloadManager singleton to cancel its download only when
 * the action is BROADCAST_DOWNLOAD_CANCEL; any other action is ignored.
 */
package com.obdatra.app.Business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Model.Constants.GeneralConstants;

public class CancelDownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(GeneralConstants.BROADCAST_DOWNLOAD_CANCEL.equals(intent.getAction())){
            DownloadManager.getInstance().cancelDownload();
        }
    }
}
