/*
 * Stores and reads purchased-book rows in the BookDetail SQLite table, copying columns to and from
 * PurchasedBookObject fields and pulling each book's chapters through ChaptersDataManager. Every
 * method builds a DBHelper from the given Context, opens the database, runs one insert, update,
 * delete or query, and closes the database in a finally block, so no connection stays open between
 * calls. Most lookups and all single-book updates key on BookServerId rather than the local row
 * id. Version, ServerVersion and the update and download flags together track whether the stored
 * content matches the server: updateBookServerVersion raises the update flag, updateBookVersion
 * records the downloaded version, and the two ID-list queries split books by whether those two
 * versions are equal. Methods with a try block log exceptions through Logger and return a default
 * (0, false, empty string, empty list or a blank object) instead of throwing.
 */
package com.obdatra.app.Model.DatabaseAccess;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.calbetra.logger.Business.Logger;

import java.util.ArrayList;

/**
 * Obtained only through getInstance, because the constructor is private; no method keeps a
 * database handle or cursor in a field, so repeated calls on the one instance do not depend on
 * each other's connections.
 */
public class PurchasedBooksDataManager {
    /**
     * Created lazily on the first getInstance call and then kept in this static field for as long
     * as the class stays loaded.
     */
    private static PurchasedBooksDataManager purchasedBooksDataManager = null;

    private PurchasedBooksDataManager() {

    }

    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver preparedReceiver;


    /**
     * Creates the instance when the field is still null and otherwise hands back the same object,
     * so every caller shares one manager.
     */
    public static PurchasedBooksDataManager getInstance() {
        if (purchasedBooksDataManager == null) {
            purchasedBooksDataManager = new PurchasedBooksDataManager();
        }
        return purchasedBooksDataManager;
    }

    /**
     * Copies the descriptive, affiliate and flag fields of the object into a new row and returns
     * the SQLite row id cast to int. SQLiteDatabase.insert returns -1 when it rejects the row, and
     * the method returns 0 when an exception is caught. Version, current chapter and timestamp are
     * not written here; in this class only updateBookVersion, updateCurrentChapterPosition and
     * updateTimeStamp set those columns.
     */
    public int insertBookDetails(final Context context, PurchasedBookObject purchasedBookObject) {
        int id = 0;

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            // Opened inside the try so a failure to open is logged like any other error; db stays
            // null in that case and the finally block skips close.
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_NAME, purchasedBookObject.getBookName());
            cv.put(DBConstants.BOOK_DETAIL_AUTHOR, purchasedBookObject.getAuthorName());
            cv.put(DBConstants.BOOK_DETAIL_ISBN, purchasedBookObject.getIsbn());
            cv.put(DBConstants.BOOK_DETAIL_SERVER_ID, purchasedBookObject.getServerId());
            cv.put(DBConstants.BOOK_DETAIL_LOCAL_IMAGE_URL, purchasedBookObject.getLocalImageUrl());
            cv.put(DBConstants.BOOK_DETAIL_SERVER_IMAGE_URL, purchasedBookObject.getServerImageUrl());
            cv.put(DBConstants.BOOK_DETAIL_KEY, purchasedBookObject.getDecryptionKey());
            cv.put(DBConstants.BOOK_DETAIL_DURATION, purchasedBookObject.getDuration());
            cv.put(DBConstants.BOOK_DETAIL_NARRATOR, purchasedBookObject.getNarrator());
            cv.put(DBConstants.BOOK_DETAIL_DESCRIPTION, purchasedBookObject.getDescription());
            cv.put(DBConstants.BOOK_DETAIL_SERVER_VERSION, purchasedBookObject.getServerVersion());
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK, purchasedBookObject.getAffiliatedLink());
            // Booleans are stored as 1 or 0; the readers below turn only a stored 1 back into
            // true.
            cv.put(DBConstants.BOOK_DETAIL_PUBLIC_FLAG, purchasedBookObject.isPublic() ? 1 : 0);
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL, purchasedBookObject.getAffiliatedIconServerUrl());
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL, purchasedBookObject.getAffiliatedIconLocalUrl());
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT, purchasedBookObject.getAffiliatedLinkText());
            cv.put(DBConstants.BOOK_DETAIL_UPDATE_FLAG, purchasedBookObject.isUpdated()?1:0);
            cv.put(DBConstants.BOOK_DETAIL_DOWNLOAD_FLAG, purchasedBookObject.isDownloaded()?1:0);

            // The result is the new row's id, not a count, unlike the update methods, which return
            // the number of rows changed.
            id = (int) db.insert(DBConstants.BOOK_DETAIL_TABLE, null, cv);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "insertBookDetails", e.getMessage(), e.getStackTrace());
        } finally {
            // Closing in finally releases the connection on both the success and the
            // logged-failure paths.
            if (db != null) {
                db.close();
            }
        }
        return id;
    }


    /**
     * Reads every BookDetail row, builds a full object for each and attaches that book's chapters,
     * so one call issues one extra chapter query per book. An empty table or an exception before
     * the loop gives an empty list; an exception part-way through returns the objects already
     * added.
     */
    public ArrayList<PurchasedBookObject> getAllBooksWithChapter(final Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        ArrayList<PurchasedBookObject> purchasedBookObjectList = new ArrayList<>();
        try {
            db = dbHelper.getReadableDatabase();
            // Descending ID puts rows with higher ids first.
            String selectQuery = "Select * from BookDetail ORDER BY ID DESC";
            Cursor cursor = db.rawQuery(selectQuery, null);

            // moveToFirst is false for an empty result, so the do-while body never runs on no
            // rows.
            if (cursor.moveToFirst()) {
                do {
                    PurchasedBookObject purchasedBookObject = new PurchasedBookObject();
                    purchasedBookObject.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_ID)));
                    purchasedBookObject.setBookName(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_NAME)));
                    purchasedBookObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_ID)));
                    purchasedBookObject.setAuthorName(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AUTHOR)));
                    purchasedBookObject.setLocalImageUrl(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_LOCAL_IMAGE_URL)));
                    purchasedBookObject.setServerImageUrl(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_IMAGE_URL)));
                    purchasedBookObject.setIsbn(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_ISBN)));
                    purchasedBookObject.setDecryptionKey(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_KEY)));
                    purchasedBookObject.setServerVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_VERSION)));
                    purchasedBookObject.setNarrator(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_NARRATOR)));
                    purchasedBookObject.setDescription(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_DESCRIPTION)));
                    purchasedBookObject.setDuration(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_DURATION)));
                    purchasedBookObject.setVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_VERSION)));
                    // Current chapter and timestamp hold progress written by
                    // updateCurrentChapterPosition and updateTimeStamp and reset by
                    // updateBookVersion.
                    purchasedBookObject.setCurrentChapter(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_CURRENT_CHAPTER)));
                    // The timestamp is kept as a String here, while getTimeStamp parses the same
                    // column into a long.
                    purchasedBookObject.setTimeStamp(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_TIMESTAMP)));

                    String affiliatedLink = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_LINK));
                    purchasedBookObject.setAffiliatedLink(affiliatedLink);
                    String affiliatedIconServerUrl = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL));
                    purchasedBookObject.setAffiliatedIconServerUrl(affiliatedIconServerUrl);
                    String affiliatedIconLocalUrl = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL));
                    purchasedBookObject.setAffiliatedIconLocalUrl(affiliatedIconLocalUrl);
                    String affiliatedLinkText = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT));
                    purchasedBookObject.setAffiliatedLinkText(affiliatedLinkText);

                    // Any stored value other than 1, including 0, maps to false; the same rule
                    // holds for the update and download flags below.
                    int publicFlag = cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_PUBLIC_FLAG));
                    if(publicFlag == 1){
                        purchasedBookObject.setPublic(true);
                    }
                    else {
                        purchasedBookObject.setPublic(false);
                    }

                    int updateFlag = cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_UPDATE_FLAG));
                    if(updateFlag == 1){
                        purchasedBookObject.setUpdated(true);
                    }
                    else {
                        purchasedBookObject.setUpdated(false);
                    }

                    int downloadFlag = cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_DOWNLOAD_FLAG));
                    if(downloadFlag == 1){
                        purchasedBookObject.setDownloaded(true);
                    }
                    else {
                        purchasedBookObject.setDownloaded(false);
                    }
                    // Chapters are looked up by the book's server id, not its local row id.
                    // ChaptersDataManager does its own database work while this cursor is still
                    // open.
                    ArrayList<ChapterObject> chapterList = ChaptersDataManager.getInstance().getChaptersByBook(context, purchasedBookObject.getServerId());
                    purchasedBookObject.setChapterList(chapterList);
                    purchasedBookObjectList.add(purchasedBookObject);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getAllBooksWithChapter", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return purchasedBookObjectList;
    }

    /**
     * Fills one object from the rows whose BookServerId matches. If several rows share that id,
     * each pass overwrites the fields, so the last row read wins. If none match, or an exception
     * is caught, the returned object has no field set from the database, so callers that need to
     * know whether the book exists should use checkIfBookExists.
     */
    public PurchasedBookObject getBookWithChaptersById(final Context context, long bookServerID) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        // Created before the query so the method returns a non-null object even on no match or a
        // caught exception.
        PurchasedBookObject purchasedBookObject = new PurchasedBookObject();
        try {
            db = dbHelper.getReadableDatabase();
            // The numeric id is concatenated directly into the WHERE clause; BookServerId is the
            // column every single-book method in this class matches on.
            String selectQuery = "Select * from BookDetail where BookServerId=" + bookServerID;
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    purchasedBookObject.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_ID)));
                    purchasedBookObject.setBookName(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_NAME)));
                    purchasedBookObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_ID)));
                    purchasedBookObject.setAuthorName(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AUTHOR)));
                    purchasedBookObject.setLocalImageUrl(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_LOCAL_IMAGE_URL)));
                    purchasedBookObject.setServerImageUrl(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_IMAGE_URL)));
                    purchasedBookObject.setIsbn(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_ISBN)));
                    purchasedBookObject.setNarrator(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_NARRATOR)));
                    purchasedBookObject.setDescription(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_DESCRIPTION)));
                    purchasedBookObject.setDuration(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_DURATION)));
                    purchasedBookObject.setDecryptionKey(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_KEY)));
                    purchasedBookObject.setServerVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_VERSION)));
                    purchasedBookObject.setVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_VERSION)));
                    purchasedBookObject.setCurrentChapter(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_CURRENT_CHAPTER)));
                    purchasedBookObject.setTimeStamp(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_TIMESTAMP)));

                    String affiliatedLink = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_LINK));
                    purchasedBookObject.setAffiliatedLink(affiliatedLink);
                    String affiliatedIconServerUrl = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL));
                    purchasedBookObject.setAffiliatedIconServerUrl(affiliatedIconServerUrl);
                    String affiliatedIconLocalUrl = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL));
                    purchasedBookObject.setAffiliatedIconLocalUrl(affiliatedIconLocalUrl);
                    String affiliatedLinkText = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT));
                    purchasedBookObject.setAffiliatedLinkText(affiliatedLinkText);

                    int publicFlag = cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_PUBLIC_FLAG));
                    if(publicFlag == 1){
                        purchasedBookObject.setPublic(true);
                    }
                    else {
                        purchasedBookObject.setPublic(false);
                    }

                    int updateFlag = cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_UPDATE_FLAG));
                    if(updateFlag == 1){
                        purchasedBookObject.setUpdated(true);
                    }
                    else {
                        purchasedBookObject.setUpdated(false);
                    }

                    int downloadFlag = cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_DOWNLOAD_FLAG));
                    if(downloadFlag == 1){
                        purchasedBookObject.setDownloaded(true);
                    }
                    else {
                        purchasedBookObject.setDownloaded(false);
                    }


                    // With duplicate rows, the chapter list from the last matching row is the one
                    // that remains.
                    ArrayList<ChapterObject> chapterList = ChaptersDataManager.getInstance().getChaptersByBook(context, purchasedBookObject.getServerId());
                    purchasedBookObject.setChapterList(chapterList);

                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getBookWithChaptersById", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return purchasedBookObject;
    }


    /**
     * Chapters are cleared before books. There is no try block here, so an exception from either
     * delete reaches the caller, and a failure at the book delete leaves books whose chapters are
     * already gone.
     */
    public void clearBooksTable(final Context context) {

        ChaptersDataManager.getInstance().clearChapterTable(context);

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A null WHERE clause removes every row of the table; the deleted-row count is not used.
        db.delete(DBConstants.BOOK_DETAIL_TABLE, null, null);
        db.close();
    }

    /**
     * Records which version of the book is stored locally and resets progress; returns the number
     * of rows updated, 0 when no row has this server id. For example, updateBookVersion(context,
     * 42, 3) sets the download flag to 1, Version to 3, current chapter to 0 and timestamp to "0"
     * on the row with server id 42.
     */
    public int updateBookVersion(final Context context, long bookServerId, int versionCode) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            // Version 0 clears the download flag and any other value sets it;
            // deleteChaptersForBook passes 0 after removing a book's chapters.
            if(versionCode == 0) {
                cv.put(DBConstants.BOOK_DETAIL_DOWNLOAD_FLAG, 0);
            }
            else {
                cv.put(DBConstants.BOOK_DETAIL_DOWNLOAD_FLAG, 1);
            }
            // Storing a version also clears the update flag raised by updateBookServerVersion. The
            // timestamp is written as the text "0", which getTimeStamp parses back to 0.
            cv.put(DBConstants.BOOK_DETAIL_UPDATE_FLAG, 0);
            cv.put(DBConstants.BOOK_DETAIL_VERSION, versionCode);
            cv.put(DBConstants.BOOK_DETAIL_CURRENT_CHAPTER, 0);
            cv.put(DBConstants.BOOK_DETAIL_TIMESTAMP, "0");

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookVersion", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Clears only the download and update flags. Version, ServerVersion, chapter position and
     * timestamp stay as stored, unlike updateBookVersion(context, id, 0), which also zeroes the
     * version and progress.
     */
    public int updateDownloadAndUpdateFlags(final Context context, long bookServerId) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_DOWNLOAD_FLAG, 0);
            cv.put(DBConstants.BOOK_DETAIL_UPDATE_FLAG, 0);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateDownloadAndUpdateFlags", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Stores the server's version and raises the update flag without touching Version. When the
     * new value differs from Version, the book moves from getAllUpdatedBookIDs to
     * getAllNonUpdatedBookIDs. For example, Version 2 with serverVersionCode 3 gives flag 1 and 3
     * != 2, and the book stays in the non-updated list until updateBookVersion stores 3.
     */
    public int updateBookServerVersion(final Context context, long bookServerId, int serverVersionCode) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_UPDATE_FLAG, 1);
            cv.put(DBConstants.BOOK_DETAIL_SERVER_VERSION, serverVersionCode);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookServerVersion", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Changes only the local image path. updateBookDetails never writes this column, so a path set
     * here survives later detail refreshes.
     */
    public int updateBookLocalImageUrl(final Context context, long bookServerId, String localURL) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_LOCAL_IMAGE_URL, localURL);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookLocalImageUrl", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Stores the position as given, with no check against the book's chapter count;
     * updateBookVersion later resets it to 0.
     */
    public int updateCurrentChapterPosition(final Context context, long bookServerId, int currentPosition) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_CURRENT_CHAPTER, currentPosition);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateCurrentChapterPosition", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * The long is written into the timestamp column, which getTimeStamp reads back as text and
     * parses with Long.valueOf.
     */
    public int updateTimeStamp(final Context context, long bookServerId, long timeStamp) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_TIMESTAMP, timeStamp);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateTimeStamp", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Overwrites the stored key with whatever is passed, so an empty or null argument replaces the
     * stored key. updateBookDetails instead skips an empty key.
     */
    public int updateBookDecryptionKey(final Context context, long bookServerId, String key) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_KEY, key);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDecryptionKey", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Refreshes the server-sourced fields of the row with the object's server id. Columns not
     * written here keep their stored values: local image URL, both affiliate icon URLs, download
     * flag, Version, current chapter and timestamp. The return value is the number of rows
     * updated, so 0 tells the caller that no row had this server id.
     */
    public int updateBookDetails(final Context context, PurchasedBookObject purchasedBookObject) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_NAME, purchasedBookObject.getBookName());
            cv.put(DBConstants.BOOK_DETAIL_AUTHOR, purchasedBookObject.getAuthorName());
            cv.put(DBConstants.BOOK_DETAIL_ISBN, purchasedBookObject.getIsbn());
            cv.put(DBConstants.BOOK_DETAIL_SERVER_ID, purchasedBookObject.getServerId());
            cv.put(DBConstants.BOOK_DETAIL_SERVER_IMAGE_URL, purchasedBookObject.getServerImageUrl());
            cv.put(DBConstants.BOOK_DETAIL_DURATION, purchasedBookObject.getDuration());
            cv.put(DBConstants.BOOK_DETAIL_NARRATOR, purchasedBookObject.getNarrator());
            cv.put(DBConstants.BOOK_DETAIL_SERVER_VERSION, purchasedBookObject.getServerVersion());
            cv.put(DBConstants.BOOK_DETAIL_PUBLIC_FLAG, purchasedBookObject.isPublic()?1:0);
            // The update flag comes from the object, so passing false clears a flag that
            // updateBookServerVersion had raised.
            cv.put(DBConstants.BOOK_DETAIL_UPDATE_FLAG, purchasedBookObject.isUpdated()?1:0);
            cv.put(DBConstants.BOOK_DETAIL_DESCRIPTION, purchasedBookObject.getDescription());
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK, purchasedBookObject.getAffiliatedLink());
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT, purchasedBookObject.getAffiliatedLinkText());
            // Keep the stored key when the update carries none
            if(!TextUtils.isEmpty(purchasedBookObject.getDecryptionKey())) {
                cv.put(DBConstants.BOOK_DETAIL_KEY, purchasedBookObject.getDecryptionKey());
            }

            // The same server id is used in the WHERE clause and is also written to the ServerId
            // column, so the row's key does not change.
            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + purchasedBookObject.getServerId(), null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Replaces the link, its text and both icon URLs for one book. The four-argument overload
     * leaves the icon URLs alone.
     */
    public int updateAffiliatedDetails(final Context context, Long bookServerId, String affiliatedLink, String affiliatedLinkText,
                                         String affiliatedIconServerUrl, String affiliatedIconLocalUrl) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK, affiliatedLink);
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT, affiliatedLinkText);
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL, affiliatedIconServerUrl);
            // Writing the local icon path for a single book here bypasses
            // updateAffiliatedIconLocalUrls, which sets the path on every row that shares the
            // server icon URL.
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL, affiliatedIconLocalUrl);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Replaces only the link and its text, so the icon URLs already stored, including a downloaded
     * local icon path, stay in place.
     */
    public int updateAffiliatedDetails(final Context context, Long bookServerId, String affiliatedLink, String affiliatedLinkText) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();

            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK, affiliatedLink);
            cv.put(DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT, affiliatedLinkText);

            id = db.update(DBConstants.BOOK_DETAIL_TABLE, cv, "BookServerId=" + bookServerId, null);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return id;
    }

    /**
     * Deletes the book's chapters first, then calls updateBookVersion with 0, which clears both
     * flags and zeroes Version, chapter position and timestamp. The id is passed to
     * updateBookVersion as a BookServerId, so callers must pass the server id. For example, a book
     * with ServerVersion 4 ends with Version 0, so 4 != 0 and it appears in
     * getAllNonUpdatedBookIDs.
     */
    public void deleteChaptersForBook(final Context context, long bookID) {
        ChaptersDataManager.getInstance().deleteChapterByBook(context, bookID);
        updateBookVersion(context, bookID, 0);
    }


    /**
     * Returns true when one or more rows have this server id; returns false for no rows and also
     * when an exception is caught.
     */
    public boolean checkIfBookExists(final Context context, long bookServerID) {
        DBHelper dbHelper = new DBHelper(context);
        Boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String selectQuery = "Select * from BookDetail where BookServerId=" + bookServerID;
            Cursor cursor = db.rawQuery(selectQuery, null);
            // getCount runs the query to completion, so the test needs no cursor movement.
            if (cursor.getCount() > 0) {
                isExists = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "checkIfBookExists", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return isExists;
    }

    /**
     * Returns the stored Version for the server id. With duplicate rows the last one read wins. No
     * row, a caught exception and a book reset by deleteChaptersForBook all return 0, so 0 alone
     * cannot tell them apart.
     */
    public int getVersionForBook(final Context context, long bookServerID) {
        int version = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String chapterQuery = "Select Version from BookDetail where BookServerId=" + bookServerID;
            Cursor cursor = db.rawQuery(chapterQuery, null);
            if (cursor.moveToFirst()) {

                do {
                    version = cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_VERSION));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getVersionForBook", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return version;
    }

    /**
     * The timestamp column holds text, so each row's value is parsed with Long.valueOf; "0", as
     * written by updateBookVersion, becomes 0. A NULL or non-numeric value throws
     * NumberFormatException, which the catch logs, leaving 0 or the value parsed from an earlier
     * row.
     */
    public long getTimeStamp(final Context context, long bookServerID) {
        long timeStamp = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String chapterQuery = "Select TimeStamp from BookDetail where BookServerId=" + bookServerID;
            Cursor cursor = db.rawQuery(chapterQuery, null);
            if (cursor.moveToFirst()) {

                do {
                    timeStamp = Long.valueOf(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_TIMESTAMP)));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getTimeStamp", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return timeStamp;
    }

    /**
     * Returns lightweight objects with only server id, ServerVersion and Version set, for rows
     * whose stored Version equals ServerVersion; no chapters are attached. For example, Version 3
     * with ServerVersion 3 is included. A row whose Version and ServerVersion are both 0 also
     * matches.
     */
    public ArrayList<PurchasedBookObject> getAllUpdatedBookIDs(final Context context) {
        ArrayList<PurchasedBookObject> purchasedBookObjectList = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Under SQL rules a comparison with NULL is not true, so rows with a NULL Version or
            // ServerVersion appear in neither this list nor the != list.
            String selectQuery = "Select BookServerId, Version, ServerVersion from BookDetail"
                    + " where ServerVersion = Version ORDER BY ID DESC";
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    PurchasedBookObject purchasedBookObject = new PurchasedBookObject();
                    purchasedBookObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_ID)));
                    purchasedBookObject.setServerVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_VERSION)));
                    purchasedBookObject.setVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_VERSION)));
                    purchasedBookObjectList.add(purchasedBookObject);
                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", exception.getMessage(), exception.getStackTrace());
        } finally {
            if(db != null) {
                db.close();
            }
        }
        return purchasedBookObjectList;
    }


    /**
     * Counterpart of getAllUpdatedBookIDs for rows whose Version differs from ServerVersion. For
     * example, Version 2 with ServerVersion 3 is included.
     */
    public ArrayList<PurchasedBookObject> getAllNonUpdatedBookIDs(final Context context) {
        ArrayList<PurchasedBookObject> purchasedBookObjectList = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selectQuery = "Select BookServerId, Version, ServerVersion from BookDetail"
                    + " where ServerVersion != Version ORDER BY ID DESC";
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    PurchasedBookObject purchasedBookObject = new PurchasedBookObject();
                    purchasedBookObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_ID)));
                    purchasedBookObject.setServerVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_VERSION)));
                    purchasedBookObject.setVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_VERSION)));
                    // Only chapter ids are attached, looked up by the row's server id, rather than
                    // the full chapter objects that getAllBooksWithChapter loads.
                    purchasedBookObject.setChapterList(ChaptersDataManager.getInstance().getChapterIDsByBookServerId(context, cursor.getLong(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_SERVER_ID))));
                    purchasedBookObjectList.add(purchasedBookObject);
                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", exception.getMessage(), exception.getStackTrace());
        } finally {
            if(db != null) {
                db.close();
            }
        }
        return purchasedBookObjectList;
    }


    /**
     * Returns the server icon URL of the book. The initial empty string is returned when no row
     * matches or an exception is caught, and the result is null if the matching column is NULL.
     * With duplicate rows the last one read wins.
     */
    public String getAffiliatedIconServerUrlById(final Context context, Long bookServerID) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        String affiliatedIconServerUrl = "";
        try {
            db = dbHelper.getReadableDatabase();
            String chapterQuery = "Select AffiliatedIconServerUrl from BookDetail where BookServerId=" + bookServerID;
            Cursor cursor = db.rawQuery(chapterQuery, null);
            if (cursor.moveToFirst()) {

                do {
                    affiliatedIconServerUrl = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL));
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getAffiliatedIconLocalUrlById", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return affiliatedIconServerUrl;
    }

    /**
     * Lists each server icon URL once, taken from rows whose local icon URL is exactly the empty
     * string. Rows with a NULL local URL do not match = ''. Once updateAffiliatedIconLocalUrls
     * stores a non-empty local path for a server URL, that URL drops out of this list.
     */
    public ArrayList<String> getDistinctServerUrls(final Context context) {

        ArrayList<String> distinctServerUrls = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selectQuery = "Select DISTINCT AffiliatedIconServerUrl from BookDetail"
                    + " where AffiliatedIconLocalUrl = '' ORDER BY ID DESC";
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    distinctServerUrls.add(cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL)));
                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", exception.getMessage(), exception.getStackTrace());
        } finally {
            if(db != null) {
                db.close();
            }
        }
        return distinctServerUrls;
    }



    /**
     * Looks for any row that shares this server icon URL and already holds a usable local copy.
     * Returns the empty string when none is found.
     */
    public String getAffiliatedIconLocalUrlByServerUrl(final Context context, String affiliatedIconServerUrl) {
        String affiliatedIconLocalUrl = "";
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selectQuery = "Select AffiliatedIconLocalUrl from BookDetail where AffiliatedIconServerUrl=?";
            // String.valueOf turns a null argument into the text "null", so a null URL matches
            // only rows whose stored server URL is that text.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(affiliatedIconServerUrl)});
            if (cursor.moveToFirst()) {

                do {
                    // A NULL column gives null here, which the check below skips along with the
                    // empty string and the literal text "null" in any letter case.
                    String tmpUrl = cursor.getString(cursor.getColumnIndex(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL));
                    // First usable local copy of this icon wins
                    if(tmpUrl != null && !tmpUrl.equalsIgnoreCase("null") && !tmpUrl.isEmpty()){
                        affiliatedIconLocalUrl = tmpUrl;
                        break;
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", exception.getMessage(), exception.getStackTrace());
        } finally {
            if(db != null) {
                db.close();
            }
        }
        return affiliatedIconLocalUrl;
    }

    /**
     * Sets the local icon path on every row whose server icon URL matches and returns how many
     * rows changed. For example, three books sharing one icon URL all get the same path and the
     * method returns 3.
     */
    public int updateAffiliatedIconLocalUrls(final Context context, String affiliatedIconServerUrl, String affilatedIconLocalUrl) {
        int id = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL, affilatedIconLocalUrl);
            id = db.update(DBConstants.BOOK_DETAIL_TABLE, contentValues, "AffiliatedIconServerUrl=?",
                    new String[]{String.valueOf(affiliatedIconServerUrl)});
        } catch (Exception e){
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", e.getMessage(), e.getStackTrace());
        } finally {
            if(db!=null){
                db.close();
            }
        }
        return id;
    }

    /**
     * Returns the _id of every row that uses this server icon URL, in the order SQLite yields
     * them, since the query has no ORDER BY. The list is empty when nothing matches or an
     * exception is caught.
     */
    public ArrayList<Long> getListOfPositionsForServerUrl(final Context context, String affiliatedIconServerUrl) {
        ArrayList<Long> positions = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selectQuery = "Select _id from BookDetail"
                    + " where AffiliatedIconServerUrl = ?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(affiliatedIconServerUrl)});

            if (cursor.moveToFirst()) {
                do {
                    // This reads the _id column by its literal name, while the other queries in
                    // this class go through DBConstants names.
                    long position = cursor.getLong(cursor.getColumnIndex("_id"));
                    positions.add(position);
                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", exception.getMessage(), exception.getStackTrace());
        } finally {
            if(db != null) {
                db.close();
            }
        }
        return positions;
    }

    /**
     * Returns true when at least one row already references this local icon path and false
     * otherwise, including on a caught exception. The String.valueOf rule for a null argument
     * applies here too.
     */
    public boolean checkIfAffiliatedIconLocalUrlExists(final Context context, String affilatedIconLocalUrl) {
        DBHelper dbHelper = new DBHelper(context);
        Boolean isExists = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String selectQuery = "Select * from BookDetail where AffiliatedIconLocalUrl=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(affilatedIconLocalUrl)});
            if (cursor.getCount() > 0) {
                isExists = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "checkIfBookExists", e.getMessage(), e.getStackTrace());
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return isExists;
    }




}
