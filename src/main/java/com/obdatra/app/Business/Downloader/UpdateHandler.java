package com.obdatra.app.Business.Downloader;

import android.content.Context;

import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Business.FileHandler;
import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.ChaptersDataManager;
import com.calbetra.logger.Business.Logger;

import java.util.ArrayList;

/**
 * Works out which chapters of a purchased book to fetch or remove, then starts the download.
 */
public class UpdateHandler {
	/**
	 * New chapters and chapters with an older local version are queued. Outdated and
	 * no-longer-listed chapters lose their file and row before the task starts.
	 */
	public static void makeRequestForUpdate(Context context,PurchasedBookObject bookObject) {
		ArrayList<ChapterObject> chapterList=new ArrayList<ChapterObject>();
		ArrayList<ChapterObject> deletionList=new ArrayList<ChapterObject>();

		for(int i=0;i< bookObject.getChapterList().size();i++) {
			ChapterObject chapterObject=bookObject.getChapterList().get(i);
			//Add chapter for downloading if the object for the chapter doesn't exist in database
			if(!ChaptersDataManager.getInstance().checkIfChapterExists(context,chapterObject.getServerId())) {
				chapterList.add(chapterObject);
			}
			//Update the chapter details if the chapter details exists
			else {

				int localVersion= ChaptersDataManager.getInstance().getVersionForChapter(context, chapterObject.getServerId());
				//Check if local version is older than the server version
				if(localVersion<chapterObject.getVersion()) {
					//add chapter for deletion if it exists, with the stored file to remove
					chapterObject.setLocalUrl(ChaptersDataManager.getInstance().getLocalUrlForChapter(context, chapterObject.getServerId()));
					deletionList.add(chapterObject);
					// Queued for both deletion and download, so the old file and row are gone
					// before the new copy is saved.
					chapterList.add(chapterObject);
				}
				else {
					ChaptersDataManager.getInstance().updateChapterDetails(context,chapterObject);
					// Up-to-date chapters keep their existing local file path on the object.
					chapterObject.setLocalUrl(ChaptersDataManager.getInstance().getLocalUrlForChapter(context, chapterObject.getServerId()));
				}
			}
		}

		//Add local chapters to deletion list which doesn't exist on servers list
		deletionList.addAll(getUnusableChapters(context,bookObject));
		//Removing the unusable chapters
		for(ChapterObject chapter:deletionList) {
			Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForUpdate", "Removing unusable chapters from database");
			FileHandler.getInstance().deleteFile(chapter.getLocalUrl());
			ChaptersDataManager.getInstance().deleteChapterByServerId(context,chapter.getServerId());
		}
		
		Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestsForDownload", "Started chapters downloading");
		// The book server id is used as the request id, so the success broadcast carries it as
		// requestId.
		DownloadChaptersTask downloadChaptersTask=new DownloadChaptersTask(context, bookObject.getBookName(),bookObject.getServerId(),bookObject.getServerVersion(), chapterList, bookObject.getServerId(),bookObject.isUpdated());
        ApplicationController.getInstance().setDownloadChaptersTask(downloadChaptersTask);
		downloadChaptersTask.execute();
	}
	/**
	 * Returns the local chapters of this book that are absent from the server list. Ids are joined
	 * with commas, e.g. 12 and 15 give "12,15".
	 */
	private static ArrayList<ChapterObject> getUnusableChapters(Context context,PurchasedBookObject bookObject) {
		String chapterIds="";
		ArrayList<ChapterObject> unUsableChapterList;
		for(ChapterObject chapterObject:bookObject.getChapterList()) {
			chapterIds+=chapterObject.getServerId()+",";
		}
		// The string is empty only when the server lists no chapters. In that case every local
		// chapter of the book counts as unusable.
		if(!chapterIds.equals("")) {
			//Remove the last comma after the last chapter id
			chapterIds=chapterIds.substring(0, chapterIds.length()-1);
			unUsableChapterList=ChaptersDataManager.getInstance().getUnusableChapters(context,chapterIds,bookObject.getServerId()); 
		}
		else {
			unUsableChapterList= ChaptersDataManager.getInstance().getChaptersByBook(context, bookObject.getServerId());
		}
		Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "removeUnusableChapters", "Removing unusable chapters");
		return unUsableChapterList;
	}
}
