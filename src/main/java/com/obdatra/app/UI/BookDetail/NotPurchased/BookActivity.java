/*
 * Shows the details of a book the user has not bought yet, lets them buy it, and plays a streamed
 * audio sample. onCreate reads the BookObject extra and forwards to the purchased-book screen when
 * the local database already holds that book; otherwise it fills the views and wires the buy
 * button. A purchase runs as a chain of callbacks: purchaseBook posts to the server, its success
 * handler stores the book locally and calls makeRequestForChapters, which parses the chapter list,
 * calls initializeDownload and then opens the user's books screen. The sample player lives in the
 * mediaPlayer field and is shared by the click handler built in onResume, the audio focus methods
 * and the lifecycle methods, which release it in onPause and clear it in onPostResume. A receiver
 * registered between onStart and onStop pauses the sample on a notification play action, and
 * onPostResume adds a mini player fragment while the playback service is running.
 */
package com.obdatra.app.UI.BookDetail.NotPurchased;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.BuildConfig;
import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Business.Downloader.ImageDownloadCallback;
import com.obdatra.app.Business.Downloader.ImageDownloadTask;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.GoogleAds.BannerAdManager;
import com.obdatra.app.Business.GoogleAds.InterstitialAdManager;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;
import com.obdatra.app.UI.Player.AudioFrag;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.google.android.gms.ads.AdView;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageDownloadCallback so initializeDownload can hand this activity to
 * ImageDownloadTask and get onImageDownload back, and OnAudioFocusChangeListener so the same
 * object is the listener passed when sample focus is requested and abandoned.
 */
public class BookActivity extends AppCompatActivity implements Serializable,
        ImageDownloadCallback, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "Transaction";
    private Button btnBuy;
    private Context context;
    private NetworkImageView nImgBook;
    private ProgressBar progressBook;
    private Boolean isActive = false;
    private Boolean handledCall = false;
    /**
     * Sample player; null means no sample has been prepared since the last resume. The click
     * handler built in onResume creates it on the first tap, releaseSamplePlayer frees and clears
     * it, and onPostResume clears it again so every visit starts from null.
     */
    private MediaPlayer mediaPlayer;
    private ImageView imgStream;
    /**
     * Mini player fragment, added by onPostResume only while MediaPlaybackService is running;
     * non-null means it is attached and onPause must remove it.
     */
    private AudioFrag audioFrag;
    private CardView cardPlaySample, cardDescription;
    private TextView txtBookName, txtAuthorName, txtIsbn, txtNarratedBy, txtDuration, txtDescription;
    private BookObject bookObject;
    /**
     * Looked up in onPostResume; onPause touches it only when audioFrag is non-null, which means
     * onPostResume has already set it.
     */
    private CardView cardAudioFrag;
    /**
     * Created fresh in every onStart and set back to null in onStop, so the null check there keeps
     * a receiver from being unregistered twice.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Created only in the not-purchased branch of onCreate; shown while the sample prepares and
     * hidden on prepared, on error and on a setup exception.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_details_activity);
        context = this;


        // Free and category builds show a banner here and an interstitial further down; other
        // builds hide the banner view so it takes no space.
        if (BuildConfig.IS_FREE || BuildConfig.IS_CATEGORY) {
            AdView adBanner = (AdView) findViewById(R.id.adBookDetailsBanner);
            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "onCreate", "Showing banner ads");

            BannerAdManager.showBannerAd(context, getString(R.string.google_ad_application_id),
                    adBanner);
        } else {
            findViewById(R.id.adBookDetailsBanner).setVisibility(View.GONE);
        }

        bookObject = new BookObject();
        bookObject = (BookObject) getIntent().getSerializableExtra("bookObject");
        if (bookObject != null) {
            setTitle(bookObject.getBookName());
        }

        // Three outcomes: no book closes the screen, a book already in the local purchased table
        // is handed to PurchasedBooksActivity, and only the rest get the purchase screen.
        if (bookObject == null) {
            finish();
        } else if (PurchasedBooksDataManager.getInstance().checkIfBookExists(context,
                bookObject.getBookId())) {

            // Loads the stored copy with its chapters, so the purchased screen works from local
            // data rather than from the BookObject passed in.
            PurchasedBookObject purchasedBookObject =
                    PurchasedBooksDataManager.getInstance()
                            .getBookWithChaptersById(context, bookObject.getBookId());

            Intent intent = new Intent(context, PurchasedBooksActivity.class);
            intent.putExtra("Object", purchasedBookObject);
            // Passes the caller's flag on, defaulting to true when absent, so the next screen sees
            // the same origin as this one.
            intent.putExtra("isFromDashboard", getIntent().getBooleanExtra("isFromDashboard", true));
            // CLEAR_TOP removes activities above an existing PurchasedBooksActivity in the task;
            // finish() below then drops this screen so back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();


        } else {

            progressDialog = new ProgressDialog(context);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (BuildConfig.IS_FREE || BuildConfig.IS_CATEGORY) {
                // Interstitial ad for non-purchased book activity
                InterstitialAdManager.getInstance().showInterstitialAd();
            }

            txtBookName = (TextView) findViewById(R.id.txtBooksBookTitle);
            txtAuthorName = (TextView) findViewById(R.id.txtBooksAuthorName);
            txtIsbn = (TextView) findViewById(R.id.txtBooksISBN);
            txtNarratedBy = (TextView) findViewById(R.id.txtBooksNarrator);
            txtDuration = (TextView) findViewById(R.id.txtBooksDuration);
            txtDescription = (TextView) findViewById(R.id.txtNotPurchasedDescription);

            btnBuy = (Button) findViewById(R.id.btnBookDetailsPrice);
            nImgBook = (NetworkImageView) findViewById(R.id.nImgBookDetailsAppLogo);
            progressBook = (ProgressBar) findViewById(R.id.progressDetails);
            imgStream = (ImageView) findViewById(R.id.imgBookDetailsPlayerLogo);
            cardPlaySample = (CardView) findViewById(R.id.cardBookDetailsPlaySample);
            cardDescription = (CardView) findViewById(R.id.cardNotPurchasedDescription);

            setBookDetails();

            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offline check comes before the progress bar is shown, so no spinner is
                    // left visible when no request is sent.
                    if (DeviceUtils.isOnline(context)) {
                        progressBook.setVisibility(View.VISIBLE);
                        purchaseBook();
                    } else {
                        ToastUtils.showToast(context, getString(R.string.book_activity_connect_internet));
                    }
                }
            });
        }
    }

    /**
     * Each text view falls back to the not-available string when its value is null or empty, so a
     * blank field never shows as an empty line.
     */
    private void setBookDetails() {
        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                "setBookDetails", "Setting book details");

        // Set book name
        if (bookObject.getBookName() != null && !bookObject.getBookName().isEmpty()) {
            txtBookName.setText(bookObject.getBookName());
        } else {
            txtBookName.setText(R.string.book_details_not_available);
        }

        // Set author name
        if (bookObject.getAuthorName() != null && !bookObject.getAuthorName().isEmpty()) {
            txtAuthorName.setText(bookObject.getAuthorName());
        } else {
            txtAuthorName.setText(R.string.book_details_not_available);
        }

        // Set book isbn
        if (bookObject.getIsbn() != null && !bookObject.getIsbn().isEmpty()) {
            txtIsbn.setText(bookObject.getIsbn());
        } else {
            txtIsbn.setText(R.string.book_details_not_available);
        }

        // Set book narrated by
        if (bookObject.getNarratedBy() != null && !bookObject.getNarratedBy().isEmpty()) {
            txtNarratedBy.setText(bookObject.getNarratedBy());
        } else {
            txtNarratedBy.setText(R.string.book_details_not_available);
        }

        // Set book duration
        if (bookObject.getDuration() != null && !bookObject.getDuration().equals("0") &&
                !bookObject.getDuration().equals("00:00") && !bookObject.getDuration().equals("00:00:00")) {
            txtDuration.setText(bookObject.getDuration());
        } else {
            txtDuration.setText(R.string.book_details_not_available);
        }

        // Set book description
        if (bookObject.getDescription() != null && !bookObject.getDescription().isEmpty()) {
            cardDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(bookObject.getDescription());
        } else {
            cardDescription.setVisibility(View.GONE);
        }

        // The default image shows while the cover loads through Volley's image loader, and the
        // error image replaces it if loading fails.
        nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
        nImgBook.setErrorImageResId(R.drawable.app_icon_error);
        nImgBook.setImageUrl(bookObject.getBookImage(), VolleyGet.getInstance().getImageLoader());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the book id and final price to the buy endpoint and, on success, starts the download
     * chain. The button is disabled just before sending and re-enabled in both callbacks, so a
     * second tap cannot start another purchase while one is in flight; the progress bar shown by
     * the click handler is hidden in both callbacks too.
     */
    private void purchaseBook() {
        // Callbacks for the requests

        Response.Listener<Integer> responseHandler = new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer res) {

                btnBuy.setEnabled(true);
                Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                        "purchaseBook", "Success of purchasing book");
                progressBook.setVisibility(View.GONE);

                // The purchase is recorded locally before any download starts, so a later onCreate
                // for this book finds it through checkIfBookExists and forwards to the purchased
                // screen.
                PurchasedBookObject purchasedBookObject = new PurchasedBookObject(bookObject);
                PurchasedBooksDataManager.getInstance().insertBookDetails(context, purchasedBookObject);

                // When a download is already running, chapters are not requested now; the user
                // goes straight to the books screen with the isFromPurchase flag.
                if (!SharedPreferenceManager.getInstance().isDownloading(context)) {

                    // Create the folder
                    FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, purchasedBookObject.getServerId()));

                    // Register for the downloads
                    makeRequestForChapters(purchasedBookObject);
                } else {
                    Intent intent = new Intent(context, MyBooksActivity.class);
                    intent.putExtra("isFromPurchase", true);
                    intent.putExtra("isFromDashBoard", getIntent().getBooleanExtra("isFromDashboard", true));
                    startActivity(intent);
                    finish();
                }

            }
        };

        // Nothing is stored locally on failure, so the book stays unpurchased and the re-enabled
        // button can be tapped again.
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                btnBuy.setEnabled(true);
                progressBook.setVisibility(View.GONE);

                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                            "purchaseBook", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                            "purchaseBook", "error Response" + error.getMessage(), error.getStackTrace());
                }
                VolleyErrorHandler.getVolleyErrorType(error, context);

            }
        };

        // Sending data to server
        JSONObject jsonObject = new JSONObject();

        // If put throws, the error is only logged and the request is still sent with whatever
        // fields were added before the failure.
        try {

            jsonObject.put("BookId", bookObject.getBookId());
            jsonObject.put("Price", bookObject.getFinalPrice());

        } catch (JSONException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                    "purchaseBook", e.getMessage(), e.getStackTrace());
        }

        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                "purchaseBook", "Started purchasing book");

        btnBuy.setEnabled(false);

        VolleyGet.getInstance().makeStatusCodeRequestUnauthorized(Request.Method.POST,
                APIConstants.BUY_BOOK, jsonObject.toString(),
                responseHandler, errorHandler);
    }

    /**
     * Get all the chapters of book and call download
     */
    private void makeRequestForChapters(final PurchasedBookObject purchasedBookObject) {

        // Call back for getting the chapter list from the server
        Response.Listener<JSONArray> responseHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Every outcome below except a null response ends by opening the books screen and
                // finishing this activity.
                Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                        "makeRequestForChapters", "Success of makeRequestForChapters");

                ArrayList<ChapterObject> chapterList = new ArrayList<>();

                // A null response skips every branch, so no navigation happens and this screen
                // stays open with the buy button enabled.
                if (response != null) {

                    // An empty array means the book has no chapters: the user is told so and taken
                    // to the books screen with no download started.
                    if (response.length() == 0) {
                        ToastUtils.showToastCenter(context,
                                getString(R.string.purchased_books_download_no_chapters));
                        Intent intent = new Intent(context, MyBooksActivity.class);
                        intent.putExtra("isFromPurchase", true);
                        intent.putExtra("isFromDashBoard", getIntent().getBooleanExtra("isFromDashboard", true));
                        startActivity(intent);
                        finish();
                    } else {
                        // Elements that are not JSON objects are skipped, and a missing field
                        // takes the opt default: 0 for id, fileVersion and order, an empty string
                        // for name. For example
                        // [{"id":5,"name":"Intro","fileVersion":2,"order":1}, 7] yields one
                        // chapter with server id 5 and order 1, linked to the book by its server
                        // id.
                        for (int i = 0; i < response.length(); ++i) {
                            JSONObject jsonChapter = response.optJSONObject(i);
                            if (jsonChapter != null) {
                                ChapterObject chapterObject = new ChapterObject();
                                chapterObject.setServerId(jsonChapter.optLong("id"));
                                chapterObject.setChapterName(jsonChapter.optString("name"));
                                chapterObject.setVersion(jsonChapter.optInt("fileVersion"));
                                chapterObject.setOrder(jsonChapter.optInt("order"));
                                chapterObject.setBookServerId(purchasedBookObject.getServerId());
                                chapterList.add(chapterObject);
                            }
                        }

                        purchasedBookObject.setChapterList(chapterList);

                        // Navigation follows as soon as the download calls return; it does not
                        // wait for the files.
                        initializeDownload(purchasedBookObject);

                        Intent intent = new Intent(context, MyBooksActivity.class);
                        intent.putExtra("isFromPurchase", true);
                        intent.putExtra("isFromDashBoard", getIntent().getBooleanExtra("isFromDashboard", true));
                        startActivity(intent);
                        finish();
                    }
                }
            }
        };

        // A failed chapter request still opens the books screen; the book is already stored
        // locally, only its download is not started here.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                            "makeRequestForChapters", APIConstants.API_ERROR_RESPONSE + error.getMessage(), null);

                } else {

                    Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                            "makeRequestForChapters", "Api Error ResponseUnknown Error", null);
                }

                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();

                Intent intent = new Intent(context, MyBooksActivity.class);
                intent.putExtra("isFromPurchase", true);
                intent.putExtra("isFromDashBoard", getIntent().getBooleanExtra("isFromDashboard", true));
                startActivity(intent);
                finish();

            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                "makeRequestForChapters", "Getting chapters list");

        // The server id is appended to the chapter list endpoint, so a book with server id 42 is
        // fetched from GET_CHAPTER_LIST followed by 42.
        VolleyGet.getInstance()
                .makeJsonArrayRequestUnauthorized(Request.Method.GET,
                        APIConstants.GET_CHAPTER_LIST + purchasedBookObject.getServerId(),
                        null, responseHandler, errorListener);
    }

    /**
     * Starts the cover download into the book's folder as <serverId>.png, so server id 42 is
     * written as 42.png under AppConfig.getBookPath(context, 42), with this activity as callback,
     * then asks the download manager for the chapters. The folder is created in purchaseBook's
     * success handler before this chain starts.
     */
    private void initializeDownload(PurchasedBookObject purchasedBookObject) {
        new ImageDownloadTask(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) +
                File.separator + purchasedBookObject.getServerId() + ".png", 0L, this)
                .execute(purchasedBookObject.getServerImageUrl());

        // Download chapters and insert into downloads directory
        DownloadManager.getInstance().downloadChapters(context, purchasedBookObject);
    }

    /**
     * Relaunches the dashboard only when the caller marked that it did not come from it and the
     * device is online; a missing flag counts as coming from the dashboard. The screen finishes in
     * every case.
     */
    @Override
    public void onBackPressed() {

        if (!getIntent().getBooleanExtra("isFromDashboard", true) &&
                DeviceUtils.isOnline(context)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onImageDownload(long requestId) {
        if (requestId != -1) {
            PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context,
                    bookObject.getBookId(), AppConfig.getBookPath(context, bookObject.getBookId()) +
                            File.separator + bookObject.getBookId() + ".png");
        }
    }

    /**
     * Focus is abandoned before the player is released, so this activity stops being the focus
     * listener before its player goes away.
     */
    @Override
    protected void onPause() {
        removeSampleAudioManager();
        releaseSamplePlayer();

        // onPostResume adds a new mini player on every resume, so the old one is removed here
        // rather than left to stack in the same container.
        if (audioFrag != null) {

            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "onPause", "Un-register broadcast receiver");

            audioFrag.unregisterBroadcast();
            getSupportFragmentManager().beginTransaction().remove(audioFrag).commit();
            audioFrag = null;

            if (cardAudioFrag.getVisibility() != View.GONE) {
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }

        }
        isActive = false;

        super.onPause();
    }

    @Override
    protected void onStart() {

        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                "onStart", "Register broadcast receiver");

        super.onStart();
        IntentFilter filter = new IntentFilter(GeneralConstants.BROADCAST_AUDIO_TOGGLE);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                        "onReceive", "Receiving broadcast receiver");

                // Only the play action matters: a playing sample is paused, the playback service
                // sets up its own audio handling again, and the sample button returns to the play
                // icon. Any other action, or a missing one read as -1, is ignored.
                if (intent.getIntExtra(GeneralConstants.NOTIFICATION_ACTION, -1) == GeneralConstants.NOTIFICATION_ACTION_PLAY) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            MediaPlaybackServiceManager.getInstance().getService().setupAudioManager();
                            imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                        }
                    }
                }
            }
        };

        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStop() {

        if (broadcastReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "onStop", "Un-register broadcast receiver");
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {

        // The sample card and its toggle are set up on every resume, so a sample that failed to
        // set up gets a fresh try after the next resume. A preview link that URLUtil does not
        // accept as a URL hides the card.
        Logger.getInstance().write(Logger.LogLevel.Debug, BookActivity.class.getSimpleName(),
                "onResume", "Start of OnResume handling");

        super.onResume();

        if (URLUtil.isValidUrl(bookObject.getPreviewLink())) {

            cardPlaySample.setVisibility(View.VISIBLE);

            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "onResume", "Playing audio sample");

            cardPlaySample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The handler is a three-state toggle: with no player it builds and prepares
                    // one, with a playing player it pauses through removeSampleAudioManager, and
                    // with a paused player it resumes through setupSampleAudioManager.
                    if (mediaPlayer == null) {

                        ToastUtils.showProgress(progressDialog, false);

                        try {

                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Uri.encode percent-encodes every character outside letters, digits
                            // and the listed set, so URL delimiters and existing escapes survive
                            // while a space becomes %20; "a b.mp3" is requested as "a%20b.mp3".
                            mediaPlayer.setDataSource(context, Uri.parse(Uri.encode(
                                    bookObject.getPreviewLink(), "@#&=*+-_.,:!?()/~'%")));
                            // Preparation runs asynchronously; playback does not start here but in
                            // onPrepared, once audio focus is granted.
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    ToastUtils.hideProgress(progressDialog);
                                    setupSampleAudioManager();
                                }
                            });

                            // On completion the sample is paused through focus abandonment; the
                            // player object stays, so the next tap takes the paused branch and
                            // start plays it from the beginning.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    Logger.getInstance().write(Logger.LogLevel.Info,
                                            BookActivity.class.getSimpleName(),
                                            "onCompletion", "Completed audio sample");
                                    removeSampleAudioManager();
                                }
                            });

                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                                    Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                                            "onError", "Audio sample throws an error");

                                    // The extra code is checked first, so a timeout shows the
                                    // connection message whatever the what code is; the remaining
                                    // checks look only at what.
                                    if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                                        ToastUtils.showToastCenter(context,
                                                getString(R.string.player_activity_connection_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                                        ToastUtils.showToastCenter(context,
                                                getString(R.string.player_activity_server_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                                        ToastUtils.showToastCenter(context,
                                                getString(R.string.player_activity_media_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                                        ToastUtils.showToastCenter(context,
                                                getString(R.string.player_activity_resources_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
                                        ToastUtils.showToastCenter(context,
                                                getString(R.string.player_activity_resources_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                                        ToastUtils.showToastCenter(context,
                                                getString(R.string.player_activity_media_error));
                                    } else {
                                        ToastUtils.showToastCenter(context,
                                                getString(R.string.player_activity_unknown_error));
                                    }
                                    ToastUtils.hideProgress(progressDialog);
                                    // Returning false tells MediaPlayer the error was not handled,
                                    // so it then calls the completion listener, which abandons
                                    // audio focus.
                                    return false;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.hideProgress(progressDialog);
                            ToastUtils.showToastCenterShort(context, getString(R.string.book_activity_no_sample));
                            Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                                    "onResume", e.getMessage(), e.getStackTrace());
                            mediaPlayer = null;
                            cardPlaySample.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ToastUtils.showToastCenterShort(context,
                                            getString(R.string.book_activity_no_sample));
                                }
                            });
                        }
                    } else if (mediaPlayer.isPlaying()) {
                        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                                "onResume", "Audio sample paused");

                        removeSampleAudioManager();
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                                "onResume", "Starting audio sample");

                        setupSampleAudioManager();
                    }
                }
            });

        } else {
            cardPlaySample.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();

        mediaPlayer = null;
        isActive = true;

        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                "onPostResume", "Setting bottom audio fragment");

        cardAudioFrag = (CardView) findViewById(R.id.fragAudio);
        imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));

        if (MediaPlaybackService.running) {

            cardAudioFrag.setVisibility(View.VISIBLE);
            cardAudioFrag.removeAllViews();
            audioFrag = new AudioFrag();
            getSupportFragmentManager().beginTransaction().add(R.id.fragAudio, audioFrag).commit();
            findViewById(R.id.fragAudio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, PlayerActivity.class));
                }
            });

        } else {
            findViewById(R.id.fragAudio).setVisibility(View.GONE);
        }

    }

    /**
     * Called from onPrepared and from the toggle's paused branch. When the playback service is
     * playing, it is told to drop its audio handling first so the sample does not play over book
     * audio; then music-stream focus is requested with this activity as listener. Only GRANTED
     * starts the sample, FAILED shows a toast, and any other result does neither.
     */
    private void setupSampleAudioManager() {
        Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                "setupSampleAudioManager", "Setting sample audio");

        if (MediaPlaybackServiceManager.getInstance().getService() != null &&
                MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {

            MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "setupSampleAudioManager", "Granted request to start sample player");
            startSamplePlayer();
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "setupSampleAudioManager", "Failed to start sample player");
            ToastUtils.showToastCenter(BookActivity.this, "Cannot get audio focus.");
        }
    }

    /**
     * Called from onPause, onCompletion and the toggle's playing branch. The sample is paused only
     * when abandoning focus reports GRANTED; on FAILED it keeps playing and a toast is shown.
     */
    public void removeSampleAudioManager() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(this);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "removeSampleAudioManager", "Stops sample audio player");
            stopSamplePlayer();
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                    "removeSampleAudioManager", "Cannot get audio focus to stops sample audio player");
            ToastUtils.showToastCenter(BookActivity.this, "Cannot get audio focus.");
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // restore full volume
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if (am.isMusicActive()) {
                        stopSamplePlayer();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (am.isMusicActive()) {
                        stopSamplePlayer();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(0.3f, 0.3f);
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                    "onAudioFocusChange", "error Response" + e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Pauses rather than stops, so the player stays prepared and a later start resumes from the
     * same position; a null player is a no-op.
     */
    private void stopSamplePlayer() {
        try {

            if (mediaPlayer != null) {
                Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                        "stopSamplePlayer", "Pausing sample player");
                mediaPlayer.pause();
                imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                    "stopSamplePlayer", "error Response" + e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Reached only from setupSampleAudioManager after focus is granted. If start throws, the error
     * is logged and the icon stays on play.
     */
    private void startSamplePlayer() {
        try {

            if (mediaPlayer != null) {
                Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                        "startSamplePlayer", "Playing sample player");
                mediaPlayer.start();
                imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                    "startSamplePlayer", "error Response" + e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Stops and frees the native player; a released player cannot be reused, so the field is
     * cleared at the end in every case, including after the caught exception.
     */
    private void releaseSamplePlayer() {
        try {

            if (mediaPlayer != null) {
                Logger.getInstance().write(Logger.LogLevel.Info, BookActivity.class.getSimpleName(),
                        "releaseSamplePlayer", "Stop and releasing sample audio player");

                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (IllegalStateException se) {
            Logger.getInstance().write(Logger.LogLevel.Error, BookActivity.class.getSimpleName(),
                    "releaseSamplePlayer", se.getMessage(), se.getStackTrace());
            // stop throws while the sample is still preparing or after it failed; release does not.
            mediaPlayer.release();
        }

        mediaPlayer = null;
    }
}
