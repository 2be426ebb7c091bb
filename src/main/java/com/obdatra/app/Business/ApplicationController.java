package com.obdatra.app.Business;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obdatra.app.Business.Downloader.DownloadChaptersTask;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.CategoryObject;
import com.obdatra.app.Model.CustomObjects.LanguageObject;
import com.obdatra.app.Model.SharedPreferenceAccess.ServerPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.ErrorActivity;
import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;

import java.util.Map;

public class ApplicationController extends Application {

    private static final String COOKIE_KEY = "Cookie";
    public static final String TAG = "1";
    private static ApplicationController mInstance;
    private RequestQueue mRequestQueue;
    private Context context;
    private CategoryObject categoryObject;
    private LanguageObject languageObject;
    private long downloadingBookId=0;
    private DownloadChaptersTask downloadChaptersTask;

    public static ApplicationController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        LoggerConfig loggerConfig = LoggerConfig.getInstance().setDetailedLoggerConfig(getFilesDir().getPath(),"noreply@mail.example",AppConfig.LOG_SENDER_PASS,AppConfig.LOG_RECEIVER_EMAILS,getString(R.string.app_name),AppConfig.LOG_HOST,AppConfig.LOG_SMTP_PORT,AppConfig.LOG_SECURITY_PORT);
        Logger.getInstance().write(Logger.LogLevel.Info, "ApplicationController", "onCreate", "Logger Started");

        Intent intent = new Intent(getApplicationContext(), ErrorActivity.class);
        Thread.setDefaultUncaughtExceptionHandler(new LoggerExceptionHandler(getApplicationContext(),intent,loggerConfig));
        MediaPlaybackServiceManager.getInstance();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @return The Volley Request queue, the queue will be created if it is null
     */
    public RequestQueue getRequestQueue() {
        // lazy initialize the request queue, the queue instance will be
        // created when it is accessed for the first time
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Adds the specified request to the global queue, if tag is specified
     * then it is used else Default TAG is used.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Adds the specified request to the global queue using the Default TAG.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        // always use the default tag, with a 30 second timeout
        req.setTag(TAG);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important
     * to specify a TAG so that the pending/ongoing requests can be cancelled.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Method to collect the session cookies from the response headers and store them in preferences.
     */
    public final void checkSessionCookie(Map<String, String> response) {
        String requestCookie = "";
        for (int i = 0; i < response.size(); i++) {
            String outResponse = response.get("" + i);
            String cookie;
            if (outResponse.length() > 0) {
                cookie = outResponse.split(";")[0];
                requestCookie = requestCookie.concat(cookie).concat("; ");
            }
        }
        ServerPreferenceManager.getInstance().setCookiePreference(getApplicationContext(), requestCookie);

    }

    /**
     * Method to add session cookie to request header before sending the request.
     */
    public final void addSessionCookie(Map<String, String> headers) {
        String cookie = ServerPreferenceManager.getInstance().getCookiePreference(getApplicationContext());
        if (cookie.length() > 0) {
            headers.put(COOKIE_KEY, cookie);
        }
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        super.registerActivityLifecycleCallbacks(callback);
    }

    public Map<String, String> getHeaders() {
        return ServerPreferenceManager.getInstance().getHeadersPreference(getApplicationContext());
    }

    public void setHeaders(Map<String, String> headerStore) {
        ServerPreferenceManager.getInstance().setHeaderPreference(getApplicationContext(), headerStore);
    }

    public LanguageObject getLanguageObject() {
        if (languageObject==null)
            languageObject=new LanguageObject("Filter By Language",0L);
        return languageObject;
    }

    public void setLanguageObject(LanguageObject languageObject) {
        this.languageObject = languageObject;
    }

    public CategoryObject getCategoryObject() {
        if(categoryObject==null) categoryObject=new CategoryObject(0L,"All categories");
        return categoryObject;
    }

    public void setCategoryObject(CategoryObject categoryObject) {
        this.categoryObject = categoryObject;
    }

    public long getDownloadingBookId() {
        return downloadingBookId;
    }

    public void setDownloadingBookId(long downloadingBookId) {
        this.downloadingBookId = downloadingBookId;
    }

    public void setDownloadChaptersTask(DownloadChaptersTask downloadChaptersTask) {
        this.downloadChaptersTask = downloadChaptersTask;
    }
}
