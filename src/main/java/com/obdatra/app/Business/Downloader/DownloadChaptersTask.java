/*
 * Downloads a list of chapter audio files one after another on a background thread, saving each as
 * <serverId>.mp3 under the book's folder and recording it in the chapter database. onPreExecute
 * marks a download as running and shows a notification; doInBackground streams each file over HTTP
 * and calls publishProgress, which onProgressUpdate turns into notification text and a progress
 * broadcast. Completion or cancellation clears the running flag and the downloading book id, then
 * sends a status broadcast carrying the request id, or -1 on failure. Three static counters, reset
 * by the constructor and both end paths, let other code read the chapter count, the current
 * chapter number and the last published percentage.
 */
package com.obdatra.app.Business.Downloader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.obdatra.app.Model.Constants.APIConstants;
import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Business.Notifications.DownloadNotification;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.Constants.GeneralConstants;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.DatabaseAccess.ChaptersDataManager;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.R;
import com.obdatra.app.UI.Splash.LauncherActivity;
import com.obdatra.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadChaptersTask extends AsyncTask<String, Integer,Long> {

	private Context context;
	private ArrayList<ChapterObject> chapters;
    /**
     * These counters are static, so every instance shares them; the getters below read them while
     * a download runs, and each new task resets them in its constructor.
     */
    private static int numberOfChapters=0;
    private static int downloadedItems=0;
    private static long prevProgress=0;
	private Intent intent;
	/**
	 * Returned by doInBackground on success and broadcast as REQUEST_ID; -1 is kept for failure.
	 */
	private long requestId;
	private String bookName;
	private boolean isForUpdate;
    private long bookServerId;
    private int bookServerVersion;


	/**
	 * isForUpdate is a boxed Boolean assigned to a primitive field, so passing null throws
	 * NullPointerException on unboxing; chapterObjectArrayList must be non-null because its size
	 * is read here.
	 */
	public DownloadChaptersTask(Context context,String bookName,long bookServerId,int bookServerVersion, ArrayList<ChapterObject> chapterObjectArrayList, long requestId,Boolean isForUpdate) {
		this.context = context;
		this.chapters = chapterObjectArrayList;
		this.requestId=requestId;
		this.bookName=bookName;
        this.bookServerId=bookServerId;
        this.bookServerVersion=bookServerVersion;
		this.isForUpdate=isForUpdate;
		numberOfChapters=chapters.size();
		downloadedItems=0;
		prevProgress=0;
	}

    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The downloading flag and book id are set here, set again on every progress update, and
		// cleared in onPostExecute or cancelDownload.
		SharedPreferenceManager.getInstance().setDownloading(context,true);
        ApplicationController.getInstance().setDownloadingBookId(this.bookServerId);

		// Intent for the launcher activity
		intent = new Intent(context,LauncherActivity.class);		
		intent.putExtra(GeneralConstants.NOTIFICATION_TYPE, GeneralConstants.NOTIFICATIONS.Download.getId()); 
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
 
		// Removing existing notifications
		DownloadNotification.removeDownloadNotifications(context);
		Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadChaptersTask", "onPreExecute", "Initializing chapters download. Chapter size-"+chapters.size());
		// With no chapters the task runs silently: no notification or toast here, and
		// doInBackground returns requestId at once.
		if(chapters.size()>0)
		{
			DownloadNotification.showNotification(context, bookName, context.getString(R.string.download_init), intent);
			ToastUtils.showToastCenter(context, context.getString(R.string.download_start));
		}
	}
	
	@Override
	protected Long doInBackground(String... params) {
		OutputStream output = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		// Stays -1 unless the loop finishes every chapter, so an exception caught below yields the
		// failure result.
		long id=-1;


        // Counts from 1 so the notification names the chapter being fetched, for example 1/3 for
        // the first of three.
        downloadedItems=1;
        if(chapters.size()>0) {


            try {
                for(int i=0;i<chapters.size();i++) {

					DownloadNotification.showNotification(context, bookName, context.getString(R.string.download_init), intent);
					ChapterObject chapterObject = chapters.get(i);
					Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadChaptersTask", "doInBackground", "Starting chapters(" + chapterObject.getServerId() + ") download-" + i);
					URL url = new URL(APIConstants.GET_DOWNLOAD_LINK + chapterObject.getServerId());
					connection = (HttpURLConnection) url.openConnection();
					// 3 * 60 * 1000 ms is a three-minute connect timeout.
					connection.setConnectTimeout(3 * 60 * 1000);
					connection.connect();

					// Progress restarts for each chapter; the finally block still runs on the
					// early returns below, closing the streams and disconnecting.
					prevProgress = 0;
					publishProgress(0);
					DownloadNotification.showNotification(context, bookName, context.getString(R.string.processing_chapter) + " " + downloadedItems + "/" + chapters.size(), intent);

					// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						System.out.println("Response code error" + connection.getResponseCode());
						Logger.getInstance().write(Logger.LogLevel.Error, "DownloadChapterTask", "doInBackground", "Response code error" + connection.getResponseCode());
						// A non-200 response stops the whole batch, not just this chapter;
						// chapters already saved stay in the database.
						return -1L;
					} else {
						publishProgress(0);
						int fileLength = connection.getContentLength();
						in = connection.getInputStream();
						// Writes to the book folder as <serverId>.mp3, replacing any file of that
						// name; the same path becomes the chapter's local URL after the copy.
						output = new FileOutputStream(AppConfig.getBookPath(context, chapterObject.getBookServerId()) + File.separator + chapterObject.getServerId() + ".mp3");

						byte data[] = new byte[4096];
						long total = 0;
						int count = 0;

						while((count = in.read(data)) != -1) {
							// Checked once per read of up to 4096 bytes; after cancel, AsyncTask
							// calls onCancelled instead of onPostExecute, so this -1 is not seen
							// there.
							if (isCancelled()) {
								System.out.println("download cancelled");
								in.close();
								Logger.getInstance().write(Logger.LogLevel.Error, "DownloadChapterTask", "doInBackground", "Download Cancelled");
								return -1L;
                            }
							total += count;
                            if (fileLength > 0) // only if total length is known update download percentage
                            {
                                // Integer percent, for example 10000 of 200000 bytes gives 10000 *
                                // 100 / 200000 = 5; total is a long, so the multiply does not
                                // overflow an int.
                                long currentProgress = (total * 100 / fileLength);

                                // The first 1% is reported once; after that only multiples of 5
                                // above the last reported value are published, so a read that
                                // jumps from 9% to 11% reports nothing until 15%.
                                if(prevProgress==0 && currentProgress==1) {
                                    prevProgress=currentProgress;
                                    publishProgress((int)currentProgress);
                                }
                                else {
                                    if ((currentProgress%5)==0 && currentProgress>prevProgress) {
                                        prevProgress=currentProgress;

                                        publishProgress((int)currentProgress);
                                    }
                                }

                            }
                            
    						output.write(data, 0, count);
						}
						// Each chapter's file and connection are released before the next one opens.
						output.close();
						// Each chapter releases its own file and connection here; output and in
						// keep pointing at these closed streams until the next chapter reassigns
						// them.
						in.close();
						connection.disconnect();
						chapterObject.setLocalUrl(AppConfig.getBookPath(context, chapterObject.getBookServerId()) + File.separator + chapterObject.getServerId() + ".mp3");
						chapterObject.setDownloaded(true);
						// The chapter row is saved only after its whole file has been written and
						// closed.
						ChaptersDataManager.getInstance().insertChapterDetails(context,chapterObject);
						// The counter stops at chapters.size(), so after the last chapter it stays
						// at, for example, 3/3 instead of passing the total.
						if(downloadedItems< chapters.size()) {
							downloadedItems++;
							prevProgress = 0;
							publishProgress(0);
						}
					}
                }
				id=requestId;
            }
            catch(Exception e){
                // Any failure, such as a malformed URL or an I/O error, is logged and leaves id at
                // -1.
                Logger.getInstance().write(Logger.LogLevel.Error, "DownloadChapterTask", "doInBackground", "Chapter download failed for chapter id; " + e.getMessage(),e.getStackTrace());
            }
            finally{
                try {
                    if(output != null)
                        output.close();
                    if(in != null)
                        in.close();
                } catch (IOException ignored) {
                	System.out.println(ignored.getStackTrace());
                	ignored.printStackTrace();
                	Logger.getInstance().write(Logger.LogLevel.Error, "DownloadChapterTask", "doInBackground", ignored.getMessage(),ignored.getStackTrace());
                	// A return inside finally replaces any earlier return value, so an error while
                	// closing turns the result into -1 even after every chapter succeeded.
                	return -1L;
                }
                if(connection != null)
                    connection.disconnect();
            }
        }
        else {
            id=requestId;
        }
		return id;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		SharedPreferenceManager.getInstance().setDownloading(context,true);
        ApplicationController.getInstance().setDownloadingBookId(this.bookServerId);
		if(chapters.size()>0) {
			// values[0] is the percent just published, and downloadedItems is read at update time,
			// giving text such as 2/3 - 45%.
			DownloadNotification.setProgress(context, bookName, values[0], context.getString(R.string.download_chapter) + " " + downloadedItems + "/" + chapters.size() + " - " + values[0] + "%", intent);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_PROGRESS);
			// The broadcast carries no extras; the counts and percent are available through the
			// static getters.
			context.sendBroadcast(broadcastIntent);
		}
	}
	
	@Override
	protected void onPostExecute(Long result) {
		// -1 marks failure; any other value is the request id from a complete run, including one
		// with an empty chapter list.
		if(result==-1L) {
			if(chapters.size()>0) {
				Logger.getInstance().write(Logger.LogLevel.Error, "DownloadChaptersTask", "onPostExecute", "Chapters download failed");
				DownloadNotification.completeDownload(context, bookName, context.getString(R.string.download_fail), intent);
			}
		}
		else {
			if(chapters.size()>0) {
				Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadChaptersTask", "onPostExecute", "Chapters download completed");
				DownloadNotification.completeDownload(context, bookName, context.getString(R.string.download_complete), intent);
			}
            // The book's stored version is raised only on success, even when no chapters needed
            // downloading.
            PurchasedBooksDataManager.getInstance().updateBookVersion(context,bookServerId,bookServerVersion);
		}
		// Resets the shared counters so the getters read 0 downloaded and 0 percent once the task
		// ends.
		numberOfChapters=chapters.size();
		downloadedItems=0;
		prevProgress=0;
		Intent intent = new Intent();
		intent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_STATUS);
		intent.putExtra(GeneralConstants.PURCHASEDBOOK_UPDATE_FLAG, isForUpdate);
		intent.putExtra(GeneralConstants.PURCHASEDBOOK_SERVER_ID, bookServerId);
		intent.putExtra(GeneralConstants.REQUEST_ID, result);
		context.sendBroadcast(intent);
		SharedPreferenceManager.getInstance().setDownloading(context,false);
        ApplicationController.getInstance().setDownloadingBookId(0L);
	}
	
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	// Because AsyncTask runs onCancelled in place of onPostExecute after cancel, this path
    	// repeats the end-of-task cleanup and reports -1.
    	cancelDownload();
    }
    
    //Method to cancel the chapters download
    private void cancelDownload(){
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadChaptersTask", "cancelDownload", "Cancelling chapters download");
        DownloadNotification.completeDownload(context, bookName, context.getString(R.string.download_cancel), intent);
        SharedPreferenceManager.getInstance().setDownloading(context,false);
        ApplicationController.getInstance().setDownloadingBookId(0L);
		// Also drops the task held by ApplicationController, which onPostExecute does not do.
		ApplicationController.getInstance().setDownloadChaptersTask(null);
        numberOfChapters=chapters.size();
        downloadedItems=0;
        prevProgress=0;
		Intent intent = new Intent();
		intent.setAction(GeneralConstants.BROADCAST_DOWNLOAD_STATUS);
		intent.putExtra(GeneralConstants.PURCHASEDBOOK_UPDATE_FLAG, isForUpdate);
		intent.putExtra(GeneralConstants.PURCHASEDBOOK_SERVER_ID, bookServerId);
		intent.putExtra(GeneralConstants.REQUEST_ID, -1);
		context.sendBroadcast(intent);
    }
    
    /**
     * Values are meaningful only while a task runs; the constructor and both end paths reset them.
     */
    public static int getNumberOfChapters()
    {
    	return numberOfChapters;
    }
    
    public static int getDownloadedItems()
    {
    	return downloadedItems;
    }
    
    public static long getPrevProgress()
    {
    	return prevProgress;
    }
}
