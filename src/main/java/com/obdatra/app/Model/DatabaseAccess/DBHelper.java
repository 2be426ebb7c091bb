/*
 * Creates the book and chapter tables on first open and, on upgrade, adds the columns introduced
 * in schema versions 4 and 5. SQLiteOpenHelper chooses onCreate or onUpgrade by comparing the
 * stored version with DB_VERSION. onUpgrade's blocks are cumulative: a database at version 3 runs
 * both, and one at version 4 runs only the second.
 */
package com.obdatra.app.Model.DatabaseAccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, DBConstants.DB_NAME, null, DBConstants.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBConstants.CREATE_BOOK_DETAIL_TABLE);
        db.execSQL(DBConstants.CREATE_CHAPTER_DETAIL_TABLE);
    }

    /**
     * Each ALTER runs only where its column is missing, since SQLite refuses to add a column twice.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            addColumn(db, DBConstants.CHAPTER_TABLE, DBConstants.CHAPTER_ORDER, DBConstants.ALTER_CHAPTER_TABLE_V4_1);
            addColumn(db, DBConstants.CHAPTER_TABLE, DBConstants.CHAPTER_VERSION, DBConstants.ALTER_CHAPTER_TABLE_V4_2);
            addColumn(db, DBConstants.BOOK_DETAIL_TABLE, DBConstants.BOOK_DETAIL_AFFILIATED_LINK, DBConstants.ALTER_BOOK_DETAIL_TABLE);
        }
        if (oldVersion < 5) {
            addColumn(db, DBConstants.BOOK_DETAIL_TABLE, DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL, DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_1);
            addColumn(db, DBConstants.BOOK_DETAIL_TABLE, DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL, DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_2);
            addColumn(db, DBConstants.BOOK_DETAIL_TABLE, DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT, DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_3);
        }
    }

    private void addColumn(SQLiteDatabase db, String table, String column, String alterSql) {
        // table_info gives one row per column of the table, with its name in the "name" column;
        // the match ignores case, as SQLite column names do.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                    return;
                }
            }
        } finally {
            cursor.close();
        }
        // Reached only when no row matched, so running onUpgrade twice, or on a table already
        // created with the column, adds nothing.
        db.execSQL(alterSql);
    }
}
