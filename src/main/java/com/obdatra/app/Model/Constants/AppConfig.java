/*
 * Holds fixed app settings and helpers that build storage paths inside the app's internal files
 * directory. Book files, affiliated files and the decrypted audio all live under that one root.
 */
package com.obdatra.app.Model.Constants;

import android.content.Context;

import java.io.File;

public class AppConfig {
    /**
     * Ends with "id=", so the caller appends a package name to open its store page.
     */
    public static final String RATE_US = "market://details?id=";
    public static final String BUY_ADD_FREE_VERSION = "market://details?id=com.obdatra.pro1";
    public static final String BUY_BOOK_SUMMARIES = "market://details?id=com.booksummaries.app";
    public static final int SKIP_DURATION = 30000;
    public static final int FORWARDSEC = 10000;
    public static final String LOG_HOST = "smtpout.asia.secureserver.net";
    public static final String LOG_SMTP_PORT = "80";
    public static final String LOG_SECURITY_PORT = "465";
    public static final String LOG_APP_NAME = "Free AudioBooks Pro";
    public static final String LOG_SENDER_EMAIL = "noreply@mailer.example";
    public static final String LOG_SENDER_PASS = "YOUR_SMTP_PASSWORD";
    public static final String[] LOG_RECEIVER_EMAILS = new String[]{"support@mail.example"};

    /**
     * For bookId 42 this gives <filesDir>/Books/42, a child of the folder returned by
     * getBookDirectory.
     */
    public static String getBookPath(Context context, long bookId) {
        return context.getFilesDir().getPath() + File.separator + "Books" + File.separator + bookId;
    }

    public static String getBookDirectory(Context context) {
        return context.getFilesDir().getPath() + File.separator + "Books";
    }

    /**
     * Concatenating the File directly uses its toString, which yields the same text as getPath
     * used above.
     */
    public static String getAffiliatedDirectory(Context context) {
        return context.getFilesDir() + File.separator + "Affiliated";
    }

    /**
     * One fixed file name is used, so every decryption in MediaPlaybackServiceManager overwrites
     * it, and only one decrypted chapter exists on disk at a time.
     */
    public static String getDecryptedAudioPath(Context context) {
        return context.getFilesDir() + File.separator + "decrypted.mp3";
    }
}
