/*
 * Advances playback when a chapter ends: on a BROADCAST_AUDIO_COMPLETE broadcast it logs the event
 * and calls playNextChapter on the MediaPlaybackServiceManager singleton with the receiving
 * context. Broadcasts with any other action do nothing.
 */
package com.obdatra.app.Business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.calbetra.logger.Business.Logger;

public class ChapterCompletionBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(GeneralConstants.BROADCAST_AUDIO_COMPLETE.equals(intent.getAction())){
            Logger.getInstance().write(Logger.LogLevel.Info,"ChapterCompletionBroadcast", "onReceive", "Checked for chapter completion");
            MediaPlaybackServiceManager.getInstance().playNextChapter(context);
        }
    }
}
