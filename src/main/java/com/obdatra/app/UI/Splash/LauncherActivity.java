/*
 * Acts as the splash screen that picks the first real screen on launch. onCreate can hand off to
 * DBUpdateActivity and stop there; otherwise it shows a one-time disclaimer before calling init,
 * or calls init directly. init starts the playback service if the manager has none and, after
 * SPLASH_TIME_OUT, either goes straight to doLauncherTasks or gives the saved current book to the
 * service; in that branch, doLauncherTasks is reached only through the prepared or error receivers
 * registered in onStart. doLauncherTasks posts device details, clears stale download state and
 * routes by the notification-type extra, or by connectivity, to the next activity, finishing this
 * one.
 */
package com.obdatra.app.UI.Splash;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.JsonWriter;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.BuildConfig;
import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Business.Downloader.ImageDownloadCallback;
import com.obdatra.app.Business.GoogleAds.InterstitialAdManager;
import com.obdatra.app.Business.Notifications.DownloadNotification;
import com.obdatra.app.Business.ServerConnector.VolleyErrorHandler;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.BookObject;
import com.obdatra.app.Model.CustomObjects.LanguageObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.app.Utils.DateUtils;
import com.obdatra.app.Utils.DeviceUtils;
import com.obdatra.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity implements ImageDownloadCallback {

    /**
     * Kept as fields so unregisterBroadcast can remove them in onStop; each is set to null once
     * removed.
     */
    private BroadcastReceiver preparedReceiver, errorReceiver;
    private Context context;
    /**
     * Filled in the delayed runnable from the stored current-book id, and handed to the playback
     * service when it has chapters.
     */
    private PurchasedBookObject bookObject;
    /**
     * Created once per activity and used by the push-notification fetch; onStop and the fetch's
     * error path hide it.
     */
    private ProgressDialog progressNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        context = this;
        progressNotify = new ProgressDialog(context);
        // Interstitial ads are set up only in free or category builds, and only when one is not
        // already loaded.
        if (BuildConfig.IS_FREE || BuildConfig.IS_CATEGORY) {
            if (!InterstitialAdManager.getInstance().isAdLoaded())
                InterstitialAdManager.getInstance().initInterstitialAd(context);
        }

        // While this first-run flag is set and stored books with chapters exist, launch is handed
        // to DBUpdateActivity. With no such books, the flag is cleared so the check is skipped
        // next time. The dialog count is reset only when it lies in 6..10: a count of 7 resets,
        // but 5 or 11 stays as it is.
        if (SharedPreferenceManager.getInstance().isDB4FirstRun(context)) {
            if (PurchasedBooksDataManager.getInstance().getAllBooksWithChapter(context).size() > 0) {
                startActivity(new Intent(context, DBUpdateActivity.class));
                if (SharedPreferenceManager.getInstance().getDialogCount(context) > 5 && SharedPreferenceManager.getInstance().getDialogCount(context) <= 10)
                    SharedPreferenceManager.getInstance().resetDialogCount(context);
                finish();
                // Returning here skips the dialog-count increment, the disclaimer and init,
                // because this activity is already finishing.
                return;
            } else {
                SharedPreferenceManager.getInstance().setDB4FirstRun(context, false);
            }
        }
        // Counted on every launch that gets past the database check above.
        SharedPreferenceManager.getInstance().incrementDialogCount(context);

        // On first run, init waits until the disclaimer's OK button is pressed. The first-run flag
        // is cleared as soon as the dialog is shown, so a launch that closes before OK does not
        // see the disclaimer again.
        if (SharedPreferenceManager.getInstance().isFirstRun(context)) {
            final Dialog dialogDisclaimer = new Dialog(context);
            dialogDisclaimer.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogDisclaimer.setContentView(R.layout.disclaimer_dialog);
            Button btnOk = (Button) dialogDisclaimer.findViewById(R.id.btnDisclaimerOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogDisclaimer.dismiss();
                    init();
                }
            });
            dialogDisclaimer.show();
            dialogDisclaimer.setCanceledOnTouchOutside(false);
            // Only OK closes it, as init runs from there.
            dialogDisclaimer.setCancelable(false);
            SharedPreferenceManager.getInstance().setFirstRun(context, false);
        } else {
            init();
        }
    }

    private void init() {
        // Starting the service here, before the delayed check, gives it until SPLASH_TIME_OUT to
        // register with the manager.
        if (MediaPlaybackServiceManager.getInstance().getService() == null) {
            Intent play = new Intent(context, MediaPlaybackService.class);
            startService(play);
        }
        // The Handler is bound to the looper of the calling thread, which is the main thread from
        // onCreate or the OK click, so run executes on the UI thread after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // When audio is already playing, nothing needs preparing, so the current book
                    // is only loaded and navigation continues at once.
                    if (MediaPlaybackServiceManager.getInstance().getService() != null && MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {
                        bookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, SharedPreferenceManager.getInstance().getCurrentBook(context));
                        doLauncherTasks();
                    } else {
                        bookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, SharedPreferenceManager.getInstance().getCurrentBook(context));
                        // A null book or an empty or missing chapter list leaves nothing to
                        // prepare, so navigation continues directly. Otherwise this activity waits
                        // for the prepared or error broadcast to call doLauncherTasks.
                        if (bookObject != null && bookObject.getChapterList() != null && bookObject.getChapterList().size() != 0) {
                            MediaPlaybackServiceManager.getInstance().setCurrentBook(context, bookObject);
                            MediaPlaybackServiceManager.getInstance().setupCurrentChapter(context);
                        } else {
                            doLauncherTasks();
                        }
                    }
                } catch (Exception exception) {
                    // Any exception here is logged and navigation still continues, so the splash
                    // does not stay on screen.
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "run", "error Response" + exception.getMessage(), exception.getStackTrace());
                    doLauncherTasks();
                }
            }
        }, GeneralConstants.SPLASH_TIME_OUT);
    }

    private void doLauncherTasks() {

        // The upload is asynchronous. Its listeners only log and store results, so navigation
        // below does not wait for it.
        makeRequestForUploadingDeviceDetails();

        // A downloading id of -1 means no download is active, so the saved downloading flag and
        // any leftover download notifications are cleared.
        if (DownloadManager.getInstance().getDownloadingBookId() == -1) {
            SharedPreferenceManager.getInstance().setDownloading(context, false);
            DownloadNotification.removeDownloadNotifications(context);
        }

        // Resets the language filter to a default object with id 0 on every launch.
        ApplicationController.getInstance().setLanguageObject(new LanguageObject("Filter By Language", 0L));

        if (getIntent() != null && context != null) {
            // A launch without this extra reads it as 0 and is then compared against the
            // notification constants.
            int id = getIntent().getIntExtra(GeneralConstants.NOTIFICATION_TYPE, 0);
            // A download notification opens MyBooksActivity as the new root, with isFromDashBoard
            // set to false.
            if (id == GeneralConstants.NOTIFICATION_DOWNLOAD) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "doLauncherTasks", "App started from Download notification");
                Intent intent = new Intent(context, MyBooksActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("isFromDashBoard", false);
                startActivity(intent);
                finish();
            } else if (id == GeneralConstants.NOTIFICATION_PLAYER) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "doLauncherTasks", "App started from Player notification");
                Intent intent = new Intent(context, PlayerActivity.class);
                intent.putExtra("fromNotification", true);
                // The book extra from the notification intent is passed through unchanged to the
                // player.
                intent.putExtra("book", getIntent().getSerializableExtra("book"));
                startActivity(intent);
                finish();
            } else if (id == GeneralConstants.NOTIFICATION_PUSH) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "doLauncherTasks", "App started from Push notification");
                String bookId = getIntent().getStringExtra("ID");
                // With an ID, the book is fetched and this activity finishes from a response
                // callback. Without one, a toast is shown and the normal route is taken.
                if (bookId != null) {
                    getBookNotification(bookId);
                    ToastUtils.showProgress(progressNotify, false);
                } else {
                    ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_error));
                    goToNextActivity();
                }
            } else {
                goToNextActivity();
            }
        } else
            goToNextActivity();
    }

    private void goToNextActivity() {
        // Offline launches go to MyBooksActivity and online ones to DashboardActivity.
        if (!DeviceUtils.isOnline(context))
            nextActivity(MyBooksActivity.class);
        else
            nextActivity(DashboardActivity.class);
    }

    /**
     * Required by ImageDownloadCallback; this activity takes no action on image downloads.
     */
    @Override
    public void onImageDownload(long id) {
    }

    /**
     * Clear-top and new-task, followed by finish, keep the splash off the back stack.
     */
    private void nextActivity(Class intentClass) {
        Intent intent = new Intent(LauncherActivity.this, intentClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the body with JsonWriter into an in-memory stream, parses that text back into a
     * JSONObject and POSTs it without authorization. The deviceId returned by the server is stored
     * and sent as ID on later launches.
     */
    public void makeRequestForUploadingDeviceDetails() {
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Success of makeRequestForUploadingDeviceDetails");
                try {
                    // The deviceId is saved before deviceUpdateDetail is read. If that key is
                    // missing, getJSONObject throws JSONException, but the id is already stored.
                    SharedPreferenceManager.getInstance().setDeviceId(context, response.getString("deviceId"));
                    JSONObject updateDetail = response.getJSONObject("deviceUpdateDetail");
                    handleDeviceUpdate(updateDetail);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "JSON error ::" + e.getMessage(), e.getStackTrace());
                }
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Info posted on server");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", APIConstants.API_ERROR_RESPONSE + error.getMessage(), null);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Api Error ResponseUnknown Error", null);
                }
                // Hands the error and context to VolleyErrorHandler after logging the message, or
                // a fixed text when the message is null.
                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };
        OutputStream output = new ByteArrayOutputStream();
        JsonWriter writer = null;
        JSONObject json = null;
        try {
            // close flushes the writer, so the stream holds the complete JSON text before
            // output.toString() parses it.
            writer = new JsonWriter(new OutputStreamWriter(output, "UTF-8"));
            writer.setIndent("  ");
            writer.beginObject();
            writer.name("ID").value(SharedPreferenceManager.getInstance().getDeviceId(context));
            // SDK_INT is sent as a string, for example 28 becomes "28".
            writer.name("OSVersion").value("" + Build.VERSION.SDK_INT);
            writer.name("AppVersion").value(DeviceUtils.getManifestVersion(context));
            writer.name("DevicePlatform").value("Android");
            writer.name("DeviceTimezone").value("" + TimeZone.getDefault().getID().toString());
            writer.name("DeviceCurrentTimestamp").value(DateUtils.getCurrentTimeStamp());
            writer.name("OSName").value("Android");
            writer.endObject();
            writer.close();
            json = new JSONObject(output.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", e.getMessage(), e.getStackTrace());
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Uploading device details on server");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.POST,
                APIConstants.SAVE_DEVICE_DETAILS, json.toString(), successListener, errorListener);
    }

    /**
     * optInt returns 0 and optString returns an empty string for any key missing from
     * deviceUpdateDetail, so no JSONException can come from these reads.
     */
    private void handleDeviceUpdate(JSONObject updateDetail) {
        int versionCode = DeviceUtils.getVersionCode(context);
        int lastCompulsoryVersion = updateDetail.optInt("lastCompulsoryVersion");
        String locationPath = updateDetail.optString("locationPath");
        int version = updateDetail.optInt("version");
    }

    /**
     * Hides any dialog already showing, then shows progress while a GET asks for the book by id.
     * The id is URL-encoded, so "12 3" is sent as ID=12%203.
     */
    private void getBookNotification(final String id) {
        ToastUtils.hideProgress(progressNotify);
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()

        {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "getBookNotification", "Success of getBookNotification");

                // Copies response fields into a new BookObject. Missing strings become empty, and
                // missing doubles become NaN through optDouble. discountPercentage is passed to
                // setDiscount, while discount is passed to setFinalPrice.
                BookObject book = new BookObject();
                book.setBookName(response.optString("name"));
                book.setAuthorName(response.optString("authorName"));
                book.setIsbn(response.optString("isbn"));
                book.setPrice(response.optDouble("price"));
                book.setBookImage(response.optString("coverPhotoLink"));
                book.setPreviewLink(response.optString("previewLink"));
                book.setAffiliatedLink(response.optString("affiliatedLink"));
                book.setBookId(response.optLong("id"));
                book.setDescription(response.optString("description"));
                book.setDiscount(response.optString("discountPercentage"));
                book.setFinalPrice(response.optDouble("discount"));
                book.setNarratedBy(response.optString("narratedBy"));
                book.setDuration(response.optString("duration"));
                book.setAffiliatedIconServerUrl(response.optString("affiliateIconPath"));
                book.setAffiliatedLinkText(response.optString("affiliateText"));

                // A missing bookTypeId reads as 0. Only an exact match with PUBLIC_DOMAIN_BOOK
                // marks the book as public domain.
                int bookTypeId = response.optInt("bookTypeId");
                if (bookTypeId == GeneralConstants.PUBLIC_DOMAIN_BOOK) {
                    book.setPublicDomain(true);
                } else {
                    book.setPublicDomain(false);
                }
                book.setVersion(response.optInt("version"));
                openBookActivity(book);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, the progress dialog is hidden and the activity simply finishes
                // without opening another screen.
                ToastUtils.hideProgress(progressNotify);
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "getBookNotification", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "getBookNotification", "error Response" + error.getMessage(), error.getStackTrace());
                }
                finish();
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "getBookNotification", "Getting push notification");
        ToastUtils.showProgress(progressNotify, false);
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET,
                APIConstants.GET_BOOK_BY_ID + "?ID=" + Uri.encode(id), null, successListener, errorListener);
    }

    /**
     * Opens the not-purchased book screen with isFromDashboard set to false, then finishes the
     * splash.
     */
    void openBookActivity(BookObject book) {
        Intent intent = new Intent(context, BookActivity.class);
        intent.putExtra("bookObject", book);
        intent.putExtra("isFromDashboard", false);
        context.startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered on every start and removed in onStop, so a broadcast is handled
        // only while the activity is visible.
        initReceiver(context);
    }

    @Override
    protected void onStop() {
        // The progress dialog is hidden before the activity stops, then the receivers are removed.
        ToastUtils.hideProgress(progressNotify);
        unregisterBroadcast();
        super.onStop();
    }

    /**
     * The parameter shadows the context field. Both receivers run doLauncherTasks, so the launcher
     * continues whether preparing the audio succeeds or fails.
     */
    private void initReceiver(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "initReceiver", "Register broadcast receiver");

        preparedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "onReceive", "Receiving prepared receiver");
                doLauncherTasks();
            }
        };
        context.registerReceiver(preparedReceiver, new IntentFilter(GeneralConstants.BROADCAST_AUDIO_PREPARED));

        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "onReceive", "Receiving error receiver");
                doLauncherTasks();
            }
        };
        context.registerReceiver(errorReceiver, new IntentFilter(GeneralConstants.BROADCAST_AUDIO_ERROR));
    }

    /**
     * The null checks, and setting each receiver to null afterwards, mean a second call skips
     * unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    public void unregisterBroadcast() {
        Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "unregisterBroadcast", "Un-register broadcast receiver");
        if (preparedReceiver != null) {
            context.unregisterReceiver(preparedReceiver);
            preparedReceiver = null;
        }
        if (errorReceiver != null) {
            context.unregisterReceiver(errorReceiver);
            errorReceiver = null;
        }
    }

}
