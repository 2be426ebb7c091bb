/*
 * Persists app-wide settings in the private SharedPreferences file named Free AudioBooks Pro
 * through one lazily created shared instance. The instance has no fields of its own, so each call
 * opens the file through the Context it is given. Writes use commit, which saves to disk before
 * returning, so a value can be read as soon as its setter returns. Two methods, getNotificationId
 * and incrementDialogCount, read a stored number and write back a changed one.
 */
package com.obdatra.app.Model.SharedPreferenceAccess;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {
    private static SharedPreferenceManager manager = null;

    private SharedPreferenceManager() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SharedPreferenceManager getInstance() {
        if (manager == null) {
            manager = new SharedPreferenceManager();
        }
        return manager;
    }

    public void setDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SharedPreferenceConstants.DEVICE_ID, deviceId);
        editor.commit();
    }

    public String getDeviceId(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getString(SharedPreferenceConstants.DEVICE_ID, "");
    }

    /**
     * Removes every key in the app file, so afterwards the first-run flags read true again and the
     * other getters return their defaults. ServerPrefs is a separate file and is left untouched.
     */
    public void clearAllPreferences(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Defaults to false, so no download is reported before setDownloading has stored a value.
     */
    public Boolean isDownloading(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getBoolean(SharedPreferenceConstants.DOWNLOAD_FLAG, false);
    }

    public void setDownloading(Context context, Boolean isDownloading) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SharedPreferenceConstants.DOWNLOAD_FLAG, isDownloading);
        editor.commit();
    }

    public void setToken(Context context, final String token) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SharedPreferenceConstants.FIREBASE_TOKEN, token);
        editor.commit();
    }

    public String getToken(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getString(SharedPreferenceConstants.FIREBASE_TOKEN, "");
    }

    /**
     * Stored as a long. getCurrentBook returns 0 until a book id has been saved.
     */
    public void setCurrentBookId(Context context, final long bookId) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SharedPreferenceConstants.CURRENT_BOOK, bookId);
        editor.commit();
    }

    public long getCurrentBook(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getLong(SharedPreferenceConstants.CURRENT_BOOK, 0);
    }

    /**
     * Defaults to true, so a fresh install, or a file emptied by clearAllPreferences, reports a
     * first run until false is stored.
     */
    public Boolean isFirstRun(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getBoolean(SharedPreferenceConstants.IS_FIRST_RUN, true);
    }

    public void setFirstRun(Context context , Boolean isFirstRun) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SharedPreferenceConstants.IS_FIRST_RUN, isFirstRun);
        editor.commit();
    }

    /**
     * Hands out a new notification id on each call and stores it for the next call. When the key
     * is absent the value starts at 10 and is incremented before use, so the first call returns
     * 11. Worked example: a stored 99 becomes 100, which wraps to 10, and 10 is both saved and
     * returned.
     */
    public int getNotificationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        int notificationId = prefs.getInt(SharedPreferenceConstants.NOTIFICATION_ID, 10);
        ++ notificationId;
        final SharedPreferences.Editor editor = prefs.edit();
        // This wrap keeps every returned id between 10 and 99. The id 10 itself is reached only
        // through the wrap.
        if (notificationId == 100)
            notificationId = 10;

        editor.putInt(SharedPreferenceConstants.NOTIFICATION_ID, notificationId);
        editor.commit();
        return notificationId;
    }

    /**
     * Returns 0 when nothing has been stored, and also after resetDialogCount.
     */
    public int getDialogCount(final Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getInt(SharedPreferenceConstants.DIALOG_COUNT, 0);
    }

    public void resetDialogCount(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SharedPreferenceConstants.DIALOG_COUNT, 0);
        editor.commit();
    }

    /**
     * Reads the count and writes it back plus one as two separate steps; for example 2 becomes 3.
     * Starting from an absent key, the first call stores 1.
     */
    public void incrementDialogCount(final Context context) {
        final int currentCount = getDialogCount(context);
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SharedPreferenceConstants.DIALOG_COUNT, currentCount + 1);
        editor.commit();
    }

    /**
     * Defaults to true and is stored under its own key, so it changes independently of isFirstRun.
     */
    public Boolean isDB4FirstRun(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getBoolean(SharedPreferenceConstants.DB4_FIRST_RUN, true);
    }

    public void setDB4FirstRun(Context context, Boolean isFirstRun) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SharedPreferenceConstants.DB4_FIRST_RUN, isFirstRun);
        editor.commit();
    }

    /**
     * Stored under the key linkTitle. getPlayerLinkText returns an empty string until a value is
     * set.
     */
    public void setPlayerLinkText(Context context, final String link) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SharedPreferenceConstants.PLAYER_LINK_TEXT, link);
        editor.commit();
    }

    public String getPlayerLinkText(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getString(SharedPreferenceConstants.PLAYER_LINK_TEXT, "");
    }

    /**
     * Stored under the key playerLink. getPlayerLink returns an empty string until a value is set.
     */
    public void setPlayerLink(Context context, final String link) {
        SharedPreferences prefs = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SharedPreferenceConstants.PLAYER_LINK, link);
        editor.commit();
    }

    public String getPlayerLink(Context context) {
        return context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE)
                .getString(SharedPreferenceConstants.PLAYER_LINK, "");
    }


    /**
     * APP_PREFS is the file name, which contains spaces. The other constants are keys inside that
     * file, and the dialog counter's key is the bare word count.
     */
    class SharedPreferenceConstants {
        public static final String APP_PREFS = "Free AudioBooks Pro";
        public static final String DEVICE_ID = "deviceId";
        public static final String IS_LOGIN = "isLogin";
        public static final String DOWNLOAD_FLAG = "isDownloading";
        public static final String FIREBASE_TOKEN = "token";
        public static final String CURRENT_BOOK = "CurrentBook";
        public static final String IS_FIRST_RUN = "isFirstRun";
        public static final String NOTIFICATION_ID = "notificationId";
        public static final String DIALOG_COUNT = "count";
        public static final String DB4_FIRST_RUN = "isDB4FirstRun";
        public static final String PLAYER_LINK_TEXT = "linkTitle";
        public static final String PLAYER_LINK = "playerLink";
    }
}
