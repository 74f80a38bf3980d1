/*
 * Read-only content provider that maps a fixed set of study.kjv.bible URIs to BibleDatabase
 * queries and returns their cursors. onCreate gets the database. Each query reopens it if it is
 * closed, splits the book list at a count read from a string resource and dispatches on the
 * matched URI code. Insert, update, delete and getType do nothing.
 */
package study.kjv.bible.mirtheating;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.bible.data.BibleDatabase;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;

public class CommanWatched extends ContentProvider {

    public final Uri booksUri = Uri.parse("content://study.kjv.bible/books");
    public final Uri chapsUri = Uri.parse("content://study.kjv.bible/chaps");
    public final Uri versUri = Uri.parse("content://study.kjv.bible/vers");
    public final Uri favsUri = Uri.parse("content://study.kjv.bible/favs");
    public final Uri notsUri = Uri.parse("content://study.kjv.bible/nots");
    public final Uri highUri = Uri.parse("content://study.kjv.bible/high");
    public final Uri booksOldUri = Uri.parse("content://study.kjv.bible/books_old");
    public final Uri booksNewUri = Uri.parse("content://study.kjv.bible/books_new");
    BibleDatabase database;
    /**
     * Static, so it holds the value from the latest query on any instance; it is 0 until a query
     * runs.
     */
    public static int oldTestamentBookCount;

    /**
     * Unregistered URIs match NO_MATCH (-1), which no case in query handles, so query returns null
     * for them.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public CommanWatched() {
        uriMatcher.addURI("study.kjv.bible", "books", 1);
        uriMatcher.addURI("study.kjv.bible", "chaps", 2);
        uriMatcher.addURI("study.kjv.bible", "vers", 3);
        uriMatcher.addURI("study.kjv.bible", "favs", 4);
        uriMatcher.addURI("study.kjv.bible", "nots", 5);
        // The highlights code 8 is out of numeric order; query switches on these same codes, so
        // both must change together.
        uriMatcher.addURI("study.kjv.bible", "high", 8);
        uriMatcher.addURI("study.kjv.bible", "books_old", 6);
        uriMatcher.addURI("study.kjv.bible", "books_new", 7);
    }

    private static CommanWatched instance;

    /**
     * An instance made here gets its database only when onCreate is called on it, and until then
     * query returns null.
     */
    public static synchronized CommanWatched getInstance() {
        if (instance == null) {
            instance = new CommanWatched();
        }
        return instance;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        database = BibleDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int uriType = uriMatcher.match(uri);

        // The split point between old and new books comes from a string resource and is re-read on
        // every query. It is kept in the static oldTestamentBookCount for other readers.
        int lastOldBook = Integer.parseInt(ChewethAnothe.getAppContext().getString(R.string.zflockHundred));
        oldTestamentBookCount = lastOldBook;
        // Only a database that exists and is closed gets reopened; with no database, every URI
        // falls through to null.
        if (database != null && !database.isOpen()) {
            database.openDatabase();
        }
        if (database != null) {
            switch (uriType) {
                case 1 -> {
                    // All books use the bounds 0 to 100. With a split value of 10, books_old asks
                    // for 0 to 10 and books_new for 11 to 100, so the two requested ranges never
                    // share a bound.
                    return database.getBooksBetween(0, 100);
                }
                case 6 -> {
                    return database.getBooksBetween(0, lastOldBook);
                }
                case 7 -> {
                    return database.getBooksBetween(lastOldBook + 1, 100);
                }
                case 2 -> {
                    // The chaps and vers URIs carry their numbers in the sortOrder and selection
                    // strings; a null or non-numeric value throws NumberFormatException instead of
                    // returning a cursor.
                    return database.getChapterNumbers(Integer.parseInt(sortOrder));
                }
                case 3 -> {
                    return database.getChapterVerses(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                }
                case 4 -> {
                    return database.getBookmarkedVerses();
                }
                case 5 -> {
                    return database.getAllNotes();
                }
                case 8 -> {
                    return database.getMarkedVerses();
                }
            }
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
