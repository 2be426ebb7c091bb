package com.obdatra.app.Business.Service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Business.Security.AESEncryption;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MediaPlaybackServiceManager {
    private static MediaPlaybackServiceManager mediaPlaybackServiceManager;
    /**
     * Decryptions run one at a time, in the order asked, so they never write the decrypted file
     * together and the last chapter asked for is the one left in it.
     */
    private static final Executor DECRYPTION_EXECUTOR = Executors.newSingleThreadExecutor();
    private MediaPlaybackService service;
    private static PurchasedBookObject currentBook;
    private static boolean isLastChapterFinished;
    private boolean autoStart;
    private ChapterObject chapterObject;

    /**
     * A private constructor used which on creating generates an instance
     */
    private MediaPlaybackServiceManager() {
    }

    public class DecryptionAsyncTask extends AsyncTask<String, Integer, Integer> {

        private Context context;

        public DecryptionAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... files) {
            try {
                byte[] filebytes = FileHandler.getInstance().getByteArrayFromMemory(files[0]);
                byte[] decrypted = AESEncryption.decodeFile(MediaPlaybackServiceManager.currentBook.getDecryptionKey().getBytes("ASCII"), filebytes);
                FileHandler.getInstance().setByteArrayToFile(AppConfig.getDecryptedAudioPath(context), decrypted);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackServiceManager", "doInBackground", e.getMessage(), e.getStackTrace());
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                startMediaPlayer(context, Uri.parse(AppConfig.getDecryptedAudioPath(context)));
            } else {
                ToastUtils.showToastCenter(context, context.getString(R.string.player_activity_problem_decrypt));
            }
        }
    }

    /**
     * Method to access the instance of this class
     *
     * @return MediaPlaybackServiceManager
     */
    public static MediaPlaybackServiceManager getInstance() {
        if (mediaPlaybackServiceManager == null)
            mediaPlaybackServiceManager = new MediaPlaybackServiceManager();
        return mediaPlaybackServiceManager;
    }

    /**
     * Method to get the current selected book
     *
     * @return returns current book
     */
    public PurchasedBookObject getCurrentBook(Context context) {
        if (currentBook != null) {
            return currentBook;
        } else {
            currentBook = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(
                    context, SharedPreferenceManager.getInstance().getCurrentBook(context));
            return currentBook != null ? currentBook : new PurchasedBookObject();
        }
    }

    /**
     * Sets the book which is opened currently in the Player Activity
     *
     * @param book Current book
     */
    public void setCurrentBook(Context context, PurchasedBookObject book) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "setCurrentBook", "setting current book");
        currentBook = book;
        SharedPreferenceManager.getInstance().setCurrentBookId(context, book.getServerId());
    }

    /**
     * Getter to find whether last chapter of the current book is finished or not
     *
     * @return true if last chapter is finished else false
     */
    public boolean isLastChapterFinished() {
        return isLastChapterFinished;
    }

    /**
     * Sets the value if last chapter of the current book is finished or not
     *
     * @param lastChapterFinished true if last chapter is finished else false
     */
    public void setLastChapterFinished(boolean lastChapterFinished) {
        isLastChapterFinished = lastChapterFinished;
    }

    /**
     * Getter for the media playback service object
     *
     * @return MediaPlaybackService
     */
    public MediaPlaybackService getService() {
        return service;
    }

    /**
     * Setter for media playback service object
     *
     * @param service MediaPlaybackService
     */
    public void setService(MediaPlaybackService service) {
        this.service = service;
    }

    /**
     * Plays the next chapter in queue
     */
    public void playNextChapter(Context context) {
        currentBook = getCurrentBook(context);
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "playNextChapter", "Playing next chapter" + currentBook.getCurrentChapter());
        autoStart = true;
        PurchasedBooksDataManager.getInstance().updateTimeStamp(context, currentBook.getServerId(), 0);
        currentBook.setTimeStamp(String.valueOf(0));
        int position = (int) (currentBook.getCurrentChapter() + 1);
        if (position < currentBook.getChapterList().size()) {
            startChapter(context, currentBook.getChapterList().get(position));
            isLastChapterFinished = false;
        } else {
            PurchasedBooksDataManager.getInstance().updateCurrentChapterPosition(context, currentBook.getServerId(), 0);
            PurchasedBooksDataManager.getInstance().updateTimeStamp(context, currentBook.getServerId(), 0);
            isLastChapterFinished = true;
            Intent intent = new Intent();
            intent.setAction(GeneralConstants.BROADCAST_START_CHAPTER);
            context.sendBroadcast(intent);
        }
    }

    public void replayBook(Context context) {
        startChapter(context, currentBook.getChapterList().get(0));
    }

    /**
     * Starts the given chapter
     *
     * @param chapterObject Chapter object to be played
     */
    public void startChapter(Context context, ChapterObject chapterObject) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "startChapter", "Starting chapter");
        setChapterObject(chapterObject);
        PurchasedBooksDataManager.getInstance().updateCurrentChapterPosition(context, currentBook.getServerId(), chapterObject.getChapterPosition());
        PurchasedBooksDataManager.getInstance().updateTimeStamp(context, currentBook.getServerId(), 0);
        currentBook.setTimeStamp(String.valueOf(0));
        currentBook.setCurrentChapter(chapterObject.getChapterPosition());
        playChapter(context, chapterObject);
    }

    /**
     * Method that initializes Media Player and plays the given chapter
     *
     * @param chapterObject ChapterObject for which the Player must be opened
     */
    public void playChapter(Context context, ChapterObject chapterObject) {
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackServiceManager", "playChapter", "Playing chapter");
        isLastChapterFinished = false;
        service.resetMediaPlayer();
        if (currentBook.isPublic()) {
            startMediaPlayer(context, Uri.parse(chapterObject.getLocalUrl()));
        } else {
            if (SharedPreferenceManager.getInstance().isDownloading(context)) {
                new DecryptionAsyncTask(context).executeOnExecutor(DECRYPTION_EXECUTOR, chapterObject.getLocalUrl());
            } else {
                new DecryptionAsyncTask(context).execute(chapterObject.getLocalUrl());
            }
        }
        setChapterObject(chapterObject);
        Intent intent = new Intent();
        intent.setAction(GeneralConstants.BROADCAST_START_CHAPTER);
        context.sendBroadcast(intent);
    }

    /**
     * Method that configures and starts the Media Player
     *
     * @param chapterLocalPath Local path of the chapter to be played
     */
    public void startMediaPlayer(Context context, Uri chapterLocalPath) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "startMediaPlayer", "start media player");
        service.setupMediaPlayer(chapterLocalPath, (int) PurchasedBooksDataManager.getInstance().getTimeStamp(context, currentBook.getServerId()), autoStart);
    }

    /**
     * Method that plays the chapter which is being opened from previous for the current book
     */
    public void playCurrentChapter(Context context) {
        isLastChapterFinished = false;
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackServiceManager", "playCurrentChapter", "Playing current chapter");
        autoStart = true;
        playChapter(context, currentBook.getChapterList().get((int) currentBook.getCurrentChapter()));
    }

    /**
     * Method that does the necessary actions for when the book is being played at the first time
     */
    public void setupCurrentChapter(Context context) {
        autoStart = false;
        playChapter(context, currentBook.getChapterList().get((int) currentBook.getCurrentChapter()));
    }

    /**
     * Method that reset the current book in order to change the current book
     *
     * @param chapterObject Book which is to be replaced as current book
     */
    public void resetCurrentBook(Context context, PurchasedBookObject chapterObject) {
        currentBook = chapterObject;
        SharedPreferenceManager.getInstance().setCurrentBookId(context, -1L);
    }

    /**
     * plays the next chapter in queue.
     */
    public void startNextChapter(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "startChapter", "Starting chapter");
        if (currentBook.getCurrentChapter() != currentBook.getChapterList().size() - 1) {
            chapterObject = currentBook.getChapterList().get((int) (currentBook.getCurrentChapter() + 1));
            startChapter(context, chapterObject);
        }
    }

    /**
     * plays the previous chapter in queue.
     */
    public void startPrevChapter(Context context) {
        if (currentBook.getCurrentChapter() != 0) {
            chapterObject = currentBook.getChapterList().get((int) (currentBook.getCurrentChapter() - 1));
            startChapter(context, chapterObject);
        }
    }

    public ChapterObject getChapterObject() {
        if (chapterObject == null) {
            chapterObject = new ChapterObject(0, "All Chapters");
        }
        return chapterObject;
    }

    public void setChapterObject(ChapterObject chapterObject) {
        this.chapterObject = chapterObject;
    }

    public int getCurrentChapterIndex() {
        return currentBook != null ? (int) currentBook.getCurrentChapter() : -1;
    }
}
