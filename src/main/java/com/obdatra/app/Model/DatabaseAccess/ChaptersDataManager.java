/*
 * Stores and reads rows of the chapter table in the app's SQLite database; rows are grouped by the
 * id of their book and matched for updates and deletes by the chapter's server id. Callers reach
 * it through one lazily created shared instance that holds no state of its own. Every method
 * builds a fresh DBHelper from the given Context, opens the database, runs one insert, update,
 * delete or query, and closes it again, so no connection outlives a call. Query methods map each
 * row into a ChapterObject and turn the stored 0/1 download flag back into a boolean. Most methods
 * catch exceptions, log them and return a default (0, -1, an empty string, false or an empty
 * list), but the three delete methods let exceptions reach the caller.
 */
package com.obdatra.app.Model.DatabaseAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdatra.app.Model.CustomObjects.ChapterObject;
import com.calbetra.logger.Business.Logger;

import java.util.ArrayList;

public class ChaptersDataManager {
    /**
     * The single shared instance, created on the first getInstance call; it carries no fields, so
     * all chapter state lives in the database.
     */
    private static ChaptersDataManager chaptersDataManager = null;

    private ChaptersDataManager() {
    }

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static ChaptersDataManager getInstance() {
        if (chaptersDataManager == null) {
            chaptersDataManager = new ChaptersDataManager();
        }
        return chaptersDataManager;
    }

    /**
     * Writes every chapter field, including the download flag, as a new row. Returns the row id
     * that SQLite assigns, -1 if SQLite reports a failed insert, or 0 if an exception is thrown
     * before the insert finishes.
     */
    public int insertChapterDetails(Context context, ChapterObject chapterObject) {
        int inserted = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBConstants.CHAPTER_NAME, chapterObject.getChapterName());
            contentValues.put(DBConstants.CHAPTER_BOOK_SERVER_ID, chapterObject.getBookServerId());
            contentValues.put(DBConstants.CHAPTER_SERVER_ID, chapterObject.getServerId());
            contentValues.put(DBConstants.CHAPTER_LOCAL_URL, chapterObject.getLocalUrl());
            contentValues.put(DBConstants.CHAPTER_DOWNLOAD_URL, chapterObject.getDownloadUrl());
            // The boolean is stored as 1 or 0. The query methods read it back as downloaded only
            // when the value is exactly 1.
            contentValues.put(DBConstants.CHAPTER_DOWNLOAD_FLAG, chapterObject.isDownloaded() ? 1 : 0);
            contentValues.put(DBConstants.CHAPTER_ORDER, chapterObject.getOrder());
            contentValues.put(DBConstants.CHAPTER_VERSION, chapterObject.getVersion());

            // SQLiteDatabase.insert returns a long row id, so it is narrowed to int here to match
            // the method's return type.
            inserted = (int) database.insert(DBConstants.CHAPTER_TABLE, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "insertChapterDetails", e.getMessage(), e.getStackTrace());

        } finally {
            // The database is closed in finally so it is released whether the insert succeeded or
            // threw; the null check covers a failure inside getWritableDatabase.
            if (database != null) {
                database.close();
            }
        }
        return inserted;
    }

    /**
     * Rewrites the name, book id, server id, download URL, order, version and local URL of the row
     * with this chapter's server id. It does not touch the download flag, so a chapter's
     * downloaded state survives this call. Returns the number of rows changed, which is 0 when no
     * row has that server id or when an exception was caught.
     */
    public int updateChapterDetails(Context context, ChapterObject chapterObject) {
        int updated = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(DBConstants.CHAPTER_NAME, chapterObject.getChapterName());
            contentValues.put(DBConstants.CHAPTER_BOOK_SERVER_ID, chapterObject.getBookServerId());
            contentValues.put(DBConstants.CHAPTER_SERVER_ID, chapterObject.getServerId());
            contentValues.put(DBConstants.CHAPTER_DOWNLOAD_URL, chapterObject.getDownloadUrl());
            contentValues.put(DBConstants.CHAPTER_ORDER, chapterObject.getOrder());
            contentValues.put(DBConstants.CHAPTER_VERSION, chapterObject.getVersion());
            contentValues.put(DBConstants.CHAPTER_LOCAL_URL, chapterObject.getLocalUrl());

            // The where clause is built by appending the numeric server id to a literal column
            // name. That literal must name the same column as DBConstants.CHAPTER_SERVER_ID, or
            // the update matches nothing or fails.
            updated = database.update(DBConstants.CHAPTER_TABLE, contentValues,
                    "ChapterServerId=" + chapterObject.getServerId(), null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "insertChapterDetails()"
                    , e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return updated;
    }

    /**
     * Loads every chapter of one book, sorted by play order ascending, with all fields filled and
     * a list position set. Returns an empty list when the book has no chapters or when the query
     * throws.
     */
    public ArrayList<ChapterObject> getChaptersByBook(Context context, long bookServerId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        ArrayList<ChapterObject> chapterList = new ArrayList<>();
        try {
            database = dbHelper.getReadableDatabase();
            // Sorting here decides the chapter positions set below, so positions follow play order
            // rather than insertion order.
            String selectQuery = "Select * from ChapterDetails where BookID=" + bookServerId + " ORDER BY PlayOrder ASC";
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ChapterObject chapterObject = new ChapterObject();
                    // Columns are looked up by the DBConstants names. Each of these must be a
                    // column of the table selected with *, otherwise getColumnIndex finds nothing
                    // and the read throws into the catch block.
                    chapterObject.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_ID)));
                    chapterObject.setChapterName(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_NAME)));
                    chapterObject.setBookServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_BOOK_SERVER_ID)));
                    chapterObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_SERVER_ID)));
                    chapterObject.setDownloadUrl(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_DOWNLOAD_URL)));
                    chapterObject.setLocalUrl(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_LOCAL_URL)));
                    chapterObject.setVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_VERSION)));
                    chapterObject.setOrder(cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_ORDER)));
                    // Only a stored value of 1 counts as downloaded; 0 and any other value leave
                    // the chapter marked as not downloaded.
                    if (cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_DOWNLOAD_FLAG)) == 1) {
                        chapterObject.setDownloaded(true);
                    } else {
                        chapterObject.setDownloaded(false);
                    }
                    // The position is the list size before the add. For example, rows with play
                    // orders 3, 5 and 8 get positions 0, 1 and 2, whatever their stored order
                    // values are.
                    chapterObject.setChapterPosition(chapterList.size());
                    chapterList.add(chapterObject);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getChaptersByBook", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return chapterList;
    }

    /**
     * Deletes every row of the chapter table, because the where clause is null. There is no try
     * block here, so an exception from opening the database or deleting reaches the caller.
     */
    public void clearChapterTable(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete(DBConstants.CHAPTER_TABLE, null, null);
        database.close();
    }

    /**
     * Returns the stored local URL for a chapter server id. It returns the initial empty string
     * when no row matches or when the query throws, and it can return null if the column itself
     * holds null.
     */
    public String getLocalUrlForChapter(Context context, long chapterServerId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        String localUrl = "";
        try {
            database = dbHelper.getReadableDatabase();
            // Only the MusicLocalUrl column is selected. The read below uses
            // DBConstants.CHAPTER_LOCAL_URL, so that constant must name this same column.
            String chapterQuery = "Select MusicLocalUrl"
                    + " from ChapterDetails where "
                    + "ChapterServerId=" + chapterServerId;
            Cursor cursor = database.rawQuery(chapterQuery, null);
            if (cursor.moveToFirst()) {
                // Each pass overwrites the result, so if several rows share the server id, the
                // last row the cursor returns wins.
                do {
                    localUrl = cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_LOCAL_URL));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getLocalUrlForChapter", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return localUrl;
    }

    /**
     * Reports whether any row has ChapterServerId equal to the given chapterId. Several matching
     * rows still give true; a query that throws gives false.
     */
    public boolean checkIfChapterExists(Context context, long chapterId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        Boolean isExists = false;
        try {
            database = dbHelper.getReadableDatabase();
            String selectQuery = "Select * from ChapterDetails where ChapterServerId=" + chapterId;
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0)
                isExists = true;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "checkIfChapterExists", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return isExists;
    }

    /**
     * Returns chapters of book bookId whose server id is not in chapterIds. chapterIds is spliced
     * into the NOT IN list as raw SQL text, so it must be a comma-separated list of numbers. For
     * example, "11,12" with bookId 4 returns the chapters of book 4 whose server id is neither 11
     * nor 12. There is no ORDER BY, so rows come back in whatever order SQLite yields.
     */
    public ArrayList<ChapterObject> getUnusableChapters(Context context, String chapterIds, long bookId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        ArrayList<ChapterObject> chapterList = new ArrayList<>();
        try {
            database = dbHelper.getReadableDatabase();
            String selectQuery = "Select * from ChapterDetails where ChapterServerId not in (" + chapterIds + ") and BookID=" + bookId;
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ChapterObject chapterObject = new ChapterObject();
                    chapterObject.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_ID)));
                    chapterObject.setChapterName(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_NAME)));
                    chapterObject.setBookServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_BOOK_SERVER_ID)));
                    chapterObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_SERVER_ID)));
                    chapterObject.setDownloadUrl(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_DOWNLOAD_URL)));
                    chapterObject.setLocalUrl(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_LOCAL_URL)));
                    chapterObject.setVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_VERSION)));
                    chapterObject.setOrder(cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_ORDER)));
                    if (cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_DOWNLOAD_FLAG)) == 1) {
                        chapterObject.setDownloaded(true);
                    } else {
                        chapterObject.setDownloaded(false);
                    }
                    // Unlike the other list queries, this one does not set a chapter position, so
                    // each object keeps whatever position ChapterObject starts with.
                    chapterList.add(chapterObject);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getUnusableChapters", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return chapterList;
    }

    /**
     * Removes every row with this server id, not just the first. Exceptions are not caught, and
     * the method does not report how many rows were removed.
     */
    public void deleteChapterByServerId(Context context, long chapterServerId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete(DBConstants.CHAPTER_TABLE, "ChapterServerId=" + chapterServerId, null);
        database.close();
    }

    /**
     * Removes every chapter row whose BookID matches, again without catching exceptions or
     * reporting a count.
     */
    public void deleteChapterByBook(Context context, long bookId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete(DBConstants.CHAPTER_TABLE, "BookID=" + bookId, null);
        database.close();
    }

    /**
     * Returns the stored version for a chapter server id, or -1 when no row matches or the query
     * throws. If several rows match, the last row read wins.
     */
    public int getVersionForChapter(Context context, long chapterServerId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        int version = -1;
        try {
            database = dbHelper.getReadableDatabase();
            // The selected Version literal must be the column named by
            // DBConstants.CHAPTER_VERSION, since that constant is how the value is read back.
            String chapterQuery = "Select Version"
                    + " from ChapterDetails where "
                    + "ChapterServerId=" + chapterServerId;
            Cursor cursor = database.rawQuery(chapterQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    version = cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_VERSION));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "getChapterKeyURL", "getVersionForChapter", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return version;
    }

    /**
     * A light lookup that fills only the local id, the server id and the list position of each
     * chapter of a book. All other fields of each ChapterObject are left unset by this method.
     */
    public ArrayList<ChapterObject> getChapterIDsByBookServerId(Context context, long bookServerId) {
        ArrayList<ChapterObject> chapterList = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            // There is no ORDER BY here, so positions follow SQLite's row order, not play order.
            // These positions can differ from the ones getChaptersByBook assigns for the same
            // book.
            String selectQuery = "Select ID, ChapterServerId from ChapterDetails where BookID=" + bookServerId;
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ChapterObject chapterObject = new ChapterObject();
                    chapterObject.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_ID)));
                    chapterObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_SERVER_ID)));
                    chapterObject.setChapterPosition(chapterList.size());
                    chapterList.add(chapterObject);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "DB4UpdateUtility", "getChaptersByBook", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return chapterList;
    }

    /**
     * Sets only the order and version columns of every row with the given server id. For example,
     * server id 77 with version 3 and order 2 sets those rows' order to 2 and version to 3.
     * Returns the number of rows changed, which is 0 when none match or when an exception is
     * caught.
     */
    public int updateChapterVersionAndOrderByServerId(Context context, long chapterServerId, int version, int order) {
        int updated = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(DBConstants.CHAPTER_ORDER, order);
            cv.put(DBConstants.CHAPTER_VERSION, version);
            updated = database.update(DBConstants.CHAPTER_TABLE, cv, "ChapterServerId=" + chapterServerId, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "DB4UpdateUtility", "updateChapterOrder()", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return updated;
    }

    /**
     * Writes only the local URL and the download flag, taken from the given chapter and matched by
     * its server id. Name, order and version are left as stored. Returns the number of rows
     * changed.
     */
    public int updateChapterDownloadStatus(Context context, ChapterObject updatedChapter) {
        int updated = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(DBConstants.CHAPTER_LOCAL_URL, updatedChapter.getLocalUrl());
            // Stored as 1 or 0, the same encoding insertChapterDetails uses and the query methods
            // expect.
            cv.put(DBConstants.CHAPTER_DOWNLOAD_FLAG, (updatedChapter.isDownloaded() ? 1 : 0));
            updated = database.update(DBConstants.CHAPTER_TABLE, cv, "ChapterServerId=" + updatedChapter.getServerId(), null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "updateChapterDownloadStatus()", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return updated;
    }

    /**
     * Does the same update as the ChapterObject overload but takes raw values. The parameter
     * chapterId is matched against the ChapterServerId column, not the local ID column.
     */
    public int updateChapterDownloadStatus(Context context, long chapterId, String localUrl, boolean isDownloaded) {
        int updated = 0;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(DBConstants.CHAPTER_LOCAL_URL, localUrl);
            cv.put(DBConstants.CHAPTER_DOWNLOAD_FLAG, (isDownloaded ? 1 : 0));
            updated = database.update(DBConstants.CHAPTER_TABLE, cv, "ChapterServerId=" + chapterId, null);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "updateChapterDownloadStatus()", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }
        return updated;
    }

    /**
     * Returns the chapters of a book whose download flag is exactly 0, in play order. Positions
     * index this filtered list, not the full book list. For example, in a book with chapters A, B
     * and C in play order where only B is downloaded, the result holds A at position 0 and C at
     * position 1.
     */
    public ArrayList<ChapterObject> getChaptersForDownload(Context context, long bookObjectServerId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = null;
        ArrayList<ChapterObject> chapterList = new ArrayList<>();
        try {
            database = dbHelper.getReadableDatabase();
            String selectQuery = "Select * from ChapterDetails"
                    + " where BookID"
                    + "=" + bookObjectServerId + " and DownloadFlag"
                    + "=0 ORDER BY PlayOrder";
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ChapterObject chapterObject = new ChapterObject();
                    chapterObject.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_ID)));
                    chapterObject.setChapterName(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_NAME)));
                    chapterObject.setBookServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_BOOK_SERVER_ID)));
                    chapterObject.setServerId(cursor.getLong(cursor.getColumnIndex(DBConstants.CHAPTER_SERVER_ID)));
                    chapterObject.setDownloadUrl(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_DOWNLOAD_URL)));
                    chapterObject.setLocalUrl(cursor.getString(cursor.getColumnIndex(DBConstants.CHAPTER_LOCAL_URL)));
                    chapterObject.setVersion(cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_VERSION)));
                    chapterObject.setOrder(cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_ORDER)));
                    // Every row has already passed the DownloadFlag=0 filter, so this branch sets
                    // downloaded to false in practice; it mirrors the mapping used by the other
                    // queries.
                    if (cursor.getInt(cursor.getColumnIndex(DBConstants.CHAPTER_DOWNLOAD_FLAG)) == 1) {
                        chapterObject.setDownloaded(true);
                    } else {
                        chapterObject.setDownloaded(false);
                    }
                    chapterObject.setChapterPosition(chapterList.size());
                    chapterList.add(chapterObject);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getChaptersByBook", e.getMessage(), e.getStackTrace());
        } finally {
            if (database != null) {
                database.close();
            }
        }

        return chapterList;
    }
}
