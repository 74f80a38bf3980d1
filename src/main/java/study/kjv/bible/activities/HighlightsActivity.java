/*
 * Shows a list of highlighted verses loaded from highUri through a CursorLoader with id 112, and
 * lets the user act on each verse. onCreate builds a custom title bar, a loading overlay, a header
 * row that can't be selected, and a VerseCursorAdapter whose getView decodes the verse text and
 * styles each row by its mark, commentary and note. When a load finishes, onLoadFinished hides the
 * overlay and swaps the new cursor into the adapter. Bookmarking, marking and tapping a row all
 * restart the same loader, so the list reloads. The long-press menu is built in
 * onCreateContextMenu and handled in onContextItemSelected, which reads the row's texts through
 * the VerseHolder tagged on the row view.
 */
package study.kjv.bible.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.adapters.VerseCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import dialogs.VerseNoteDialog;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.mirtheating.CommanWatched;

public class HighlightsActivity extends BibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Content URI that onCreateLoader queries and that is notified after a mark change. It is read
     * once from the CommanWatched instance when the activity object is constructed.
     */
    private final Uri highUri = CommanWatched.getInstance().highUri;
    /**
     * Paired by index with toViewIds, so the adapter copies each named column into the view id at
     * the same position. The two arrays must keep the same length and order.
     */
    String[] fromColumns = new String[]{"texto", "numero", "capitulo"};
    int[] toViewIds = new int[]{R.id.eporchPortion, R.id.ver_num, R.id.ver_chap};
    /**
     * Created in onCreate with no cursor. Its cursor is set only by onLoadFinished and cleared by
     * onLoaderReset and onDestroy.
     */
    private VerseCursorAdapter adapter;
    /**
     * Last cursor read from the adapter. It is refreshed on every getView and every context item
     * selection, and closed in onDestroy.
     */
    private Cursor cursor;
    private TextView titleView;
    /**
     * Background of unmarked rows. onCreateContextMenu compares a row's background with it to
     * decide whether the row counts as marked.
     */
    private int defaultColor;
    /**
     * List position to scroll to, read from the "Ver" extra. Zero means no scroll.
     */
    private int startVerse;
    /**
     * Preference value that onResume turns into a font scale.
     */
    private int fontSize;
    /**
     * Set once a note dialog has been opened, so onDestroy knows it must release that dialog's
     * resources.
     */
    private boolean noteAdded;
    private VerseCursorAdapter.VerseHolder currentHolder;
    /**
     * The activity itself, kept so anonymous listeners can pass it to LoaderManager.getInstance.
     */
    private AppCompatActivity loaderOwner;
    private ListView listView;
    private ViewGroup rootView;
    /**
     * Spinner overlay added over the content in onCreate and made invisible when a load finishes.
     */
    private RelativeLayout loadingContainer;

    /**
     * swapCursor(null) detaches the adapter and returns the cursor it held. That old cursor is
     * closed here because swapCursor, unlike changeCursor, leaves it open.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The overlay is hidden before the null or closed check, so even a load that yields nothing
     * removes the spinner. An empty cursor is still swapped in, and a long message then reports
     * the empty list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, android.database.Cursor cursor) {
        loadingContainer.setVisibility(View.INVISIBLE);
        if (cursor == null || cursor.isClosed()) return;
        adapter.swapCursor(cursor);
        if (cursor.getCount() == 0)
            bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.empty_list_message)), "LONG", 0);
    }

    /**
     * Each load asks for all of highUri with null projection, selection and sort order, so the
     * provider chooses the columns and row order. The id and args parameters are not used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String projection[] = null;
        return new CursorLoader(appContext, highUri, projection, null, null, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Acts on one long-pressed verse row. The verse id comes from info.id, and the displayed texts
     * come from the VerseHolder tagged on the target view. All three share texts are built before
     * the switch, whatever item was picked. An unknown item id, or an empty cursor, falls through
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // The list header takes position 0
        cursor = adapter.getCursor();
        // Example: a long press on the second verse row gives position 2, so the cursor moves to
        // row 1. Only the share-as-image case reads from this positioned cursor.
        cursor.moveToPosition(position - 1);
        if (cursor.getCount() != 0 && cursor != null) {
            LinearLayout selected_view = (LinearLayout) info.targetView;
            VerseCursorAdapter.VerseHolder holder = (VerseCursorAdapter.VerseHolder) selected_view.getTag();
            TextView selected_verse_id = holder.verseNumber;
            TextView verseText = holder.verseText;
            TextView selected_comment = holder.commentText;
            TextView selected_note = holder.noteText;
            TextView selected_chapter = holder.chapterText;
            TextView selected_book = holder.bookText;

            String verseID = String.valueOf(info.id);
            String verseNumber = String.valueOf(selected_verse_id.getText());
            // getView shows the chapter as text such as "3:". The colon is removed to get "3",
            // which goes into the share text and into Integer.parseInt for the image case.
            String chapterNumber = String.valueOf(selected_chapter.getText()).replace(":", "");
            String verseT = String.valueOf(verseText.getText());
            String bookName = String.valueOf(selected_book.getText());
            String comment = String.valueOf(selected_comment.getText());
            String noteText = String.valueOf(selected_note.getText());

            // The labels "FB", "Other" and "WA" pick a share-text variant in buildShareText. Each
            // menu choice uses at most one of the three results.
            String txtToShareFB = bibleHelper.buildShareText(
                    appContext, "FB", bookName, chapterNumber, verseNumber, verseT);
            String txtToShareOther = bibleHelper.buildShareText(
                    appContext, "Other", bookName, chapterNumber, verseNumber, verseT);
            String txtToShareWhatsapp = bibleHelper.buildShareText(
                    appContext, "WA", bookName, chapterNumber, verseNumber, verseT);

            switch (item.getItemId()) {
                case R.id.fav:
                    // The boolean from toggleBookmark picks one of two short messages. Loader 112
                    // is then restarted so the list reloads.
                    if (session.toggleBookmark(verseID))
                        bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.wknowetSauls)), "SHORT", 1);
                    else
                        bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.isittetMerari)), "SHORT", 1);

                    LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                    return true;
                case R.id.note:
                    // Opens the note dialog for this verse. The id must parse as an int, and the 3
                    // is passed as it stands. noteAdded lets onDestroy release the dialog later.
                    VerseNoteDialog.INSTANCE.showVerseNoteDialog(appContext, Integer.parseInt(verseID), 3);
                    noteAdded = true;
                    return true;
                case R.id.share:

                    // Sends the "Other" share text as plain text through a system chooser, so the
                    // user picks the receiving app.
                    Intent msg = new Intent();
                    msg.setAction(Intent.ACTION_SEND);
                    msg.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.uketuraDisso));
                    msg.putExtra(Intent.EXTRA_TEXT, txtToShareOther);
                    msg.setType("text/plain");
                    startActivity(Intent.createChooser(msg, getResources().getString(R.string.ocenturiGjuax)));

                    return true;
                case R.id.copy:
                    // If no clipboard service is returned, nothing is copied and no message
                    // appears, but the item still counts as handled.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), txtToShareOther);
                        clipboard.setPrimaryClip(clip);
                        bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
                    }
                    return true;
                case R.id.copycom:
                    // An empty commentary copies nothing. onCreateContextMenu normally hides this
                    // item in that case anyway.
                    if (!comment.equals("")) {
                        ClipboardManager clipboard_comment = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard_comment != null) {
                            ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), comment);
                            clipboard_comment.setPrimaryClip(clip);
                            bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
                        }
                    }
                    return true;
                case 7777:
                    // Copy-note item added in onCreateContextMenu
                    ClipboardManager clipboard_note = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard_note != null) {
                        // Copies the note as the row displays it, which is only the part before
                        // the first "|", as getView sets it.
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), noteText);
                        clipboard_note.setPrimaryClip(clip);
                        bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
                    }
                    return true;
                case R.id.mark:
                    // Passes 0 as the second argument to toggleMark. It then notifies highUri and
                    // restarts loader 112, so rows are redrawn with their new backgrounds.
                    session.toggleMark(verseID, 0);
                    bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.bbloodguStrove)), "SHORT", 0);
                    appContext.getContentResolver().notifyChange(highUri, null);
                    LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                    return true;
                case R.id.face:
                    if (analytics != null)
                        analytics.logEvent(appContext, "Chapter", "Menu", "Facebook");

                    // Uses the Facebook share SDK to build a link share. The quote carries the
                    // verse text, the content URL is a store page built from this app's package
                    // name, and the dialog is shown on this activity.
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setQuote(txtToShareFB)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                            .build();

                    ShareDialog shareDialog = new ShareDialog(this);
                    shareDialog.show(linkContent);

                    return true;
                case R.id.whats:
                    // Only tried when isWhatsAppAvailable returns true. The intent is limited to
                    // the package named on it, and ActivityNotFoundException is swallowed, so a
                    // failed launch does nothing while the item is still consumed.
                    if (bibleHelper.isWhatsAppAvailable(appContext)) {
                        try {
                            if (analytics != null)
                                analytics.logEvent(appContext, "Chapter", "Menu", "Whatsapp");

                            Intent whatsAppIntent = new Intent();
                            whatsAppIntent.setAction(Intent.ACTION_SEND);
                            whatsAppIntent.setPackage("com.whatsapp");
                            whatsAppIntent.putExtra(Intent.EXTRA_TEXT, txtToShareWhatsapp);
                            whatsAppIntent.setType("text/plain");
                            startActivity(whatsAppIntent);
                        } catch (android.content.ActivityNotFoundException ex) {

                        }
                    }
                    return true;
                case R.id.share_as_img:

                    if (analytics != null)
                        analytics.logEvent(appContext, "Chapter", "Menu", "Share with img");

                    // The "libro" column holds the book id as a string. It is read from the row
                    // the cursor was moved to above.
                    int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                    // Passes the verse text, book, chapter count and a random background to
                    // BeeroTreasu. verseNumber and chapterNumber must be numeric, or parseInt
                    // throws.
                    Intent imageIntent = new Intent(appContext, BeeroTreasu.class);
                    imageIntent.putExtra("ChapQuant", session.getChapterCount(bookId));
                    imageIntent.putExtra("v_text", verseT);
                    imageIntent.putExtra("b_name", bookName);
                    imageIntent.putExtra("v_number", Integer.parseInt(verseNumber));
                    imageIntent.putExtra("c_number", Integer.parseInt(chapterNumber));
                    imageIntent.putExtra("b_id", bookId);

                    imageIntent.putExtra("imgBg", bibleHelper.getRandomBackground(appContext));

                    imageIntent.putExtra("ref", "Verses");
                    imageIntent.putExtra("from", "verse");
                    // A time-based action string makes each launch intent differ from earlier
                    // ones.
                    imageIntent.setAction(Long.toString(System.currentTimeMillis()));
                    startActivity(imageIntent);

                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in a set order. installSource is read before the loader starts because
     * every row bind decodes text with it. The header is added before setAdapter, and the adapter
     * is registered for context menus. The optional "Ver" extra schedules a scroll once the list
     * is laid out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_highlights);

        loaderOwner = this;

        bibleHelper.styleWindow(appContext, getWindow());

        // The default title is replaced by a custom view inflated from qhcfs_wrough. titleView
        // comes from that view and only gets a value when an action bar exists.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            View v = LayoutInflater.from(this).inflate(R.layout.qhcfs_wrough, null);
            titleView = v.findViewById(R.id.pservicSlept);
            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
        }
        // Sets the static adDelaySeconds on ChewethAnothe to 0 whenever this screen is created.
        ChewethAnothe.adDelaySeconds = 0;
        if (analytics != null)
            analytics.logScreen(this, "Highlighted");

        titleView.setText(getResources().getString(R.string.highlights_title));

        // Stored preference "fontSize", default 0. It is read once here and applied in onResume.
        fontSize = prefs.getInt("fontSize", 0);

        // installSource is a static field on ChewethAnothe, defaulting to "DEFAULT". getView
        // passes it to bibleHelper.decrypt, so it must be set before any row is bound.
        ChewethAnothe.installSource = prefs.getString("dzedekUrwqz", "DEFAULT");

        // Id 112 is the same id used by every restartLoader call in this class. forceLoad starts
        // the query at once.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        defaultColor = getResources().getColor(R.color.sijpqRewards);

        rootView = findViewById(android.R.id.content);

        // getInt returns 0 for a missing "Ver" key, so without the extra no scroll is scheduled.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startVerse = extras.getInt("Ver");
        }

        listView = findViewById(R.id.bneitheAbiezri);
        // Single choice mode lets one row hold the selected state set in onItemClick.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // The overlay uses the same color as unmarked rows and covers the list until
        // onLoadFinished hides it.
        loadingContainer = new RelativeLayout(this);
        loadingContainer.setBackgroundColor(getResources().getColor(R.color.sijpqRewards));

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same bar is also the list's empty view, so the list toggles its visibility as the
        // adapter becomes empty or filled.
        listView.setEmptyView(progressBar);

        // A 100 by 100 pixel box centred in the overlay. These params replace the MATCH_PARENT
        // ones set above once the bar is added.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingContainer.addView(progressBar, params);

        // Added to android.R.id.content after setContentView, so the overlay draws above the
        // inflated layout.
        rootView.addView(loadingContainer);

        // Header row that shows the screen title in 34sp text, with 15dp padding on the start, top
        // and bottom.
        TextView textView = new TextView(this);
        textView.setText(getResources().getString(R.string.highlights_title));
        textView.setTextSize(34);
        textView.setTextColor(getResources().getColor(R.color.usamariVengea));
        textView.setPadding(bibleHelper.dpToPx(appContext, 15), bibleHelper.dpToPx(appContext, 15), 0, bibleHelper.dpToPx(appContext, 15));
        textView.setGravity(Gravity.START);

        // A new TextView usually has no layout params yet, so the else branch creates them.
        // ListView children need the AbsListView type.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) textView.getLayoutParams();
        if (lp != null) {
            lp.width = AbsListView.LayoutParams.MATCH_PARENT;
            lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        textView.setLayoutParams(lp);

        // The header is added as not selectable and before setAdapter. It takes position 0 and
        // shifts every verse row by one, which onContextItemSelected corrects with position - 1.
        listView.addHeaderView(textView, null, false);

        // The adapter starts without a cursor and with a content observer flag, and the final 1 is
        // passed as it stands. The getView override runs after the base binding, so it reads the
        // column text already placed in each view and rewrites it.
        adapter = new VerseCursorAdapter(this, R.layout.right_cpwod, null, fromColumns, toViewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // The holder and cursor are stored in fields. super.getView has just moved the
                // cursor to this row, so the column reads below belong to this row.
                currentHolder = (VerseCursorAdapter.VerseHolder) view.getTag();
                cursor = getCursor();
                TextView verseTextView = currentHolder.verseText;
                TextView ver_num = currentHolder.verseNumber;
                TextView ver_chap = currentHolder.chapterText;
                TextView ver_book = currentHolder.bookText;
                TextView comment = currentHolder.commentText;
                TextView ver_note = currentHolder.noteText;
                ImageView sh = currentHolder.leftIcon;
                ImageView sfb = currentHolder.rightIcon;

                String chapterNumber = ver_chap.getText().toString();
                String vnum = ver_num.getText().toString();
                // The text bound from the cursor is decoded with installSource and then rendered
                // as HTML.
                String vers = bibleHelper.decrypt(verseTextView.getText().toString(), ChewethAnothe.installSource);
                // A "mark" of "0" means unmarked, and any other value is parsed as an int for
                // getMarkColor. A "bis" of "1" sets italic text.
                String marca = cursor.getString(cursor.getColumnIndexOrThrow("mark"));

                String bis = cursor.getString(cursor.getColumnIndexOrThrow("bis"));

                // super.getView has just rebound the chapter column, so the colon added on an
                // earlier bind is gone and parseInt sees a plain number.
                int c_number = Integer.parseInt(chapterNumber);
                int v_number = Integer.parseInt(vnum);

                // The "libro" book id is mapped through session to the book number used for
                // commentary and note lookups, and to the displayed book name.
                int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

                int bookNumber = session.getBookNumberById(bookId);
                String bookName = session.getBookNameById(bookId);

                verseTextView.setText(Html.fromHtml(vers));
                ver_book.setText(bookName);
                ver_chap.setText(String.format("%s:", chapterNumber));

                //Marcador
                if (!marca.equals("0")) {
                    // Example: mark "2" gives getMarkColor(2) a color name, which resolveColor
                    // turns into the row background. Only when "modType" equals MODE_NIGHT_YES are
                    // the icon and reference colors changed. Otherwise they keep whatever tint the
                    // view already had.
                    String cl = bibleHelper.getMarkColor(Integer.parseInt(marca));
                    int marcadorColor = bibleHelper.resolveColor(appContext, cl);
                    view.setBackgroundColor(marcadorColor);

                    int currentMode = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

                    if (currentMode == AppCompatDelegate.MODE_NIGHT_YES) {
                        sh.setColorFilter(appContext.getResources().getColor(R.color.marked_text));
                        sfb.setColorFilter(appContext.getResources().getColor(R.color.rpublishUnoih));

                        ver_chap.setTextColor(appContext.getResources().getColor(R.color.marked_text));
                        ver_num.setTextColor(appContext.getResources().getColor(R.color.marked_text));
                        ver_book.setTextColor(appContext.getResources().getColor(R.color.marked_text));
                    }

                } else {
                    // Unmarked rows reset their background to defaultColor, which
                    // onCreateContextMenu relies on. Their tints are reset too, because a recycled
                    // view may still carry a marked row's colors.
                    view.setBackgroundColor(defaultColor); //Return to original color
                    sh.setColorFilter(appContext.getResources().getColor(R.color.usamariVengea));
                    sfb.setColorFilter(appContext.getResources().getColor(R.color.rrocksThroat));

                    ver_chap.setTextColor(appContext.getResources().getColor(R.color.rpublishUnoih));
                    ver_num.setTextColor(appContext.getResources().getColor(R.color.rpublishUnoih));
                    ver_book.setTextColor(appContext.getResources().getColor(R.color.rpublishUnoih));
                }

                // The typeface is set on every bind, so a recycled view that was italic returns to
                // normal.
                if (bis.equals("1"))
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                else
                    verseTextView.setTypeface(null, Typeface.NORMAL);

                //Comentario
                if (getResources().getString(R.string.xthougWatchi).equals("1")) {
                    // Commentary appears only when the xthougWatchi string is "1" and session
                    // returns text. In every other case the view is hidden and emptied, and
                    // onCreateContextMenu reads that empty text.
                    String comment_txt = session.getCommentary(bookNumber, c_number, v_number);
                    if (comment_txt != null) {
                        comment.setVisibility(View.VISIBLE);
                        comment.setText(Html.fromHtml(comment_txt));
                    } else {
                        comment.setVisibility(View.GONE);
                        comment.setText("");
                    }
                } else {
                    comment.setVisibility(View.GONE);
                    comment.setText("");
                }

                //Nota
                if (getResources().getString(R.string.jdwellWhisp).equals("1")) {
                    // Notes follow the same pattern under the jdwellWhisp flag. Only the part
                    // before the first "|" is shown: a stored "abc|xyz" displays as "abc".
                    String noteTxt = session.getNoteText(bookNumber, c_number, v_number);
                    if (noteTxt != null) {
                        ver_note.setVisibility(View.VISIBLE);
                        ver_note.setText(noteTxt.split("\\|")[0]);
                    } else {
                        ver_note.setVisibility(View.GONE);
                        ver_note.setText("");
                    }
                } else {
                    ver_note.setVisibility(View.GONE);
                    ver_note.setText("");
                }

                // Listeners are replaced on every bind and capture this row's book, chapter and
                // verse. A tap opens that chapter at this verse, passing the chapter count and a
                // final 0.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bibleHelper.openChapter(appContext, bookName, c_number, bookId, v_number, session.getChapterCount(bookId), 0);
                    }
                });

                // Calls openContextMenu with the icon view, which brings up the context menu
                // without a long press.
                sh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

                sfb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds the "FB" share text from the decoded text and shows the share
                        // dialog directly. The event is logged under "Verse", while the
                        // context-menu path logs under "Chapter".
                        String txtToShareFB = bibleHelper.buildShareText(appContext, "FB", bookName, chapterNumber, vnum, vers);

                        if (analytics != null)
                            analytics.logEvent(appContext, "Verse", "Menu", "Facebook");

                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setQuote(txtToShareFB)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();

                        ShareDialog shareDialog = new ShareDialog(HighlightsActivity.this);
                        shareDialog.show(linkContent);
                    }
                });

                return view;
            }
        };

        listView.setAdapter(adapter);
        // Long presses on list rows now reach onCreateContextMenu with an AdapterContextMenuInfo.
        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Marks the tapped view selected and restarts loader 112, which reloads the whole
            // list.
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                view.setSelected(true);
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, HighlightsActivity.this);

            }
        });

        if (startVerse != 0) {
            // Posted so setSelection runs after the list is attached. startVerse counts the header
            // as position 0.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(startVerse);
                }
            });
        }

    }

    /**
     * Shapes the long-press menu from whither_follo using the row's current views. listen is
     * always hidden. Copy-commentary is hidden when commentary is off, empty, or equal to the
     * kcannotBrother text. The bookmark title follows session, and the mark title follows the row
     * background.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.whither_follo, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem addNote = menu.findItem(R.id.note);
        MenuItem copycom = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout lv = (LinearLayout) info.targetView;
        VerseCursorAdapter.VerseHolder holder = (VerseCursorAdapter.VerseHolder) lv.getTag();
        TextView comment = holder.commentText;
        TextView ver_note = holder.noteText;
        String verseID = String.valueOf(info.id);
        String comentario = String.valueOf(comment.getText());
        String note = String.valueOf(ver_note.getText());

        listen.setVisible(false);

        if (getResources().getString(R.string.xthougWatchi).equals("0")) {
            copycom.setVisible(false);
        }
        if (comentario.equals("") || comentario.contentEquals(appContext.getResources().getText(R.string.kcannotBrother))) {
            copycom.setVisible(false);
        }
        if (getResources().getString(R.string.jdwellWhisp).equals("0")) {
            addNote.setVisible(false);
        } else {
            // A note counts as present when it is not empty and differs from the kahijahBetween
            // text. In that case the note item is retitled and a copy-note item is added.
            if (!note.equals("") && !note.contentEquals(appContext.getResources().getText(R.string.kahijahBetween))) {
                addNote.setTitle(getResources().getText(R.string.ibeyonFatherl));

                // Item id 7777 at order 9 is the id that onContextItemSelected handles as
                // copy-note.
                menu.add(Menu.NONE, 7777, 9, appContext.getResources().getText(R.string.tpardonStep));
            }
        }

        whats.setVisible(bibleHelper.isWhatsAppAvailable(appContext));

        if (session.isVerseBookmarked(verseID)) {
            fav.setTitle(getResources().getText(R.string.cfarxZpnv));
        }

        // The cast works because getView always gives rows a plain color background. A background
        // equal to defaultColor means unmarked and selects the vreignLoftin title.
        ColorDrawable viewColor = (ColorDrawable) lv.getBackground();
        if (viewColor.getColor() == defaultColor)
            mark.setTitle(getResources().getText(R.string.vreignLoftin));
        else
            mark.setTitle(getResources().getText(R.string.sdisciplSakes));
    }

    /**
     * Store and video entries are hidden when their features are off. The menu_high entry is
     * always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.therefo_natio, menu);

        MenuItem high = menu.findItem(R.id.menu_high);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        if (!bibleHelper.isFeatureEnabled(appContext, "str"))
            store.setVisible(false);
        if (!bibleHelper.isFeatureEnabled(appContext, "vid"))
            video.setVisible(false);

        high.setVisible(false);

        return true;
    }

    /**
     * After super, the adapter's cursor is detached and the last captured cursor closed. The
     * adapter is removed from the list and the holder reference cleared. Note dialog resources are
     * released only if a note dialog was opened.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.swapCursor(null);
        if (cursor != null) cursor.close();
        if (listView != null) listView.setAdapter(null);
        if (currentHolder != null) currentHolder = null;
        if (noteAdded)
            VerseNoteDialog.INSTANCE.releaseResources();
    }

    /**
     * Branches that set rIntent share one startActivity at the end, while store, video and ads can
     * return early. The up button calls onBackPressed and then returns the superclass result.
     * Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent rIntent = null;
        if (item.getItemId() == R.id.menu_fav) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Favorites");
            rIntent = new Intent(this, FavoritesActivity.class);
        } else if (item.getItemId() == R.id.menu_notes) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Notes");
            rIntent = new Intent(this, NotesActivity.class);
        } else if (item.getItemId() == R.id.menu_feedback) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Feedback");

            // The message/rfc822 type narrows the chooser to apps that send mail. The recipient
            // comes from a string resource, and the subject ends with this app's package name.
            Intent feedback = new Intent(Intent.ACTION_SEND);
            feedback.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{getResources().getString(R.string.tfixedLeaveth)});

            feedback.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.cpassedThous) + ": " + getPackageName());

            feedback.setType("message/rfc822");

            rIntent = Intent.createChooser(feedback,
                    getResources().getString(R.string.gjoashBwjep));
        } else if (item.getItemId() == R.id.menu_settings) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Settings");
            rIntent = new Intent(this, SettingsActivity.class);
        } else if (item.getItemId() == R.id.menu_store) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Store");

            bibleHelper.openFeature(appContext, "str");

            return true;
        } else if (item.getItemId() == R.id.menu_video) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Video");

            bibleHelper.openFeature(appContext, "vid");

            return true;
        } else if (item.getItemId() == R.id.menu_ads) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Remove ads");

            // Subscription opens only when both the qtrhaSeeds and xdivinMarry strings are
            // non-empty. Otherwise the item is consumed without any navigation.
            if (appContext.getResources().getString(R.string.qtrhaSeeds).equals("")) return true;
            if (appContext.getResources().getString(R.string.xdivinMarry).equals("")) return true;

            rIntent = new Intent(this, SubscriptionActivity.class);
        } else if (item.getItemId() == R.id.menu_home) {
            if (analytics != null)
                analytics.logEvent(appContext, "High menu", "Click", "Home");
            rIntent = new Intent(this, MannerAfrai.class);
        } else if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(rIntent);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scale is built as text: fontSize 0 gives "1.0f", which parses to 1.0, and 3 gives
        // 1.3.
        String s = "1." + fontSize + "f";
        bibleHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(s));

        // Every resume stores an empty string under "ExtraData".
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

}
