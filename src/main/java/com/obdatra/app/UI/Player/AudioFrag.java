/*
 * Shows the book that MediaPlaybackServiceManager reports as current: its title, the name of its
 * current chapter, and a cover image. For books not downloaded, the cover comes from the server
 * URL through Volley's image loader. For downloaded books, a downscaled copy is decoded from a
 * local file. One button controls playback: it replays the book when the manager reports the last
 * chapter finished, and otherwise starts the service's audio manager or saves the player state and
 * removes it. Three broadcast receivers are registered in onStart and unregistered in onStop; they
 * keep the button icon and chapter name in step with the service and start playback once audio is
 * prepared.
 */
package com.obdatra.app.UI.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.R;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class AudioFrag extends Fragment {
    private NetworkImageView nImgBook;
    private ImageButton btnPlay;
    private ImageView imgBookPlayMusic;
    private Context context;
    /**
     * Cached playback service. It can be null when the view is built, so the click and prepared
     * handlers fetch it again from the manager before using it.
     */
    private MediaPlaybackService service;
    private View view;

    /**
     * Each receiver field is non-null only between initReceiver and unregisterBroadcast. The null
     * checks there skip receivers that were never registered and prevent unregistering the same
     * one twice.
     */
    private BroadcastReceiver controlReceiver;
    private BroadcastReceiver completeReceiver;
    private BroadcastReceiver preparedReceiver;

    /**
     * Builds the fragment with an empty arguments Bundle; everything it shows is read from
     * MediaPlaybackServiceManager when the view is created.
     */
    public static AudioFrag newInstance(String param1, String param2) {
        AudioFrag fragment = new AudioFrag();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the context for drawables, book lookups and receiver
        // registration. onCreate runs before onCreateView and onStart, which both rely on it.
        context = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on each start, as onStop unregisters them.
        initReceiver(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once for each view creation; this is null if the playback service has not started
        // yet.
        service = MediaPlaybackServiceManager.getInstance().getService();
        view = inflater.inflate(R.layout.fragment_audio, container, false);
        nImgBook = (NetworkImageView) view.findViewById(R.id.nImgPlayer);
        imgBookPlayMusic = (ImageView) view.findViewById(R.id.imgBookPlayMusic);
        // The current book supplies the title, the chapter name and the cover source used below.
        PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        btnPlay = (ImageButton) view.findViewById(R.id.ibtnPlay);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setText(book.getBookName());

        TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);
        // The current chapter is cast to int and used as a list index. After the last chapter it
        // can reach the list size, so the name is set only for a valid index.
        int position = (int) book.getCurrentChapter();
        if (position < book.getChapterList().size()) {
            txtDescription.setText(book.getChapterList().get(position).getChapterName());
        }


        // Exactly one of the two image views is visible. The network view shows the server image
        // for books not downloaded, and the plain view shows the local file for downloaded books.
        if (!book.isDownloaded()) {
            imgBookPlayMusic.setVisibility(View.GONE);
            nImgBook.setVisibility(View.VISIBLE);
            // NetworkImageView shows the default image while loading and the error image if the
            // request fails.
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(book.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());

        } else {
            imgBookPlayMusic.setVisibility(View.VISIBLE);
            nImgBook.setVisibility(View.GONE);

            // Local image path stored with the book. If the file does not exist, the default icon
            // is shown instead of decoding.
            File imgFile = new File(book.getLocalImageUrl());

            if (imgFile.exists()) {
                try {
                    ((ImageView) view.findViewById(R.id.imgBookPlayMusic)).setImageBitmap(
                            ImageModifier.DownscaleBitmap(context,
                                    Uri.parse("file://" + imgFile.getAbsolutePath()), 200));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "AudioFrag", "onCreateView", e.getMessage(),
                            e.getStackTrace());
                    ((ImageView) view.findViewById(R.id.imgBookPlayMusic)).setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.app_icon_default));
                }
            } else {
                ((ImageView) view.findViewById(R.id.imgBookPlayMusic)).setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.app_icon_default));
            }
        }

        // The initial icon mirrors the service state: the pause icon while playing, and the play
        // icon otherwise, including when there is no service yet.
        if (service != null && service.isPlaying()) {
            Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onCreateView",
                    "Playing audio player");
            btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));

        } else {
            Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onCreateView",
                    "Pausing audio player");
            btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
        }

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the final chapter has finished, a press restarts the book through the
                // manager instead of toggling the service.
                if (MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
                    MediaPlaybackServiceManager.getInstance().replayBook(context);
                } else {
                    // The service may have started after this view was built.
                    service = MediaPlaybackServiceManager.getInstance().getService();
                    // The click handler never changes the icon itself; only controlReceiver's
                    // broadcasts do.
                    if (!service.isPlaying()) {
                        service.setupAudioManager();
                    } else {
                        // Pausing saves the player state keyed by the current book's server id
                        // before removeAudioManager is called.
                        service.saveMediaPlayerState(
                                MediaPlaybackServiceManager
                                        .getInstance()
                                        .getCurrentBook(context)
                                        .getServerId());
                        service.removeAudioManager();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors registration in onStart, so receivers exist
        // only while the fragment is started.
        unregisterBroadcast();
        super.onStop();
    }

    /**
     * Safe to call more than once, because each field is reset to null after unregistering. A
     * later call, such as the one from onStop, then does nothing.
     */
    public void unregisterBroadcast() {
        Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "unregisterBroadcast",
                "Un-register broadcast receivers");
        if (controlReceiver != null) {
            // Uses the same stored context that initReceiver registered with;
            // Context.unregisterReceiver throws for a receiver not registered on it.
            context.unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }

        if (completeReceiver != null) {
            context.unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }

        if (preparedReceiver != null) {
            context.unregisterReceiver(preparedReceiver);
            preparedReceiver = null;
        }
    }

    /**
     * Creates new receiver instances on each call and overwrites the fields. It therefore has to
     * follow unregisterBroadcast, or the old receivers could no longer be unregistered.
     */
    private void initReceiver(Context contextCurrent) {
        Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "initReceiver",
                "Register broadcast receivers");

        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive",
                        "Receiving control receiver");
                // Intents without the extra yield -1. Any value other than the two handled actions
                // leaves the icon unchanged.
                int control = intent.getIntExtra(GeneralConstants.NOTIFICATION_ACTION, -1);
                switch (control) {
                    // play
                    case GeneralConstants.NOTIFICATION_ACTION_PLAY:
                        // The icon shows the next available action, so playing shows pause.
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
                        break;

                    // pause
                    case GeneralConstants.NOTIFICATION_ACTION_PAUSE:
                        btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                        break;
                }
            }
        };
        contextCurrent.registerReceiver(controlReceiver, new IntentFilter(GeneralConstants.BROADCAST_AUDIO_TOGGLE));

        // On each chapter-start broadcast, resets the icon to play and refreshes the chapter name
        // from the manager's current book. It uses the same bounds check as onCreateView.
        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive",
                        "Receiving complete receiver");
                btnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                // The book is fetched a second time here; the index check below guards the lookup
                // into bookObject's chapter list.
                int position = (int) MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getCurrentChapter();
                if (position < bookObject.getChapterList().size()) {
                    ((TextView) view.findViewById(R.id.txtDescription)).setText(bookObject.getChapterList().get(position).getChapterName());
                }
            }
        };
        contextCurrent.registerReceiver(completeReceiver, new IntentFilter(GeneralConstants.BROADCAST_START_CHAPTER));

        preparedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "AudioFrag", "onReceive",
                        "Receiving prepared receiver");
                // Once the audio is prepared, this makes the same call the play button uses to
                // start, on the service that sent it.
                service = MediaPlaybackServiceManager.getInstance().getService();
                service.setupAudioManager();
            }
        };
        contextCurrent.registerReceiver(preparedReceiver, new IntentFilter(GeneralConstants.BROADCAST_AUDIO_PREPARED));
    }
}
