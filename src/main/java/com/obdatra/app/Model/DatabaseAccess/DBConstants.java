/*
 * Holds the SQLite database name and version, the column names of the book and chapter tables, and
 * the SQL text that builds or extends those tables. The CREATE statements give a new database
 * every column at once. Each ALTER statement adds one column to a table that was built from an
 * older schema. All members are compile-time string or int constants, so nothing here opens or
 * touches a database itself.
 */
package com.obdatra.app.Model.DatabaseAccess;

public class DBConstants {

    public static final String DB_NAME = "ObdaTra";
    /**
     * Schema version 5. The CREATE statements below already contain every column that the ALTER
     * statements add, both the V4 chapter columns and the V5 and affiliate book columns.
     */
    public static final int DB_VERSION = 5;
    public static final String BOOK_DETAIL_TABLE = "BookDetail";
    public static final String BOOK_DETAIL_ID = "ID";
    public static final String BOOK_DETAIL_VERSION = "Version";
    public static final String BOOK_DETAIL_NAME = "BookName";
    public static final String BOOK_DETAIL_AUTHOR = "AuthorName";
    public static final String BOOK_DETAIL_ISBN = "ISBN";
    /**
     * Server-side book id, which is distinct from the local ID. Chapters point at this column, not
     * at ID, through their BookID column.
     */
    public static final String BOOK_DETAIL_SERVER_ID = "BookServerId";
    public static final String BOOK_DETAIL_LOCAL_IMAGE_URL = "LocalImageUrl";
    public static final String BOOK_DETAIL_SERVER_IMAGE_URL = "ServerImageUrl";
    public static final String BOOK_DETAIL_KEY = "DecryptionKey";
    public static final String BOOK_DETAIL_DURATION = "Duration";
    public static final String BOOK_DETAIL_NARRATOR = "Narrator";
    public static final String BOOK_DETAIL_DESCRIPTION = "Description";
    public static final String BOOK_DETAIL_PUBLIC_FLAG = "PublicFlag";
    public static final String BOOK_DETAIL_UPDATE_FLAG = "UpdateFlag";
    public static final String BOOK_DETAIL_DOWNLOAD_FLAG = "DownloadFlag";
    public static final String BOOK_DETAIL_CURRENT_CHAPTER = "CurrentChapter";
    public static final String BOOK_DETAIL_SERVER_VERSION = "ServerVersion";
    public static final String BOOK_DETAIL_AFFILIATED_LINK = "AffiliatedLink";
    public static final String BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL = "AffiliatedIconServerUrl";
    public static final String BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL = "AffiliatedIconLocalUrl";
    public static final String BOOK_DETAIL_AFFILIATED_LINK_TEXT = "AffiliatedLinkText";
    /**
     * Stored as TEXT, and a new row starts with the string '0' rather than a number.
     */
    public static final String BOOK_DETAIL_TIMESTAMP = "TimeStamp";
    public static final String CHAPTER_TABLE = "ChapterDetails";
    /**
     * Uses the same names as the book table's ID and Version columns, so a query joining the two
     * tables must qualify these with the table name.
     */
    public static final String CHAPTER_ID = "ID";
    public static final String CHAPTER_VERSION = "Version";
    public static final String CHAPTER_NAME = "ChapterName";
    /**
     * Despite the name BookID, this column holds the book's server id (BookServerId), as the
     * foreign key in CREATE_CHAPTER_DETAIL_TABLE shows, not the local ID.
     */
    public static final String CHAPTER_BOOK_SERVER_ID = "BookID";
    public static final String CHAPTER_SERVER_ID = "ChapterServerId";
    public static final String CHAPTER_DOWNLOAD_URL = "ServerDownloadUrl";
    public static final String CHAPTER_DOWNLOAD_FLAG = "DownloadFlag";
    public static final String CHAPTER_LOCAL_URL = "MusicLocalUrl";
    public static final String CHAPTER_ORDER = "PlayOrder";

    /**
     * Builds the book table with all current columns. ID is an INTEGER PRIMARY KEY, so SQLite uses
     * it as the rowid. BookServerId is UNIQUE: a plain insert of a second row with the same server
     * id is rejected, while several rows may still hold NULL there. AffiliatedIconLocalUrl starts
     * as an empty string.
     */
    public static final String CREATE_BOOK_DETAIL_TABLE = "CREATE TABLE " + BOOK_DETAIL_TABLE + "("
            + BOOK_DETAIL_ID + " INTEGER NOT NULL PRIMARY KEY,"
            + BOOK_DETAIL_NAME + " TEXT NOT NULL,"
            + BOOK_DETAIL_AUTHOR + " TEXT,"
            + BOOK_DETAIL_ISBN + " TEXT NOT NULL,"
            + BOOK_DETAIL_SERVER_ID + " INTEGER UNIQUE,"
            + BOOK_DETAIL_LOCAL_IMAGE_URL + " TEXT,"
            + BOOK_DETAIL_SERVER_IMAGE_URL + " TEXT,"
            + BOOK_DETAIL_KEY + " TEXT,"
            + BOOK_DETAIL_VERSION + " INTEGER,"
            + BOOK_DETAIL_DURATION + " TEXT,"
            + BOOK_DETAIL_NARRATOR + " TEXT,"
            + BOOK_DETAIL_DESCRIPTION + " TEXT,"
            + BOOK_DETAIL_PUBLIC_FLAG + " INTEGER,"
            + BOOK_DETAIL_UPDATE_FLAG + " INTEGER,"
            + BOOK_DETAIL_DOWNLOAD_FLAG + " INTEGER,"
            + BOOK_DETAIL_CURRENT_CHAPTER + " INTEGER,"
            + BOOK_DETAIL_SERVER_VERSION + " INTEGER,"
            + BOOK_DETAIL_AFFILIATED_LINK + " TEXT,"
            + BOOK_DETAIL_TIMESTAMP + " TEXT DEFAULT '0',"
            + BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL + " TEXT,"
            + BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL + " TEXT DEFAULT '',"
            + BOOK_DETAIL_AFFILIATED_LINK_TEXT + " TEXT"
            + ");";

    /**
     * Adds AffiliatedLink to a book table that was created without it. Rows already present
     * receive an empty string.
     */
    public static final String ALTER_BOOK_DETAIL_TABLE = "ALTER TABLE " + BOOK_DETAIL_TABLE
            + " ADD COLUMN " + BOOK_DETAIL_AFFILIATED_LINK + " TEXT DEFAULT ''";

    /**
     * First of three statements that add the affiliate icon URLs and the link text to an older
     * book table. Each one adds exactly one column, because SQLite's ADD COLUMN takes a single
     * column per statement.
     */
    public static final String ALTER_BOOK_DETAILS_TABLE_V5_1 = "ALTER TABLE " + BOOK_DETAIL_TABLE
            + " ADD COLUMN " + BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL + " TEXT;";
    public static final String ALTER_BOOK_DETAILS_TABLE_V5_2 = "ALTER TABLE " + BOOK_DETAIL_TABLE
            + " ADD COLUMN " + BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL + " TEXT DEFAULT '';";
    public static final String ALTER_BOOK_DETAILS_TABLE_V5_3 = "ALTER TABLE " + BOOK_DETAIL_TABLE
            + " ADD COLUMN " + BOOK_DETAIL_AFFILIATED_LINK_TEXT + " TEXT;";

    /**
     * Builds the chapter table. BookID is NOT NULL and is declared as a foreign key to
     * BookDetail.BookServerId, which is UNIQUE as SQLite requires of a parent key. SQLite checks
     * this link only when foreign key enforcement is switched on for the connection.
     * ChapterServerId is UNIQUE, like the book's server id.
     */
    public static final String CREATE_CHAPTER_DETAIL_TABLE = "CREATE TABLE " + CHAPTER_TABLE + "("
            + CHAPTER_ID + " INTEGER NOT NULL PRIMARY KEY,"
            + CHAPTER_NAME + " TEXT,"
            + CHAPTER_BOOK_SERVER_ID + " INTEGER NOT NULL,"
            + CHAPTER_SERVER_ID + " INTEGER UNIQUE,"
            + CHAPTER_LOCAL_URL + " TEXT,"
            + CHAPTER_DOWNLOAD_URL + " TEXT,"
            + CHAPTER_DOWNLOAD_FLAG + " INTEGER,"
            + CHAPTER_ORDER + " INTEGER,"
            + CHAPTER_VERSION + " INTEGER,"
            + " FOREIGN KEY (" + CHAPTER_BOOK_SERVER_ID + " ) REFERENCES "
                + BOOK_DETAIL_TABLE + " ( " + BOOK_DETAIL_SERVER_ID + " )"
            + ");";

    /**
     * Adds PlayOrder to an older chapter table. Every existing chapter gets 0, so they all share
     * one order value until it is rewritten.
     */
    public static final String ALTER_CHAPTER_TABLE_V4_1 = "ALTER TABLE " + CHAPTER_TABLE
            + " ADD COLUMN " + CHAPTER_ORDER + " INTEGER DEFAULT 0;";

    /**
     * Adds Version to an older chapter table, giving 0 to the rows already present.
     */
    public static final String ALTER_CHAPTER_TABLE_V4_2 = "ALTER TABLE " + CHAPTER_TABLE
            + " ADD COLUMN " + CHAPTER_VERSION + " INTEGER DEFAULT 0;";
}
