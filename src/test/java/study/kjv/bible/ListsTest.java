/*
 * Tests the favourites, highlights and notes list screens against the real database. Each test
 * seeds verses through db(), then open() builds a screen and waits until the list holds the
 * expected rows. Row actions go through menu(), which taps the row's left icon and reads the
 * dialog it shows into an id-to-title map; pick() then runs one item by id through the window.
 * Results are checked through the next started intent, the clipboard, a shown snackbar found by
 * walking the view tree, row backgrounds and the database. The fields db, ctl, a and lv are
 * replaced by each db() or open() call, and the helpers read them.
 */
package study.kjv.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.adapters.VerseCursorAdapter.VerseHolder;
import app.bible.data.BibleDatabase;
import study.kjv.bible.activities.ChapterActivity;
import study.kjv.bible.activities.FavoritesActivity;
import study.kjv.bible.activities.HighlightsActivity;
import study.kjv.bible.activities.NotesActivity;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.mirtheating.AppHelper;

@RunWith(Device.class)
public class ListsTest {
    /**
     * Text of Genesis 1:1, used to build the expected share and image texts.
     */
    static final String GEN1 = "In the beginning God created the heaven and the earth.";
    final Application app = RuntimeEnvironment.getApplication();
    final AppHelper h = AppHelper.INSTANCE;
    /**
     * Set by db(); the tests keep using it after the seeding call.
     */
    BibleDatabase db;
    ActivityController<? extends Activity> ctl;
    Activity a;
    ListView lv;

    @Test // favourites list: bookmarked verses, row tap to the reader, context-menu and mark-sheet actions
    public void favourites() {
        // Row ids "1" and "3" show as Genesis 1:1 and 1:3 in the list.
        db().toggleBookmark("1");
        db.toggleBookmark("3");
        // The adapter holds one item before the verses, so verse rows start at position 1.
        open(FavoritesActivity.class, 2);
        assertEquals("Genesis 1: 1 " + GEN1 + " 3", ref(1) + " " + vh(1).verseText.getText() + " " + vh(2).verseNumber.getText());
        row(1).performClick();
        Intent i = started();
        assertEquals(ChapterActivity.class.getName() + " 1 1 1 Genesis", i.getComponent().getClassName() + " " + i.getIntExtra("Book", 0)
                + " " + i.getIntExtra("Chap", 0) + " " + i.getIntExtra("Ver", 0) + " " + i.getStringExtra("BookName"));
        // The share text AppHelper builds for the "Other" target; copy gives the same text, while
        // share adds the subject prefix.
        String other = h.buildShareText(app, "Other", "Genesis", "1", "1", GEN1);
        act(1, R.id.share);
        assertEquals(str(R.string.uketuraDisso) + other, subjectAndText(shared()));
        act(1, R.id.copy);
        assertEquals(other, clip());
        // Copy confirms with a snackbar carrying this message.
        says(R.string.kcannotBrother);
        act(1, R.id.share_as_img);
        i = started();
        assertEquals(BeeroTreasu.class.getName() + " verse Genesis 1 1 1 " + GEN1, i.getComponent().getClassName() + " " + i.getStringExtra("from") + " "
                + i.getStringExtra("b_name") + " " + i.getIntExtra("b_id", 0) + " " + i.getIntExtra("c_number", 0) + " " + i.getIntExtra("v_number", 0) + " " + i.getStringExtra("v_text"));
        act(1, R.id.note);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.aghostJudgmen)).setText("Mine");
        // Saving a note restarts the favourites screen with From 1, and the note is stored under
        // book number 10.
        d.findViewById(R.id.ok).performClick();
        i = started();
        assertEquals(FavoritesActivity.class.getName() + 1, i.getComponent().getClassName() + i.getIntExtra("From", 0));
        assertTrue(db.getNoteText(10, 1, 1).startsWith("Mine|"));
        act(1, R.id.mark);
        // Choosing blue confirms with a snackbar, repaints the row SoftBlue, and changes the mark
        // item's title to the sdisciplSakes text.
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick();
        says(R.string.vgeriziKfxzt);
        until(() -> bg(1) == h.resolveColor(app, "SoftBlue"));
        assertEquals(str(R.string.sdisciplSakes), menu(1).get(R.id.mark));
        pick(R.id.mark);
        says(R.string.bbloodguStrove);
        // Unmarking puts back the plain row colour from the colour resource.
        until(() -> bg(1) == app.getColor(R.color.sijpqRewards));
        // Removing the bookmark of row 1 leaves one row, and verse 3 moves up to position 1.
        act(1, R.id.fav);
        says(R.string.isittetMerari);
        rows(1);
        assertEquals("3", vh(1).verseNumber.getText().toString());
    }

    @Test // highlights list: marked verses in their colour, WhatsApp share, bookmark toggle messages, unmark
    public void highlights() {
        // getMarkCode turns a colour name into the code the database stores, and the row shows it
        // as resolveColor's colour.
        db().toggleMark("1", h.getMarkCode("SoftGreen"));
        db.toggleMark("5", h.getMarkCode("SoftPink"));
        open(HighlightsActivity.class, 2);
        assertEquals(h.resolveColor(app, "SoftGreen"), bg(1));
        assertEquals(h.resolveColor(app, "SoftPink"), bg(2));
        assertEquals("Genesis 1: 5", ref(2));
        // Installs a package named like WhatsApp, so the share intent is addressed to that
        // package.
        PackageInfo wa = new PackageInfo();
        wa.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(wa);
        act(1, R.id.whats);
        Intent i = started();
        assertEquals("com.whatsapp" + h.buildShareText(app, "WA", "Genesis", "1", "1", GEN1), i.getPackage() + i.getStringExtra(Intent.EXTRA_TEXT));
        act(1, R.id.fav);
        // Adding a bookmark confirms with wknowetSauls, and the fav item's title becomes the
        // cfarxZpnv text.
        says(R.string.wknowetSauls);
        assertTrue(db.isVerseBookmarked("1"));
        assertEquals(str(R.string.cfarxZpnv), menu(1).get(R.id.fav));
        pick(R.id.fav);
        says(R.string.isittetMerari);
        assertFalse(db.isVerseBookmarked("1"));
        assertEquals(str(R.string.sdisciplSakes), menu(1).get(R.id.mark));
        pick(R.id.mark);
        says(R.string.bbloodguStrove);
        rows(1);
        assertEquals("5", vh(1).verseNumber.getText().toString());
        readable(vh(1).verseText);

        // Night mode: the mark's night colour, with the verse text and the labels the screen tints readable on it.
        h.getPreferences(app).edit().putInt("modType", AppCompatDelegate.MODE_NIGHT_YES).apply();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        open(HighlightsActivity.class, 1);
        // With verse 1 unmarked, the only row is verse 5, now in the night colour of its mark.
        readable(vh(1).verseText, vh(1).bookText, vh(1).chapterText, vh(1).verseNumber);
    }

    /**
     * The default night mode is static and Device does not reset it, so it is put back after each
     * test.
     */
    @After
    public void dayMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // Text on the first row's mark colour reads (contrast 4.5 or more).
    void readable(TextView... texts) {
        // 4.5 is the contrast ratio each text must reach against the row colour.
        for (TextView t : texts) assertTrue(t.getText() + " readable", ColorUtils.calculateContrast(t.getCurrentTextColor(), bg(1)) >= 4.5);
    }

    @Test // notes list: notes with their verse, share subject text (menu and sheet), edit and delete in the note dialog, From 1/2 messages
    public void notes() {
        // Book number 10 is Genesis, chapter 1, verse 2.
        db().saveNote(10, 1, 2, "Spirit moves");
        open(NotesActivity.class, 1);
        // The note is shown wrapped in quotes.
        assertEquals("Genesis 1: 2 \"Spirit moves\"", ref(1) + " " + vh(1).noteText.getText());
        String text = vh(1).verseText.getText().toString(), share = str(R.string.uketuraDisso) + h.buildShareText(app, "Other", "Genesis", "1", "2", text);
        assertTrue(text.startsWith("And the earth was without form"));
        act(1, R.id.share);
        assertEquals(share, subjectAndText(shared()));
        act(1, R.id.mark);
        // The sheet's share item produces the same subject and text as the menu's share.
        ShadowDialog.getLatestDialog().findViewById(R.id.gfaultListen).performClick();
        assertEquals(share, subjectAndText(shared()));
        act(1, R.id.note);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView edit = d.findViewById(R.id.aghostJudgmen);
        assertEquals("Spirit moves", edit.getText().toString());
        edit.setText("Spirit of God");
        d.findViewById(R.id.ok).performClick();
        // Saving the note asks for NotesActivity with From 1. The intent goes to the same
        // controller through newIntent, so the open screen reloads instead of a new one being
        // built.
        back(1);
        says(R.string.ytrustFlying);
        until(() -> "\"Spirit of God\"".contentEquals(vh(1).noteText.getText()));
        act(1, R.id.note);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Deleting starts NotesActivity with From 2, the value that gives the deletion message.
        back(2);
        says(R.string.sturnetCreated);
        rows(0);
        assertNull(db.getNoteText(10, 1, 2));
    }

    @Test // favourites, highlights: edit/copy note only for a real note, not the placeholder text nor a recycled row's old note
    public void noteItemsOnlyForRealNotes() {
        // A note saved with exactly the placeholder string is treated like no note.
        db().saveNote(10, 1, 1, str(R.string.kahijahBetween));
        db.saveNote(10, 1, 2, "Real note");
        for (boolean fav : new boolean[]{true, false}) {
            // Verses 1 and 2 are bookmarked for favourites, or marked with code 4 for highlights;
            // the second pass runs on what the first one left.
            for (String id : new String[]{"1", "2"}) if (fav) db.toggleBookmark(id); else db.toggleMark(id, 4);
            open(fav ? FavoritesActivity.class : HighlightsActivity.class, 2);
            // 7777 is the copy-note item, which puts the note text on the clipboard; the
            // placeholder row must not offer it.
            assertFalse(menu(1).containsKey(7777));
            // For a real note, the note item carries the ibeyonFatherl title.
            assertEquals(str(R.string.ibeyonFatherl), menu(2).get(R.id.note));
            assertTrue(pick(7777));
            assertEquals("Real note", clip());
            // Verse 3 is added and verse 2 removed, so row 2 now shows verse 3, possibly in a
            // recycled view; its menu must not keep the old note's items.
            if (fav) db.toggleBookmark("3"); else db.toggleMark("3", 4);
            act(2, fav ? R.id.fav : R.id.mark);
            until(() -> "3".contentEquals(vh(2).verseNumber.getText()));
            Map<Integer, String> m = menu(2);
            assertFalse(m.containsKey(7777));
            assertNotEquals(str(R.string.ibeyonFatherl), m.get(R.id.note));
        }
    }

    BibleDatabase db() {
        db = BibleDatabase.getInstance(app);
        db.prepareDatabase();
        // Waits for the copy to finish, then opens the database so the seeding calls can write.
        until(() -> h.getPreferences(app).getBoolean("rjhadcFifth", false));
        db.openDatabase();
        return db;
    }

    void open(Class<? extends Activity> c, int rows) {
        ctl = Robolectric.buildActivity(c, new Intent(app, c)).setup();
        a = ctl.get();
        // The list view that all three screens share.
        lv = a.findViewById(R.id.bneitheAbiezri);
        rows(rows);
    }

    void rows(int n) {
        // The adapter has n verse items plus the leading one. Unless n is 0, it also waits until
        // that many children are laid out, because the helpers read child views.
        until(() -> lv.getAdapter().getCount() == n + 1 && (n == 0 || lv.getChildCount() == n + 1));
    }

    View row(int pos) {
        // getChildAt indexes only laid-out children, so the list position is shifted by the first
        // visible one.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    VerseHolder vh(int pos) {
        return (VerseHolder) row(pos).getTag();
    }

    String ref(int pos) {
        return vh(pos).bookText.getText() + " " + vh(pos).chapterText.getText() + " " + vh(pos).verseNumber.getText();
    }

    int bg(int pos) {
        // Row backgrounds are read as plain ColorDrawables.
        return ((ColorDrawable) row(pos).getBackground()).getColor();
    }

    Map<Integer, String> menu(int pos) {
        // Closes any menu left from an earlier call and lets the close run, so the dialog read
        // below is the new one.
        a.closeContextMenu();
        shadowOf(Looper.getMainLooper()).idle();
        vh(pos).leftIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        ListAdapter items = d.getListView().getAdapter();
        Map<Integer, String> m = new HashMap<>();
        // Maps each dialog entry's menu item id to its title.
        for (int i = 0; i < items.getCount(); i++) m.put(((MenuItem) items.getItem(i)).getItemId(), String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
        return m;
    }

    boolean pick(int id) {
        // Runs the item with that id as if it were chosen from the context menu; returns whether
        // it was handled.
        return a.getWindow().performContextMenuIdentifierAction(id, 0);
    }

    void act(int pos, int id) {
        assertTrue(menu(pos).containsKey(id));
        // Checking the menu first makes sure the item is offered for that row before it is run.
        assertTrue(pick(id));
    }

    void back(int from) {
        Intent i = started();
        assertEquals(NotesActivity.class.getName() + from, i.getComponent().getClassName() + i.getIntExtra("From", 0));
        ctl.newIntent(i);
    }

    Intent started() {
        // Pops the next started intent, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    Intent shared() {
        Intent c = started();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        // Shares are wrapped in a chooser; the real share intent is its EXTRA_INTENT.
        return c.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    String subjectAndText(Intent i) {
        return i.getStringExtra(Intent.EXTRA_SUBJECT) + i.getStringExtra(Intent.EXTRA_TEXT);
    }

    String clip() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    String str(int id) {
        return app.getString(id);
    }

    void says(int id) {
        // Confirmation messages are checked by waiting for a shown snackbar with that text.
        until(() -> shows(a.getWindow().getDecorView(), str(id)));
    }

    static boolean shows(View v, String text) {
        // Matches only a visible Material snackbar text view with exactly this text; otherwise it
        // searches child views depth first.
        if (v.getId() == com.google.android.material.R.id.snackbar_text && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Up to 1000 rounds of 20 ms looper time plus a 10 ms real pause. Unlike HomeTest's until, it
     * fails the test if the condition is still false.
     */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue(done.getAsBoolean());
    }
}
