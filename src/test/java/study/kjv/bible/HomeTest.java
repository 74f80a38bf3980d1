/*
 * Drives the app's main screens in Robolectric: the home book grid and its tabs, the chapter list
 * and its book picker, the rate and exit dialogs, the subscription screen and the web pages. The
 * @Before step copies the bundled database and waits for it, because every screen reads from it.
 * Screens fill their views off the main thread, so until() alternates real sleeps with advancing
 * the paused main looper. The helpers build a screen, wait for a grid to fill, fake taps and
 * swipes, and pop the intent the app started, checking its target class.
 */
package study.kjv.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import app.bible.data.BibleDatabase;
import study.kjv.bible.activities.ChapterActivity;
import study.kjv.bible.activities.ChapterListActivity;
import study.kjv.bible.activities.SubscriptionActivity;
import study.kjv.bible.activities.WebPageActivity;

@RunWith(Device.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the screens record their choices in (last tab, last book, rate answer,
     * purchase state).
     */
    private final SharedPreferences prefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

    /**
     * Polls up to 500 times. Each round sleeps 20 ms of real time so background threads can run,
     * then advances 100 ms of looper time. It does not assert, so each caller checks the condition
     * itself afterwards.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The splash's part: the bundled database is in place before a screen reads it. */
    @Before
    public void database() throws InterruptedException {
        // Unlike DatabaseTest, the AsyncTask executor is not overridden here, so preparation runs
        // in the background and the flag is polled for.
        BibleDatabase.getInstance(app).prepareDatabase();
        until(() -> prefs.getBoolean("rjhadcFifth", false));
    }

    private MannerAfrai home() {
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist on return.
        return Robolectric.buildActivity(MannerAfrai.class, new Intent(app, MannerAfrai.class)).setup().get();
    }

    /** Waits for the grid to hold n items (and the tab's one-second lock to pass). */
    private static GridView grid(View screen, int id, int n) throws InterruptedException {
        GridView grid = screen.findViewById(id);
        // The adapter stays null until the screen's load finishes, hence the null check before
        // reading its count.
        until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == n);
        assertEquals(n, grid.getAdapter().getCount());
        // Another second of looper time, so a tab switch, tap or swipe that follows is acted on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return grid;
    }

    private static void tap(GridView grid, int position) {
        // Builds the row from the adapter without a recycled view, so the click works even before
        // the grid has laid out children. The id passed is the adapter's item id: on home that is
        // the book id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
    }

    /**
     * An 80 ms gesture from (400, 300): down, a move halfway, then up at the full horizontal
     * offset dx. Negative dx moves left.
     */
    private static void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
    }

    private Intent started(Class<?> type) {
        // Pops the next started intent; each call consumes one, and a null would fail on the
        // following line.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    // home grid: all books, the Old and New Testament tabs split at zflockHundred, swipes switch tabs
    @Test
    public void homeTabsAndSwipe() throws Exception {
        View home = home().getWindow().getDecorView();
        // With no tab chosen, the grid lists all 66 books.
        grid(home, R.id.hcommoDealt, 66);
        home.findViewById(R.id.gcornerNinety).performClick();
        // gcornerNinety shows 39 books, the last with id 39. xbondwCorrupt below shows the other
        // 27, starting at id 40, so 39 + 27 = 66.
        assertEquals(39, grid(home, R.id.hcommoDealt, 39).getItemIdAtPosition(38));
        home.findViewById(R.id.xbondwCorrupt).performClick();
        assertEquals(40, grid(home, R.id.hcommoDealt, 27).getItemIdAtPosition(0));
        // From the 27-book tab a left swipe brings back all 66 books, and the right swipe after it
        // returns to the 27.
        swipe(home.findViewById(R.id.hcommoDealt), -300);
        grid(home, R.id.hcommoDealt, 66);
        swipe(home.findViewById(R.id.hcommoDealt), 300);
        grid(home, R.id.hcommoDealt, 27);
        // The last tab is saved under the tab's id name.
        assertEquals("xbondwCorrupt", prefs.getString("lastTab", null));
    }

    // tapping a book opens its chapter list
    @Test
    public void bookOpensChapterList() throws Exception {
        // Position 1 is the second book, id 2, Exodus.
        tap(grid(home().getWindow().getDecorView(), R.id.hcommoDealt, 66), 1);
        Intent list = started(ChapterListActivity.class);
        assertEquals(2, list.getIntExtra("Book", 0));
        assertEquals("Exodus", list.getStringExtra("BookName"));
        assertEquals(2, prefs.getInt("lastBook", 0));
    }

    // chapter list opens a chapter; the book picker from its title opens another book; opened with no book it still starts
    @Test
    public void chapterListAndBookPicker() throws Exception {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class,
                new Intent(app, ChapterListActivity.class).putExtra("Book", 1).putExtra("BookName", "Genesis")).setup().get();
        // Position 2 is chapter 3. ChapQuant carries Genesis's chapter count, 50.
        tap(grid(list.getWindow().getDecorView(), R.id.ssayestWeight, 50), 2);
        Intent chapter = started(ChapterActivity.class);
        assertEquals(1, chapter.getIntExtra("Book", 0));
        assertEquals(3, chapter.getIntExtra("Chap", 0));
        assertEquals(50, chapter.getIntExtra("ChapQuant", 0));
        assertEquals("Genesis", chapter.getStringExtra("BookName"));
        // The chosen chapter is saved as a string under "last" followed by the book name.
        assertEquals("3", prefs.getString("lastGenesis", null));
        // The title view in the action bar's custom view opens the book picker dialog on this
        // screen.
        list.getSupportActionBar().getCustomView().findViewById(R.id.pservicSlept).performClick();
        GridView books = grid(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.hcommoDealt, 66);
        // Genesis, the book this list shows, is at position 0; its background gives a current
        // drawable, while other rows give none.
        assertNotNull("the current book is marked", books.getChildAt(0).getBackground().getCurrent());
        assertNull(books.getChildAt(1).getBackground().getCurrent());
        tap(books, 1);
        Intent other = started(ChapterListActivity.class);
        assertEquals(2, other.getIntExtra("Book", 0));
        assertEquals("Exodus", other.getStringExtra("BookName"));
        // Built with no extras, the screen must still reach setup without throwing.
        assertNotNull(Robolectric.buildActivity(ChapterListActivity.class, new Intent(app, ChapterListActivity.class)).setup().get());
    }

    // rate prompt from home's title: its buttons read on the dialog; Rate now records the answer and opens the store page
    @Test
    public void ratePromptOpensStore() throws Exception {
        // On home the same title view opens the rate prompt.
        home().getSupportActionBar().getCustomView().findViewById(R.id.pservicSlept).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        TypedValue surface = new TypedValue();
        // Resolves the dialog theme's surface colour; each button's text must reach a contrast
        // ratio of at least 3 against it.
        prompt.getContext().getTheme().resolveAttribute(com.google.android.material.R.attr.colorSurface, surface, true);
        for (int button : new int[]{android.R.id.button1, android.R.id.button2}) {
            TextView b = prompt.findViewById(button);
            assertTrue(b.getText() + " readable", ColorUtils.calculateContrast(b.getCurrentTextColor(), surface.data) >= 3);
        }
        // button1 is the positive button, Rate now.
        prompt.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("rateMeNow", 0));
        // The store page is opened with the app's package id.
        assertEquals("market://details?id=study.kjv.bible", shadowOf(app).getNextStartedActivity().getDataString());
    }

    // exit dialog: no stays, more opens the other apps, yes leaves
    @Test
    public void exitDialog() throws Exception {
        MannerAfrai home = home();
        // Back shows the exit dialog instead of finishing.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.no).performClick();
        // "No" both closes the dialog and keeps home running.
        assertFalse(dialog.isShowing() || home.isFinishing());
        home.onBackPressed();
        // "More" opens the other-apps link from the string resource and also finishes home.
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(app.getString(R.string.oshobalIndeed), more.getDataString());
        assertTrue(home.isFinishing());
        // A new home replaces the finishing one before "Yes" is tried.
        home = home();
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
        // Leaving through "Yes" clears the appActive flag.
        assertFalse(prefs.getBoolean("appActive", true));
    }

    // subscription: billing answers unpaid, its error is shown and Buy buys nothing
    @Test
    public void subscriptionAnswersUnpaid() throws Exception {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, new Intent(app, SubscriptionActivity.class)).setup().get();
        // The billing error toast appears asynchronously, so it is waited for and then its text is
        // checked.
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.rhtujTkbes), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Buy starts no activity, and the purchase flag stays false.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean("isPurchased", false));
    }

    // store and video pages from the home menu; a page that fails to load is hidden until one loads
    @Test
    public void storeAndVideoPages() throws Exception {
        MannerAfrai home = home();
        int[] items = {R.id.menu_store, R.id.menu_video};
        // Page keys and expected titles, in the same order as the menu items.
        String[][] pages = {{"str", "Store"}, {"vid", "Videos"}};
        WebPageActivity page = null;
        for (int i = 0; i < 2; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            Intent intent = started(WebPageActivity.class);
            assertEquals(pages[i][0], intent.getStringExtra("whoUrl"));
            page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
            // The loaded URL is the base string resource followed by the page key and a slash.
            assertEquals(app.getString(R.string.nchainsDarknes) + pages[i][0] + "/", shadowOf((WebView) page.findViewById(R.id.pworthGladne)).getLastLoadedUrl());
            assertEquals(pages[i][1], ((TextView) page.getSupportActionBar().getCustomView().findViewById(R.id.pservicSlept)).getText().toString());
        }
        // After the loop, page is the video screen; its client is driven by hand below.
        WebView web = page.findViewById(R.id.pworthGladne);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A load that reports an error leaves the web view invisible once it finishes.
        client.onPageStarted(web, "offline", null);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "offline");
        client.onPageFinished(web, "offline");
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The next load without an error shows the web view again.
        client.onPageStarted(web, "page", null);
        client.onPageFinished(web, "page");
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
