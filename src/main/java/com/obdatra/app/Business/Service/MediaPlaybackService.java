/*
 * Runs one MediaPlayer for chapter audio as a started, unbound service and drives play and pause
 * through audio focus. onStartCommand creates the player and registers its receivers once, then
 * hands the instance to MediaPlaybackServiceManager. setupMediaPlayer loads a uri and prepares it
 * asynchronously; its listeners seek to the saved position and report prepared, error and
 * completion as broadcasts. Play and pause arrive as BROADCAST_AUDIO_CONTROL intents: play
 * requests focus and starts the player, and pause abandons focus and pauses it. Each change is
 * announced through a BROADCAST_AUDIO_TOGGLE broadcast and the player notification, and the static
 * running flag exposes the playing state.
 */
package com.obdatra.app.Business.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import com.obdatra.app.Business.Notifications.PlayerNotification;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.R;
import com.obdatra.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;
import com.seltalor.downloader.Business.ServiceManager;

import java.io.IOException;

/**
 * Passed as the listener to requestAudioFocus in setupAudioManager, so onAudioFocusChange reports
 * changes to the focus this service asked for.
 */
public class MediaPlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Null until the first onStartCommand, and swapped for a fresh instance by resetMediaPlayer;
     * getPlayerDuration, getPlayerCurrentPosition, saveMediaPlayerState and releasePlayer use it
     * without a null check, so they need a prior start.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Chapter source last given to setupMediaPlayer; while it is null the control receiver ignores
     * play and pause, and startPlayer falls back to the manager.
     */
    private Uri uri;
    /**
     * Counts unknown player errors since the last successful prepare; onPrepared sets it back to
     * 0.
     */
    private int retryCount = 0;
    /**
     * Start position in milliseconds from setupMediaPlayer, sought to in onPrepared and reused for
     * every re-prepare.
     */
    private int timeFromDB;
    private BroadcastReceiver controlReceiver;
    /**
     * Static so callers can test it without an instance; set true in startPlayer and onPrepared,
     * false in releasePlayer and onDestroy.
     */
    public static Boolean running = false;

    /**
     * Stops the player if it is playing, releases it, then gives up focus; player errors are
     * logged and swallowed, so focus is still abandoned and running still cleared.
     */
    public void releasePlayer() {
        try {
            if (mediaPlayer.isPlaying()) {
                Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "releasePlayer", "Stop media player");

                mediaPlayer.stop();
            }

            Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "releasePlayer", "Releasing player");

            mediaPlayer.release();
        } catch (Exception se) {
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "releasePlayer", "Failed to release player-" + se.getMessage(), se.getStackTrace());

            se.printStackTrace();
        }

        removeAudioManager();

        running = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start leaves foreground and drops its notification; startPlayer re-enters the
        // foreground only once playback is confirmed.
        stopForeground(true);

        // A repeated start keeps the player and receivers of the first one, so the chapter in play
        // can still be paused and nothing is registered twice.
        if (mediaPlayer == null) {
            initMediaPlayer();

            initNoisyReceiver();

            initControlReceiver();
        }

        // onBind returns null, so this registration is how other code reaches setupMediaPlayer and
        // the controls; it is redone on every start.
        MediaPlaybackServiceManager.getInstance().setService(this);

        // The system will not recreate the service after killing it, so the player, uri and
        // receivers exist only after an explicit start.
        return START_NOT_STICKY;
    }

    /**
     * Returns true only when focus is granted, and by then startPlayer has already run; on refusal
     * it shows a toast and leaves the player untouched.
     */
    public boolean setupAudioManager() {
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackService", "setupAudioManager", "Setting audio manager");

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startPlayer();

            return true;
        } else {
            ToastUtils.showToastCenter(MediaPlaybackService.this, "Cannot get audio focus.");

            return false;
        }
    }

    /**
     * Gives up focus and, only when that succeeds, pauses through stopPlayer; a failed result
     * shows the same toast as a refused request.
     */
    public void removeAudioManager() {
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackService", "removeAudioManager", "removing audio manager");

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(this);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            stopPlayer();
        else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            ToastUtils.showToastCenter(MediaPlaybackService.this, "Cannot get audio focus.");
    }

    /**
     * Gives up focus without pausing or broadcasting, for the completion and error paths where
     * playback has already ended.
     */
    public void removeAudioManagerOnComplete() {
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackService", "removeAudioManagerOnComplete", "removing audio manager after completion");


        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    /**
     * If start leaves the player not playing, the source is prepared again from uri and
     * timeFromDB, or the manager plays the current chapter when uri is null; otherwise the service
     * enters the foreground and broadcasts play.
     */
    private void startPlayer() {
        try {
            if (mediaPlayer != null) {


                Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "startPlayer", "Starting audio player");

                // Set before start, so it also stays true on the re-prepare path.
                running = true;

                mediaPlayer.start();

                if (!mediaPlayer.isPlaying()) {
                    if (uri != null) {
                        // This overload passes autostart false, so the re-prepared player only
                        // reports prepared and waits for another play command.
                        setupMediaPlayer(uri, timeFromDB);
                    } else {
                        MediaPlaybackServiceManager.getInstance().playCurrentChapter(MediaPlaybackService.this);
                    }
                } else {
                    // Called with true here and with false in stopPlayer; a null result skips
                    // startForeground and the service stays in the background.
                    Notification notification = PlayerNotification.updateNotificationLayout(MediaPlaybackService.this, true);
                    if (notification != null) {
                        startForeground(GeneralConstants.NOTIFICATION_PLAYER_ID, notification);
                    }

                    Intent intent = new Intent();
                    intent.setAction(GeneralConstants.BROADCAST_AUDIO_TOGGLE);
                    intent.putExtra(GeneralConstants.NOTIFICATION_ACTION, GeneralConstants.NOTIFICATION_ACTION_PLAY);

                    sendBroadcast(intent);
                }
            }
        } catch (IllegalStateException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "startPlayer", "Failed to start player-" + e.getMessage(), e.getStackTrace());

            e.printStackTrace();
        }
    }

    /**
     * Uses pause rather than stop, so the player stays prepared and keeps its position, and a
     * later start resumes from there.
     */
    private void stopPlayer() {
        try {
            if (mediaPlayer != null) {
                Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "startPlayer", "Stops audio player");

                mediaPlayer.pause();

                Notification notification = PlayerNotification.updateNotificationLayout(MediaPlaybackService.this, false);
                if (notification != null) {
                    // false leaves the notification posted; notify then replaces it with the
                    // paused layout under the same id.
                    stopForeground(false);

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(GeneralConstants.NOTIFICATION_PLAYER_ID, notification);
                }

                Intent intent = new Intent();
                intent.setAction(GeneralConstants.BROADCAST_AUDIO_TOGGLE);
                intent.putExtra(GeneralConstants.NOTIFICATION_ACTION, GeneralConstants.NOTIFICATION_ACTION_PAUSE);

                sendBroadcast(intent);

            }
        } catch (IllegalStateException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "stopPlayer", "Failed to stop player-" + e.getMessage(), e.getStackTrace());

        }
    }

    /**
     * Handles BROADCAST_AUDIO_CONTROL intents; a missing NOTIFICATION_ACTION extra reads as -1 and
     * falls to the default branch.
     */
    private void initControlReceiver() {
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackService", "initControlReceiver", "Controlling broadcast receiver");

        IntentFilter intentFilter = new IntentFilter(GeneralConstants.BROADCAST_AUDIO_CONTROL);
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackService", "onReceive", "Received control receiver");

                // uri is set only by setupMediaPlayer, so commands that arrive before a chapter
                // was set up in this instance are only logged.
                if (uri != null) {
                    int control = intent.getIntExtra(GeneralConstants.NOTIFICATION_ACTION, -1);

                    // 2 = play, 3 = pause
                    switch (control) {
                        case GeneralConstants.NOTIFICATION_ACTION_PLAY:
                            setupAudioManager();

                            break;
                        case GeneralConstants.NOTIFICATION_ACTION_PAUSE:
                            removeAudioManager();

                            break;
                        default:
                            break;
                    }
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "onReceive", "Received control receiver after application killed");
                }
            }
        };
        // Unregistered in onDestroy together with headPhoneReceiver.
        registerReceiver(controlReceiver, intentFilter);
    }

    /**
     * Creates an idle player with no source or listeners; setupMediaPlayer supplies both. The
     * partial wake lock keeps the CPU running while playing, and the music stream matches the
     * stream used for the focus request.
     */
    private void initMediaPlayer() {
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackService", "initMediaPlayer", "Initializing media player");

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY is sent when output is about to move back to the built-in
     * speaker, such as when headphones are unplugged.
     */
    private void initNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(headPhoneReceiver, filter);
    }

    /**
     * Pauses only while playing, so an unplug during a pause neither abandons focus again nor
     * sends another pause broadcast.
     */
    private BroadcastReceiver headPhoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    removeAudioManager();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clears running and gives up focus before unregistering both receivers; unregistration errors
     * are logged as Critical and do not prevent super.onDestroy.
     */
    @Override
    public void onDestroy() {
        running = false;

        removeAudioManager();
        try {
            Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackService", "onDestroy", "Un-register broadcast receiver");

            unregisterReceiver(headPhoneReceiver);
            unregisterReceiver(controlReceiver);
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Critical, "MediaPlaybackService", "onDestroy", "Failed to  unregister broadcast receivers-" + e.getMessage(), e.getStackTrace());

            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Regaining focus only restores full volume and never resumes playback; both loss kinds pause,
     * and ducking lowers the volume to 0.3 while playing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // isMusicActive reports whether any music stream is playing, so when nothing
                    // plays stopPlayer and its pause broadcast are skipped.
                    if (am.isMusicActive()) {
                        stopPlayer();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.3f, 0.3f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (am.isMusicActive()) {
                        stopPlayer();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "onAudioFocusChange", "error Response - unknown", e.getStackTrace());
        }
    }

    /**
     * The finally block always builds a new player, even when stop or release throws; a null
     * player throws inside the try and is caught, so this also serves as a first initialization.
     * The new player needs setupMediaPlayer before it can play.
     */
    public void resetMediaPlayer() {
        try {


            Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "resetMediaPlayer", "Resetting media player");

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
        } catch (Exception se) {
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "stopPlayer", se.getMessage(), se.getStackTrace());

        } finally {
            initMediaPlayer();
        }
    }

    /**
     * Runs when the app's task is removed from recents: releases the player, clears the
     * notifications, leaves the foreground and calls stopService on the ServiceManager singleton.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        releasePlayer();

        PlayerNotification.removePlayerNotifications(MediaPlaybackService.this);

        stopForeground(true);

        ServiceManager.getInstance().stopService();
    }

    /**
     * Null-safe; an exception from the player is logged and read as false, so the result is never
     * null.
     */
    public Boolean isPlaying() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "isPlaying", e.getMessage(), e.getStackTrace());

            e.printStackTrace();

            return false;
        }
    }

    /**
     * Stores the current position in milliseconds as the book's timestamp.
     */
    public void saveMediaPlayerState(long bookId) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "saveMediaPlayerState", "Saving current timestamp of audio");

        PurchasedBooksDataManager.getInstance().updateTimeStamp(MediaPlaybackService.this, bookId, mediaPlayer.getCurrentPosition());
    }

    /**
     * Prepares without starting playback.
     */
    public void setupMediaPlayer(Uri uri, int time) {
        setupMediaPlayer(uri, time, false);
    }

    /**
     * uri and time are stored first so that startPlayer, the retries and the prepared listener all
     * reuse them. setDataSource works only on an idle player; on IllegalStateException the player
     * is replaced and setup runs again with the same values.
     */
    public void setupMediaPlayer(Uri uriChpt, int time, boolean autostart) {
        timeFromDB = time;
        uri = uriChpt;

        if (uri == null) {
            MediaPlaybackServiceManager.getInstance().playCurrentChapter(MediaPlaybackService.this);
        } else {
            final Context context = getApplicationContext();

            try {
                mediaPlayer.setDataSource(context, uri);
                // Returns at once; the outcome arrives through the prepared or error listener
                // registered below.
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                ToastUtils.showToastCenter(context, getString(R.string.player_activity_file_not_found));

                Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "setupMediaPlayer", e.getMessage(), e.getStackTrace());
            } catch (IllegalStateException se) {
                mediaPlayer.release();
                resetMediaPlayer();
                setupMediaPlayer(uri, timeFromDB);

                Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackService", "setupMediaPlayer", se.getMessage(), se.getStackTrace());
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A successful prepare resets the count, so the retry limit applies to
                    // consecutive errors only.
                    retryCount = 0;
                    running = true;


                    // 0 means from the start, so no seek is made; for example, 125000 resumes at
                    // 2:05.
                    if (timeFromDB != 0) {
                        mediaPlayer.seekTo(timeFromDB);
                    }

                    Intent intent = new Intent();
                    intent.setAction(GeneralConstants.BROADCAST_AUDIO_PREPARED);

                    sendBroadcast(intent);

                    // With autostart false, playback waits for a play command through the control
                    // receiver.
                    if (autostart) {
                        setupAudioManager();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackService", "onError", "Getting media playback error.");

                    // The timeout, unsupported, malformed and I/O errors are read from extra
                    // because that argument carries the detail code. The six known errors only
                    // show a toast. Any other error re-prepares from the saved position while
                    // retryCount is below 3, so the fourth unknown error in a row shows a toast
                    // instead.
                    if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                        ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_connection_error));
                    } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_server_error));
                    } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                        ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_media_error));
                    } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                        ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_resources_error));
                    } else if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                        ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_resources_error));
                    } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                        ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_media_error));
                    } else {
                        // A retry runs setupMediaPlayer again on the same player, and the cleanup
                        // below still follows, so each retry also sends an error broadcast.
                        if (retryCount < 3) {
                            if (uri != null) {
                                setupMediaPlayer(uri, timeFromDB);
                            }

                            retryCount++;
                        } else {
                            ToastUtils.showToastCenterShort(context, getString(R.string.player_activity_unknown_error));
                        }
                    }

                    // Every error path removes the notification, leaves the foreground and gives
                    // up focus; returning true marks the error as handled, so MediaPlayer does not
                    // also call the completion listener.
                    PlayerNotification.removePlayerNotifications(context);

                    stopForeground(true);

                    removeAudioManagerOnComplete();

                    Intent intent = new Intent();
                    intent.setAction(GeneralConstants.BROADCAST_AUDIO_ERROR);

                    sendBroadcast(intent);

                    return true;
                }
            });

            // Uses the same cleanup as the error path, then broadcasts completion; the position is
            // not saved here.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayerNotification.removePlayerNotifications(context);

                    stopForeground(true);

                    removeAudioManagerOnComplete();

                    Intent intent = new Intent();
                    intent.setAction(GeneralConstants.BROADCAST_AUDIO_COMPLETE);

                    sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Skips forward relative to the current position and does nothing before the player exists.
     */
    public void fastForward() {
        // 30 sec
        if (mediaPlayer != null) {
            // The skip is SKIP_DURATION, 30000 ms. For example, 95000 becomes 125000.
            int forwardPosition = mediaPlayer.getCurrentPosition() + AppConfig.SKIP_DURATION;

            mediaPlayer.seekTo(forwardPosition);
        }
    }

    public void rewind() {
        // 30 sec
        if (mediaPlayer != null) {
            // For example, at 95000 ms the target is 65000 ms.
            int backWardPosition = mediaPlayer.getCurrentPosition() - AppConfig.SKIP_DURATION;

            mediaPlayer.seekTo(backWardPosition);
        }
    }

    /**
     * Null-safe seek to an absolute position in milliseconds.
     */
    public void seekTo(int time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }

    /**
     * Duration in milliseconds; MediaPlayer returns -1 when none is available, such as for live
     * streams.
     */
    public int getPlayerDuration() {
        return mediaPlayer.getDuration();
    }

    public int getPlayerCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * The last uri given to setupMediaPlayer, possibly null.
     */
    public Uri getUri() {
        return uri;
    }
}
