/*
 * Serves a Bible text stored in one SQLite file, with verses, books, notes, commentary,
 * subheadings and a bless table, through Cursors, strings and booleans. prepareDatabase runs
 * first: it either accepts the existing file or starts a background task that copies the file from
 * assets or adds the bless data, then sets ChewethAnothe.databaseReady. openDatabase and
 * closeDatabase share one handle, counted by openCount. The book lookups open that handle
 * themselves when it is closed, while many other queries use it directly and need an earlier
 * openDatabase. Book numbers, ids, names and chapter counts are cached in SharedPreferences, and
 * stored text is passed through textCipher.decrypt with ChewethAnothe.installSource before it is
 * returned.
 */
package app.bible.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

/**
 * It extends SQLiteOpenHelper with name bible.db and version 1, but its queries go through the
 * handle that openDatabase opens from a fixed path. Because onCreate and onUpgrade do nothing, the
 * schema must already be present in the copied asset file.
 */
public class BibleDatabase extends SQLiteOpenHelper {

    /**
     * The single instance created by getInstance and reused by every later call.
     */
    private static BibleDatabase instance;
    /**
     * Supplies the preferences object, date formatting for notes and the decrypt step used for
     * book names, verse text, commentary and subheadings.
     */
    private final AppHelper textCipher = AppHelper.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;
    /**
     * The handle shared by all query methods. openDatabase sets it when openCount goes from 0 to
     * 1, and closeDatabase closes it when the count returns to 0.
     */
    private SQLiteDatabase database;
    /**
     * Mirrors the "isUpgraded" preference. upgradeBlessData and getBlessing read the preference
     * again before relying on it, so a value written by the background task is seen.
     */
    private boolean upgraded;
    private SharedPreferences prefs;

    // Support multiple clients using the database at once
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Used for assets, resources, colors and logging, and passed to textCipher to get the
     * preferences.
     */
    private Context context;

    /**
     * The constructor only reads state and does not open the database. It also overwrites the
     * static ChewethAnothe.installSource with the stored value, or "DEFAULT" when the key is
     * missing, so later decrypt calls use that value.
     */
    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = textCipher.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        ChewethAnothe.installSource = prefs.getString("dzedekUrwqz", "DEFAULT");

        File db = context.getDatabasePath("bible.db");
        if (db != null) {
            String.valueOf(db);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The context from the
     * first call is kept, and later context arguments are ignored.
     */
    public static synchronized BibleDatabase getInstance(Context context) {

        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * True only when a handle has been opened and not closed since.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Takes the fast path only when the file opens and the upgrade flag is already set. Both paths
     * end by setting "rjhadcFifth" and ChewethAnothe.databaseReady to true, but on the task path
     * this happens only after the background work is done.
     */
    public void prepareDatabase() {

        if (hasDatabaseFile() && upgraded) {
            prefs.edit().putBoolean("rjhadcFifth", true).apply();
            ChewethAnothe.databaseReady = true;
        } else {
            // Call task to upgrade and/or copy db from assets
            // Asynchronous
            PrepareDatabaseTask databaseTask = new PrepareDatabaseTask(this);
            // execute returns at once: doInBackground runs on a worker thread and onPostExecute on
            // the main thread. Callers should therefore wait for ChewethAnothe.databaseReady
            // before querying.
            databaseTask.execute();
        }
    }

    /**
     * An AsyncTask that copies the db from assets, or upgrades it if it already exists.
     */
    private class PrepareDatabaseTask extends AsyncTask<Void, Void, Void> {
        PrepareDatabaseTask(BibleDatabase dbManager) {
            WeakReference<BibleDatabase> dbManagerReference =
                    new WeakReference<>(dbManager);
        }

        /**
         * A missing file is copied and marked upgraded at once, so upgradeBlessData is not run on
         * the fresh copy. An existing file goes to upgradeBlessData, which does nothing once the
         * flag is set.
         */
        @Override
        protected Void doInBackground(Void... args) {
            if (!hasDatabaseFile()) {
                // Copy db file from assets
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                upgradeBlessData();
            }
            return null;
        }

        /**
         * Runs after the copy or upgrade, so the ready flags become true only after that work has
         * finished.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            prefs.edit().putBoolean("rjhadcFifth", true).apply();
            ChewethAnothe.databaseReady = true;
            // A stored book total of 0 means it was never counted, so the count is taken once
            // here. It is wrapped in openDatabase and closeDatabase, which keeps the handle open
            // if another client still holds a count. If the count itself is 0, it is tried again
            // on a later run.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }

        }
    }

    /**
     * Check if db file exists.
     */
    private boolean hasDatabaseFile() {
        // Returns true only when the path is an existing file that opens read-write. Opening it
        // also sets the locale, locking and version 1 on the file. If openDatabase throws, checkDB
        // stays null and false is returned. If a later setter throws, the opened handle is still
        // closed and true is returned.
        SQLiteDatabase checkDB = null;
        // The same fixed path is used by copyDatabaseFromAssets and openDatabase, so all three
        // must agree.
        String databasePath = "data/data/study.kjv.bible/databases/bible.db";
        try {
            File file = new File(databasePath);
            if (file.exists() && !file.isDirectory()) {
                checkDB = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                checkDB.setVersion(1);
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);

        }
        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copy the database from assets.
     */
    private void copyDatabaseFromAssets() {
        // Copies the bible.db asset byte for byte over the target path in 1024-byte chunks. A
        // failure is logged and rethrown as an Error, which ends the background task with an
        // uncaught throwable.
        InputStream input; // read from assets folder
        OutputStream output;
        String databaseFile = "bible.db";
        String databasePath = "data/data/study.kjv.bible/databases/bible.db";

        try {
            /// open your local db as the input stream. This is in the assets folder
            input = context.getAssets().open(databaseFile);

            // Open the empty db as the output stream
            output = new FileOutputStream(databasePath);


            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // bytes actually read.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            input.close();


        } catch (IOException e) {
            // Logged before the Error is thrown, because the throw leaves the method.
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            // Copying failed
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }

    }

    /**
     * Creates the bless table and fills it from the bless.sql asset.
     */
    private void upgradeBlessData() {
        // Re-reads the flag so that a copy which just set it is honoured. All bless.sql statements
        // run inside one transaction. The finally block commits, closes through the counter and
        // sets isUpgraded, so this work runs at most once while the flag stays set.
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (!upgraded) {
            try {
                // Open the database
                openDatabase();
                // A non-exclusive transaction groups every statement from the asset, so they are
                // written in a single commit instead of one per line.
                database.beginTransactionNonExclusive();
                // Column order matters: getBlessing reads id, book, chapter, verse and sent by
                // position 0 to 4. The sent counter drives the least-sent-first choice.
                String createTable = "CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);";

                database.execSQL(createTable);
                InputStream inputStream = context.getResources().getAssets().open("bless.sql");
                String blessSql = readStreamToString(inputStream);
                // Each line of the asset is executed as one statement, so every statement in
                // bless.sql has to sit on a single line.
                Scanner scanner = new Scanner(blessSql);

                while (scanner.hasNextLine()) {
                    String sq = scanner.nextLine();
                    database.execSQL(sq);
                }
                scanner.close();

            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                closeDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }

        }
    }

    /**
     * Decodes the stream as UTF-8 in 2048-character chunks. The input stream is closed in finally
     * even when reading throws, and the exception then reaches the caller.
     */
    private static String readStreamToString(InputStream in) throws IOException {
        StringWriter out = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int charsRead;
            while ((charsRead = reader.read(buffer)) != -1) {
                out.write(buffer, 0, charsRead);
            }
        } finally {
            in.close();
        }
        return out.toString();
    }

    /**
     * Left empty because the tables come from the file copied out of assets, not from schema
     * creation.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    // Assume precopied database
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Do nothing currently
    }

    /**
     * Closes the shared handle whatever openCount holds, then lets the helper close its own
     * connection.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Only the caller that raises the count from 0 to 1 opens the file, and later callers share
     * that handle. For example, two openDatabase calls leave the count at 2. The first
     * closeDatabase drops it to 1 and keeps the handle, and the second drops it to 0 and closes
     * it. WAL journal mode lets readers proceed while a write is in progress.
     */
    public void openDatabase() {

        if (openCount.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase("data/data/study.kjv.bible/databases/bible.db",
                        null, SQLiteDatabase.OPEN_READWRITE);
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
                // A failed open holds no handle, so the next call tries the file again.
                if (!isOpen()) openCount.decrementAndGet();
            }
        }
    }

    /**
     * Calls must pair one-to-one with openDatabase, since only the decrement that reaches 0 closes
     * the handle.
     */
    public void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Needs an open handle. Notes are read in _id order, and each note's book number, chapter and
     * verse are resolved through getVerse, which first maps the book number to a book id. The
     * merged row takes the verse columns plus the note text under "notas" and the formatted date
     * under "date". The verse text is copied as stored, without the decrypt step that
     * getChapterVerses applies.
     */
    public Cursor getAllNotes() {
        // Initialize empty cursors
        Cursor notesCursor = null;
        MatrixCursor combinedCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro",
                "texto", "bis", "mark", "notas", "date"});
        Cursor verseCursor = null;
        // Query the notes table; each note points to a verse
        String[] fromNotes = new String[]{"_id", "book_number",
                "chapter", "verse", "text", "date"};

        notesCursor = this.database
                .query("notas", fromNotes, null, null, null, null, "_id");
        // Get individual details from each saved note pointer
        if (notesCursor != null) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body is skipped.
            notesCursor.moveToFirst();
            while (!notesCursor.isAfterLast()) {
                int bookNumber = notesCursor.getInt(notesCursor
                        .getColumnIndexOrThrow("book_number"));
                int noteChapter = notesCursor.getInt(notesCursor
                        .getColumnIndexOrThrow("chapter"));
                int noteVerse = notesCursor.getInt(notesCursor
                        .getColumnIndexOrThrow("verse"));

                // Use details from the note pointer to find actual verse in the verse table
                verseCursor = getVerse(bookNumber, noteChapter, noteVerse);

                // Merge note cursor (containing details and dates) with verse details
                int verseId = verseCursor.getInt(verseCursor
                        .getColumnIndexOrThrow("_id"));
                int verseNumber = verseCursor.getInt(verseCursor
                        .getColumnIndexOrThrow("numero"));
                int chapterNumber = verseCursor.getInt(verseCursor
                        .getColumnIndexOrThrow("capitulo"));
                int bookId = verseCursor.getInt(verseCursor
                        .getColumnIndexOrThrow("libro"));
                String verseText = verseCursor.getString(verseCursor
                        .getColumnIndexOrThrow("texto"));
                int bookmark = verseCursor.getInt(verseCursor
                        .getColumnIndexOrThrow("bis"));
                int markColor = verseCursor.getInt(verseCursor
                        .getColumnIndexOrThrow("mark"));
                // The date string is formatted by textCipher and wrapped in parentheses for
                // display.
                String noteDate = "(" + textCipher.formatDate(notesCursor.getString(notesCursor.getColumnIndexOrThrow("date"))) + ")";
                String noteText = notesCursor.getString(notesCursor
                        .getColumnIndexOrThrow("text"));
                verseCursor.close();


                // The row's _id is the verse id, not the note id.
                combinedCursor.addRow(new Object[]{verseId, verseNumber,
                        chapterNumber, bookId, verseText, bookmark, markColor, noteText, noteDate});

                notesCursor.moveToNext();
            }

            notesCursor.close();
        }

        if (verseCursor != null) {
            verseCursor.close();
        }

        return combinedCursor;
    }


    /**
     * Returns only the verses of the chapter that contain searchTerm, with every occurrence
     * wrapped in HTML highlight markup. Verse text comes from getChapterVerses, so it is already
     * decrypted, and bookNumber is passed to it unchanged.
     */
    public Cursor highlightChapterMatches(int bookNumber, int chapter, String searchTerm) {
        // get the color id
        int rgbMask = 0xFFFFFF;
        // Masking with 0xFFFFFF drops the alpha byte before conversion to hex. For example,
        // 0xFFFFEB3B becomes 0xFFEB3B, which is written as "ffeb3b".
        String colorBG = Integer.toHexString(rgbMask & ContextCompat.getColor(context, R.color.highlightBackground));
        String colorFG = Integer.toHexString(rgbMask & ContextCompat.getColor(context, R.color.highlightText));
        MatrixCursor newCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"});
        // Get chapter
        Cursor chapterCursor = getChapterVerses(bookNumber, chapter);
        if (chapterCursor != null) {
            // Loop through cursor
            chapterCursor.moveToFirst();
            int matchCounter = 0;
            while (!chapterCursor.isAfterLast()) {
                String verseText = chapterCursor
                        .getString(chapterCursor
                                .getColumnIndexOrThrow("texto"));
                // searchTerm is matched as literal text, ignoring case, so brackets and other regex
                // metacharacters in it match themselves. $0 puts each matched text back inside the
                // highlight span.
                String styledText = verseText.replaceAll("(?i)" + Pattern.quote(searchTerm), "<span style='background-color: #" + colorBG + "'><font color='#" + colorFG + "'>$0</font></span>");

                int _id = chapterCursor.getInt(chapterCursor.getColumnIndexOrThrow("_id"));
                int verseNumber = chapterCursor.getInt(chapterCursor.getColumnIndexOrThrow("numero"));
                int chapterId =
                        chapterCursor.getInt(chapterCursor.getColumnIndexOrThrow("capitulo"));
                int bookId = chapterCursor.getInt(chapterCursor.getColumnIndexOrThrow("libro"));
                int bookmark = chapterCursor.getInt(chapterCursor.getColumnIndexOrThrow("bis"));
                int markColor = chapterCursor.getInt(chapterCursor.getColumnIndexOrThrow("mark"));

                // An unchanged string means replaceAll found no match, so the verse is left out.
                if (!styledText.equals(verseText)) {
                    newCursor.addRow(new Object[]{_id, verseNumber, chapterId, bookId, styledText,
                            bookmark, markColor});
                    matchCounter++;

                }

                chapterCursor.moveToNext();
            }

            if (matchCounter == 0) {
                newCursor.close();
            }

        }

        return newCursor;
    }

    /**
     * The cache key is "msurmiNothi_" plus the id, and 0 means not cached. A book with no row
     * therefore returns 0 and is queried again on each call. The shared handle is opened here if
     * it is closed, and it stays open afterwards.
     */
    public int getBookNumberById(int bookId) {

        int bookNumber = prefs.getInt("msurmiNothi_" + bookId, 0);

        if (bookNumber == 0) {

            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor bookCursor = database
                        .rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
                if (bookCursor != null && bookCursor.moveToFirst()) {
                    bookNumber = bookCursor.getInt(0);
                    prefs.edit().putInt("msurmiNothi_" + bookId, bookNumber).apply();
                }

                if (bookCursor != null) {
                    bookCursor.close();
                }
            }

        }

        return bookNumber;
    }

    /**
     * The reverse of getBookNumberById, cached under "wharvesAhima_" plus the number. getVerse and
     * getBlessing rely on it to turn a book number into the libro id. It returns 0 when no book
     * has that number.
     */
    public int getBookIdByNumber(int bookNumber) {

        int bookId = prefs.getInt("wharvesAhima_" + bookNumber, 0);

        if (bookId == 0) {

            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor bookCursor = database.rawQuery(
                        "SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
                if (bookCursor != null && bookCursor.moveToFirst()) {
                    bookId = bookCursor.getInt(0);
                    prefs.edit().putInt("wharvesAhima_" + bookNumber, bookId).apply();
                }

                if (bookCursor != null) {
                    bookCursor.close();
                }
            }
        }

        return bookId;
    }

    /**
     * Returns 0 when the handle was never opened. Otherwise it counts the distinct ids in libros,
     * the value that onPostExecute stores as "bookTotal".
     */
    public int getBookCount() {
        int bookCount = 0;

        if (database != null) {
            Cursor bookCursor =
                    database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (bookCursor != null && bookCursor.moveToFirst()) {
                bookCount = bookCursor.getInt(0);
            }
            if (bookCursor != null) {
                bookCursor.close();
            }

        }

        return bookCount;
    }

    /**
     * Returns null when no row has the id. The value is read from the nombre column and decrypted
     * before it is cached under "dstraitStretch_" plus the id.
     */
    public String getBookNameById(int bookId) {

        // Names are cached after decryption. A cached name stays in use even if ChewethAnothe.installSource
        // changes later.
        String bookName = prefs.getString("dstraitStretch_" + bookId, null);

        if (bookName == null) {

            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor bookCursor = database
                        .rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (bookCursor != null && bookCursor.moveToFirst()) {
                    bookName = textCipher.decrypt(bookCursor.getString(0), ChewethAnothe.installSource);
                    prefs.edit().putString("dstraitStretch_" + bookId, bookName).apply();
                }

                if (bookCursor != null) {
                    bookCursor.close();
                }
            }

        }

        return bookName;
    }

    /**
     * Works like getBookNameById but matches book_number and caches under "ybarjonWholly_". The
     * same book can therefore end up cached under both keys.
     */
    public String getBookNameByNumber(int bookNumber) {

        String bookName = prefs.getString("ybarjonWholly_" + bookNumber, null);

        if (bookName == null) {

            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor nameCursor = database
                        .rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
                if (nameCursor != null && nameCursor.moveToFirst()) {
                    bookName = textCipher.decrypt(nameCursor.getString(0), ChewethAnothe.installSource);
                    prefs.edit().putString("ybarjonWholly_" + bookNumber, bookName).apply();
                }

                if (nameCursor != null) {
                    nameCursor.close();
                }
            }

        }

        return bookName;
    }

    /**
     * Counts the distinct capitulo values in versiculos for one libro id. For example, a book
     * whose verses span chapters 1 to 50 gives 50, which is then cached.
     */
    public int getChapterCount(int bookId) {

        // The chapter count is cached per book id. Zero chapters is indistinguishable from
        // "not cached", so it is queried again each time.
        int chapterCount = prefs.getInt("zmziqSepar_" + bookId, 0);
        if (chapterCount == 0) {

            // Open the database if it is not open yet
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                // Count the chapters of the given book
                Cursor chapterCursor = database
                        .rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = "
                                + bookId, null);

                if (chapterCursor != null && chapterCursor.moveToFirst()) {
                    chapterCount = chapterCursor.getInt(0);
                    prefs.edit().putInt("zmziqSepar_" + bookId, chapterCount).apply();
                }

                if (chapterCursor != null) {
                    chapterCursor.close();
                }
            }

        }

        return chapterCount;

    }

    /**
     * @return All chapter numbers in a book with id
     */
    public Cursor getChapterNumbers(int bookId) {

        String[] chapterColumns = {"_id", "capitulo"};
        Cursor chapterCursor =
                database.query("versiculos", chapterColumns, "libro = " + bookId, null, "capitulo", null
                        , null, null);

        //Move to the first row (otherwise will get a cursor index out of range exception)
        if (chapterCursor != null) {
            chapterCursor.moveToFirst();
        }

        return chapterCursor;
    }

    /**
     * Needs an open handle. Each row of the chapter is copied into a MatrixCursor with its text
     * decrypted, and the database cursor is closed before returning. The caller gets a plain-text
     * copy that does not depend on the handle. With no ORDER BY, rows come in the table's natural
     * order.
     */
    public Cursor getChapterVerses(int bookNumber, int chapterNumber) {

        this.prefs = textCipher.getPreferences(context);


        // Get verses
        Cursor chapterCursor = null;
        MatrixCursor newCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto",
                "bis", "mark"});
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        chapterCursor = this.database.query("versiculos", columns, "libro = " + bookNumber
                + " AND capitulo = " + chapterNumber, null, null, null, null);

        if (chapterCursor != null) {

            // Loop through cursor
            chapterCursor.moveToFirst();

            while (!chapterCursor.isAfterLast()) {
                // Verse text is stored encrypted and is decrypted here with the current
                // ChewethAnothe.installSource. The returned copy holds plain text.
                String verseText = textCipher.decrypt(chapterCursor
                        .getString(chapterCursor
                                .getColumnIndexOrThrow("texto")), ChewethAnothe.installSource);
                int _id = chapterCursor
                        .getInt(chapterCursor.getColumnIndexOrThrow("_id"));
                int verseNumber = chapterCursor
                        .getInt(chapterCursor
                                .getColumnIndexOrThrow("numero"));
                int chapterId = chapterCursor
                        .getInt(chapterCursor
                                .getColumnIndexOrThrow("capitulo"));
                int bookId = chapterCursor.getInt(chapterCursor
                        .getColumnIndexOrThrow("libro"));
                int bookmark = chapterCursor
                        .getInt(chapterCursor
                                .getColumnIndexOrThrow("bis"));
                int markColor = chapterCursor
                        .getInt(chapterCursor
                                .getColumnIndexOrThrow("mark"));

                newCursor.addRow(new Object[]{_id, verseNumber, chapterId,
                        bookId, verseText, bookmark, markColor});

                // Move to next verse in the cursor
                chapterCursor.moveToNext();
            }
            chapterCursor.close();
        }

        return newCursor;

    }

    /**
     * bookNumber is first mapped to a book id, which may open the handle. If no id is found, 0 is
     * used in the query. The returned cursor is on its first row and holds the stored text without
     * decryption.
     */
    public Cursor getVerse(int bookNumber, int chapterNumber, int verseNumber) {

        int bookId = getBookIdByNumber(bookNumber);
        Cursor verseCursor = null;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        verseCursor = this.database.query("versiculos", columns, "libro = " + bookId
                + " AND capitulo = " + chapterNumber + " AND numero = " + verseNumber, null, null, null, null);

        //Prevent CursorIndexOutOfBoundsException
        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }

        return verseCursor;

    }

    /**
     * Unlike getVerse, the result has no "mark" column, so callers must not ask for it.
     */
    public Cursor getVerseById(int verseId) {

        Cursor verseCursor;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        verseCursor = database.query("versiculos", columns, "_id = " + verseId, null, null, null, null);

        //Prevent CursorIndexOutOfBoundsException
        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }

        return verseCursor;

    }

    /**
     * BETWEEN includes both ends, so 1 and 5 give books 1 to 5 when those ids exist. Names are
     * returned as stored, without decryption. The result is null when the handle cannot be opened.
     */
    public Cursor getBooksBetween(int bookFrom, int bookTo) {

        Cursor bookCursor = null;

        if (database == null || !database.isOpen()) {
            openDatabase();
        }

        if (database != null && database.isOpen()) {
            String[] columns = {"_id", "nombre"};

            bookCursor = database.query("libros", columns, "_id BETWEEN " + bookFrom + " AND " + bookTo, null, null,
                    null, null);

            if (bookCursor != null) {
                bookCursor.moveToFirst();
            }
        }

        return bookCursor;
    }

    /**
     * Returns null when the comentarios table is absent or nothing matches. Rows are matched only
     * on the starting chapter and verse, and only the first match is decrypted.
     */
    public String getCommentary(int bookNumber, int chapterNumber, int verseNumber) {

        String commentary = null;

        if (tableExists(database, "comentarios")) {

            Cursor commentaryCursor = database.rawQuery(
                    "SELECT text FROM comentarios WHERE book_number = " + bookNumber + " AND chapter_number_from = " +
                            "" + "" + chapterNumber + " AND verse_number_from = " + verseNumber, null);

            if (commentaryCursor != null && commentaryCursor.moveToFirst()) {
                commentary = textCipher.decrypt(commentaryCursor.getString(0), ChewethAnothe.installSource);

            }

            if (commentaryCursor != null) {
                commentaryCursor.close();
            }
        }

        return commentary;
    }

    /**
     * The cabezales table is created on demand, so the SELECT below also works on files that lack
     * it. The method needs an open, writable handle and returns null when no subheading exists.
     */
    public String getSubheading(int bookNumber, int chapterNumber, int verseNumber) {


        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse " +
                "int(11) NOT NULL, subheading text NOT NULL);");


        String subHeading = null;
        Cursor subheadingCursor = database.rawQuery(
                "SELECT subheading FROM cabezales WHERE book_number = " + bookNumber + " AND chapter = " +
                        "" + chapterNumber + " AND verse = " + verseNumber, null);

        if (subheadingCursor != null && subheadingCursor.moveToFirst()) {
            subHeading = textCipher.decrypt(subheadingCursor.getString(0), ChewethAnothe.installSource);
        }

        if (subheadingCursor != null) {
            subheadingCursor.close();
        }


        return subHeading;
    }

    /**
     * Packs the first matching note as text, date and id joined by "|". For note text "Amen" with
     * id 7, the result is "Amen|" + date + "|7". It returns null when the verse has no note.
     */
    public String getNoteText(int bookNumber, int chapterNumber, int verseNumber) {

        String noteText = null;
        Cursor noteCursor = database.rawQuery(
                "SELECT _id,text,date FROM notas WHERE book_number = " + bookNumber + " AND chapter = " +
                        "" + chapterNumber + " AND verse = " + verseNumber, null);

        if (noteCursor != null && noteCursor.moveToFirst()) {
            noteText = noteCursor.getString(1) + "|" + noteCursor.getString(2) + "|" + noteCursor
                    .getString(0);
        }

        if (noteCursor != null) {
            noteCursor.close();
        }

        return noteText;
    }

    /**
     * @return The id of the note at the verse position, 0 if none is found
     */
    public int getNoteId(int bookNumber, int chapterNumber, int verseNumber) {

        int _id = 0;

        Cursor noteCursor = database.rawQuery(
                "SELECT _id FROM notas WHERE book_number = " + bookNumber + " AND chapter = " +
                        "" + chapterNumber + " AND verse = " + verseNumber, null);


        if (noteCursor != null && noteCursor.moveToFirst()) {
            _id = noteCursor.getInt(0);
        }


        if (noteCursor != null) {
            noteCursor.close();
        }


        return _id;
    }

    /**
     * Deletes by note id inside a transaction. endTransaction in finally rolls back if delete
     * throws before setTransactionSuccessful.
     */
    public void deleteNote(int noteId) {
        // Wrap code in a try statement
        try {
            // Begin SQLite transaction
            database.beginTransaction();
            // Delete existing value
            database.delete("notas",
                    "_id = " + noteId, null);

            // Indicate database is successful
            database.setTransactionSuccessful();
        } finally {
            // end SQLite transaction even if exception occurs
            database.endTransaction();
        }
    }

    /**
     * Reads the current bis value and writes the opposite as "1" or "0". The return value is the
     * new state, true meaning bookmarked.
     */
    public boolean toggleBookmark(String verseId) {
        boolean verseMarked;
        ContentValues newValue = new ContentValues();

        if (!isVerseBookmarked(verseId)) {
            // Set to bookmarked
            verseMarked = true;
            newValue.put("bis", "1");
        } else {
            // Set to unbookmarked
            verseMarked = false;
            newValue.put("bis", "0");
        }

        // Wrap code in a try statement
        try {
            // Begin SQLite transaction
            database.beginTransaction();
            // Update existing value
            database.update("versiculos", newValue, "_id = ?", new String[]{verseId});

            // Indicate database is successful
            database.setTransactionSuccessful();
        } finally {
            // end SQLite transaction even if exception occurs
            database.endTransaction();

        }

        return verseMarked;
    }

    /**
     * Only the exact stored string "1" counts as bookmarked. A missing row keeps the default "0"
     * and gives false.
     */
    public boolean isVerseBookmarked(String verseId) {
        Cursor bookmarkCursor = database
                .query("versiculos", new String[]{"bis"}, "_id = ?", new String[]{verseId}, null, null, null);
        String bookmarkValue = "0";

        if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
            bookmarkValue = bookmarkCursor.getString(0);
        }

        boolean bookmarked = bookmarkValue.equals("1");


        if (bookmarkCursor != null) {
            bookmarkCursor.close();
        }


        return bookmarked;
    }

    /**
     * Returns every verse with bis = 1, positioned on the first row, with text as stored.
     */
    public Cursor getBookmarkedVerses() {
        Cursor bookmarkCursor;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        bookmarkCursor = database.query("versiculos", columns, "bis = 1",
                null, null, null, null);
        //Prevent CursorIndexOutOfBoundsException
        if (bookmarkCursor != null) {
            bookmarkCursor.moveToFirst();
        }

        return bookmarkCursor;
    }

    /**
     * @return Verse number, book id, chapter, book name and verse text of the least sent blessing
     */
    public ArrayList<String> getBlessing() {
        ArrayList<String> blessing = new ArrayList<>();
        // Re-read so a flag set by the background task after construction is seen.
        boolean isInit = prefs.getBoolean("isUpgraded", false);
        upgraded = isInit;

        if (database != null) {
            if (isInit && tableExists(database, "bless")) {
                try {
                    Cursor verseCursor = null;
                    Cursor bless = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);

                    if (bless != null && bless.moveToFirst()) {
                        // Positions follow the CREATE TABLE order in upgradeBlessData: 0 id, 1
                        // book, 2 chapter, 3 verse, 4 sent.
                        int bookNumber = bless.getInt(1);
                        int chapter = bless.getInt(2);
                        int verse = bless.getInt(3);

                        // The bless row stores a book number, so getVerse maps it to the libro id
                        // before matching the chapter and verse.
                        verseCursor = getVerse(bookNumber, chapter, verse);
                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                            blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                            blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                            // The libro value from the verse row is a book id, so the name comes
                            // from the cache or from decrypting libros.nombre.
                            blessing.add(getBookNameById(Integer.parseInt(
                                    verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))));
                            // Decrypted here because getVerse returns the stored text unchanged.
                            blessing.add(textCipher.decrypt(
                                    verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), ChewethAnothe.installSource));

                            ContentValues newValue = new ContentValues();
                            int sent_count = bless.getInt(4);
                            newValue.put("sent", sent_count + 1);
                            String[] whereArgs = {String.valueOf(bless.getInt(0))};

                            // Wrap code in a try statement
                            try {
                                // Begin SQLite transaction
                                database.beginTransaction();
                                // Update existing value
                                database.update("bless", newValue, "id=?", whereArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                // end SQLite transaction even if exception occurs
                                database.endTransaction();
                            }
                        }
                    }

                    if (verseCursor != null) {
                        verseCursor.close();
                    }

                    if (bless != null) {
                        bless.close();
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Falls back to another call when no row was produced, e.g. when the picked bless
                // row points at a verse that getVerse cannot find. The shared
                // ChewethAnothe.blessingAttempts counter caps this at ten tries in total, and it is
                // never reset here, so once it reaches ten no later call retries.
                if (blessing.isEmpty() && ++ChewethAnothe.blessingAttempts < 10) {
                    blessing = getBlessing();
                }

            } else if (!tableExists(database, "bless")) {
                upgradeBlessData();
            }

        }

        return blessing;
    }

    // Check if table exists in the database.
    public boolean tableExists(SQLiteDatabase oDB, String sTableName) {
        boolean bTableExists = false;

        Cursor oCursor = oDB.rawQuery
                ("select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                        + sTableName + "'", null);
        if (oCursor != null) {
            if (oCursor.getCount() > 0) {
                bTableExists = true;
            }
            oCursor.close();
        }
        return bTableExists;
    }

    /**
     * Any non-zero mark value counts, so verses of every color are returned together, positioned
     * on the first row.
     */
    public Cursor getMarkedVerses() {
        Cursor markedCursor;
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        markedCursor = database.query("versiculos", columns, "mark != 0",
                null, null, null, null);
        //Prevent CursorIndexOutOfBoundsException
        if (markedCursor != null) {
            markedCursor.moveToFirst();
        }

        return markedCursor;
    }

    /**
     * Returns the new state, true when colorId was applied and false when the mark was cleared to
     * 0.
     */
    public boolean toggleMark(String verseId, int colorId) {
        boolean verseMarked;
        ContentValues newValue = new ContentValues();

        // A verse marked with any color is cleared; an unmarked one takes colorId.
        if (!isVerseMarked(verseId)) {
            // Set to marked
            verseMarked = true;
            newValue.put("mark", colorId);
        } else {
            // Set to transparent
            verseMarked = false;
            newValue.put("mark", "0");
        }

        // Wrap code in a try statement
        try {
            // Begin SQLite transaction
            database.beginTransaction();
            // Update existing value
            database.update("versiculos", newValue, "_id = ?", new String[]{verseId});

            // Indicate database is successful
            database.setTransactionSuccessful();
        } finally {
            // end SQLite transaction even if exception occurs
            database.endTransaction();

        }

        return verseMarked;
    }


    /**
     * A missing row leaves marked false.
     */
    public boolean isVerseMarked(String verseId) {
        Cursor markCursor = database
                .query("versiculos", new String[]{"mark"}, "_id = ?", new String[]{verseId}, null, null, null);
        String markValue;
        boolean marked = false;

        if (markCursor != null && markCursor.moveToFirst()) {
            markValue = markCursor.getString(0);
            // Any non-zero value counts as marked, as in getMarkedVerses.
            marked = !markValue.equals("0");
        }

        if (markCursor != null) {
            markCursor.close();
        }

        return marked;

    }

    /**
     * Creates or updates the single note at a position. The first save there inserts a row, and a
     * later save overwrites that row's text and date with the current time in "yyyy-MM-dd
     * HH:mm:ss" form. The position columns are rewritten with the same values.
     */
    public void saveNote(int bookNumber, int chapterNumber, int verseNumber, String noteText) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        //Create or update a note for position
        int _id = getNoteId(bookNumber, chapterNumber, verseNumber);

        // Set up values to place in the database
        ContentValues newValues = new ContentValues();
        newValues.put("book_number", bookNumber);
        newValues.put("chapter", chapterNumber);
        newValues.put("verse", verseNumber);
        newValues.put("text", noteText);
        newValues.put("date", sdf.format(date));

        // getNoteId returns 0 when no note exists, which selects the insert branch. Otherwise the
        // row with that id is updated.
        if (_id == 0) {
            // Wrap code in a try statement
            try {
                // Begin SQLite transaction
                database.beginTransaction();
                // Insert new value
                database.insert("notas", null, newValues);

                // Indicate database is successful
                database.setTransactionSuccessful();
            } finally {
                // end SQLite transaction even if exception occurs
                database.endTransaction();

            }

        } else {
            // Wrap code in a try statement
            try {
                // Begin SQLite transaction
                database.beginTransaction();
                // Update existing value
                database.update("notas", newValues, "_id = " + _id, null);

                // Indicate database is successful
                database.setTransactionSuccessful();
            } finally {
                // end SQLite transaction even if exception occurs
                database.endTransaction();

            }

        }

    }

}
