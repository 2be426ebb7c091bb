/*
 * Drives the playback screen for a purchased audiobook whose audio is played by a shared
 * MediaPlaybackService. onCreate picks one of three paths. It sends a notification launch with
 * nothing loaded to the launcher. It starts the service and closes if none exists. Otherwise it
 * stores the book in MediaPlaybackServiceManager, then either starts the current chapter or draws
 * the existing state. setupLayout wires the controls to the service and manager. refreshPlayerUI
 * reads duration and position and starts the run task, which ticks every 500 ms and saves the
 * position. The broadcast receivers are registered in onStart and removed in onStop, and they
 * update the screen as the service reports changes.
 */
package com.obdatra.app.UI.Player;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.obdatra.app.BuildConfig;
import com.obdatra.app.Business.GoogleAds.BannerAdManager;
import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.Splash.LauncherActivity;
import com.obdatra.app.Utils.ToastUtils;
import com.google.android.gms.ads.AdView;
import com.calbetra.logger.Business.Logger;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

/**
 * Button listeners use the service reference captured once in onCreate, while book and chapter
 * data are re-read from MediaPlaybackServiceManager on each use, so they follow chapter changes
 * made elsewhere.
 */
public class PlayerActivity extends AppCompatActivity {
    private Context context;
    private Button btnChapter;
    private TextView txtChapterName, txtStart, txtEnd, txtAudible;
    private SeekBar seekPlayer;
    private ImageButton imgBtnPlay, imgBtnNext, imgBtnPrev;
    private WebView webAudible;
    /**
     * Created with the activity on the main thread, so posted tasks run on the UI thread; it only
     * ever carries the run task, which onStop removes.
     */
    private Handler seekHandler = new Handler();
    /**
     * Position in milliseconds last written to the database; run saves again only once playback is
     * more than 10000 ms past it, and refreshPlayerUI resets it to the current position.
     */
    private long lastStored;
    /**
     * May be null when the service has not been started, in which case onCreate starts it and
     * finishes before any listener can use this field.
     */
    private MediaPlaybackService service;
    private long currentPercentage;
    private ChapterAdapter chapterAdapter;
    private RecyclerView.LayoutManager layoutManagerChapter;
    private RecyclerViewExtended recyclerChapter;
    /**
     * True only when the launching intent carries the "reset" flag, meaning the book comes from
     * the intent extra and its current chapter is played from the start under a progress dialog.
     */
    private Boolean reset = false;
    private BroadcastReceiver controlReceiver, preparedReceiver, errorReceiver, completeReceiver;
    private NetworkImageView nImgBook;
    private ImageView imgBookPlayMusic;
    private ProgressDialog progressDialog;
    /**
     * True between onResume and onPause; showProgress reads it so the dialog is only shown while
     * the activity is in the foreground.
     */
    private Boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        context = this;
        lastStored = 0;
        currentPercentage = 0;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.player_activity_preparing_audio));
        service = MediaPlaybackServiceManager.getInstance().getService();
        txtAudible = (TextView) findViewById(R.id.txtPlayerAudible);

        // A notification launch with no service or no loaded URI has nothing to play, so the user
        // is sent to the launcher and the remaining setup is skipped.
        if(getIntent().getBooleanExtra("fromNotification",false) && (service == null || service.getUri() == null))
        {
            startActivity(new Intent(context, LauncherActivity.class));
            PlayerActivity.this.finish();
        }
        else {
            // Check advertising
            SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
            // Either value may be null, empty or the literal text "null"; the link row is shown
            // only when both are real strings.
            final String playerLink = prefs.getPlayerLink(context);
            final String playerText = prefs.getPlayerLinkText(context);
            // Free and category builds show the banner and show the link only if the ad_show
            // resource is true; other builds hide the banner and show the link whenever both
            // values exist.
            if(BuildConfig.IS_FREE || BuildConfig.IS_CATEGORY) {
                AdView adBanner = (AdView) findViewById(R.id.adPlayerBanner);
                BannerAdManager.showBannerAd(context, getString(R.string.google_ad_application_id), adBanner);

                if (context.getResources().getBoolean(R.bool.ad_show) && playerLink != null && !playerLink.equalsIgnoreCase("null") && !playerLink.isEmpty() && playerText != null && !playerText.equalsIgnoreCase("null") && !playerText.isEmpty()) {
                    txtAudible.setVisibility(View.VISIBLE);
                    txtAudible.setText(playerText);
                    txtAudible.setPaintFlags(txtAudible.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtAudible.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentAudible = new Intent(Intent.ACTION_VIEW);
                            intentAudible.setData(Uri.parse(playerLink));

                            // resolveActivity checks that some app can open the URI, because
                            // startActivity with no handler would throw ActivityNotFoundException;
                            // a toast is shown instead.
                            if (intentAudible.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intentAudible);
                            } else {
                                ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                            }
                        }
                    });
                } else {
                    txtAudible.setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.adPlayerBanner).setVisibility(View.GONE);
                if (playerLink != null && !playerLink.equalsIgnoreCase("null") && !playerLink.isEmpty() && playerText != null && !playerText.equalsIgnoreCase("null") && !playerText.isEmpty()) {
                    txtAudible.setVisibility(View.VISIBLE);
                    txtAudible.setPaintFlags(txtAudible.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    txtAudible.setText(playerText);
                    txtAudible.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentAudible = new Intent(Intent.ACTION_VIEW);
                            intentAudible.setData(Uri.parse(playerLink));

                            if (intentAudible.resolveActivity(context.getPackageManager()) != null) {
                                startActivity(intentAudible);
                            } else {
                                ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                            }
                        }
                    });
                } else {
                    txtAudible.setVisibility(View.GONE);
                }
            }

            // No service yet: it is started and this screen closes at once, so none of the book or
            // layout setup below runs.
            if(service == null)
            {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerActivity", "onCreate", "Starting media playback service");
                startService(new Intent(getApplicationContext(), MediaPlaybackService.class));
                finish();
            }
            else
            {
                PurchasedBookObject bookObject;
                // The book is taken from the intent, and the last-chapter-finished flag is cleared
                // so the play button will not take the replay branch for this new book.
                if(getIntent().getBooleanExtra("reset",false)) {
                    MediaPlaybackServiceManager.getInstance().setLastChapterFinished(false);
                    bookObject = (PurchasedBookObject) getIntent().getSerializableExtra("book");
                    this.reset = true;
                } else {
                    // Without reset the book already held by the manager is reused, which may be
                    // null and is caught by the check below.
                    bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                    this.reset = false;
                }

                // A book without chapters cannot be played, so the screen closes before
                // setCurrentBook, leaving the manager's previous book in place.
                if(bookObject == null || bookObject.getChapterList() == null || bookObject.getChapterList().size() == 0)
                {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PlayerActivity", "onCreate", "This book has no chapters");
                    ToastUtils.showToastCenter(context, getString(R.string.player_activity_book_invalid));
                    finish();
                }
                else
                {
                    // Must precede setupLayout and refreshPlayerUI, which both read the book back
                    // from the manager rather than using this local.
                    MediaPlaybackServiceManager.getInstance().setCurrentBook(context, bookObject);

                    // Set action bar data
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setTitle(bookObject.getBookName());

                    // Prepare player
                    setupLayout();

                    // Start audio player
                    if(reset)
                    {
                        // The call is posted, not made directly, so it runs after onStart has
                        // registered preparedReceiver, which hides the progress dialog and
                        // refreshes the UI, and after onResume, so the dialog can show.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showProgress();
                                MediaPlaybackServiceManager.getInstance().playCurrentChapter(context);
                            }
                        }, 500);
                    }
                    else
                    {
                        // getCurrentChapter is a long cast to an int index and must lie inside the
                        // chapter list.
                        txtChapterName.setText(bookObject.getChapterList().get((int) bookObject.getCurrentChapter()).getChapterName());

                        // A book never started (chapter 0, timestamp "0", nothing playing) gets
                        // timestamp 1 written so later visits skip this branch. It is reloaded
                        // from the database so the manager holds the new timestamp, then its first
                        // chapter is started. Long.valueOf throws NumberFormatException on a
                        // non-numeric timestamp.
                        if(bookObject.getCurrentChapter() == 0 && Long.valueOf(bookObject.getTimeStamp()) == 0 && !service.isPlaying())
                        {
                            PurchasedBooksDataManager.getInstance().updateTimeStamp(context, bookObject.getServerId(), 1);
                            MediaPlaybackServiceManager.getInstance().setCurrentBook(context, PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookObject.getServerId()));
                            // Same 500 ms deferral as the reset path, but no progress dialog is
                            // shown here.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MediaPlaybackServiceManager.getInstance().playCurrentChapter(context);
                                }
                            }, 500);

                        }
                        else
                            refreshPlayerUI();
                    }
                }
            }
        }
    }

    /**
     * Binds views and listeners; requires the manager to already hold a book with chapters, since
     * the cover branch below dereferences it.
     */
    private void setupLayout()
    {
        nImgBook = (NetworkImageView)findViewById(R.id.nImgPlayer);
        imgBookPlayMusic = (ImageView)findViewById(R.id.imgBookPlayMusic);
        btnChapter = (Button) findViewById(R.id.btnPlayerChapters);
        txtChapterName = (TextView) findViewById(R.id.txtPlayerChapterName);

        final PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);

        // A book that is not downloaded loads its cover over the network through Volley's shared
        // image loader, with default and error images; a downloaded one reads the local file.
        if(!bookObject.isDownloaded())
        {
            imgBookPlayMusic.setVisibility(View.GONE);
            nImgBook.setVisibility(View.VISIBLE);
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(bookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
        }
        else
        {
            imgBookPlayMusic.setVisibility(View.VISIBLE);
            nImgBook.setVisibility(View.GONE);
            File imgFile = new  File(bookObject.getLocalImageUrl());
            // A missing local file or a FileNotFoundException while decoding both fall back to the
            // default icon.
            if(imgFile.exists())
            {
                try
                {
                    Bitmap bitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + imgFile.getAbsolutePath()), 200);
                    ImageView imgBook = (ImageView)findViewById(R.id.imgBookPlayMusic);
                    imgBook.setImageBitmap(bitmap);
                }
                catch (FileNotFoundException ex)
                {
                    ex.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PlayerActivity", "setupLayout", ex.getMessage(), ex.getStackTrace());
                    ((ImageView)findViewById(R.id.imgBookPlayMusic)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_icon_default));
                }
            } else {
                ((ImageView)findViewById(R.id.imgBookPlayMusic)).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_icon_default));
            }
        }

        // Each tap builds a fresh dialog and adapter from the current chapter list. Picking a
        // chapter closes the dialog, calls removeAudioManager on the service, then startChapter,
        // the same order used by next and previous.
        btnChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);

                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.chapter_dialog);
                recyclerChapter = (RecyclerViewExtended) dialog.findViewById(R.id.recyclerExtChapterList);
                layoutManagerChapter = new LinearLayoutManager(context);
                recyclerChapter.setLayoutManager(layoutManagerChapter);
                recyclerChapter.setupHandlers();

                for (int i = 0; i < bookObject.getChapterList().size(); i++)
                    if (MediaPlaybackServiceManager.getInstance().getChapterObject().getServerId() == bookObject.getChapterList().get(i).getServerId()) {}

                chapterAdapter = new ChapterAdapter(context, bookObject.getChapterList(), recyclerChapter, new ChapterCallback() {
                    @Override
                    public void onChapterSelected(ChapterObject chapterObject) {
                        dialog.dismiss();
                        MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
                        MediaPlaybackServiceManager.getInstance().startChapter(context, chapterObject);
                    }
                });
                recyclerChapter.setAdapter(chapterAdapter);
                // Scrolls to the current chapter index so the chapter being played is visible when
                // the dialog opens.
                recyclerChapter.getLayoutManager().scrollToPosition((int)bookObject.getCurrentChapter());
                dialog.show();
            }
        });

        ImageButton imgBtnBackward = (ImageButton) findViewById(R.id.imgBtnBackward);
        imgBtnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewind and fast-forward act on the service captured in onCreate rather than one
                // fetched again from the manager.
                service.rewind();
            }
        });

        imgBtnNext  = (ImageButton) findViewById(R.id.imgBtnNext);
        imgBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // refreshPlayerUI disables this button on the last chapter and the previous button
                // on the first, so these calls normally run only when a neighbouring chapter
                // exists.
                MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
                MediaPlaybackServiceManager.getInstance().startNextChapter(context);
            }
        });

        imgBtnPrev  = (ImageButton) findViewById(R.id.imgBtnPrev);
        imgBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
                MediaPlaybackServiceManager.getInstance().startPrevChapter(context);
            }
        });

        ImageButton imgBtnForward = (ImageButton) findViewById(R.id.imgBtnForward);
        imgBtnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                service.fastForward();
            }
        });

        seekPlayer = (SeekBar) findViewById(R.id.seekPlayer);
        // Stays disabled until refreshPlayerUI enables it, which it skips when the last chapter
        // has finished.
        seekPlayer.setEnabled(false);
        seekPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; setProgress calls from run report fromUser false,
                // so they do not loop back into seekTo. Progress is in whole seconds, so progress
                // 95 seeks to 95000 ms.
                if (fromUser){
                    service.seekTo(progress * 1000);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        txtStart = (TextView) findViewById(R.id.txtStartTime);
        txtEnd = (TextView) findViewById(R.id.txtEndTime);

        // Toggle media player state
        imgBtnPlay = (ImageButton) findViewById(R.id.imgBtnPlay);
        imgBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);

                // Three cases are handled in order: after the last chapter finished the book
                // replays, when paused setupAudioManager is called, and when playing the position
                // is saved before removeAudioManager. The icon is not changed here;
                // controlReceiver or refreshPlayerUI changes it.
                if(MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
                    MediaPlaybackServiceManager.getInstance().replayBook(context);
                } else if(!service.isPlaying())
                    service.setupAudioManager();
                else {
                    service.saveMediaPlayerState(bookObject.getServerId());
                    service.removeAudioManager();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart pairs with unregistering in onStop, so broadcasts are only
        // handled while the screen is visible.
        initReceivers();
    }

    @Override
    protected void onStop() {
        Logger.getInstance().write(Logger.LogLevel.Info, "PlayerActivity", "onStop", "Un-register broadcast receivers");
        // Each receiver is nulled after removal, so a second onStop or a receiver never registered
        // does not call unregisterReceiver, which throws IllegalArgumentException for an unknown
        // receiver.
        if(controlReceiver != null)
        {
            unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }
        if(preparedReceiver != null)
        {
            unregisterReceiver(preparedReceiver);
            preparedReceiver = null;
        }
        if(errorReceiver != null)
        {
            unregisterReceiver(errorReceiver);
            errorReceiver = null;
        }
        if(completeReceiver != null)
        {
            context.unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }
        // Stops the position loop while hidden; onResume restarts it through refreshPlayerUI when
        // the service is running.
        seekHandler.removeCallbacks(run);
        super.onStop();
    }

    private void showProgress()
    {
        // The isShowing check prevents a second show, and isActive skips the dialog when the
        // activity is not resumed.
        if(!progressDialog.isShowing() && isActive)
            progressDialog.show();
    }

    private void hideProgress()
    {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Redraws chapter name, play icon, button states, duration and seek range from the service,
     * and on every call outside the finished state posts run again.
     */
    private void refreshPlayerUI()
    {
        Logger.getInstance().write(Logger.LogLevel.Debug, "PlayerActivity", "refreshPlayerUI", "Updating audio player ui");

        PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        txtChapterName.setText(bookObject.getChapterList().get((int) bookObject.getCurrentChapter()).getChapterName());

        if(service.isPlaying()) {
            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
        } else {
            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
        }

        // Previous is disabled at index 0, and next is disabled at index size minus 1; with a
        // single chapter both are disabled.
        imgBtnPrev.setEnabled(MediaPlaybackServiceManager.getInstance().getCurrentChapterIndex() != 0);
        imgBtnNext.setEnabled(MediaPlaybackServiceManager.getInstance().getCurrentChapterIndex() != bookObject.getChapterList().size() - 1);

        long endTime = service.getPlayerDuration();

        lastStored = service.getPlayerCurrentPosition();

        // Shown as minutes and leftover seconds: 125000 ms gives 2 minutes and 125 minus 120
        // equals 5 seconds, so "02 : 05 ". Minutes are not wrapped into hours, so 75 minutes shows
        // as "75 : 00 ".
        txtEnd.setText(String.format("%02d : %02d ",
                TimeUnit.MILLISECONDS.toMinutes(endTime),
                TimeUnit.MILLISECONDS.toSeconds(endTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(endTime))));
        // The cast applies to endTime before the division, so the maximum is whole seconds,
        // matching the progress units used by run and the seek listener.
        seekPlayer.setMax((int) endTime / 1000);

        // After the last chapter finishes the start time equals the end time and the bar sits at
        // its maximum; the seek bar is left as is and run is not posted, so the display stays
        // still.
        if(MediaPlaybackServiceManager.getInstance().isLastChapterFinished())
        {
            long startTime = endTime;
            txtStart.setText(String.format("%02d : %02d ",
                    TimeUnit.MILLISECONDS.toMinutes(startTime),
                    TimeUnit.MILLISECONDS.toSeconds(startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime))));
            seekPlayer.setProgress((int) startTime/1000);
        }
        else
        {
            seekPlayer.setEnabled(true);
            seekHandler.postDelayed(run, 500);
        }
    }

    /**
     * Each tick shows the position, reposts itself for 500 ms later and then maybe saves. An
     * IllegalStateException from the position call happens before the repost, so it is logged and
     * the loop stops until refreshPlayerUI posts it again.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            try
            {
                PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);

                long startTime = service.getPlayerCurrentPosition();
                txtStart.setText(String.format("%02d : %02d ",
                        TimeUnit.MILLISECONDS.toMinutes(startTime),
                        TimeUnit.MILLISECONDS.toSeconds(startTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startTime))));
                seekPlayer.setProgress((int) startTime / 1000);

                seekHandler.postDelayed(run, 500);

                // Saves only moving forward past the threshold: with lastStored 30000, position
                // 40000 is skipped and 40500 is saved, making 40500 the new lastStored.
                if (startTime > lastStored + 10000) {
                    lastStored = startTime;
                    PurchasedBooksDataManager.getInstance().updateTimeStamp(context, bookObject.getServerId(), startTime);
                }
            }
            catch (IllegalStateException ex)
            {
                Logger.getInstance().write(Logger.LogLevel.Error, "PlayerActivity", "run", ex.getMessage(), ex.getStackTrace());
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // A notification launch opens the dashboard with CLEAR_TOP and NEW_TASK before
                // finishing, so leaving the player lands on the dashboard.
                if(getIntent().getBooleanExtra("fromNotification",false)) {
                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the Up button above.
        if(getIntent().getBooleanExtra("fromNotification",false)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Creates four receivers, one per service broadcast action, and keeps each in a field so
     * onStop can unregister it.
     */
    private void initReceivers()
    {
        Logger.getInstance().write(Logger.LogLevel.Info, "PlayerActivity", "initReceivers", "Registering broadcast receivers");

        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerActivity", "onReceive", "Receiving control receiver");
                // Once the last chapter has finished, the action code is ignored and the whole
                // screen is redrawn; an intent without the extra yields -1, which matches no case.
                if (!MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
                    int control = intent.getIntExtra(GeneralConstants.NOTIFICATION_ACTION, -1);

                    // 2 = playing, 3 = paused
                    switch (control) {
                        case GeneralConstants.NOTIFICATION_ACTION_PLAY:
                            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
                            break;
                        case GeneralConstants.NOTIFICATION_ACTION_PAUSE:
                            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
                else
                    refreshPlayerUI();
            }
        };

        registerReceiver(controlReceiver, new IntentFilter(GeneralConstants.BROADCAST_AUDIO_TOGGLE));

        preparedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerActivity", "onReceive", "Receiving prepared receiver");
                // The dialog shown by the reset path is hidden, setupAudioManager is called, then
                // refreshPlayerUI picks up the new chapter's duration and restarts the position
                // loop.
                hideProgress();
                service.setupAudioManager();
                refreshPlayerUI();
            }
        };

        registerReceiver(preparedReceiver, new IntentFilter(GeneralConstants.BROADCAST_AUDIO_PREPARED));

        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerActivity", "onReceive", "Receiving error receiver");
                // Any error reported by the service closes the player screen.
                PlayerActivity.this.finish();
            }
        };

        registerReceiver(errorReceiver, new IntentFilter(GeneralConstants.BROADCAST_AUDIO_ERROR));

        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerActivity", "onReceive", "Receiving complete receiver");

                PurchasedBookObject bookObject = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                // On a chapter start the icon returns to play until a toggle broadcast or
                // refreshPlayerUI changes it.
                imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));

                int position = (int) MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getCurrentChapter();

                // A chapter index at or beyond the list size shows no name and stops the position
                // loop instead.
                if(position < bookObject.getChapterList().size()) {
                    txtChapterName.setText(bookObject.getChapterList().get(position).getChapterName());
                    txtChapterName.setSelected(true);
                } else {
                    seekHandler.removeCallbacks(run);
                }
            }
        };

        registerReceiver(completeReceiver, new IntentFilter(GeneralConstants.BROADCAST_START_CHAPTER));
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;

        // MediaPlaybackService.running is read as a static flag; without it the screen is not
        // redrawn on resume.
        if(MediaPlaybackService.running) {
            refreshPlayerUI();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so any showProgress call from here on skips the dialog.
        isActive = false;

        super.onPause();
    }
}
