/*
 * Shows the chapters of one book as a grid of numbers, for the book passed in the "Book" and
 * "BookName" extras. A CursorLoader fetches the chapter rows and swaps them into a
 * ChapterCursorAdapter, which highlights the cell whose text matches the last chapter read.
 * Tapping a cell saves that chapter under "last" plus the book name and opens ChapterActivity with
 * the book, the chapter and the chapter count. The options menu opens other screens, toggles night
 * mode and shares the app. onRestart relaunches the activity, so each return rebuilds the grid and
 * rereads the last chapter.
 */
package study.kjv.bible.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.adapters.ChapterCursorAdapter;

import dialogs.BookListDialog;

import java.util.ArrayList;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.mirtheating.CommanWatched;

public class ChapterListActivity extends BibleActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private GridView gridView;
    /**
     * Stays null until the extras are read; the loader sends it as the sort-order argument of its
     * query.
     */
    private Integer bookId = null;
    private String bookName = null;
    /**
     * Compared as text with each cell's number and parsed to pick the scroll position, so it must
     * hold a plain chapter number such as "3".
     */
    private String lastChapter = null;
    private Dialog rateDialog;
    private TextView selectedView;
    private TextView textHeader;
    /**
     * Row count of the latest loaded cursor, sent as "ChapQuant"; it is still null if a chapter is
     * tapped before the load finishes.
     */
    private Integer adapterCount = null;

    private int fontSize;
    private int modType;

    /**
     * A non-zero value makes a chapter tap finish this screen before opening the chapter.
     */
    private Integer dailyId;

    // the fields to select
    String[] fields = { "capitulo" };
    // the fields to display to
    int[] viewsFields = { R.id.nfooliCrystal };

    /**
     * Holds the tag from the most recent getView call and is cleared in onDestroy.
     */
    private ChapterCursorAdapter.ChapterViewHolder viewHolder;
    private ChapterCursorAdapter adapter;

    /**
     * Set once the header has opened the book list dialog; onStop and onDestroy release the dialog
     * only when it is set.
     */
    private boolean bookListUsed;



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theref_shall);
        bibleHelper.styleWindow(appContext, getWindow());

        // Reset the ads delay
        ChewethAnothe.adDelaySeconds = 0;

        ActionBar actionBar = getSupportActionBar();

        // Analytics
        if (analytics != null) analytics.logScreen(this, "Chapters");

        // Bundle.getInt returns 0 for a missing key, so "Book" and "Daily" fall back to 0 when
        // absent.
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing here runs, so textHeader stays null and gets no listener below.
        if (bundle != null) {

            // Get book id
            bookId = bundle.getInt("Book");

            // Get book name
            bookName = bundle.getString("BookName");

            // Get daily extra
            dailyId = bundle.getInt("Daily");

            // Ask for data
            LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

            // Get last readed chapter
            lastChapter = bibleHelper.getLastChapter(appContext, bookName);

            // Day or night
            modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

            // Get font size
            fontSize = prefs.getInt("fontSize", 0);

            // Check shorcut
            int shorcutInstalled = prefs.getInt("ShorcutInstalled", 0);
            // Run and rate counters come from shared preferences and are only read here.
            int numRun = prefs.getInt("numRun", 0);
            int rateMeCall = prefs.getInt("rateMeCall", 0);

            // At most one prompt per create. For example, numRun 4 with rateMeCall 0 shows the
            // rate dialog, while numRun 3, or any rateMeCall other than 0, goes to the shortcut
            // check instead. Below 2 runs neither happens.
            if (numRun >= 2) {
                if (numRun % 2 == 0 && rateMeCall == 0) {
                    rateDialog = bibleHelper.showRateDialog(appContext, "dial");
                } else {
                    // A shortcut is only created when the stored state differs from the helper's
                    // current state and the helper reports that one can be made.
                    if (shorcutInstalled != bibleHelper.getShortcutState(appContext)) {
                        if (bibleHelper.canCreateShortcut(appContext)) {
                            bibleHelper.createShortcut(appContext);
                        }
                    }
                }
            }

            // Set action bar layout
            if (actionBar != null) {

                // Back arrow on; the built-in title is hidden because the custom header view shows
                // the book name instead.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                View mCustomView = LayoutInflater.from(this).inflate(
                        R.layout.qhcfs_wrough, null);

                // textHeader is set only here, so with no action bar the header gets no click
                // listener.
                textHeader = mCustomView.findViewById(R.id.pservicSlept);

                actionBar.setCustomView(mCustomView);
                actionBar.setDisplayShowCustomEnabled(true);

                textHeader.setText(bookName);

            }

            // Single choice mode lets setItemChecked keep one highlighted cell, the last chapter
            // read.
            gridView = findViewById(R.id.ssayestWeight);
            gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // Starts with a null cursor; onLoadFinished swaps in the real one.
            adapter = new ChapterCursorAdapter(
                    this, R.layout.destro_hebron,
                    null, fields, viewsFields, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

                @Override
                public View getView(int position, View v, ViewGroup parent) {
                    // Grid cells are recycled, so every bind sets both background and text color.
                    // A reused cell that once showed the last chapter is reset to the normal
                    // style.
                    final View view = super.getView(position, v, parent);

                    // Get the ChapterViewHolder for this view
                    viewHolder = (ChapterCursorAdapter.ChapterViewHolder) view.getTag();

                    if (viewHolder != null) {

                        // Get the current chapter text
                        TextView currTextView = viewHolder.numberView;

                        // Get the current chapter number
                        String chapterText = currTextView.getText().toString();

                        // String comparison, so "3" matches a cell showing "3"; a null lastChapter
                        // never matches and every cell gets the normal style.
                        if (chapterText.equals(lastChapter)) {

                            // keep track of position for highlighting
                            gridView.setItemChecked(position, true);

                            currTextView.setBackground(ContextCompat.getDrawable(
                                    appContext, R.drawable.jericho_carried));

                            currTextView.setTextColor(
                                    getResources().getColor(
                                            android.R.color.white));

                        } else {

                            currTextView.setBackground(ContextCompat.getDrawable(
                                    appContext, R.drawable.michae_wounded));
                            currTextView.setTextColor(
                                    getResources().getColor(
                                            R.color.rpublishUnoih));
                        }

                    }
                    return view;
                }
            };

            // Assign adapter to GridView
            gridView.setAdapter(adapter);

               /*
                * Defines the on-click behavior for a chapter
                */
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View view,
                                        int position, long itemId) {

                    // The chapter number is read back from the tapped cell's text; Integer.valueOf
                    // throws if that text is not a whole number.
                    selectedView = view.findViewById(R.id.nfooliCrystal);

                    // Get the chapter number
                    Integer chapter = Integer.valueOf(selectedView.getText().toString());

                    // Mark item as selected
                    view.setSelected(true);

                    // Tapped-cell drawable, separate from the two drawables used in getView.
                    selectedView.setBackgroundResource(R.drawable.salva_those);
                    selectedView.setTextColor(
                            getResources().getColor(android.R.color.white));

                    // The chapter is stored under "last" plus the book name, for example
                    // "lastRuth" holds "4"; apply writes it asynchronously.
                    SharedPreferences.Editor editor = prefs.edit();

                    // Save last selected chapter from selected book
                    editor.putString("last" + bookName, String.valueOf(chapter));
                    editor.apply();

                    Intent intent = new Intent(ChapterListActivity.this, ChapterActivity.class);

                    // Sends data to ChapterActivity
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", chapter);
                    // Null here when the loader has not yet delivered a cursor.
                    intent.putExtra("ChapQuant", adapterCount);
                    intent.putExtra("BookName", bookName);

                    // finish only marks this activity to close; startActivity below still runs in
                    // the same call.
                    if (dailyId != 0) {
                        finish();
                    }

                    // Activity transition
                    startActivity(intent);
                }

            });

        }

        // Add events for header
        if (textHeader != null) textHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current book id.
                BookListDialog.INSTANCE.showBookListDialog(appContext, bookId);
                bookListUsed = true;
            }
        });

        // Whether lastChapter is set
        if (lastChapter != null) {

            // Posting waits until the grid has been laid out, so the selection sticks. Positions
            // start at 0, for example chapter 3 selects position 2.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }

    }

    // Create the menu items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows dividers between menu groups.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.herodi_agains, menu);
        MenuItem menuNight = menu.findItem(R.id.menu_night);
        MenuItem menuHome = menu.findItem(R.id.menu_home);
        MenuItem menuStore = menu.findItem(R.id.menu_store);
        MenuItem menuVideo = menu.findItem(R.id.menu_video);

        menuHome.setVisible(true);

        // Whether store is enabled
        Boolean isStoreEnabled = bibleHelper.isFeatureEnabled(appContext, "str");
        // Store and video items stay visible only when the helper reports the "str" and "vid"
        // features enabled.
        if (!isStoreEnabled) menuStore.setVisible(false);

        // Whether video is enabled
        Boolean isVideoEnabled = bibleHelper.isFeatureEnabled(appContext, "vid");
        if (!isVideoEnabled) menuVideo.setVisible(false);

        // Set title name
        if (this.modType == AppCompatDelegate.MODE_NIGHT_YES) menuNight.setTitle(getResources().getString(R.string.ldelivChance));
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // swapCursor(null) detaches the cursor without closing it; onLoaderReset is what closes
        // cursors.
        if (adapter != null) adapter.swapCursor(null);
        if (gridView != null) gridView.setAdapter(null);
        if (viewHolder != null) viewHolder = null;
        if (bookListUsed) BookListDialog.INSTANCE.releaseResources();
        // The rate dialog is dismissed and cancelled so it does not outlive the activity.
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog.cancel();
        }
    }

    /**
     * Each branch either builds an intent for the shared startActivity at the end, or handles the
     * item itself and returns early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.menu_home) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Home");
            intent = new Intent(this, MannerAfrai.class);

        } else if (menuItemId == R.id.menu_fav) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Favorites");
            intent = new Intent(this, FavoritesActivity.class);

        } else if (menuItemId == R.id.menu_notes) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Notes");
            intent = new Intent(this, NotesActivity.class);

        } else if (menuItemId == R.id.menu_high) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Marked");
            intent = new Intent(this, HighlightsActivity.class);

        } else if (menuItemId == R.id.menu_daily) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Daily");
            intent = new Intent(this, BeeroTreasu.class);
            // The daily verse arrives as a list of strings read by position, with numbers parsed
            // from text. An empty list still opens the daily screen, but with no extras.
            ArrayList<String> dailyData = bibleHelper.getDailyVerse(appContext);

            if (dailyData.size() > 0) {
                int chapQuant = Integer.parseInt(dailyData.get(0));
                String verseText = dailyData.get(1);
                int bookId = Integer.parseInt(dailyData.get(2));
                String bookName = dailyData.get(3);
                int verseNumber = Integer.parseInt(dailyData.get(4));
                int chapterNumber = Integer.parseInt(dailyData.get(5));
                int imgBg = Integer.parseInt(dailyData.get(7));

                intent.putExtra("ChapQuant", chapQuant);
                intent.putExtra("v_text", verseText);
                intent.putExtra("b_name", bookName);
                intent.putExtra("v_number", verseNumber);
                intent.putExtra("c_number", chapterNumber);
                intent.putExtra("b_id", bookId);
                intent.putExtra("imgBg", imgBg);
                intent.putExtra("from", "daily");

            }

        } else if (menuItemId == R.id.menu_random) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Random");
            intent = new Intent(this, BeeroTreasu.class);

        } else if (menuItemId == R.id.menu_night) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Night");

            // modType 1 and 2 are the values of MODE_NIGHT_NO and MODE_NIGHT_YES. Any other stored
            // value, such as follow-system, switches to day mode.
            if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = 1;

            } else if (modType == AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                modType = 2;

            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                modType = 1;
            }

            // Saved so that onCreate reads the new mode back after recreate.
            prefs.edit().putInt("modType", modType).apply();

            // recreate rebuilds the activity so the new night mode takes effect.
            recreate();

            return true;

        } else if (menuItemId == R.id.menu_rateus) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Rate Us");
            bibleHelper.openRateUs(appContext);
            return true;

        } else if (menuItemId == R.id.menu_more) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "More apps");
            intent = new Intent(Intent.ACTION_VIEW);
            // Opens the address held in a string resource with whatever app handles it.
            intent.setData(Uri.parse(getResources().getString(R.string.oshobalIndeed)));

        } else if (menuItemId == R.id.menu_feedback) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Feedback");
            // The message/rfc822 type limits the chooser to mail apps; address and subject come
            // from string resources plus the package name.
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources()
                    .getString(R.string.tfixedLeaveth)});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.cpassedThous) + ": "
                            + getPackageName());
            intent.setType("message/rfc822");
            intent = Intent.createChooser(intent,
                    getResources().getString(R.string.gjoashBwjep));

        } else if (menuItemId == R.id.menu_settings) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Settings");
            intent = new Intent(this, SettingsActivity.class);

        } else if (menuItemId == R.id.menu_ads) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Remove ads");

            // The remove-ads screen opens only when both the sku and license key resources are
            // non-empty; otherwise the tap is consumed and nothing happens.
            if (appContext.getResources().getString(R.string.xdivinMarry).equals("")
                    || appContext.getResources().getString(R.string.qtrhaSeeds).equals("")) {
                return true;

            } else {
                intent = new Intent(this, SubscriptionActivity.class);
            }

        } else if (menuItemId == R.id.menu_share) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Share app");

            // The shared text ends with the app's store listing, built from the package name.
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.fbeholHumble));
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    getResources().getString(R.string.zjachinJebusit)
                            + "\n https://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName());

            String title = getResources()
                    .getString(R.string.finhabitDesire);

            // Create the chooser

            intent.setType("text/plain");
            intent = Intent.createChooser(intent, title);

        } else if (menuItemId == R.id.menu_store) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Store");
            bibleHelper.openFeature(appContext, "str");
            return true;

        } else if (menuItemId == R.id.menu_video) {
            if (analytics != null) analytics.logEvent(appContext, "Chapter menu", "Click", "Video");
            bibleHelper.openFeature(appContext, "vid");
            return true;

        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Shared launch point for every branch that built an intent.
        startActivity(intent);
        return true;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // On return from a stopped state the activity closes and starts again with the same
        // intent, so onCreate reloads the grid and the last chapter.
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored size becomes the fraction digits of a scale. For example, 2 gives "1.2f",
        // which parses to 1.2, and 0 gives 1.0. Because it is text, 15 gives 1.15, which is
        // smaller than 1.2.
        String cleanFont = "1." + fontSize + "f";
        float fontsize = Float.parseFloat(cleanFont);

        bibleHelper.applyFontScale(this, getResources().getConfiguration(), fontsize);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialog resources are released on every stop once the book list has been used.
        if (bookListUsed) BookListDialog.INSTANCE.releaseResources();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The chapters URI comes from the CommanWatched singleton.
        Uri uri = CommanWatched.getInstance().chapsUri;

        // No projection or selection is used; the book id travels in the sort-order slot, so the
        // provider behind the URI must read it from there.
        return new CursorLoader(this, uri, null, null, null, String.valueOf(bookId));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // data is not available anymore, delete reference
        if (adapter != null) {
            // The old cursor is closed here because swapCursor returns it without closing it.
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only an open cursor is shown; adapterCount is updated from it at the same time.
        if (cursor != null && !cursor.isClosed()) {
            adapter.swapCursor(cursor);
            adapterCount = cursor.getCount();
        }
    }
}
