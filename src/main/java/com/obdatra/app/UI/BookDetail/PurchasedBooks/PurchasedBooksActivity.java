/*
 * Shows one purchased audiobook's details and lets the user download, stream, play, update or
 * remove it, or open its affiliated shop link. onCreate reads the book from the intent, fills the
 * views through setBookDetails and asks the server for fresh details, which are saved locally
 * before the views are redrawn. Download, stream and update clicks go through
 * makeRequestForChapters, whose response handler parses the chapter list and routes on a
 * calledFrom code to initializeDownload or initializeStream. Download results arrive as broadcasts
 * registered in onStart and removed in onStop, and the cover image arrives through
 * onImageDownload. onResume reloads the book from the local database each time, so the stored
 * record decides which buttons are visible.
 */
package com.obdatra.app.UI.BookDetail.PurchasedBooks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkRoundedImageView;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.BuildConfig;
import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Business.Downloader.ImageDownloadCallback;
import com.obdatra.app.Business.Downloader.ImageDownloadTask;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.GoogleAds.BannerAdManager;
import com.obdatra.app.Business.GoogleAds.InterstitialAdManager;
import com.obdatra.app.Business.ImageHandling.ImageModifier;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.Player.AudioFrag;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.google.android.gms.ads.AdView;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Displays all the details of a purchased book.
 * Displays buttons to allow user to download a purchased book or even to stream it.
 * Displays buttons to allow to re-download updated version of a book where updates are available.
 * It also takes a callback as {@link ImageDownloadCallback} which updates the local image url if book
 * image url is successfully downloaded during or after a download of a book is completed.
 * It uses {@link ImageDownloadTask} to download the image from url, {@link ImageModifier} to modify the image downloaded.
 * </p>
 *
 * <p>Makes a server call using {@link VolleyGet} to get list of chapters for a book.</p>
 * <br>
 * Uses:
 * <ul>
 * <li>{@link SharedPreferenceManager}</li>
 * <li>{@link DeviceUtils}</li>
 * <li>{@link ToastUtils}</li>
 * <li>{@link FileHandler}</li>
 * <li>{@link DownloadManager}</li>
 * <li>{@link MediaPlaybackServiceManager}</li>
 * <li>{@link PurchasedBooksDataManager}</li>
 * <li>{@link InterstitialAdManager}</li>
 * <li>{@link BannerAdManager}</li>
 * </ul>
 */
public class PurchasedBooksActivity extends AppCompatActivity implements Serializable, ImageDownloadCallback {

    private TextView txtBookName, txtAuthorName, txtIsbn, txtNarratedBy, txtDuration, txtDescription;
    private Button btnDownload, btnPlay, btnStream, btnRemove, btnUpdate, btnShop;
    private NetworkRoundedImageView nImgBook;
    private ProgressDialog progressDialog;
    /**
     * isDownloading is true only when a download is flagged in shared preferences and
     * DownloadManager reports this book's id; onResume recomputes it. isFetchingChapters is true
     * while a chapter request is pending, and every button except shop ignores clicks while it is
     * set.
     */
    private Boolean isDownloading, isFetchingChapters;
    private Context context;
    /**
     * Set true when the chapter request succeeds and false when it fails.
     */
    private boolean gotChapters;
    private CardView cardAudioFrag;
    /**
     * Replaced by fresh database copies in onResume, the play click, setBookDetails and the
     * download broadcast. The click listeners read this field when clicked, not when created, so
     * they always act on the latest copy.
     */
    private PurchasedBookObject purchasedBookObject;
    private CardView cardDescription;
    private AudioFrag audioFrag;
    private Boolean isActive = false;
    /**
     * Both receivers are created and registered in onStart, then unregistered and set to null in
     * onStop.
     */
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver downloadStartReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_book_details_activity);
        context = this;
        // Created once here and reused for every chapter request, which shows it before the call
        // and hides it in both listeners.
        progressDialog = new ProgressDialog(context);

        // Initialize and display ads in case the app is free or the build is category specific.
        if (BuildConfig.IS_FREE || BuildConfig.IS_CATEGORY) {
            InterstitialAdManager.getInstance().showInterstitialAd();
            AdView adBanner = (AdView) findViewById(R.id.adPurchasedBookDetailsBanner);
            Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate", "Showing banner ads");
            BannerAdManager.showBannerAd(context, getString(R.string.google_ad_application_id), adBanner);
        } else {
            findViewById(R.id.adPurchasedBookDetailsBanner).setVisibility(View.GONE);
        }

        isDownloading = false;
        gotChapters = false;
        // The caller must pass a PurchasedBookObject under "Object". Its server id keys every
        // later database query, server request and file path in this activity.
        purchasedBookObject = (PurchasedBookObject) getIntent().getSerializableExtra("Object");
        setTitle(purchasedBookObject.getBookName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get references to views.
        txtBookName = (TextView) findViewById(R.id.txtBooksBookTitle);
        txtAuthorName = (TextView) findViewById(R.id.txtBooksAuthorName);
        txtIsbn = (TextView) findViewById(R.id.txtBooksISBN);
        txtNarratedBy = (TextView) findViewById(R.id.txtBooksNarrator);
        txtDuration = (TextView) findViewById(R.id.txtBooksDuration);
        nImgBook = (NetworkRoundedImageView) findViewById(R.id.nImgBookDetailsAppLogo);
        btnDownload = (Button) findViewById(R.id.btnBookDetailsDownload);
        btnStream = (Button) findViewById(R.id.btnBookDetailsStream);
        btnPlay = (Button) findViewById(R.id.btnBookDetailsPlay);
        btnRemove = (Button) findViewById(R.id.btnBookDetailsRemove);
        btnUpdate = (Button) findViewById(R.id.btnBookDetailsUpdate);
        txtDescription = (TextView) findViewById(R.id.txtPurchasedDescription);
        cardDescription = (CardView) findViewById(R.id.cardPurchasedBookDescription);
        btnShop = (Button) findViewById(R.id.btnBookDetailsShop);

        isFetchingChapters = false;

        // Show the locally known book details and the relevant buttons.
        setBookDetails();

        // Make a call to the server to get the latest book details.
        makeRequestForBookDetails(purchasedBookObject.getServerId());

        // Handles download button click listener.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate", "Started downloading of book");
                // A click while a chapter request is pending is ignored without a message, so
                // repeated taps cannot start a second request.
                if (!isFetchingChapters) {
                    // If another download is in progress, show a message instead.
                    if (!SharedPreferenceManager.getInstance().isDownloading(context)) {

                        // Download the book if the device is online.
                        if (DeviceUtils.isOnline(context)) {
                            // Only the chapters are fetched here. The response handler starts the
                            // download once the list has been parsed, because DownloadManager
                            // needs the chapter list on the book object.
                            makeRequestForChapters(GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_DOWNLOAD);
                        } else {
                            ToastUtils.showToastCenter(context, getString(R.string.download_unable));
                        }
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_download_progress));
                    }
                }
            }
        });

        // Handles play Book button for a downloaded book.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate", "Playing book");
                if (!isFetchingChapters) {
                    // Playing is refused while a download of this book is known to run, since its
                    // chapter files may still be incomplete.
                    if (!isDownloading && DownloadManager.getInstance().getDownloadingBookId() != purchasedBookObject.getServerId()) {
                        // If it is a book which is not currently playing, then reset the player with this book.
                        if (purchasedBookObject.getServerId() != SharedPreferenceManager.getInstance().getCurrentBook(context)) {
                            // The book is reloaded with its chapters from the database so
                            // PlayerActivity gets the full list. reset=true goes with it. When
                            // this book is already current, the player opens without extras.
                            purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, purchasedBookObject.getServerId());
                            Intent i = new Intent(context, PlayerActivity.class);
                            i.putExtra("reset", true);
                            i.putExtra("book", purchasedBookObject);
                            startActivity(i);
                        } else {
                            startActivity(new Intent(context, PlayerActivity.class));
                        }
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_downloading));
                    }
                }
            }
        });

        // Handles stream book button.
        btnStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFetchingChapters) {
                    if (!isDownloading && DownloadManager.getInstance().getDownloadingBookId() != purchasedBookObject.getServerId()) {
                        // If it is a correct book, then check if the chapter list is empty or not. If empty, call the server and then parse and proceed.
                        // Else, proceed with the stream.
                        if (purchasedBookObject.getChapterList().isEmpty()) {
                            if (DeviceUtils.isOnline(context)) {
                                makeRequestForChapters(GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_STREAM);
                            } else {
                                ToastUtils.showToastCenter(context, getString(R.string.download_unable));
                            }
                        } else {
                            initializeStream();
                        }
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_downloading));
                    }
                }
            }
        });

        // Handles the remove book listener.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate", "Removing book");
                if (!isFetchingChapters) {
                    if (!isDownloading && DownloadManager.getInstance().getDownloadingBookId() != purchasedBookObject.getServerId()) {
                        // Check if the book to be deleted is currently playing book, if it is then prompt a message.
                        // Else, ask the user for confirmation and then delete and reset all relevant fields.
                        if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId()) {
                            ToastUtils.showToastCenter(context, getString(R.string.purchased_book_cant_delete));
                        } else {
                            new AlertDialog.Builder(context).setTitle(context.getString(R.string.mybooks_delete_title))
                                    .setMessage(context.getString(R.string.mybooks_delete_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The files are deleted first, then the chapter rows.
                                            // The in-memory object is then reset to match, so
                                            // later clicks treat the book as not downloaded
                                            // without reloading it.
                                            FileHandler.getInstance().deleteDirectory(AppConfig.getBookPath(context, purchasedBookObject.getServerId()));
                                            PurchasedBooksDataManager.getInstance().deleteChaptersForBook(context, purchasedBookObject.getServerId());

                                            ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_removed));
                                            purchasedBookObject.setDownloaded(false);
                                            purchasedBookObject.setChapterList(new ArrayList<ChapterObject>());
                                            // These states match the not-downloaded layout that
                                            // onResume and setBookDetails produce.
                                            btnPlay.setVisibility(View.GONE);
                                            btnRemove.setVisibility(View.GONE);
                                            btnDownload.setVisibility(View.VISIBLE);
                                            btnStream.setVisibility(View.GONE);
                                            btnUpdate.setVisibility(View.GONE);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_downloading));
                    }
                }
            }
        });

        // Handles the update book button to re-download the book and update it.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate", "Updating book");

                if (!isFetchingChapters) {
                    // If currently, nothing is getting downloaded.
                    if (!SharedPreferenceManager.getInstance().isDownloading(context)) {

                        // Update the book if the device is online and the book is not currently playing.
                        if (DeviceUtils.isOnline(context)) {
                            // An update is refused for the book that is currently playing, because
                            // updating downloads its chapters again.
                            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId()) {
                                ToastUtils.showToastCenter(context, getString(R.string.purchased_book_cant_update));
                            } else {
                                makeRequestForChapters(GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_UPDATE);
                            }
                        } else {
                            ToastUtils.showToastCenter(context, getString(R.string.update_unable));
                        }
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_download_progress));
                    }
                }
            }
        });

        // Opens the affiliated shop link.
        btnShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValidUrl checks only the link's format. resolveActivity then confirms that
                // some installed app can open it, because startActivity would throw
                // ActivityNotFoundException otherwise.
                if (URLUtil.isValidUrl(purchasedBookObject.getAffiliatedLink())) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(purchasedBookObject.getAffiliatedLink()));
                    if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(browserIntent);
                    } else {
                        ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                    }
                } else {
                    ToastUtils.showToastCenter(context, getString(R.string.url_not_valid));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the screen was hidden, such as a
        // finished download or a removal done elsewhere.
        purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, purchasedBookObject.getServerId());
        if (purchasedBookObject.isDownloaded()) {
            btnDownload.setVisibility(View.GONE);
            btnStream.setVisibility(View.GONE);
            btnRemove.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            // The update button shows only when the stored record is flagged as updated.
            if (!purchasedBookObject.isUpdated()) {
                btnUpdate.setVisibility(View.GONE);
            } else {
                btnUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            // The chapter list is emptied for a book that is not downloaded, so a stream request
            // fetches the current chapters from the server.
            purchasedBookObject.setChapterList(new ArrayList<ChapterObject>());

            btnDownload.setVisibility(View.VISIBLE);
            btnStream.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.GONE);
        }

        // Both conditions are needed. The preference flag alone would also be set while a
        // different book is downloading.
        if (SharedPreferenceManager.getInstance().isDownloading(context) && (DownloadManager.getInstance().getDownloadingBookId() == purchasedBookObject.getServerId())) {
            isDownloading = true;
        } else {
            isDownloading = false;
        }

        if (purchasedBookObject.hasValidAffiliatedDetails()) {
            btnShop.setVisibility(View.VISIBLE);
            btnShop.setText(purchasedBookObject.getAffiliatedLinkText());
        } else {
            btnShop.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onPostResume", "Setting bottom audio fragment");
        cardAudioFrag = (CardView) findViewById(R.id.fragAudio);
        // The mini player card is rebuilt on each resume while the playback service runs. onPause
        // removes the fragment, so only one fragment is attached at a time.
        if (MediaPlaybackService.running) {
            if (cardAudioFrag.getVisibility() != View.GONE) {
                cardAudioFrag.removeAllViews();
            }
            cardAudioFrag.setVisibility(View.VISIBLE);
            // Old views are cleared before a new AudioFrag is added, so the views of an earlier
            // fragment do not stack inside the card.
            cardAudioFrag.removeAllViews();
            audioFrag = new AudioFrag();
            getSupportFragmentManager().beginTransaction().add(R.id.fragAudio, audioFrag).commit();
            findViewById(R.id.fragAudio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, PlayerActivity.class));
                }
            });
        } else {
            findViewById(R.id.fragAudio).setVisibility(View.GONE);
        }
    }

    /**
     * It sets the book details, and it's image and description text as well.
     */
    private void setBookDetails() {
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "setBookDetails", "Setting book details");
        // A downloaded book shows its cover from local storage. Other books load the server image
        // through Volley's image loader, with default and error placeholders.
        if (purchasedBookObject.isDownloaded()) {
            // If the book is downloaded, then check if the local image is available or not.
            // Else, download the image using ImageDownloadCallback {@Link ImageDownloadTask}
            File imgFile = new File(purchasedBookObject.getLocalImageUrl());
            if (imgFile.exists()) {
                try {
                    // A downscaled bitmap is used instead of the full image. If the file
                    // disappears between the exists check and the decode, the default icon is
                    // shown instead.
                    nImgBook.setLocalImageBitmap(ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + imgFile.getAbsolutePath()), 200));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "setBookDetails", e.getMessage(), e.getStackTrace());
                    nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                }
            } else {
                nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                // When the local cover is missing, it is fetched into the book folder as
                // <serverId>.png. For example, server id 42 gives <bookPath>/42.png.
                // onImageDownload later stores this same path.
                new ImageDownloadTask(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png", 0, this).execute(purchasedBookObject.getServerImageUrl());
            }
        } else {
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
        }
        // Each text field shows placeholder text when its value is null or empty.
        if (purchasedBookObject.getBookName() != null && !purchasedBookObject.getBookName().isEmpty()) {
            txtBookName.setText(purchasedBookObject.getBookName());
        } else {
            txtBookName.setText(R.string.book_details_not_available);
        }


        if (purchasedBookObject.getAuthorName() != null && !purchasedBookObject.getAuthorName().isEmpty()) {
            txtAuthorName.setText(purchasedBookObject.getAuthorName());
        } else {
            txtAuthorName.setText(R.string.book_details_not_available);
        }

        if (purchasedBookObject.getIsbn() != null && !purchasedBookObject.getIsbn().isEmpty()) {
            txtIsbn.setText(purchasedBookObject.getIsbn());
        } else {
            txtIsbn.setText(R.string.book_details_not_available);
        }

        if (purchasedBookObject.getNarrator() != null && !purchasedBookObject.getNarrator().isEmpty()) {
            txtNarratedBy.setText(purchasedBookObject.getNarrator());
        } else {
            txtNarratedBy.setText(R.string.book_details_not_available);
        }

        // Duration counts as missing when it is null or one of the zero forms "0", "00:00" or
        // "00:00:00".
        if (purchasedBookObject.getDuration() != null && !purchasedBookObject.getDuration().equals("0") && !purchasedBookObject.getDuration().equals("00:00") && !purchasedBookObject.getDuration().equals("00:00:00")) {
            txtDuration.setText(purchasedBookObject.getDuration());
        } else {
            txtDuration.setText(R.string.book_details_not_available);
        }

        if (purchasedBookObject.getDescription() != null && !purchasedBookObject.getDescription().isEmpty()) {
            cardDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(purchasedBookObject.getDescription());
        } else {
            cardDescription.setVisibility(View.GONE);
        }

        // These are defaults. The branch below sets the final visibility for both states.
        btnDownload.setVisibility(View.VISIBLE);
        btnStream.setVisibility(View.GONE);

        if (purchasedBookObject.isDownloaded()) {
            btnDownload.setVisibility(View.GONE);
            btnStream.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);

            // The book is reloaded from the database, so the update flag comes from the stored
            // record rather than from the in-memory copy that a server response may have just
            // rewritten.
            purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, purchasedBookObject.getServerId());
            if (!purchasedBookObject.isUpdated()) {
                btnUpdate.setVisibility(View.GONE);
            } else {
                btnUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            btnPlay.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            btnDownload.setVisibility(View.VISIBLE);
            btnStream.setVisibility(View.GONE);
        }

        if (purchasedBookObject.hasValidAffiliatedDetails()) {
            btnShop.setVisibility(View.VISIBLE);
            btnShop.setText(purchasedBookObject.getAffiliatedLinkText());
        } else {
            btnShop.setVisibility(View.GONE);
        }
    }

    /**
     * Used to make a request to the server and get the list of chapters. It also parses that data and then set the data structures.
     *
     * @param calledFrom tells who called it: 2 for download, 3 for stream, 4 for update.
     */
    private void makeRequestForChapters(final int calledFrom) {
        ToastUtils.showProgress(progressDialog, false);

        // The flag is set before the request is sent. Both listeners clear it, so buttons work
        // again whether the request succeeds or fails.
        isFetchingChapters = true;
        Response.Listener<JSONArray> responseHandler = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForChapters", "Success of makeRequestForChapters");
                ToastUtils.hideProgress(progressDialog);
                isFetchingChapters = false;
                gotChapters = true;
                ArrayList<ChapterObject> chapterList = new ArrayList<>();
                // A null response only hides the progress and clears the flags. Nothing is
                // downloaded or streamed.
                if (response != null) {
                    JSONObject chapter;
                    // An empty list starts nothing. If the book was flagged as updated, the flag
                    // is cleared and the server version is stored, so the update button stays
                    // hidden on later resumes.
                    if (response.length() == 0) {
                        if (!purchasedBookObject.isUpdated()) {
                            ToastUtils.showToastCenter(context, getString(R.string.purchased_books_download_no_chapters));
                        } else {
                            ToastUtils.showToastCenter(context, getString(R.string.purchased_books_update_no_chapters));
                            purchasedBookObject.setUpdated(false);
                            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBookObject.getServerId(), purchasedBookObject.getServerVersion());
                            btnUpdate.setVisibility(View.GONE);
                        }
                    } else {
                        // optJSONObject returns null for entries that are not objects, and those
                        // entries are skipped. Missing fields become 0 or "". For example,
                        // {"id":7,"name":"Intro","fileVersion":2,"order":1} gives a chapter with
                        // server id 7, version 2 and order 1, owned by this book.
                        for (int j = 0; j < response.length(); j++) {
                            chapter = response.optJSONObject(j);
                            if (chapter != null) {
                                ChapterObject chapterObject = new ChapterObject();
                                chapterObject.setServerId(chapter.optLong("id"));
                                chapterObject.setChapterName(chapter.optString("name"));
                                chapterObject.setVersion(chapter.optInt("fileVersion"));
                                chapterObject.setOrder(chapter.optInt("order"));
                                chapterObject.setBookServerId(purchasedBookObject.getServerId());
                                chapterList.add(chapterObject);
                            }
                        }
                        purchasedBookObject.setChapterList(chapterList);
                        // calledFrom holds the code that the clicked button passed in. Any other
                        // code parses the chapters and starts nothing.
                        if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_DOWNLOAD) {
                            initializeDownload();
                        } else if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_STREAM) {
                            initializeStream();
                        } else if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_UPDATE) {
                            // For an update, the downloaded and updated flags are cleared before
                            // the object is handed to DownloadManager, so it is passed as a fresh
                            // download of the new chapter list.
                            purchasedBookObject.setDownloaded(false);
                            purchasedBookObject.setUpdated(false);
                            initializeDownload();
                        }
                    }
                }
            }
        };

        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.hideProgress(progressDialog);
                // After a failure, gotChapters stays false and the chapter list on the book is
                // left as it was. The error is passed to VolleyErrorHandler along with the
                // context.
                gotChapters = false;
                isFetchingChapters = false;
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForChapters", APIConstants.API_ERROR_RESPONSE + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForChapters", APIConstants.API_ERROR_RESPONSE + error.getMessage(), error.getStackTrace());
                }
                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForChapters", "Getting chapters list");

        // The book's server id is appended straight to the chapter-list endpoint. The unauthorized
        // request variant is used.
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET,
                APIConstants.GET_CHAPTER_LIST + purchasedBookObject.getServerId(), null, responseHandler, errorHandler);
    }

    /**
     * Helper function to download all chapters. This is delegated to {@link DownloadManager} for downloading chapters and images.
     */
    private void initializeDownload() {
        // The cover image is fetched to the same <bookPath>/<serverId>.png path that
        // setBookDetails uses, alongside the chapter download, and onImageDownload receives the
        // result.
        new ImageDownloadTask(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png", 0, this).execute(purchasedBookObject.getServerImageUrl());
        DownloadManager.getInstance().downloadChapters(context, purchasedBookObject);
    }

    /** @inheritDoc*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /** @inheritDoc*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it follows the same dashboard rule
        // as the system back button.
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Handles the back pressed functionality for the activity.
     */
    @Override
    public void onBackPressed() {
        // "isFromDashboard" defaults to true when absent, so the dashboard opens only when the
        // caller passed false explicitly and the device is online. CLEAR_TOP reuses an existing
        // dashboard and closes the activities above it.
        if (!getIntent().getBooleanExtra("isFromDashboard", true) && DeviceUtils.isOnline(context)) {
            Intent i = new Intent(this, DashboardActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        finish();
    }

    /** @inheritDoc*/
    @Override
    public void onImageDownload(long requestId) {
        // Only a requestId other than -1 is handled. With -1, the stored image path and the shown
        // image are left unchanged.
        if (requestId != -1) {
            // The database row and the in-memory object get the same path, so a later resume finds
            // the file through setBookDetails.
            PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context, purchasedBookObject.getServerId(), AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            purchasedBookObject.setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            File imgFile = new File(purchasedBookObject.getLocalImageUrl());
            if (imgFile.exists()) {
                try {
                    nImgBook.setLocalImageBitmap(ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + imgFile.getAbsolutePath()), 200));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "onImageDownload", e.getMessage(), e.getStackTrace());
                    nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                }
            }

            // If currently the book being played is this same book, then update the local url for the service manager object.
            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId()) {
                // The service manager's book is changed in place, so the player shows the new
                // local cover without reloading the book.
                MediaPlaybackServiceManager.getInstance().getCurrentBook(context).setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            }
        }
    }

    /**
     * Initializes the playing of a book's chapters.
     * It simply starts player activity activity and the relevant UI will be handled there.
     */
    public void initializeStream() {
        // Used both for a direct stream click, when chapters are already present, and after a
        // chapter fetch. In both cases the book is passed with its current chapter list and
        // reset=true.
        Intent i = new Intent(context, PlayerActivity.class);
        i.putExtra("reset", true);
        i.putExtra("book", purchasedBookObject);
        startActivity(i);
    }

    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop means download messages reach this screen
        // only while it is visible.
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onStart", "Register broadcast receiver");
        super.onStart();
        IntentFilter intentFilterDownloadStart = new IntentFilter(GeneralConstants.BROADCAST_DOWNLOAD_START);
        downloadStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ToastUtils.showToastCenter(context, context.getString(R.string.download_start));
            }
        };
        registerReceiver(downloadStartReceiver, intentFilterDownloadStart);

        IntentFilter intentFilter = new IntentFilter(GeneralConstants.BROADCAST_DOWNLOAD_STATUS);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onReceive", "Received broadcast receiver");
                // A missing REQUEST_ID reads as -1 and is reported as a failed download.
                long downloadId = intent.getLongExtra(GeneralConstants.REQUEST_ID, -1);
                if (downloadId != -1) {
                    Boolean isForUpdate = intent.getBooleanExtra(GeneralConstants.PURCHASEDBOOK_UPDATE_FLAG, false);
                    long downloadBookId = intent.getLongExtra(GeneralConstants.PURCHASEDBOOK_SERVER_ID, 0);
                    // The update flag only chooses between the download and update messages. The
                    // button changes below are the same either way.
                    if (!isForUpdate) {
                        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onReceive", "Book downloaded successfully");
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_download));
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onReceive", "Book updated successfully");
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_update));
                    }
                    // Set variables and relevant values to enable UI references for book to be changed.
                    if (purchasedBookObject.getServerId() == downloadBookId) {
                        purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, downloadBookId);
                        btnDownload.setVisibility(View.GONE);
                        btnStream.setVisibility(View.GONE);
                        btnRemove.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.VISIBLE);
                        btnUpdate.setVisibility(View.GONE);
                        if (purchasedBookObject.hasValidAffiliatedDetails()) {
                            btnShop.setVisibility(View.VISIBLE);
                            btnShop.setText(purchasedBookObject.getAffiliatedLinkText());
                        } else {
                            btnShop.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ToastUtils.showToastCenter(context, getString(R.string.purchasedBook_download_fail));
                }
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        // Each receiver is unregistered only if it is set, then set to null, so a repeated stop
        // does not unregister twice, which would throw IllegalArgumentException.
        if (downloadStartReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, "MyBooksActivity", "onStop", "Unregister download start receiver");
            unregisterReceiver(downloadStartReceiver);
            downloadStartReceiver = null;
        }
        if (broadcastReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onStop", "Un-register broadcast receiver");
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onStop();
    }

    /**
     * Unregisters broadcast and destroys all relevant UI elements for audio fragment player.
     */
    @Override
    protected void onPause() {
        // The audio fragment is removed on each pause and added again in onPostResume. Its own
        // broadcast is unregistered before removal.
        super.onPause();
        if (audioFrag != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onPause", "Unregister broadcast receiver");
            audioFrag.unregisterBroadcast();
            getSupportFragmentManager().beginTransaction().remove(audioFrag).commit();
            audioFrag = null;
            if (cardAudioFrag.getVisibility() != View.GONE) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onPause", "Removing audio fragment");
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes a request to the server to fetch the book details where the object id is specified by the id.
     * @param id   specifies the books server id to get the details off.
     */
    private void makeRequestForBookDetails(long id) {
        // The response overwrites the local copy, including the server id, and missing keys become
        // "" or 0. The copy is saved through updateBookDetails before setBookDetails redraws the
        // screen from it.
        Response.Listener<JSONObject> responseHandler = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForBookDetails", "Success of makeRequestForBookDetails");
                purchasedBookObject.setBookName(response.optString("name"));
                purchasedBookObject.setAuthorName(response.optString("authorName"));
                purchasedBookObject.setIsbn(response.optString("isbn"));
                purchasedBookObject.setServerImageUrl(response.optString("coverPhotoLink"));
                purchasedBookObject.setServerId(response.optLong("id"));
                purchasedBookObject.setDescription(response.optString("description"));
                purchasedBookObject.setNarrator(response.optString("narratedBy"));
                purchasedBookObject.setDuration(response.optString("duration"));
                purchasedBookObject.setAffiliatedLink(response.optString("affiliatedLink"));
                purchasedBookObject.setAffiliatedIconServerUrl(response.optString("affiliateIconPath"));
                purchasedBookObject.setAffiliatedLinkText(response.optString("affiliateText"));
                purchasedBookObject.setVersion(response.optInt("version"));
                PurchasedBooksDataManager.getInstance().updateBookDetails(context, purchasedBookObject);
                setBookDetails();
            }
        };
        // A failed request is only logged. The screen keeps showing the locally stored details.
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForBookDetails", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForBookDetails", "error Response" + error.getMessage(), error.getStackTrace());
                }
            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForBookDetails", "Getting book details");
        // The id is sent as the ID query parameter of the book-by-id endpoint.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_BOOK_BY_ID + "?ID=" + id, null, responseHandler, errorHandler);
    }
}
