/*
 * Tests code reached outside the screens. It checks that DBHelper upgrades a version 3 database to
 * version 5 and keeps the existing rows. It checks that AESEncryption.decodeFile reverses
 * AES/ECB/PKCS5Padding encryption done with a book key and throws when given a different key. It
 * checks that the installed default uncaught-exception handler starts the error screen with the
 * Throwable.
 */
package com.obdatra.app;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Business.Security.AESEncryption;
import com.obdatra.app.Model.DatabaseAccess.DBHelper;
import com.obdatra.app.UI.ErrorActivity;
import com.obdatra.stubs.BookStoreServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class GapsTest extends AppTest {

    @Test
    public void dbHelperUpgradesAVersion3DatabaseWithoutLosingRows() {
        // Creates the "ObdaTra" database file at the path DBHelper opens, with the version 3
        // tables and one book and one chapter row, so that opening it through the helper runs the
        // upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("ObdaTra"), null);
        old.execSQL("CREATE TABLE BookDetail(ID INTEGER NOT NULL PRIMARY KEY, BookName TEXT NOT NULL, AuthorName TEXT,"
                + " ISBN TEXT NOT NULL, BookServerId INTEGER UNIQUE, LocalImageUrl TEXT, ServerImageUrl TEXT, DecryptionKey TEXT,"
                + " Version INTEGER, Duration TEXT, Narrator TEXT, Description TEXT, PublicFlag INTEGER, UpdateFlag INTEGER,"
                + " DownloadFlag INTEGER, CurrentChapter INTEGER, ServerVersion INTEGER, TimeStamp TEXT DEFAULT '0')");
        old.execSQL("CREATE TABLE ChapterDetails(ID INTEGER NOT NULL PRIMARY KEY, ChapterName TEXT, BookID INTEGER NOT NULL,"
                + " ChapterServerId INTEGER UNIQUE, MusicLocalUrl TEXT, ServerDownloadUrl TEXT, DownloadFlag INTEGER)");
        old.execSQL("INSERT INTO BookDetail(BookName, ISBN, BookServerId) VALUES ('Old book', '1', 7)");
        old.execSQL("INSERT INTO ChapterDetails(ChapterName, BookID, ChapterServerId) VALUES ('One', 7, 70)");
        // Version 3 is set explicitly, so DBHelper sees an older database and upgrades it.
        old.setVersion(3);
        old.close();

        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Opening through the helper must raise the version to 5.
        assertEquals(5, db.getVersion());
        Cursor book = db.rawQuery("SELECT BookName, AffiliatedLink, AffiliatedIconLocalUrl, AffiliatedLinkText FROM BookDetail", null);
        assertTrue(book.moveToFirst());
        assertEquals("Old book", book.getString(0));
        // Rows that existed before the upgrade read an empty string in the new AffiliatedLink
        // column.
        assertEquals("", book.getString(1));
        book.close();
        Cursor chapter = db.rawQuery("SELECT ChapterName, PlayOrder, Version FROM ChapterDetails", null);
        assertTrue(chapter.moveToFirst());
        assertEquals("One", chapter.getString(0));
        // The old chapter gets PlayOrder 0 from the upgrade.
        assertEquals(0, chapter.getInt(1));
        chapter.close();
    }

    @Test
    public void aesDecodesWhatTheServerEncryptedWithTheBookKey() throws Exception {
        byte[] audio = BookStoreServer.silentMp3(1);
        // The 16 ASCII bytes of the key make an AES-128 key, the same bytes later passed to
        // decodeFile.
        byte[] key = "obdatra-key-0104".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] encrypted = cipher.doFinal(audio);
        assertArrayEquals(audio, AESEncryption.decodeFile(key, encrypted));
        try {
            // Decoding with a different key must throw; reaching fail means the wrong key produced
            // output.
            AESEncryption.decodeFile("obdatra-key-9999".getBytes(StandardCharsets.US_ASCII), encrypted);
            fail("a wrong key must not decode");
        } catch (Exception expected) {
            // the player shows its decryption toast
        }
    }

    @Test
    public void anUncaughtExceptionOpensTheErrorScreenWithIt() {
        RuntimeException crash = new RuntimeException("boom");
        // Calls the installed default handler directly on the test thread, as the runtime would
        // for an uncaught exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Intent started = shadowOf(ApplicationController.getInstance()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("boom", ((Throwable) started.getSerializableExtra("Throwable")).getMessage());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, so the
        // intent must carry it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
