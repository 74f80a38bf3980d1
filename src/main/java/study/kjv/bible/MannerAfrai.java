/*
 * Shows a home screen with a grid of books. The books come from one of three content URIs, and
 * three tabs choose which one. The screen also has an exit dialog, an options menu and launch-time
 * prompts. onCreate reads saved values from prefs and restores the last tab through selectTab,
 * which sets currentUri and schedules a scroll; it then starts loader 112, whose onCreateLoader
 * queries currentUri and whose onLoadFinished swaps the cursor into bookAdapter. A tab click, or a
 * swipe that navigateTab turns into a tab click, saves lastTab, calls selectTab and restarts the
 * loader, so currentUri is always set before each reload. A book click saves its id and opens
 * ChapterListActivity, and onResume applies the font scale and may open a screen named by the
 * saved ExtraData value.
 */
package study.kjv.bible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import app.adapters.BibleCursorAdapter;
import app.bible.data.SwipeTouchListener;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.activities.FavoritesActivity;
import study.kjv.bible.activities.SubscriptionActivity;
import study.kjv.bible.activities.HighlightsActivity;
import study.kjv.bible.activities.NotesActivity;
import study.kjv.bible.activities.ChapterListActivity;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.mirtheating.CommanWatched;
import android.widget.CursorAdapter;

public class MannerAfrai extends BibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Count of books on the second tab, parsed from a string resource in onCreate. It is static,
     * so it holds the value from the latest onCreate. Besides splitting lastBook between tabs, a
     * value under 30 hides the jbroughOuche layout.
     */
    public static int oldTestamentBookCount;
    /**
     * Night mode read from prefs in onCreate, defaulting to MODE_NIGHT_NO. The night menu item
     * flips it, saves it and recreates the activity.
     */
    private int modType;
    /**
     * Read once in onCreate; onResume turns it into a font scale factor.
     */
    private int fontSize;
    /**
     * Id of the last clicked book, read from prefs in onCreate. The book click listener writes new
     * ids to prefs but not to this field, so the scroll target only changes after the next
     * onCreate.
     */
    private int lastBook;
    /**
     * Origin of the launch, taken from the Ref extra and reset to "nulo" when absent or empty.
     * Only "Splash" and "IntroActivity" trigger the run counter and prompts.
     */
    private String reference = "nulo";
    /**
     * Name of a screen to open on resume, read from the ExtraData pref. It is set to null once an
     * intent has been built for it.
     */
    private String extraData;
    private TextView titleView, firstTab, secondTab, thirdTab;
    private GridView bookGrid;
    private TextView selectedTitle;
    /**
     * Editor shared by the tab and book click listeners; each put is applied straight away.
     */
    private SharedPreferences.Editor prefsEditor;
    private BibleCursorAdapter bookAdapter;
    /**
     * Kept as fields so onDestroy can dismiss whichever of them were created.
     */
    private Dialog exitDialog, promoDialog, toolDialog;
    private BibleCursorAdapter.RowHolder callback;
    private AppCompatActivity hostActivity;

    /**
     * Content URI of the tab now shown. selectTab sets it, and navigateTab compares it by
     * reference, so it only ever holds one of the three CommanWatched fields or null.
     */
    private Uri currentUri;
    /**
     * Maps the cursor column "nombre" to the mbackbitTesti text view in each grid cell; the click
     * listener reads the book name back from that view.
     */
    private final String[] columnNames = new String[]{"nombre"};
    private final int[] viewIds = new int[]{study.kjv.bible.R.id.mbackbitTesti};
    /**
     * Latest scheduled scroll, kept so onPause and onDestroy can remove it. Only the newest post
     * is tracked.
     */
    private Runnable scrollRunnable;

    /**
     * Called when loader 112 is reset. swapCursor(null) hands back the previous cursor, which is
     * closed here so it is not left open.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (bookAdapter != null) {
            Cursor oldCursor = bookAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Null or already closed cursors are skipped, so the grid keeps its current rows. swapCursor
     * does not close the previous cursor; the loader that produced it handles that.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor c) {
        if (c != null && !c.isClosed()) {
            bookAdapter.swapCursor(c);
        }
    }

    /**
     * Highlights one of the three tabs, points currentUri at that tab's book list and schedules a
     * scroll toward the last opened book. oldTestamentBookCount is the count of books on the second tab. It
     * splits lastBook between the second and third tabs. For example, with oldTestamentBookCount 39 and
     * lastBook 45, the third tab scrolls to 45 - 39 = 6, and the second tab scrolls to 0.
     */
    public void selectTab(String value, GridView gridBook) {
        switch (value) {
            // Any unknown tab name falls through to the first tab, so an unexpected lastTab value
            // still shows the full list.
            case "qwivesVqezp":
            default: {
                firstTab.setBackgroundResource(study.kjv.bible.R.drawable.believ_departe);
                thirdTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);
                firstTab.setTextColor(getResources().getColor(study.kjv.bible.R.color.osayingsMeanet));
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(Color.WHITE);
                // The first tab lists every book, so lastBook is used without a shift.
                currentUri = CommanWatched.getInstance().booksUri;
                scrollGridTo(gridBook, lastBook);
                break;
            }
            case "gcornerNinety": {
                secondTab.setBackgroundResource(study.kjv.bible.R.drawable.believ_departe);
                thirdTab.setBackgroundResource(0);
                firstTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(getResources().getColor(study.kjv.bible.R.color.osayingsMeanet));
                currentUri = CommanWatched.getInstance().booksOldUri;
                // A book past the second tab's count does not appear on this tab, so the grid
                // scrolls to 0, which does nothing in scrollGridTo.
                if (lastBook > oldTestamentBookCount) {
                    scrollGridTo(gridBook, 0);
                } else {
                    scrollGridTo(gridBook, lastBook);
                }
                break;
            }
            case "xbondwCorrupt": {
                thirdTab.setBackgroundResource(study.kjv.bible.R.drawable.believ_departe);
                firstTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(getResources().getColor(study.kjv.bible.R.color.osayingsMeanet));
                secondTab.setTextColor(Color.WHITE);
                currentUri = CommanWatched.getInstance().booksNewUri;
                // Positions on the third tab restart at zero, so the saved book is shifted down by
                // oldTestamentBookCount.
                if (lastBook < oldTestamentBookCount) {
                    scrollGridTo(gridBook, 0);
                } else {
                    scrollGridTo(gridBook, lastBook-oldTestamentBookCount);
                }
                break;
            }
        }
    }

    /**
     * Scrolls after a 500 ms delay, giving the grid time to receive the reloaded cursor.
     * destination is treated as one-based: for 6 it selects position 5 and smooth-scrolls position
     * 4 to the top over 120 ms. A destination of 0 or less does nothing. Each call replaces
     * scrollRunnable, so only the newest post can be removed later.
     */
    public void scrollGridTo(GridView gridBook, int destination) {
        if (gridBook != null) {
            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    if (destination > 0) {
                        gridBook.setSelection(destination - 1);
                        gridBook.smoothScrollToPositionFromTop(destination - 2, 0, 120);
                    }
                }
            };
            gridBook.postDelayed(scrollRunnable, 500);
        }
    }

    /**
     * Switches tabs by clicking them, so the tab listeners do the saving, selecting and loader
     * restart. "next" goes first to second, second to third, and third back to first. "prev" goes
     * the other way. Any other swipe value, or a currentUri matching none of the three, does
     * nothing.
     */
    public void navigateTab(String swipe) {
        switch (swipe) {
            case "next":
                // Reference comparison works because selectTab assigns exactly these singleton
                // fields to currentUri.
                if (currentUri == CommanWatched.getInstance().booksUri) {
                    secondTab.performClick();
                    break;
                }
                if (currentUri == CommanWatched.getInstance().booksOldUri) {
                    thirdTab.performClick();
                    break;
                }
                if (currentUri == CommanWatched.getInstance().booksNewUri) {
                    firstTab.performClick();
                    break;
                }
                break;
            case "prev":
                if (currentUri == CommanWatched.getInstance().booksUri) {
                    thirdTab.performClick();
                    break;
                }
                if (currentUri == CommanWatched.getInstance().booksOldUri) {
                    firstTab.performClick();
                    break;
                }
                if (currentUri == CommanWatched.getInstance().booksNewUri) {
                    secondTab.performClick();
                    break;
                }
                break;
        }
    }

    /**
     * Replaces the default back action with an exit dialog, so back never finishes the activity by
     * itself. Yes and More both mark the helper inactive and call finishAffinity; More first logs
     * the tap and opens the oshobalIndeed URI. No and the cross only dismiss the dialog.
     */
    @Override
    public void onBackPressed() {
        exitDialog = new Dialog(this, study.kjv.bible.R.style.popupRationaleStyle);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout promptView = (LinearLayout)inflater.inflate(study.kjv.bible.R.layout.crying_peopl, null);

        Button yesButton = promptView.findViewById(study.kjv.bible.R.id.yes);
        Button moreButton = promptView.findViewById(study.kjv.bible.R.id.more);
        Button noButton = promptView.findViewById(study.kjv.bible.R.id.no);
        ImageView exitCross = promptView.findViewById(study.kjv.bible.R.id.cruz_de_salir);

        exitDialog.setContentView(promptView);

        // The dialog is shown only while hostActivity is set and not finishing. The listeners
        // below are attached either way.
        if (hostActivity != null && !hostActivity.isFinishing()) {
            exitDialog.show();
        }

        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                exitDialog.dismiss();
                exitDialog.cancel();
                bibleHelper.setActive(getApplicationContext(), false);
                // Finishes this activity together with the activities below it in the same task.
                finishAffinity();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                exitDialog.dismiss();
                exitDialog.cancel();
                if (analytics != null) {
                    analytics.logEvent(appContext, "Exit menu", "Button", "More");
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(study.kjv.bible.R.string.oshobalIndeed)));
                startActivity(intent);
                bibleHelper.setActive(getApplicationContext(), false);
                finishAffinity();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                exitDialog.dismiss();
            }
        });

        exitCross.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (exitDialog != null) {exitDialog.dismiss();}
            }
        });

    }

    /**
     * Order matters here. The tab views and lastBook are set before selectTab, and selectTab runs
     * before initLoader, so onCreateLoader sees the saved tab's URI.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(study.kjv.bible.R.layout.maidser_should);
        hostActivity = this;

        // Both ad preloads need a network connection. The first runs only until
        // mobileAdsInitialized is set; the second runs only on non-tablets.
        if (!ChewethAnothe.mobileAdsInitialized) {
            if (bibleHelper.isOnline(appContext)) {
                bibleHelper.preloadAds(appContext.getApplicationContext());
            }
        }

        if (!ChewethAnothe.isTablet) {
            if (bibleHelper.isOnline(appContext)) {
                bibleHelper.preloadNativeAds(appContext.getApplicationContext());
            }
        }

        bibleHelper.styleWindow(appContext, getWindow());

        // Tabbed buttons.
        firstTab = findViewById(study.kjv.bible.R.id.qwivesVqezp);
        secondTab = findViewById(study.kjv.bible.R.id.gcornerNinety);
        thirdTab = findViewById(study.kjv.bible.R.id.xbondwCorrupt);
        // A resource value that is not an integer makes parseInt throw here, before the grid is
        // set up.
        oldTestamentBookCount = Integer.parseInt(appContext.getString(study.kjv.bible.R.string.zflockHundred));
        LinearLayout strip = findViewById(study.kjv.bible.R.id.jbroughOuche);
        if (oldTestamentBookCount < 30) {
            strip.setVisibility(View.GONE);
        }

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored on ChewethAnothe, with "DEFAULT" used when the key is missing.
        ChewethAnothe.installSource = prefs.getString("dzedekUrwqz", "DEFAULT");

        fontSize = prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        final String lastTab = prefs.getString("lastTab", "qwivesVqezp");
        int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        // verTime comes from the default preferences, not prefs. The alarm code below expects it
        // in "hour:minute" form.
        final String verTime = defaultPrefs.getString("verTime", bibleHelper.getDefaultVerseTime());
        extraData = prefs.getString("ExtraData", "");
        int rateMeNow = prefs.getInt("rateMeNow", 0);
        int rateMeTool = prefs.getInt("rateMeTool", 0);

        // The current permission states are written into the default preferences as booleans under
        // pref_perm_location, pref_perm_state and pref_perm_overlay.
        boolean loc = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean state = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        boolean overlay = false;

        // canDrawOverlays exists from API 23, so on older devices overlay stays false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            overlay = Settings.canDrawOverlays(appContext);
        }

        defaultPrefs.edit().putBoolean("pref_perm_location", loc).apply();
        defaultPrefs.edit().putBoolean("pref_perm_state", state).apply();
        defaultPrefs.edit().putBoolean("pref_perm_overlay", overlay).apply();

        // With readAgain false, the XML defaults are applied only if they have never been applied
        // before, and existing values are kept.
        PreferenceManager.setDefaultValues(this, study.kjv.bible.R.xml.pref, false);
        prefsEditor = prefs.edit();

        // Applies the saved night mode app-wide before the action bar and grid are built.
        AppCompatDelegate.setDefaultNightMode(modType);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            reference = extras.getString("Ref");
        }

        if (reference == null || reference.isEmpty()) {
            reference = "nulo";
        }

        if (analytics != null) {analytics.logScreen(this, "Home");}

        // Run counting, the alarm and the prompts happen only for launches from those two screens,
        // not on other Ref values.
        if (reference.equals("Splash") || reference.equals("IntroActivity")) {

            // The count is saved before the checks below, so the first counted launch sees numRun
            // 1.
            numRun = numRun + 1;
            prefs.edit().putInt("numRun", numRun).apply();

            // The daily alarm is scheduled once, only while the jperadvGlori string is "1";
            // isAlarm then stays 1. For a verTime of "07:30", hour 7 and minute 30 are passed as
            // "7:30", losing the leading zero.
            if (isAlarm == 0 && getResources().getString(study.kjv.bible.R.string.jperadvGlori).equals("1")) {
                String[] separated = verTime.split(":");
                int valueMinute = Integer.parseInt(separated[1]);
                int valueHour = Integer.parseInt(separated[0]);
                bibleHelper.scheduleAlarm(1, valueHour + ":" + valueMinute, appContext,
                        "day", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");

                prefs.edit().putInt("isAlarm", 1).apply();
            }

            // While rateMeTool is 0, the tool dialog shows on every even run: 2, 4, 6 and so on.
            if (rateMeTool == 0) {
                if ( numRun >= 2 && numRun % 2 == 0) {
                    toolDialog = bibleHelper.showToolDialog(appContext, "tool");
                }
            }

            if (rateMeNow == 0) {

                // The rate dialog shows only on these fixed run numbers, and only when online with
                // analytics present.
                if (numRun == 3 || numRun == 5 || numRun == 7 || numRun == 11
                        || numRun == 15 || numRun == 19 || numRun == 23 || numRun == 27
                        || numRun == 33 || numRun == 39 || numRun == 45) {
                    if (bibleHelper.isOnline(appContext)) {
                        if (reference != null && analytics != null) {
                            promoDialog = bibleHelper.showRateDialog(appContext, this);
                        }
                    }
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();

        // The custom title view is installed only when an action bar exists; titleView gets a
        // click listener later in onCreate.
        if (actionBar != null) {
            @SuppressLint("InflateParams")
            View customView = LayoutInflater.from(this).inflate(study.kjv.bible.R.layout.qhcfs_wrough, null);
            titleView = customView.findViewById(study.kjv.bible.R.id.pservicSlept);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0f);
            titleView.setText(getResources().getString(study.kjv.bible.R.string.fvisioForehea));
        }

        bookGrid = findViewById(study.kjv.bible.R.id.hcommoDealt);

        // Enables filtering for the contents of the given view
        bookGrid.setTextFilterEnabled(true);

        // can be a CHOICE_MODE_NONE, CHOICE_MODE_SINGLE or CHOICE_MODE_MULTIPLE
        bookGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Restores the saved tab. This sets currentUri for the loader started below and schedules
        // a scroll toward lastBook.
        selectTab(lastTab, bookGrid);

        // Prepare the loader. Either re-connect with an existing one or start a new one
        LoaderManager.getInstance(hostActivity).initLoader(112, null, this);

        //The Main "Books" Grid
        bookAdapter = new BibleCursorAdapter(appContext, study.kjv.bible.R.layout.wisdo_whelps, null, // pass null Cursor, will be loaded later
                columnNames, viewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {};

        // Assign the adapter for the bookGrid control
        bookGrid.setAdapter(bookAdapter);

        // Each tab click disables the grid for 1000 ms, saves its own name as lastTab, calls
        // selectTab and reloads. The three listeners differ only in the tab name.
        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bibleHelper.disableFor(bookGrid, 1000);
                prefsEditor.putString("lastTab", "qwivesVqezp").apply();
                selectTab("qwivesVqezp", bookGrid);
                // restartLoader, not initLoader, so that a new CursorLoader is built from the
                // updated currentUri.
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, MannerAfrai.this);
            }
        });

        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bibleHelper.disableFor(bookGrid, 1000);
                prefsEditor.putString("lastTab", "gcornerNinety").apply();
                selectTab("gcornerNinety", bookGrid);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, MannerAfrai.this);
            }
        });

        thirdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bibleHelper.disableFor(bookGrid, 1000);
                prefsEditor.putString("lastTab", "xbondwCorrupt").apply();
                selectTab("xbondwCorrupt", bookGrid);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, MannerAfrai.this);
            }
        });

        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapterView, View view, int itemPosition, long itemId) {

                // The book name is read from the clicked cell's text view rather than from the
                // cursor.
                selectedTitle = view.findViewById(study.kjv.bible.R.id.mbackbitTesti);
                String book = selectedTitle.getText().toString();

                /*
                 * Save the clicked book as last book
                 * to scroll to when return to this activity.
                 */
                prefsEditor.putInt("lastBook", (int)itemId).apply();

                /*
                 * Highlight which book was selected;
                 */
                view.setSelected(true);

                // The row id goes as the book number and the cell text as its name. The row id is
                // the same value selectTab later compares with oldTestamentBookCount.
                Intent intent = new Intent(MannerAfrai.this, ChapterListActivity.class);
                intent.putExtra("Book", (int) itemId);
                intent.putExtra("BookName", book);
                startActivity(intent);
            }
        });

        // Tapping the title logs the tap and shows the rate dialog, but only when analytics is
        // non-null.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Home title", "Click", "Play");
                    promoDialog = bibleHelper.showRateDialog(appContext, MannerAfrai.this);
                }
            }
        });

        //Swipe through tabs support
        bookGrid.setOnTouchListener(new SwipeTouchListener(MannerAfrai.this) {
            // A right swipe moves to the previous tab; a left swipe moves to the next.
            @Override
            public void onSwipeRight() {
                navigateTab("prev");
            }
            @Override
            public void onSwipeLeft() {
                navigateTab("next");
            }
        });

        // Startup tasks run last, after the grid and listeners are in place.
        bibleHelper.runStartupTasks(ChewethAnothe.getAppContext());
    }

    /**
     * Hides the store and video items when their "str" and "vid" features are off. When night mode
     * is on, it retitles the night item with ldelivChance.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(study.kjv.bible.R.menu.herodi_agains, menu);
        MenuItem night = menu.findItem(study.kjv.bible.R.id.menu_night);
        MenuItem store = menu.findItem(study.kjv.bible.R.id.menu_store);
        MenuItem video = menu.findItem(study.kjv.bible.R.id.menu_video);

        if (!bibleHelper.isFeatureEnabled(appContext, "str")) {
            store.setVisible(false);
        }
        if (!bibleHelper.isFeatureEnabled(appContext, "vid")) {
            video.setVisible(false);
        }
        if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
            night.setTitle(getResources().getString(study.kjv.bible.R.string.ldelivChance));
        }
        return true;
    }

    /**
     * Releases the grid adapter, dialogs and pending scroll, and marks the helper inactive.
     * ExtraData is blanked in the BiblePreferences file, so a stored screen request is not
     * replayed on a later onCreate that reads that file.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        bibleHelper.setActive(this, false);
        extraData = null;
        if (bookGrid != null) {
            bookGrid.setAdapter(null);
        }
        if (bookAdapter != null) {
            // Detaches the cursor from the adapter without closing it.
            bookAdapter.swapCursor(null);
        }
        if (callback != null) {
            callback = null;
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (promoDialog != null) {
            promoDialog.dismiss();
            promoDialog.cancel();
        }
        if (toolDialog != null) {
            toolDialog.dismiss();
            toolDialog.cancel();
        }

        if (bookGrid != null && scrollRunnable != null) {
            bookGrid.removeCallbacks(scrollRunnable);
        }

        getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS)
                .edit().putString("ExtraData", "").apply();
    }

    /**
     * Maps each menu id to an activity, a share or email chooser, or a helper call, logging the
     * tap first when analytics exists. Every branch, and any unknown id, returns true, so the
     * superclass never handles an item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        int itemId = item.getItemId();

        if (itemId == study.kjv.bible.R.id.menu_fav) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Favorites");}
            intent = new Intent(this, FavoritesActivity.class);
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_notes) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Notes");}
            intent = new Intent(this, NotesActivity.class);
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_high) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Marked");}
            intent = new Intent(this, HighlightsActivity.class);
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_random) {
            if (analytics != null) {analytics.logEvent(appContext, "Chapter menu", "Click", "Random");}
            intent = new Intent(this, BeeroTreasu.class);
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_daily) {
            if (analytics != null) {analytics.logEvent(appContext, "Chapter menu", "Click", "Daily");}
            intent = new Intent(this, BeeroTreasu.class);
            // getDailyVerse returns values read by position: entries 0, 2, 4, 5 and 7 are parsed
            // as integers and 1 and 3 are passed as text, under the extra names shown. An empty
            // list opens the screen with no extras, and a non-numeric entry throws on parse.
            ArrayList<String> data = bibleHelper.getDailyVerse(appContext);
            if (data.size() > 0) {
                intent.putExtra("ChapQuant", Integer.parseInt(data.get(0)));
                intent.putExtra("v_text", data.get(1));
                intent.putExtra("b_id", Integer.parseInt(data.get(2)));
                intent.putExtra("b_name", data.get(3));
                intent.putExtra("v_number", Integer.parseInt(data.get(4)));
                intent.putExtra("c_number", Integer.parseInt(data.get(5)));
                intent.putExtra("imgBg", Integer.parseInt(data.get(7)));
                intent.putExtra("from", "daily");
            }
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_night) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Night");}
            int mode;

            // NO becomes YES, YES becomes NO, and any other mode becomes NO.
            if (modType == AppCompatDelegate.MODE_NIGHT_NO) {
                mode = AppCompatDelegate.MODE_NIGHT_YES;
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                mode = AppCompatDelegate.MODE_NIGHT_NO;
                AppCompatDelegate.setDefaultNightMode(mode);
            }

            modType = mode;
            prefs.edit().putInt("modType", modType).apply();

            // recreate rebuilds the activity so the new theme and the night item's title take
            // effect. onCreate then reads the saved modType.
            recreate();
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_share) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Share app");}
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(study.kjv.bible.R.string.fbeholHumble));
            // The share text is the zjachinJebusit string followed by a store link built from this
            // app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(study.kjv.bible.R.string.zjachinJebusit)+"\n https://play.google.com/store/apps/details?id=" + MannerAfrai.this.getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            intent = Intent.createChooser(sendIntent, getResources().getString(study.kjv.bible.R.string.finhabitDesire));
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_more) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "More apps");}
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(study.kjv.bible.R.string.oshobalIndeed)));
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_store) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Store");}
            bibleHelper.openFeature(appContext, "str");
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_video) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Video");}
            bibleHelper.openFeature(appContext, "vid");
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_rateus) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Rate Us");}
            bibleHelper.openRateUs(appContext);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_feedback) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Feedback");}
            intent = new Intent(Intent.ACTION_SEND);
            // Builds an email intent addressed to the tfixedLeaveth string, with the package name
            // appended to the subject. message/rfc822 limits the chooser to apps that accept
            // email.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(study.kjv.bible.R.string.tfixedLeaveth)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(study.kjv.bible.R.string.cpassedThous) + ": " + getPackageName());
            intent.setType("message/rfc822");
            intent = Intent.createChooser(intent, getResources().getString(study.kjv.bible.R.string.gjoashBwjep));
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_settings) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Settings");}
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;

        } else if (itemId == study.kjv.bible.R.id.menu_ads) {
            if (analytics != null) {analytics.logEvent(appContext, "Home menu", "Click", "Remove ads");}
            // The subscription screen opens only when both xdivinMarry and qtrhaSeeds are
            // non-empty. Otherwise the tap is consumed and nothing opens.
            if (getResources().getString(study.kjv.bible.R.string.xdivinMarry).equals("")
                    || getResources().getString(study.kjv.bible.R.string.qtrhaSeeds).equals("")) {
                return true;
            } else {
                intent = new Intent(this, SubscriptionActivity.class);
                startActivity(intent);
                return true;
            }

        }

        return true;
    }

    /**
     * Removes a pending scroll so it does not run while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bookGrid != null && scrollRunnable != null) {
            bookGrid.removeCallbacks(scrollRunnable);
        }
    }

    /**
     * Checks whether to finish, applies the font scale, then handles a pending ExtraData screen
     * request.
     */
    @Override
    public void onResume() {
        super.onResume();

        // finish() does not return from this method, so the steps below still run.
        if (bibleHelper.shouldFinish(this)) {
            finish();
        }

        // Builds the scale as text from the digits of fontSize. fontSize 0 gives "1.0f", which
        // parses to 1.0, and 3 gives 1.3. Two-digit values are appended as they are, so 12 gives
        // 1.12.
        String size = "1."+fontSize+"f";
        bibleHelper.applyFontScale( this, getResources().getConfiguration(), Float.parseFloat(size));

        //Checking if there was a call to go to a Particular Activity
        if (extraData != null && !extraData.equals("")) {

            Intent intent = null;

            // Unknown names leave intent null, so extraData and the pref stay as they were and are
            // checked again on the next resume.
            switch (extraData) {

                case "Favorites":
                    intent = new Intent(appContext, FavoritesActivity.class);
                    break;

                case "Notes":
                    intent = new Intent(appContext, NotesActivity.class);
                    break;

                case "Random":
                    intent = new Intent(appContext, BeeroTreasu.class);
                    break;

                case "Daily":
                    // Same positional read of the daily verse list as the Daily menu item.
                    intent = new Intent(appContext, BeeroTreasu.class);
                    ArrayList<String> data = bibleHelper.getDailyVerse(appContext);
                    if (data.size() > 0) {
                        intent.putExtra("ChapQuant", Integer.parseInt(data.get(0)));
                        intent.putExtra("v_text", data.get(1));
                        intent.putExtra("b_id", Integer.parseInt(data.get(2)));
                        intent.putExtra("b_name", data.get(3));
                        intent.putExtra("v_number", Integer.parseInt(data.get(4)));
                        intent.putExtra("c_number", Integer.parseInt(data.get(5)));
                        Integer.parseInt(data.get(6));
                        intent.putExtra("imgBg", Integer.parseInt(data.get(7)));
                        intent.putExtra("from", "daily");
                    }
                    break;

                case "Settings":
                    intent = new Intent(appContext, SettingsActivity.class);
                    break;

            }

            if (intent != null) {

                // Both the field and the pref are cleared before starting, so the same request
                // runs only once.
                extraData = null;

                prefs.edit().putString("ExtraData", "").apply();

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }

        }

    }

    /**
     * Runs the same finish check as onResume, earlier in the lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (bibleHelper.shouldFinish(this)) {
            finish();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Queries every row and column of currentUri with the default sort order, and ignores id and
     * args. It falls back to the full book list when no tab has set currentUri yet.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (currentUri == null) {
            currentUri = CommanWatched.getInstance().booksUri;
        }
        return new CursorLoader(hostActivity, currentUri, null, null, null, null);
    }

}
