/*
 * Shows the verses that carry notes, loaded by a CursorLoader from a content URI, in a ListView
 * with a title header that cannot be selected. onCreate builds the list, a progress overlay and an
 * anonymous VerseCursorAdapter whose getView decrypts and styles each row, then starts loader 112.
 * Every change (bookmark, mark, returning intent) restarts that same loader, so onLoadFinished
 * swaps in a fresh cursor. A long press or the row's share icon opens a context menu for sharing,
 * copying, bookmarking, notes or marking. Marking an unmarked verse takes two steps:
 * saveVerseAndShowSheet writes the verse to SharedPreferences and shows a color sheet, and
 * onHighlightClick later reads those keys back.
 */
package study.kjv.bible.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

import app.adapters.VerseCursorAdapter;
import dialogs.VerseNoteDialog;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.mirtheating.CommanWatched;

/**
 * The activity is its own loader callback, so LoaderManager calls onCreateLoader, onLoadFinished
 * and onLoaderReset here for loader id 112.
 */
public class NotesActivity extends BibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Column names and view ids pair up by index, so "texto" fills R.id.eporchPortion, "numero"
	 * fills R.id.ver_num, and so on. Both arrays must keep the same length and order.
	 */
	String[] fromColumns = { "texto", "numero", "capitulo", "notas", "date" };
	int[] toViewIds = { R.id.eporchPortion, R.id.ver_num, R.id.ver_chap, R.id.aghostJudgmen, R.id.note_date };
	private VerseCursorAdapter cursorAdapter;
	/**
	 * The adapter's current cursor. getView and onContextItemSelected both overwrite it, and
	 * onDestroy closes whatever it last held.
	 */
	private Cursor cursor;
	private int backgroundColor;
	private RelativeLayout progressContainer;
	private ViewGroup rootView;
	/**
	 * List position read from the "Ver" extra. It stays 0 when the extra is missing, and 0 means
	 * no scrolling.
	 */
	private int scrollPosition;
	private AppCompatActivity activityRef;
	private ListView listView;
	private TextView headerText;
	/**
	 * Holder of the row most recently bound in getView. It is cleared only in onDestroy.
	 */
	private VerseCursorAdapter.VerseHolder viewHolder;
	/**
	 * Font step from preferences. onResume turns it into a scale factor.
	 */
	private int fontSize;
	private final WeakHandler handler = new WeakHandler(this);
	/**
	 * Message runnable posted by onNewIntent. It is kept so that onPause and onDestroy can remove
	 * it before it runs.
	 */
	private Runnable pendingRunnable;
	/**
	 * Color sheet opened by saveVerseAndShowSheet. onHighlightClick, onPause and onDestroy each
	 * dismiss it and set it to null.
	 */
	private BottomSheetDialog bottomSheet;
	/**
	 * Set whenever a note dialog is opened from this screen. onDestroy calls releaseResources on
	 * the dialog only when this is true.
	 */
	private boolean notesChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.jezree_wrath);
		activityRef = this;

		bibleHelper.styleWindow(appContext, getWindow());

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflator = LayoutInflater.from(this);
			@SuppressLint("InflateParams") View customActionBarView = inflator.inflate(R.layout.qhcfs_wrough, null);

			headerText = customActionBarView.findViewById(R.id.pservicSlept);
			actionBar.setCustomView(customActionBarView);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		
		ChewethAnothe.adDelaySeconds = 0;

		if (analytics != null)
			analytics.logScreen(this, "Notes");

		headerText.setText(getResources().getString(R.string.pcarryinOdqhg));

		fontSize = prefs.getInt("fontSize", 0);

		// Loads the install source that decrypt receives for every row. "DEFAULT" is used when
		// the preference was never written.
		ChewethAnothe.installSource = prefs.getString("dzedekUrwqz", "DEFAULT");

		// Starts loader 112 and forces the first load. Every later refresh calls restartLoader
		// with the same id, so the id must stay the same throughout the class.
		LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();
		
		backgroundColor = getResources().getColor(R.color.sijpqRewards);
		rootView = findViewById(android.R.id.content);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			scrollPosition = extras.getInt("Ver");			
		}
		
		listView = findViewById(R.id.bneitheAbiezri);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The overlay is added on top of the content root and stays visible until onLoadFinished
		// hides it. The same progress bar is also registered as the list's empty view.
		progressContainer = new RelativeLayout(this);
		progressContainer.setBackgroundColor(getResources().getColor(R.color.sijpqRewards));
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar.setIndeterminate(true);
		listView.setEmptyView(progressBar);

		// A 100 by 100 pixel box, centered in the overlay, holds the spinner.
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(100, 100);
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressContainer.addView(progressBar, containerParams);
		rootView.addView(progressContainer);

		TextView headerView = new TextView(this);
		headerView.setText(getResources().getString(R.string.pcarryinOdqhg));

		headerView.setTextSize(34);
		headerView.setTextColor(getResources().getColor(R.color.usamariVengea));
		headerView.setPadding(bibleHelper.dpToPx(appContext, 15), bibleHelper.dpToPx(appContext, 15), 0, bibleHelper.dpToPx(appContext, 15));
		headerView.setGravity(Gravity.START);

		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerView.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
			layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
		} else {
			layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		}
				
		headerView.setLayoutParams(layoutParams);

		// The header is added with isSelectable false. It takes adapter position 0, so every
		// cursor row sits one list position lower.
		listView.addHeaderView(headerView, null, false);

		// The adapter starts with no cursor and receives one from onLoadFinished.
		cursorAdapter = new VerseCursorAdapter(this, R.layout.kirjath_furlong, null, fromColumns,
				toViewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				// The shared cursor field is refreshed from the adapter on every bind. The reads
				// of "mark", "bis" and "libro" below rely on the cursor being on this row after
				// super.getView has bound the mapped columns.
				cursor = getCursor();
				View view = super.getView(position, convertView, parent);

				viewHolder = (VerseHolder) view.getTag();
				
				final TextView verseText = viewHolder.verseText;
				final TextView verseNumber = viewHolder.verseNumber;
				final TextView verseChapter = viewHolder.chapterText;
				final TextView verseBookName = viewHolder.bookText;
				final TextView commentaryText = viewHolder.commentText;
				final TextView noteText = viewHolder.noteText;
				
		        final ImageView shareView = viewHolder.leftIcon;
		        final ImageView fbView = viewHolder.rightIcon;

		        // Chapter and verse number are read back from the bound views, not the cursor.
		        // They must be read before the chapter view is reformatted below.
		        final String verseChapterStr = verseChapter.getText().toString();
		        final String verseNumberStr = verseNumber.getText().toString();

		        // The "texto" column holds encoded text. It is decrypted with the install source
		        // loaded in onCreate and then rendered as HTML.
		        final String verseTextStr = bibleHelper.decrypt(verseText.getText().toString(), ChewethAnothe.installSource);
		        
		        String verseMark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
		        String verseBookmark = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
		        
		        // These three values must be plain integers. At this point the chapter view still
		        // holds the raw number, because the "N:" form is applied afterwards.
		        final int verseChapterInt = Integer.parseInt(verseChapterStr);
		        final int verseNumberInt = Integer.parseInt(verseNumberStr);
		        final int verseBookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
		        
        		// session resolves the "libro" id to a book number and a display name. The book
        		// number is used for the commentary and note lookups below.
        		final int bookNumberInt = session.getBookNumberById(verseBookId);
        		final String bookName = session.getBookNameById(verseBookId);
        		
        		verseText.setText(Html.fromHtml(verseTextStr));
        		verseBookName.setText(bookName);
        		
        		// Displays the chapter as, for example, "3:". onContextItemSelected removes the
        		// colon again before parsing.
        		verseChapter.setText(String.format("%s:", verseChapterStr));
  
				// A mark of "0" means unmarked. Any other value is parsed as a mark code and
				// resolved to a background color. In night mode, marked rows also recolor their
				// icons and labels.
				if (!verseMark.equals("0")) {					
					view.setBackgroundColor(bibleHelper.resolveColor(appContext, bibleHelper.getMarkColor(Integer.parseInt(verseMark))));
					if (prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES) {
						fbView.setColorFilter(appContext.getResources().getColor(R.color.rpublishUnoih));		
						shareView.setColorFilter(appContext.getResources().getColor(R.color.marked_text));
						verseChapter.setTextColor(appContext.getResources().getColor(R.color.marked_text));
						verseNumber.setTextColor(appContext.getResources().getColor(R.color.marked_text));
						verseBookName.setTextColor(appContext.getResources().getColor(R.color.marked_text));
					}					
				} else {
					view.setBackgroundColor(backgroundColor);					
					fbView.setColorFilter(appContext.getResources().getColor(R.color.rrocksThroat));		
					shareView.setColorFilter(appContext.getResources().getColor(R.color.usamariVengea));
					verseChapter.setTextColor(appContext.getResources().getColor(R.color.rpublishUnoih));
					verseNumber.setTextColor(appContext.getResources().getColor(R.color.rpublishUnoih));
					verseBookName.setTextColor(appContext.getResources().getColor(R.color.rpublishUnoih));		
				}
				
				// Only a "bis" value of "1" makes the verse italic; any other value gives normal
				// style.
				verseText.setTypeface(null, (
						verseBookmark.equals("1") ? Typeface.ITALIC : Typeface.NORMAL
				));

        		// Commentary shows only when the resource flag is "1" and session returns a text.
        		// Otherwise the view is hidden and emptied, so a recycled row never shows a
        		// previous verse's commentary.
        		if (getResources().getString(R.string.xthougWatchi).equals("1")) {
					String comm = session.getCommentary(bookNumberInt, verseChapterInt, verseNumberInt);
                    if (comm != null) {
						commentaryText.setVisibility(View.VISIBLE);
						commentaryText.setText(Html.fromHtml(comm));
					} else {
						commentaryText.setVisibility(View.GONE);
						commentaryText.setText("");
					}
        		} else {
        			commentaryText.setVisibility(View.GONE);
        			commentaryText.setText("");
        		}

        		// Shows only the part of the note before the first "|", in quotes. A stored note
        		// "Pray daily|more" displays as "Pray daily" wrapped in double quotes.
        		if (getResources().getString(R.string.jdwellWhisp).equals("1")) {
                    String note = session.getNoteText(bookNumberInt, verseChapterInt, verseNumberInt);
                    if (note != null) {
						noteText.setVisibility(View.VISIBLE);
						String[] parts = note.split("\\|");
						String firstVerse = parts[0];
						noteText.setText(String.format("\"%s\"", firstVerse));
					} else {
						noteText.setVisibility(View.GONE);
					}
        		} else {
        			noteText.setVisibility(View.GONE);
        		}

        		// Listeners are replaced on every bind, so each closure captures the verse now
        		// shown in the recycled view.
        		view.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// Opens the chapter at this verse and passes the book's chapter count from
        				// session.
        				bibleHelper.openChapter(appContext, bookName, verseChapterInt, verseBookId, verseNumberInt,
        						session.getChapterCount(verseBookId), 0);

        			}
        		});
        		
        		shareView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The share icon opens the same context menu that a long press opens.
						openContextMenu(view);
					}
				});
        		
        		fbView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
								
						String shareMessage = bibleHelper.buildShareText(appContext, "FB", bookName, verseChapterStr, verseNumberStr, verseTextStr);
        				
        				if (analytics != null)
							analytics.logEvent(appContext, "Verse", "Menu", "Facebook");
        				
        				// The quote is the "FB" share text. The content URL is the app's store
        				// listing, built from the package name with referrer parameters.
        				ShareLinkContent content = new ShareLinkContent.Builder()
        					.setQuote(shareMessage)
        				    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
        						+ getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
        							+ getPackageName()))
        					.build();        				       				
					
						new ShareDialog(NotesActivity.this).show(content);
					}
				});  
        		
        		return view;
			}
		};

		listView.setAdapter(cursorAdapter);
		// A long press on a row builds its menu in onCreateContextMenu.
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView adapterView, View view, int position,long longID) {
				// Under single choice mode, this keeps the tapped row shown as selected.
				view.setSelected(true);				
			} 

		});

		if (scrollPosition != 0) {
			// Posted so the selection is applied after the list has laid out. The position counts
			// the header as 0.
			listView.post(new Runnable() {
				public void run() {
					listView.setSelection(scrollPosition);
				}
			});
		}
	}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.whither_follo, menu);

		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
		
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copy = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);
        
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		LinearLayout listItem = (LinearLayout)info.targetView;

    	final VerseCursorAdapter.VerseHolder verseHolder = (VerseCursorAdapter.VerseHolder) listItem.getTag();
        final TextView com = verseHolder.commentText;
        final TextView noteView = verseHolder.noteText;

		// The adapter's row id for this item serves as the verse id for bookmarks, marks and
		// notes.
		String id = String.valueOf(info.id);
        String comText = String.valueOf(com.getText());
        String noteText = String.valueOf(noteView.getText());
        
        listen.setVisible(false);
        
        if (getResources().getString(R.string.xthougWatchi).equals("0"))
			copy.setVisible(false);
        
        if (comText.equals("") || comText.contentEquals(appContext.getResources().getText(R.string.kcannotBrother)))
        	copy.setVisible(false);    		
        
        if (getResources().getString(R.string.jdwellWhisp).equals("0"))
        	note.setVisible(false);
        else {
        
        	// A row that shows a note gets a retitled note item plus an extra item with id 7777 at
        	// order 9. onContextItemSelected copies the note text for that id.
        	if (!noteText.equals("")) {
        		note.setTitle(getResources().getText(R.string.ibeyonFatherl));
        		menu.add(Menu.NONE, 7777, 9, appContext.getResources().getText(R.string.tpardonStep));
        	}
        }
        
		// The WhatsApp item appears only when bibleHelper reports the app as available.
		whats.setVisible(bibleHelper.isWhatsAppAvailable(appContext));

		// The bookmark item's title switches when the verse is already bookmarked.
		if (session.isVerseBookmarked(id))
			fav.setTitle(getResources().getText(R.string.cfarxZpnv));

		// A row that still has the default background is not marked yet
		if (((ColorDrawable) listItem.getBackground()).getColor() == backgroundColor)
			mark.setTitle(getResources().getText(R.string.vreignLoftin));
		else
			mark.setTitle(getResources().getText(R.string.sdisciplSakes));		
	}
 	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;

		// The list header takes the first position
		cursor = cursorAdapter.getCursor();
		// For example, a long press on list position 3 moves the cursor to row 2.
		cursor.moveToPosition(position - 1);

		if (cursor.getCount() == 0 || cursor == null)
			return super.onContextItemSelected(item);
    	    	
    	LinearLayout listItem = (LinearLayout)info.targetView;

    	final VerseCursorAdapter.VerseHolder viewHolder = (VerseCursorAdapter.VerseHolder) listItem.getTag();
    
        final TextView verse = viewHolder.verseNumber;
        final TextView text = viewHolder.verseText;
        final TextView comText = viewHolder.commentText;
        final TextView note = viewHolder.noteText;
        final TextView chap = viewHolder.chapterText;
        final TextView bookName = viewHolder.bookText;
        
		final String id = String.valueOf(info.id);
        final String verseNumber = String.valueOf(verse.getText());
        // The chapter view shows, for example, "12:", so the colon is removed to get "12" for
        // parsing.
        final String chapterNumber = String.valueOf(chap.getText()).replace(":", "");
        final String verseText = String.valueOf(text.getText());
        final String bookNameStr = String.valueOf(bookName.getText());
        final String comm = String.valueOf(comText.getText());
        
        final String noteText = String.valueOf(note.getText());

        final String shareMessageFb = bibleHelper.buildShareText(appContext, "FB",
				bookNameStr, chapterNumber, verseNumber, verseText);
		final String shareMessageOther = bibleHelper.buildShareText(appContext, "Other",
				bookNameStr, chapterNumber, verseNumber, verseText);
		final String shareMessageWa = bibleHelper.buildShareText(appContext, "WA",
				bookNameStr, chapterNumber, verseNumber, verseText);

		int menuId = item.getItemId();

		if (menuId == R.id.fav) {

			// The result of toggleBookmark picks which of the two messages to show.
			if (session.toggleBookmark(id))
        		bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.wknowetSauls)), "SHORT", 1);
			else
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.isittetMerari)), "SHORT", 1);

			
			// Reloading re-binds every row, so the italic bookmark styling updates.
			LoaderManager.getInstance(activityRef).restartLoader(112, null, this);

			return true;

		} else if (menuId == R.id.share) {

			Intent sharingIntent = new Intent();	
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.uketuraDisso));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessageOther);
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.ocenturiGjuax)));	
			
			return true;

		} else if (menuId == R.id.whats) {
						
			// Availability is checked again here. If no activity accepts the intent, the exception
			// is caught and the item still counts as handled.
			if (bibleHelper.isWhatsAppAvailable(appContext)) {
        		try {
					if (analytics != null)
						analytics.logEvent(appContext, "Chapter", "Menu", "Whatsapp");

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setPackage("com.whatsapp");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessageWa);
					sendIntent.setType("text/plain");
					startActivity(sendIntent);					
				} catch (ActivityNotFoundException e) {		
					return true;
				}        								
			}

			return true;

		} else if (menuId == R.id.face) {
						
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Facebook");

	        ShareLinkContent content = new ShareLinkContent.Builder()
	        	.setQuote(shareMessageFb)
	    	    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
        			+ getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
        				+ getPackageName()))
	    	    .build();        				       				
			new ShareDialog(this).show(content);

			return true;

		} else if (menuId == R.id.note) {
			
        	// Opens the note dialog for this verse id and sets notesChanged, so onDestroy releases
        	// the dialog.
        	VerseNoteDialog.INSTANCE.showVerseNoteDialog(appContext, Integer.parseInt(id), 2);        	
        	notesChanged = true;
        	
        	return true;
						
		} else if (menuId == R.id.copy) {

			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), shareMessageOther));
        		bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
			}

			return true;

		} else if (menuId == R.id.copycom) {
			
			if (!comm.equals("")) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), comm));
	        		bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
				}
			}

			return true;
												
		} else if (menuId == 7777) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), noteText));
        		bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
			}

			return true;

		} else if (menuId == R.id.mark) {

			// The row's current background color is the start color for the animation and is also
			// stored for the sheet. This cast assumes getView always sets a plain color
			// background.
			int verseOriginalColor = ((ColorDrawable) listItem.getBackground()).getColor();
						
			int iMark = cursor.getColumnIndexOrThrow("mark");
			String verseMark = cursor.getString(iMark);
			
    		int ibook = cursor.getColumnIndexOrThrow("libro");		
    		final int book = Integer.parseInt(cursor.getString(ibook));
		
			// An unmarked verse is sent to the color sheet and is not changed yet. A marked verse
			// is cleared with code 0 and animated from its current color back to the default
			// background.
			if (verseMark.equals("0")) {

				saveVerseAndShowSheet(id, position, verseOriginalColor, verseNumber, verseText,  bookNameStr, Integer.parseInt(chapterNumber), book);
								
			} else {
				
				session.toggleMark(id, 0);
				
				bibleHelper.animateHighlight(appContext, listItem, verseOriginalColor, backgroundColor, 300, 0);
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.bbloodguStrove)), "SHORT", 3);			
			}

			// Reloads on both paths. On the sheet path, onHighlightClick reloads again once a
			// color is chosen.
			LoaderManager.getInstance(activityRef).restartLoader(112, null, this);

			return true;
		} else if (menuId == R.id.share_as_img) {

			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Share with img");

			int book = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

			Intent intent = new Intent(appContext, BeeroTreasu.class);
			intent.putExtra("ChapQuant", session.getChapterCount(book));
			intent.putExtra("v_text", verseText);
			intent.putExtra("b_name", bookNameStr);
			intent.putExtra("v_number", Integer.parseInt(verseNumber));
			intent.putExtra("c_number", Integer.parseInt(chapterNumber));
			intent.putExtra("b_id", book);
			intent.putExtra("imgBg", bibleHelper.getRandomBackground(appContext));
			intent.putExtra("ref", "Verses");
			intent.putExtra("from", "verse");
			// Using the current time as the action makes each launched intent distinct.
			intent.setAction(Long.toString(System.currentTimeMillis()));

			startActivity(intent);

			return true;
		}
				
		return super.onContextItemSelected(item);
	}

	/**
	 * Saves the verse's id, list position, prior background, chapter, book id, verse number, text
	 * and book name under "ver_*" keys, then shows the color sheet. The work runs on the UI
	 * thread. apply updates the in-memory preferences at once, so onHighlightClick can read the
	 * keys back immediately.
	 */
	public void saveVerseAndShowSheet(
			final String id,
			final int position,
			final int verseOriginalColor,
			final String verseNumber,
			final String verseText,
			final String bookName,
			final int chapter,
			final int book) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ver_id_color", id);
				editor.putInt("ver_position_color", position);
				editor.putInt("ver_prior_color", verseOriginalColor);

				editor.putInt("ver_capitulo", chapter);
				editor.putInt("ver_id_libro", book);

				editor.putString("ver_number", verseNumber);
				editor.putString("ver_text", verseText);
				editor.putString("ver_nombre_libro", bookName);

				editor.apply();

				int layout;

				// Lollipop and later use a different sheet layout from older versions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					layout = R.layout.punishm_before;
				else
					layout = R.layout.calle_ikdcw;

				@SuppressLint("InflateParams") View view = getLayoutInflater().inflate(layout, null);
				bottomSheet = new BottomSheetDialog(NotesActivity.this);
				bottomSheet.setContentView(view);

				// The sheet is shown only while the activity is not finishing.
				if (activityRef != null && !activityRef.isFinishing()) {
					bottomSheet.show();
				}
			}
		});
	}

	/**
	 * Handles a tap in the color sheet. It closes the sheet and reads back the verse data that
	 * saveVerseAndShowSheet stored. The ten color ids set a color type. Other ids run bookmark,
	 * note, copy, share or image-share actions. The list is reloaded at the end in every case.
	 */
	public void onHighlightClick(View view) {
		int menuId = view.getId();
		String type = null;

		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}

		// If saveVerseAndShowSheet never ran, these defaults apply: verse id "1", empty text and
		// book, position 0, and a prior color equal to the default background.
		String verseId = prefs.getString("ver_id_color", "1");

		String vNumber = prefs.getString("ver_number", "1");
		String vText = prefs.getString("ver_text", "");
		String vBook = prefs.getString("ver_nombre_libro", "");
		int viewPosition = prefs.getInt("ver_position_color", 0);
		int priorColor = prefs.getInt("ver_prior_color", backgroundColor);
		int cNumber = prefs.getInt("ver_capitulo", 0);
		int bId = prefs.getInt("ver_id_libro", 0);

		// Finds the row view at the stored list position. That row is the one the highlight
		// animates.
		View currentView = bibleHelper.findRowView(viewPosition, listView);
		String verseShareMessage = bibleHelper.buildShareText(appContext, "Other", vBook, String.valueOf(cNumber), vNumber, vText);

		// Gray
		if (menuId == R.id.gray) {
			type = "SoftGray";
		}		
		// Blue
		else if (menuId == R.id.blue) {
			type = "SoftBlue";
		}		
		// Pink
		else if (menuId == R.id.pink) {
			type = "SoftPink";
		}		
		// Skyblue
		else if (menuId == R.id.skyblue) {
			type = "SoftSkyblue";
		}				
		// Marine Blue
		else if (menuId == R.id.marineblue) {
			type = "SoftMarineblue";
		}		
		// YELLOW
		else if (menuId == R.id.yellow) {
			type = "SoftYellow";
		}		
		// ORANGE
		else if (menuId == R.id.orange) {
			type = "SoftOrange";
		}		
		// VIOLET
		else if (menuId == R.id.violet) {
			type = "SoftViolet";
		}		
		// GREEN
		else if (menuId == R.id.green) {
			type = "SoftGreen";
		}		
		// BROWN
		else if (menuId == R.id.brown) {
			type = "SoftBrown";
		}
		
		// Favorite
		else if (menuId == R.id.wkeepingMoabi) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Bottom menu", "Favorites");
			
			if (session.toggleBookmark(verseId))
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.wknowetSauls)), "SHORT", 1);			
			else
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.isittetMerari)), "SHORT", 1);
			
		// Notes
		} else if (menuId == R.id.banguisYours) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Bottom menu", "Notes");
			
			VerseNoteDialog.INSTANCE.showVerseNoteDialog(appContext, Integer.parseInt(verseId), 2);
			notesChanged = true;
		
		// Copy	
		} else if (menuId == R.id.abondageDibon) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Copy");

			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), vText));
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
			}

		// Share
		} else if (menuId == R.id.gfaultListen) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Share");
					
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.uketuraDisso));
			sendIntent.putExtra(Intent.EXTRA_TEXT, verseShareMessage);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.ocenturiGjuax)));	
			
		// Share with image
		} else if (menuId == R.id.raffirmCornel) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Share as img");

			Intent intent = new Intent(appContext, BeeroTreasu.class);
			intent.putExtra("ChapQuant", session.getChapterCount(bId));
			intent.putExtra("v_text", vText);
			intent.putExtra("b_name", vBook);
			intent.putExtra("v_number", Integer.parseInt(vNumber));
			intent.putExtra("c_number", cNumber);
			intent.putExtra("b_id", bId);
			intent.putExtra("imgBg", bibleHelper.getRandomBackground(appContext));
			intent.putExtra("ref", "Verses");
			intent.putExtra("from", "verse");
			intent.setAction(Long.toString(System.currentTimeMillis()));

			startActivity(intent);
        }

		// A color button toggles the verse mark and animates the row between the two colors
		if (type != null) {
			// The chosen type is converted to a mark code for session. On a true result the row
			// animates from the stored prior color to the chosen color and a message is shown. On
			// false it animates back to the prior color with no message.
			if (session.toggleMark(verseId, bibleHelper.getMarkCode(type))) {
				bibleHelper.animateHighlight(appContext, currentView, priorColor, bibleHelper.resolveColor(appContext, type), 300, 0);
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.vgeriziKfxzt)), "SHORT", 3);
			} else {
				bibleHelper.animateHighlight(appContext, currentView, bibleHelper.resolveColor(appContext, type), priorColor, 300, 0);
			}
		}
			
		// Leaves the tapped sheet button in the selected state.
		view.setSelected(true);
		
		LoaderManager.getInstance(activityRef).restartLoader(112, null, this);
		
	}
	
	private static class WeakHandler extends Handler {

		public WeakHandler(NotesActivity activity) {
			new WeakReference<>(activity);
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (handler != null && pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
		}

		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Builds the scale from text. fontSize 0 gives "1.0f", which is 1.0, and fontSize 2 gives
		// "1.2f", which is 1.2. Because this is text, fontSize 1 and fontSize 10 both give 1.1.
		String x = "1." + fontSize + "f";
		Configuration config = getResources().getConfiguration();
		bibleHelper.applyFontScale(this, config, Float.parseFloat(x));
		
		// Clears the "ExtraData" preference on every resume.
		prefs.edit().putString("ExtraData", "").apply();
	}
	
	@Override
	public void onStop() {
		super.onStop();

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			
			int from = extras.getInt("From");
						
			if (from != 0) {
				
				LoaderManager.getInstance(activityRef).restartLoader(112, null, this);
				
				final int messageId;
				
				if (from == 1)
					messageId = R.string.ytrustFlying;
				else
					messageId = R.string.sturnetCreated;
				
				pendingRunnable = new Runnable() {
					@Override
					public void run() {
						bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(messageId)), "LONG", 0);	
					}
				};
								
				// The runnable is kept in pendingRunnable, so onPause or onDestroy can remove it
				// before the delay ends.
				handler.postDelayed(pendingRunnable, 300);
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuCompat.setGroupDividerEnabled(menu, true);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.therefo_natio, menu);
		
		MenuItem notes = menu.findItem(R.id.menu_notes);
		MenuItem store = menu.findItem(R.id.menu_store);
		MenuItem video = menu.findItem(R.id.menu_video);
		
        if (!bibleHelper.isFeatureEnabled(appContext, "str"))
			store.setVisible(false);
        
        if (!bibleHelper.isFeatureEnabled(appContext, "vid"))
			video.setVisible(false);
		
		notes.setVisible(false);

		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;
		int menuId = item.getItemId();
		
		if (menuId == R.id.menu_high) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Marked");
			
			intent = new Intent(this, HighlightsActivity.class);
			
        } else if (menuId == R.id.menu_fav) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Favorites");
			
			intent = new Intent(this, FavoritesActivity.class);
			
		} else if (menuId == R.id.menu_feedback) {

			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Feedback");

			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.tfixedLeaveth)});
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cpassedThous) + ": " + getPackageName());
			intent.setType("message/rfc822");
			// Wrapped in a chooser. The message/rfc822 type asks for mail-capable apps.
			intent = Intent.createChooser(intent, getResources().getString(R.string.gjoashBwjep));

        } else if (menuId == R.id.menu_store) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Store");
			
			bibleHelper.openFeature(appContext, "str");

			return true;	
			
        } else if (menuId == R.id.menu_video) {

			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Video");

			bibleHelper.openFeature(appContext, "vid");

			return true;	
			
		} else if (menuId == R.id.menu_settings) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Settings");
			
			intent = new Intent(this, SettingsActivity.class);
			
				
        } else if (menuId == R.id.menu_ads) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Remove ads");
			
			if (appContext.getResources().getString(R.string.xdivinMarry).equals("") || appContext.getResources().getString(R.string.qtrhaSeeds).equals(""))
				return true;
			
			intent = new Intent(this, SubscriptionActivity.class);
			
		} else  if (menuId == R.id.menu_home) {
			
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Home");
			
			intent = new Intent(this, MannerAfrai.class);
			
		} else if (menuId == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);

        } else
            return super.onOptionsItemSelected(item);
				
		if (intent != null)
			startActivity(intent);
		
		return true;
    }
	
    @Override
	public void onDestroy() {

		super.onDestroy();

		if (handler != null && pendingRunnable != null) {
			handler.removeCallbacks(pendingRunnable);
		}

		if (cursorAdapter != null) {
			cursorAdapter.swapCursor(null);
		}

		if (cursor != null) {
			cursor.close();
		}

		if (listView != null) {
			listView.setAdapter(null);
		}

		if (viewHolder != null) {
			viewHolder = null;
		}

		if (notesChanged) {
			VerseNoteDialog.INSTANCE.releaseResources();
		}

		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the notes URI from CommanWatched with no projection, selection or sort order, so
		// all columns arrive in provider order.
		Uri notesUri = CommanWatched.getInstance().notsUri;
        return new CursorLoader(appContext, notesUri, null, null, null, null);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

		progressContainer.setVisibility(View.INVISIBLE);

		if (cursor != null) {
			if (!cursor.isClosed()) {

				cursorAdapter.swapCursor(cursor);
				if (cursor.getCount() == 0) {
					bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.jexcelleSpirits)), "LONG", 0);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		if (cursorAdapter != null) {
			Cursor c = cursorAdapter.swapCursor(null);
			if (c != null) {
				c.close();
			}
		}
	}
	
}
