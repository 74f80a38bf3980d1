/*
 * Checks BibleDatabase against the bundled Bible database, under the Device runner that gives each
 * test an empty data directory and a fresh singleton. Every test gets its instance through db(),
 * which runs the preparation synchronously and drains the main looper, so the copy is done before
 * any query. Results are checked through the returned values, the "BiblePreferences" file the
 * database writes its caches and flags to, and, for the blessing rows, a second raw SQLite
 * connection to the same file.
 */
package study.kjv.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import app.bible.data.BibleDatabase;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(Device.class)
public class DatabaseTest {
    /**
     * The same preferences file BibleDatabase writes to, so the tests can read its cache entries
     * and flags or seed entries of their own.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

    private BibleDatabase db() {
        // Paused-looper AsyncTasks started after this run inline on the calling thread, so
        // prepareDatabase's background work is finished by the time it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BibleDatabase d = BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
        d.prepareDatabase();
        // Runs the work that preparation posted to the main thread, so the flags asserted right
        // after db() are already written.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows; the cursor is closed either way.
     */
    private static String one(SQLiteDatabase s, String sql) {
        try (Cursor c = s.rawQuery(sql, null)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    // Reference-counted open/close (the asset copied and counted by prepareDatabase first); an open before the copy fails and is not counted.
    @Test
    public void openCloseIsReferenceCounted() {
        // Device emptied the data directory, so the database file does not exist yet. The
        // open-close trace below ends closed after exactly two closes, which holds only if this
        // failed open added nothing to the count.
        BibleDatabase.getInstance(RuntimeEnvironment.getApplication()).openDatabase();
        assertFalse(BibleDatabase.getInstance(RuntimeEnvironment.getApplication()).isOpen());
        BibleDatabase d = db();
        // prepareDatabase records that the copy happened and stores the book total, 66.
        assertTrue(prefs.getBoolean("rjhadcFifth", false));
        assertEquals(66, prefs.getInt("bookTotal", 0));
        // Preparation leaves the database closed; only openDatabase opens it.
        assertFalse(d.isOpen());
        d.openDatabase();
        // Trace of the count: open makes it 1, this open 2, the next close 1 (still open), and the
        // last close 0 (closed).
        d.openDatabase();
        d.closeDatabase();
        assertTrue(d.isOpen());
        d.closeDatabase();
        assertFalse(d.isOpen());
    }

    // id <-> book_number conversions, opening lazily, cached in BiblePreferences; a cached entry wins.
    @Test
    public void bookConversionsAndCaches() {
        BibleDatabase d = db();
        // In this data a book number is the book id times ten: John 43 is 430 and Genesis 1 is 10.
        assertEquals(430, d.getBookNumberById(43));
        assertEquals(43, d.getBookIdByNumber(430));
        assertEquals("John", d.getBookNameById(43));
        assertEquals("Genesis", d.getBookNameByNumber(10));
        assertEquals(50, d.getChapterCount(1));
        // Each lookup is cached under a key made of a fixed prefix, an underscore and the argument
        // it was asked for.
        assertEquals(430, prefs.getInt("msurmiNothi_43", 0));
        assertEquals(43, prefs.getInt("wharvesAhima_430", 0));
        assertEquals("John", prefs.getString("dstraitStretch_43", null));
        assertEquals("Genesis", prefs.getString("ybarjonWholly_10", null));
        // An unknown id yields 0 and writes no cache entry, so a later lookup for it queries
        // again.
        assertEquals(0, d.getBookNumberById(999));
        assertFalse(prefs.contains("msurmiNothi_999"));
        // Seeds values that differ from the database. apply() updates the in-memory map at once,
        // so the lookups below show that the cache is read before any query.
        prefs.edit().putInt("msurmiNothi_2", 77).putInt("wharvesAhima_20", 5).putString("dstraitStretch_3", "Lev")
                .putString("ybarjonWholly_40", "Num").apply();
        assertEquals(77, d.getBookNumberById(2));
        assertEquals(5, d.getBookIdByNumber(20));
        assertEquals("Lev", d.getBookNameById(3));
        assertEquals("Num", d.getBookNameByNumber(40));
    }

    // Bookmark toggle (true when it becomes bookmarked) and mark toggle with a colour / with 0 (false when it clears a colour).
    @Test
    public void bookmarkAndMarkToggles() {
        BibleDatabase d = db();
        // db() leaves the database closed, so the toggles need an explicit open.
        d.openDatabase();
        assertTrue(d.toggleBookmark("5"));
        assertTrue(d.isVerseBookmarked("5"));
        // getInt(0) is read without moveToFirst, so getBookmarkedVerses returns its cursor already
        // on the first row.
        try (Cursor c = d.getBookmarkedVerses()) { assertEquals(1, c.getCount()); assertEquals(5, c.getInt(0)); }
        assertFalse(d.toggleBookmark("5"));
        assertFalse(d.isVerseBookmarked("5"));
        assertTrue(d.toggleMark("5", 7));
        // Column 6 of a marked-verse row holds the colour code stored by toggleMark.
        try (Cursor c = d.getMarkedVerses()) { assertEquals(1, c.getCount()); assertEquals(7, c.getInt(6)); }
        assertFalse(d.toggleMark("5", 0));
        try (Cursor c = d.getMarkedVerses()) { assertEquals(0, c.getCount()); }
    }

    // Notes: a second save updates the one row, text|date|id packing, delete, getAllNotes joins the verse.
    @Test
    public void noteSaveUpdateDelete() {
        BibleDatabase d = db();
        d.openDatabase();
        d.saveNote(430, 1, 1, "first");
        // A second save for the same book, chapter and verse replaces the text; getAllNotes below
        // still counts one row.
        d.saveNote(430, 1, 1, "second");
        int id = d.getNoteId(430, 1, 1);
        String[] parts = d.getNoteText(430, 1, 1).split("\\|");
        assertEquals("second", parts[0]);
        assertTrue(parts[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), parts[2]);
        try (Cursor c = d.getAllNotes()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The note is stored by book number 430, and the join gives back book id 43 in libro
            // along with the verse text.
            assertEquals(43, c.getInt(c.getColumnIndexOrThrow("libro")));
            assertTrue(c.getString(c.getColumnIndexOrThrow("texto")).startsWith("In the beginning was the Word"));
            assertEquals("second", c.getString(c.getColumnIndexOrThrow("notas")));
        }
        d.deleteNote(id);
        // After a delete, the text lookup gives null and the id lookup gives 0.
        assertNull(d.getNoteText(430, 1, 1));
        assertEquals(0, d.getNoteId(430, 1, 1));
        try (Cursor c = d.getAllNotes()) { assertEquals(0, c.getCount()); }
    }

    // Chapter search: matches wrapped in the highlight span, ignoring case; brackets match as text.
    @Test
    public void chapterSearchHighlightsLiteralText() {
        BibleDatabase d = db();
        d.openDatabase();
        // Upper-case "LIGHT" still finds the lower-case word: 8 verses of Genesis 1 match, and
        // each match is wrapped in the span.
        try (Cursor c = d.highlightChapterMatches(1, 1, "LIGHT")) {
            assertEquals(8, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(c.getColumnIndexOrThrow("texto")).contains("'>light</font></span>"));
        }
        // "(" is searched as a plain character; no verse of Genesis 1 contains one, so the cursor
        // is empty and nothing throws.
        try (Cursor c = d.highlightChapterMatches(1, 1, "(")) { assertEquals(0, c.getCount()); }
    }

    // getBlessing: least-sent row first, [verse, book id, chapter, book name, text], sent + 1; retries capped at 10.
    @Test
    public void blessingOrderAndRetryCap() {
        BibleDatabase d = db();
        d.openDatabase();
        // A second handle on the file the app copied. The relative path resolves under the working
        // directory that Device treats as the device root.
        SQLiteDatabase s = SQLiteDatabase.openDatabase("data/data/study.kjv.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
        try {
            // Every row gets sent 5 except book 20 chapter 20, which gets 0, so that row is the
            // only least-sent one and must be chosen.
            s.execSQL("UPDATE bless SET sent = CASE WHEN book = 20 AND chapter = 20 THEN 0 ELSE 5 END");
            // Book number 20 comes back as book id "2", Exodus; the list order is verse, book id,
            // chapter, name, text.
            assertEquals(Arrays.asList("3", "2", "20", "Exodus", "Thou shalt have no other gods before me."), d.getBlessing());
            // Choosing the row raised its sent count from 0 to 1.
            assertEquals("1", one(s, "SELECT sent FROM bless WHERE book = 20 AND chapter = 20"));
            // Every row now points at verse 999, which no chapter has, so every attempt fails to
            // find a verse.
            s.execSQL("UPDATE bless SET verse = 999");
            // The counter is static and Device does not reset it, so it is zeroed here to count
            // only this call's attempts.
            ChewethAnothe.blessingAttempts = 0;
            assertTrue(d.getBlessing().isEmpty());
            // The call gives up after 10 failed attempts and returns an empty list.
            assertEquals(10, ChewethAnothe.blessingAttempts);
        } finally {
            // The second connection is closed even when an assertion fails.
            s.close();
        }
    }
}
