/*
 * Checks ChapterActivity, the chapter reader, through its list, title, context menu, dialogs and
 * snackbars. The tests cover loading verses, chapter moves and the picker, night mode, verse
 * actions, notes and a commentary link. Before each test, prepare makes AsyncTask work run inline
 * and readies the bundled database. open builds the reader and polls, through until, for the
 * expected verse count. menu reaches the context menu through the first visible row's icon, and
 * says waits for a snackbar text, remembering the view it last matched. BiblePreferences receives
 * the last-read chapter per book and lastBook, and the After hook resets night mode.
 */
package study.kjv.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import app.adapters.ListCursorAdapter.ItemHolder;
import app.bible.data.BibleDatabase;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import androidx.appcompat.app.AppCompatDelegate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import study.kjv.bible.activities.ChapterActivity;
import study.kjv.bible.castethgladnes.BeeroTreasu;

@RunWith(Device.class)
public class ReaderTest {
    private static final String GEN1 = "In the beginning God created the heaven and the earth.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the reader stores lastBook and one "last" + book name entry per book, holding the
     * chapter as a string.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    private BibleDatabase db;
    /**
     * The snackbar text view that says matched last; later calls skip it, so the same message
     * twice needs two snackbars.
     */
    private TextView said;

    @Before
    public void prepare() {
        db = prepare(app);
    }

    // The bundled database in place and loaders run at once, as the reader's other tests need.
    static BibleDatabase prepare(Application app) {
        // AsyncTask bodies run on the calling thread, so loaders complete while the looper is
        // idled instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BibleDatabase db = BibleDatabase.getInstance(app);
        db.prepareDatabase();
        idle(0);
        return db;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls up to 500 rounds, each advancing the looper 20 ms and sleeping 20 ms, then asserts
     * once more with the label, so a timeout fails naming what was awaited.
     */
    private static void until(String what, BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) { idle(20); Thread.sleep(20); }
        assertTrue(what, ok.getAsBoolean());
    }

    /**
     * Extras the reader reads: book id, chapter, the book's chapter count, book name, and the
     * verse to scroll to.
     */
    static Intent reader(int book, int chap, int quant, String name, int ver) {
        return new Intent(RuntimeEnvironment.getApplication(), ChapterActivity.class).putExtra("Book", book)
                .putExtra("Chap", chap).putExtra("ChapQuant", quant).putExtra("BookName", name).putExtra("Ver", ver);
    }

    static ActivityController<ChapterActivity> open(Intent intent, int verses) throws InterruptedException {
        ActivityController<ChapterActivity> c = Robolectric.buildActivity(ChapterActivity.class, intent).setup();
        ListView list = c.get().findViewById(R.id.reader_list);
        // Needs both the adapter count and at least one laid-out row, because row and holder read
        // child views, not adapter items.
        until("verses shown", () -> list.getCount() == verses && list.getChildCount() > 0);
        return c;
    }

    /**
     * getChildAt counts laid-out rows, so index 0 is the first visible verse, which after
     * scrolling is not verse 1.
     */
    private static View row(ChapterActivity a, int i) {
        return ((ListView) a.findViewById(R.id.reader_list)).getChildAt(i);
    }

    private static ItemHolder holder(ChapterActivity a, int i) {
        return (ItemHolder) row(a, i).getTag();
    }

    // Opens the verse menu from the row's menu icon and picks an item, as a user does.
    static void menu(ChapterActivity a, int item) {
        holder(a, 0).leftIcon.performClick();
        // performContextMenuIdentifierAction returns false unless the icon click opened a context
        // menu containing this id.
        assertTrue(a.getWindow().performContextMenuIdentifierAction(item, 0));
        idle(0);
    }

    // Waits until the newest message shows the expected text, then checks the text it shows (null for none). The message
    // matched last time counts as none, so a repeated text must come from a new message.
    private void says(ChapterActivity a, String expected) throws InterruptedException {
        ViewGroup content = a.findViewById(android.R.id.content);
        TextView[] t = new TextView[1];
        Supplier<String> shown = () -> {
            // The last child of the content frame is taken as the snackbar, and its text view is
            // found by the Material library id.
            t[0] = content.getChildAt(content.getChildCount() - 1).findViewById(com.google.android.material.R.id.snackbar_text);
            // Only a shown text view other than the one matched last counts; anything else reads
            // as null.
            return t[0] != null && t[0] != said && t[0].isShown() ? t[0].getText().toString() : null;
        };
        // The text is read once more after the loop, so the assertion reports what was finally
        // shown even after a timeout.
        for (int i = 0; i < 500 && !expected.equals(shown.get()); i++) { idle(20); Thread.sleep(20); }
        String text = shown.get();
        said = t[0];
        assertEquals(expected, text);
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Gives column 6 of the first row of marked verses when that row's id is verseId, and 0
     * otherwise or when there are none; the yellow choice stores 7.
     */
    private int mark(int verseId) {
        try (Cursor c = db.getMarkedVerses()) {
            return c.getCount() > 0 && c.getInt(0) == verseId ? c.getInt(6) : 0;
        }
    }

    private static int background(ChapterActivity a) {
        // The row background is expected to be a plain ColorDrawable; any other drawable fails
        // with a ClassCastException.
        return ((ColorDrawable) row(a, 0).getBackground()).getColor();
    }

    // Reading a chapter (verses, scroll to Ver), next/previous within 1..ChapQuant, last-read prefs, chapter picker.
    @Test
    public void readChapterMoveAndPick() throws Exception {
        // Genesis 1 has 31 verses; Ver 10 must scroll until position 9 (verse 10) is the first
        // visible row.
        ChapterActivity a = open(reader(1, 1, 50, "Genesis", 10), 31).get();
        ListView list = a.findViewById(R.id.reader_list);
        TextView title = a.findViewById(R.id.reader_title);
        until("scrolled to verse 10", () -> list.getFirstVisiblePosition() == 9);
        assertEquals("10", holder(a, 0).verseNumber.getText().toString());
        assertTrue(holder(a, 0).verseText.getText().toString().startsWith("And God called the dry land Earth"));
        // Previous on chapter 1 must stay on chapter 1, the lower bound.
        a.findViewById(R.id.reader_prev).performClick();
        assertEquals("Genesis 1", title.getText().toString());
        // Next loads chapter 2 (25 verses) and must record it as lastGenesis, with book 1 as
        // lastBook.
        a.findViewById(R.id.reader_next).performClick();
        until("chapter 2 shown", () -> list.getCount() == 25);
        assertEquals("Genesis 2", title.getText().toString());
        assertEquals("2", prefs.getString("lastGenesis", null));
        assertEquals(1, prefs.getInt("lastBook", 0));

        title.performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.nborderPetiti);
        assertEquals(50, grid.getCount());
        // Position 49 of the 50 cells is chapter 50; the picker starts a new reader instead of
        // reloading this one.
        grid.performItemClick(grid.getAdapter().getView(49, null, grid), 49, grid.getItemIdAtPosition(49));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(50, next.getIntExtra("Chap", 0));
        assertEquals(1, next.getIntExtra("Book", 0));
        assertEquals(50, next.getIntExtra("ChapQuant", 0));
        // Genesis 50 has 26 verses; Next on chapter 50 must stay there, since ChapQuant is the
        // upper bound.
        ActivityController<ChapterActivity> c = open(next, 26);
        ChapterActivity last = c.get();
        last.findViewById(R.id.reader_next).performClick();
        assertEquals("Genesis 50", ((TextView) last.findViewById(R.id.reader_title)).getText().toString());
        assertEquals("50", prefs.getString("lastGenesis", null));

        // Night mode recreates the screen on the chapter moved to.
        last.findViewById(R.id.reader_prev).performClick();
        // The night item recreates the activity, so c.get() now returns a new instance; the wait
        // checks that it differs from last.
        assertTrue(shadowOf(last).clickMenuItem(R.id.menu_night));
        idle(0);
        ListView night = c.get().findViewById(R.id.reader_list);
        // The recreated reader must show chapter 49 (33 verses), the chapter moved to, though its
        // intent asked for 50.
        until("chapter 49 shown again", () -> c.get() != last && night.getCount() == 33);
        assertEquals("Genesis 49", ((TextView) c.get().findViewById(R.id.reader_title)).getText().toString());
        assertEquals("49", prefs.getString("lastGenesis", null));
    }

    @After
    public void dayMode() {
        // The default night mode is global to the process, so it is reset here to keep it from
        // carrying into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // Verse actions from the context menu and the mark sheet: bookmark, highlight colour, copy, share, share as picture.
    @Test
    public void verseActions() throws Exception {
        ChapterActivity a = open(reader(1, 1, 50, "Genesis", 1), 31).get();
        // fav toggles the bookmark: this call adds verse id 1, and the same item at the end of the
        // test removes it.
        menu(a, R.id.fav);
        assertTrue(db.isVerseBookmarked("1"));
        says(a, "Added to favorites");

        menu(a, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.yellow).performClick();
        // Yellow is stored as 7 and drawn as 0xFFFFF59D. Choosing mark again on a marked verse
        // removes the mark at once, with no colour to pick.
        assertEquals(7, mark(1));
        says(a, "Verse marked");
        until("row shows the colour", () -> background(a) == 0xFFFFF59D);
        menu(a, R.id.mark);
        assertEquals(0, mark(1));
        says(a, "Mark removed");
        until("row colour cleared", () -> background(a) == 0xFFFFFFFF);

        menu(a, R.id.copy);
        // The copied text starts with the reference line, then the verse.
        assertTrue(clip().startsWith("Genesis 1:1\n" + GEN1));
        menu(a, R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(GEN1));
        menu(a, R.id.share_as_img);
        Intent picture = shadowOf(app).getNextStartedActivity();
        assertEquals(BeeroTreasu.class.getName(), picture.getComponent().getClassName());
        assertEquals("verse", picture.getStringExtra("from"));
        assertEquals(GEN1, picture.getStringExtra("v_text"));
        assertEquals("Genesis", picture.getStringExtra("b_name"));
        assertEquals(1, picture.getIntExtra("v_number", 0));
        assertEquals(1, picture.getIntExtra("c_number", 0));
        assertEquals(1, picture.getIntExtra("b_id", 0));

        menu(a, R.id.fav);
        assertFalse(db.isVerseBookmarked("1"));
        says(a, "Removed from favorites");
    }

    // Note saved, edited, copied and deleted through VerseNoteDialog; the reader reloads on the From intent.
    @Test
    public void noteSavedEditedDeleted() throws Exception {
        ActivityController<ChapterActivity> c = open(reader(1, 1, 50, "Genesis", 1), 31);
        ChapterActivity a = c.get();
        String[] texts = {"Light first", "Light"};
        // Two rounds: the first saves into an empty field, and the second must open with the first
        // text and replace it, so one note row remains.
        for (int i = 0; i < 2; i++) {
            String text = texts[i];
            menu(a, R.id.note);
            Dialog d = ShadowDialog.getLatestDialog();
            TextView field = d.findViewById(R.id.aghostJudgmen);
            assertEquals(i == 0 ? "" : texts[0], field.getText().toString());
            field.setText(text);
            // OK starts the reader again with From 1 rather than updating in place; passing that
            // intent to newIntent is what reloads the list and shows the snackbar.
            d.findViewById(R.id.ok).performClick();
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(ChapterActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(1, back.getIntExtra("From", 0));
            c.newIntent(back);
            says(a, "Note saved");
            until("note shown", () -> holder(a, 0).noteText.getText().toString().equals(text));
        }
        try (Cursor notes = db.getAllNotes()) { assertEquals(1, notes.getCount()); }
        // The stored note begins with its text followed by a '|' separator.
        assertTrue(db.getNoteText(10, 1, 1).startsWith("Light|"));
        // Menu id 7777 copies the note text to the clipboard.
        menu(a, 7777);
        assertEquals("Light", clip());

        menu(a, R.id.note);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        // Delete returns From 2, and the reader must answer it with "Note deleted" and hide the
        // note line.
        assertEquals(2, back.getIntExtra("From", 0));
        c.newIntent(back);
        says(a, "Note deleted");
        assertNull(db.getNoteText(10, 1, 1));
        until("note line hidden", () -> holder(a, 0).noteText.getVisibility() == View.GONE);
    }

    // The commentary line's verse link opens the reader at John 1:1 (touch given to the row's movement method on the link alone: the host lays out no glyphs).
    @Test
    public void commentaryLinkOpensVerse() throws Exception {
        ChapterActivity a = open(reader(1, 1, 50, "Genesis", 1), 31).get();
        TextView comment = holder(a, 0).commentText;
        Spanned text = (Spanned) comment.getText();
        // The first URL span carries the raw link target; the intent checks below prove it opens
        // John 1:1 with 21 chapters.
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("B:430 1:1-3", link.getURL());
        // The span's own text is passed with ACTION_UP at the view's top-left content corner, so
        // the touch maps to offset 0, inside the link.
        Spannable touched = new SpannableString(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)));
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, comment.getTotalPaddingLeft(), comment.getTotalPaddingTop(), 0);
        assertTrue(comment.getMovementMethod().onTouchEvent(comment, touched, up));
        Intent verse = shadowOf(app).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), verse.getComponent().getClassName());
        assertEquals(43, verse.getIntExtra("Book", 0));
        assertEquals(1, verse.getIntExtra("Chap", 0));
        assertEquals(1, verse.getIntExtra("Ver", 0));
        assertEquals(21, verse.getIntExtra("ChapQuant", 0));
        assertEquals("John", verse.getStringExtra("BookName"));
        // Following the link must also record chapter 1 as lastJohn and 43 as lastBook.
        assertEquals("1", prefs.getString("lastJohn", null));
        assertEquals(43, prefs.getInt("lastBook", 0));
    }
}
