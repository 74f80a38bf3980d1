/*
 * Shows the user's bookmarked verses in a list filled by a CursorLoader (loader id 112) over the
 * favorites URI, and lets the user act on each verse through a context menu, row icons or a bottom
 * sheet. onCreate builds the action bar, a spinner overlay and a VerseCursorAdapter subclass whose
 * getView decodes verse text, paints highlight colors and attaches click handlers; onLoadFinished
 * swaps the loaded cursor in and hides the overlay. The mark menu item calls showMarkSheet, which
 * stores the verse's details under "ver_*" preference keys before showing the sheet, and
 * onHighlightClick reads those keys back, so the keys must be written before it runs. Bookmark and
 * mark changes restart loader 112 so the list shows the new state.
 */
package study.kjv.bible.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import app.adapters.VerseCursorAdapter;
import dialogs.VerseNoteDialog;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.mirtheating.CommanWatched;

public class FavoritesActivity extends BibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Created in onCreate with no cursor; its cursor is swapped in by onLoadFinished and swapped
	 * out in onLoaderReset and onDestroy.
	 */
	private VerseCursorAdapter adapter;
	/**
	 * Last cursor taken from the adapter by getView or onContextItemSelected, so it is the
	 * adapter's own cursor; onDestroy closes it.
	 */
	private Cursor c;
	private ListView listView;
	private ViewGroup rootView;
	private RelativeLayout loaderLayout;
	private AppCompatActivity activityRef;
	/**
	 * Non-null only while a mark sheet exists; onPause, onDestroy and onHighlightClick each
	 * dismiss it and set it back to null.
	 */
	private BottomSheetDialog bottomSheet;
	/**
	 * Background for unmarked rows, loaded in onCreate. getView paints unmarked rows with it, and
	 * onCreateContextMenu compares a row's background to it to tell whether that row is marked.
	 */
	private int hColor;
	private TextView titleView;
	/**
	 * Holder of the row most recently built by getView; onDestroy drops the reference.
	 */
	private VerseCursorAdapter.VerseHolder holder;
	/**
	 * List position from the "Ver" intent extra; zero means onCreate does not scroll.
	 */
	private int scrollPosition;
	/**
	 * Set whenever a note dialog is opened, so that onDestroy releases VerseNoteDialog resources
	 * only when they were used.
	 */
	private boolean notesChanged;
	/**
	 * Read from the "fontSize" preference in onCreate; onResume turns it into a scale by text,
	 * e.g. 2 gives "1.2f", which parses to 1.2.
	 */
	private int fontSize;

	 /**
	  * Matched to toIds by index, so the adapter binds "texto" to R.id.eporchPortion, "numero" to
	  * R.id.ver_num and "capitulo" to R.id.ver_chap; reordering one array without the other swaps
	  * the bound fields.
	  */
	 String[] fromCols = { "texto", "numero", "capitulo"};
	 int[] toIds = { R.id.eporchPortion, R.id.ver_num, R.id.ver_chap };


	public void onHighlightClick(View view) {
		// The sheet is closed before any action, so every button, including share and copy, ends
		// the sheet session.
		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}
		// Every verse detail comes from the keys written by showMarkSheet; if they were never
		// written, the defaults apply, e.g. verse id "1" and position 0.
		String verseId = prefs.getString("ver_id_color", "1");
		String verseNumber = prefs.getString("ver_number", "1");
		String verseText = prefs.getString("ver_text", "");
		String bookName = prefs.getString("ver_nombre_libro", "");
		int position = prefs.getInt("ver_position_color", 0);
		int oldColor = prefs.getInt("ver_prior_color", hColor);
		int chapter = prefs.getInt("ver_capitulo", 0);
		int bookId = prefs.getInt("ver_id_libro", 0);
		// The row is looked up by the list position stored earlier, so the highlight animation
		// runs on the row that was on screen when the sheet opened.
		View v = bibleHelper.findRowView(position, listView);
		String message = bibleHelper.buildShareText(appContext, "Other", bookName, String.valueOf(chapter),verseNumber,verseText);
		// The clicked id picks the action: color buttons only set colorName, which is handled
		// after the chain; the bookmark, note and copy buttons act at once; the two share buttons
		// build an intent.
		int viewId = view.getId();
		// Highlight color picked from the bottom sheet, if any
		String colorName = null;
		if (viewId == R.id.gray) {
			colorName = "SoftGray";
		} else if (viewId == R.id.blue) {
			colorName = "SoftBlue";
		} else if (viewId == R.id.pink) {
			colorName = "SoftPink";
		} else if (viewId == R.id.skyblue) {
			colorName = "SoftSkyblue";
		} else if (viewId == R.id.marineblue) {
			colorName = "SoftMarineblue";
		} else if (viewId == R.id.yellow) {
			colorName = "SoftYellow";
		} else if (viewId == R.id.orange) {
			colorName = "SoftOrange";
		} else if (viewId == R.id.violet) {
			colorName = "SoftViolet";
		} else if (viewId == R.id.green) {
			colorName = "SoftGreen";
		} else if (viewId == R.id.brown) {
			colorName = "SoftBrown";
		} else if (viewId == R.id.wkeepingMoabi) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Bottom menu", "Favorites");
			// The boolean returned by toggleBookmark picks which of two messages is shown.
			if(session.toggleBookmark(verseId)) {
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.wknowetSauls)), "SHORT", 1);
			} else {
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.isittetMerari)), "SHORT", 1);
			}
		} else if (viewId == R.id.banguisYours) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Bottom menu", "Notes");
			// The stored verse id string is parsed to int here, so a non-numeric value would throw
			// NumberFormatException.
			VerseNoteDialog.INSTANCE.showVerseNoteDialog(appContext, Integer.parseInt(verseId), 1);
			notesChanged = true;
		} else if (viewId == R.id.abondageDibon) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Copy");
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseText);
				clipboard.setPrimaryClip(clip);
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);

			}
		} else {
			Intent intent;
			if (viewId == R.id.gfaultListen) {
				if (analytics != null)
					analytics.logEvent(appContext, "Chapter", "Menu", "Share");
				intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.uketuraDisso));
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.setType("text/plain");
				final String title = getResources().getString(R.string.ocenturiGjuax);
				// Wrapping the send intent in a chooser makes the system list every app that
				// accepts plain text, under the title string.
				intent = Intent.createChooser(intent, title);
			} else if (viewId == R.id.raffirmCornel) {
				if (analytics != null)
					analytics.logEvent(appContext, "Chapter", "Menu", "Share as img");
				intent = new Intent(appContext, BeeroTreasu.class);
				// The image screen gets the book's chapter count and the verse fields as extras,
				// plus a background picked at random by bibleHelper.
				intent.putExtra("ChapQuant", session.getChapterCount(bookId));
				intent.putExtra("v_text", verseText);
				intent.putExtra("b_name", bookName);
				intent.putExtra("v_number", Integer.parseInt(verseNumber));
				intent.putExtra("c_number", chapter);
				intent.putExtra("b_id", bookId);
				intent.putExtra("imgBg", bibleHelper.getRandomBackground(appContext));
				intent.putExtra("ref", "Verses");
				intent.putExtra("from", "verse");
				// The current time as the action gives each launch a different action string.
				intent.setAction(Long.toString(System.currentTimeMillis()));
			} else {
				// An id that matches no branch leaves intent null, so nothing is started.
				intent = null;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
		if (colorName != null) {
			// toggleMark reports which way the mark moved: on true the row animates from its old
			// color to the picked one over 300 ms and a message shows; on false it animates from
			// the picked color back to the old one.
			if (session.toggleMark(verseId, bibleHelper.getMarkCode(colorName))) {
				bibleHelper.animateHighlight(appContext, v, oldColor, bibleHelper.resolveColor(appContext, colorName), 300, 0);
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.vgeriziKfxzt)), "SHORT", 3);
			} else {
				bibleHelper.animateHighlight(appContext, v, bibleHelper.resolveColor(appContext, colorName), oldColor, 300, 0);
			}
		}
		view.setSelected(true);
		// The loader restarts after every button, so the list is re-queried even when only a share
		// or copy was done.
		final LoaderManager loaderManager = LoaderManager.getInstance(activityRef);
		loaderManager.restartLoader(112, null, this);
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		// The adapter lets go of the cursor and the returned one is closed here, because the
		// loader's data is no longer valid after a reset.
		if(adapter != null) {
			Cursor oldCursor = adapter.swapCursor(null);
			if(oldCursor != null) {
				oldCursor.close();
			}
		}
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor c) {
		// Hides the spinner overlay added in onCreate once the first result arrives, whether or
		// not it holds rows.
		loaderLayout.setVisibility(View.INVISIBLE);
		// A null or closed cursor leaves the adapter's current data in place; an empty one is
		// shown and triggers a long message.
		if(c != null && !c.isClosed()) {
			adapter.swapCursor(c);
			if(c.getCount() == 0) {
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.xrescueBound)), "LONG", 0);
			}
		}
	}

	/**
	 * The chosen verse is saved to preferences before the sheet is shown, because
	 * onHighlightClick reads every detail back from those keys.
	 */
	public void showMarkSheet(String verseId, int pos, int oldColor, String vnum, String vtext, String libro, int cap, int libid) {
		// Preferences and the dialog are touched on the UI thread, so the method can be called
		// from any thread.
		runOnUiThread(() -> {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ver_id_color", verseId);
			editor.putInt("ver_position_color", pos);
			editor.putInt("ver_prior_color", oldColor);
			editor.putInt("ver_capitulo", cap);
			editor.putInt("ver_id_libro", libid);
			editor.putString("ver_number", vnum);
			editor.putString("ver_text", vtext);
			editor.putString("ver_nombre_libro", libro);
			// apply updates the in-memory preferences at once and writes to disk later, so
			// onHighlightClick can read the values as soon as a button is pressed.
			editor.apply();
			// The sheet layout depends on the API level: one layout for Lollipop (API 21) and
			// newer, another for older devices.
			int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.punishm_before : R.layout.calle_ikdcw;
			View sheetView = getLayoutInflater().inflate(layout, null);
			bottomSheet = new BottomSheetDialog(this);
			bottomSheet.setContentView(sheetView);
			// The sheet is shown only while the activity is not finishing, since a dialog cannot
			// be shown over an activity that is closing.
			if (activityRef != null && !(activityRef.isFinishing())) {
				bottomSheet.show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The header added in onCreate sits at list position 0, so cursor rows are shifted by one:
		// the first verse is at list position 1 and cursor row 0.
		int pos = info.position;
		c = adapter.getCursor();
		c.moveToPosition(pos-1);
		if (c.getCount() == 0 || c == null) return super.onContextItemSelected(item);
		LinearLayout row = (LinearLayout) info.targetView;
			// Verse number, chapter, text and book name are read from the row's displayed views,
			// not from the cursor, so they carry the values getView set.
			VerseCursorAdapter.VerseHolder holder = (VerseCursorAdapter.VerseHolder) row.getTag();
            TextView textNum = holder.verseNumber;
        	TextView textNote = holder.noteText;
        	TextView textCom = holder.commentText;
        	TextView textVer = holder.verseText;
        	TextView textChap = holder.chapterText;
        	TextView textNombre = holder.bookText;
        	// info.id is the adapter's row id for the pressed row, used as the verse id for
        	// bookmarks, marks and notes.
        	String verseId = String.valueOf(info.id);
        	final String textNu = String.valueOf(textNum.getText());
        	// getView shows the chapter with a trailing colon, e.g. "3:", so the colon is stripped
        	// to get "3" before the value is parsed or shared.
        	final String textChapter = String.valueOf(textChap.getText()).replace(":","");
        	final String textVe = String.valueOf(textVer.getText());
			final String textNombreLibro = String.valueOf(textNombre.getText());
        	final String textComment = String.valueOf(textCom.getText());
        	final String noteText = String.valueOf(textNote.getText());
			// Three share texts are built from the same fields, each shaped for its target by the
			// "FB", "WA" or "Other" code given to buildShareText.
			final String facebookText = bibleHelper.buildShareText(appContext,"FB", textNombreLibro, textChapter, textNu, textVe);
			final String shareText = bibleHelper.buildShareText(appContext, "Other", textNombreLibro, textChapter, textNu, textVe);
			final String whatsAppText = bibleHelper.buildShareText(appContext, "WA", textNombreLibro, textChapter,textNu,textVe);
			int itemId=item.getItemId();
			if (itemId == R.id.fav) {
				if(session.toggleBookmark(verseId)) {
		        	bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.wknowetSauls)), "SHORT", 1);
				} else {
		        	bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.isittetMerari)), "SHORT", 1);
    			}
				LoaderManager loaderManager = LoaderManager.getInstance(activityRef);
        	    // Restarting the loader refreshes the list after the bookmark flip.
        	    loaderManager.restartLoader(112, null, this);
    			return true;
			} else if (itemId == R.id.share) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.uketuraDisso));
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				sendIntent.setType("text/plain");
				final String title = getResources().getString(R.string.ocenturiGjuax);
				startActivity(Intent.createChooser(sendIntent, title));
 			   return true;
            } else if (itemId == R.id.whats) {
					// The send intent is limited to one package by setPackage; if that app is
					// missing or cannot take the intent, the exception is swallowed and the item
					// still counts as handled.
					if (bibleHelper.isWhatsAppAvailable(appContext)) {
						try {
							if (analytics != null)
								analytics.logEvent(appContext, "Chapter", "Menu", "Whatsapp");
							Intent waIntent = new Intent();
							waIntent.setAction(Intent.ACTION_SEND);
							waIntent.setPackage("com.whatsapp");
							waIntent.putExtra(Intent.EXTRA_TEXT, whatsAppText);
							waIntent.setType("text/plain");
							startActivity(waIntent);
						} catch (ActivityNotFoundException ignored) {
						}
					}
					return true;
            } else if(itemId==R.id.face){
				if (analytics != null)
					analytics.logEvent(appContext, "Chapter", "Menu", "Facebook");
            	// The share dialog gets the verse text as a quote and a store link built from this
            	// app's package name.
            	ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
            		.setQuote(facebookText)
    				.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName() +"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + this.getPackageName()))
         			.build();
            	new ShareDialog(this).show(shareLinkContent);
			   return true;
            } else if (itemId == R.id.note) {
			VerseNoteDialog.INSTANCE.showVerseNoteDialog(appContext, Integer.parseInt(verseId), 1);
			   notesChanged = true;
			   return true;
        	} else if (itemId == R.id.copy) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					if (clipboard != null) {
						ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareText);
						clipboard.setPrimaryClip(clip);
						bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);

					}
			   return true;
        	} else if (itemId == R.id.copycom) {
			// An empty comment copies nothing and shows no message, but the item is still
			// consumed.
			if (!textComment.equals("")) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), textComment);
					clipboard.setPrimaryClip(clip);
					bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
				}
			}
			   return true;
		} else if (itemId == 7777) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), noteText);
				clipboard.setPrimaryClip(clip);
				bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.kcannotBrother)), "SHORT", 0);
				}
			return true;
			} else if (itemId == R.id.mark) {
				// getView sets row backgrounds with setBackgroundColor, which produces a
				// ColorDrawable, so the cast gives the row's current color.
				int bgColor = ((ColorDrawable)row.getBackground()).getColor();
				String color = c.getString(c.getColumnIndexOrThrow("mark"));
				int libid =Integer.parseInt(c.getString(c.getColumnIndexOrThrow("libro")));
				// A mark value of "0" means unmarked, so the sheet opens to choose a color; any
				// other value is cleared with code 0 and the row fades back to the unmarked color
				// hColor.
				if (color.equals("0")) {
					showMarkSheet(verseId, pos, bgColor, textNu, textVe,textNombreLibro,Integer.parseInt(textChapter), libid);
				} else {
					session.toggleMark(verseId, 0);
					bibleHelper.animateHighlight(appContext, row, bgColor, hColor, 300, 0);
					bibleHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.bbloodguStrove)), "SHORT", 3);
				}
				LoaderManager loaderManager = LoaderManager.getInstance(activityRef);
				loaderManager.restartLoader(112, null, this);
				return true;
			} else if (itemId == R.id.share_as_img) {
				if (analytics != null)
					analytics.logEvent(appContext, "Chapter", "Menu", "Share with img");
				// The book id is taken from the cursor's "libro" column, positioned earlier by
				// moveToPosition, because the row views do not show it.
				int libid = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("libro")));
				Intent intent = new Intent(appContext, BeeroTreasu.class);
				intent.putExtra("ChapQuant", session.getChapterCount(libid));
				intent.putExtra("v_text", textVe);
				intent.putExtra("b_name", textNombreLibro);
				intent.putExtra("v_number", Integer.parseInt(textNu));
				intent.putExtra("c_number", Integer.parseInt(textChapter));
				intent.putExtra("b_id", libid);
				intent.putExtra("imgBg", bibleHelper.getRandomBackground(appContext));
				intent.putExtra("ref", "Verses");
				intent.putExtra("from", "verse");
				intent.setAction(Long.toString(System.currentTimeMillis()));
				startActivity(intent);
				return true;
			}
        return super.onContextItemSelected(item);
             	   
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proph_statut);
		ChewethAnothe.adDelaySeconds = 0;
		activityRef = this;
		bibleHelper.styleWindow(appContext, getWindow());
		/* Action Bar*/
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			// The title is shown in a custom action bar view instead of the default title, which
			// is turned off above.
			View view = LayoutInflater.from(this).inflate(R.layout.qhcfs_wrough, null);
			titleView = view.findViewById(R.id.pservicSlept);
			actionBar.setCustomView(view);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		if(analytics != null)
			analytics.logScreen(this,"Favorites");
		titleView.setText(getResources().getString(R.string.sdrinkOwners));
		fontSize = prefs.getInt("fontSize", 0);
		// Must be set before any row is bound, because getView passes it to bibleHelper.decrypt
		// for every verse text.
		ChewethAnothe.installSource = prefs.getString("dzedekUrwqz", "DEFAULT");
		/* Init loader*/
		final LoaderManager loaderManager = LoaderManager.getInstance(this);
		// forceLoad starts the query now; results arrive in onLoadFinished on this activity.
		loaderManager.initLoader(112, null, this).forceLoad();
		hColor = getResources().getColor(R.color.sijpqRewards);
		rootView = findViewById(android.R.id.content);
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	scrollPosition = extras.getInt("Ver");
        }        
        listView = findViewById(R.id.bneitheAbiezri);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The overlay layer is added over the whole content view and stays visible until
		// onLoadFinished hides it.
		loaderLayout = new RelativeLayout(this);
		loaderLayout.setBackgroundColor(getResources().getColor(R.color.sijpqRewards));
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
     	progressBar.setIndeterminate(true);
     	listView.setEmptyView(progressBar); // Set progressBar in an empty list so the loader is showed during the process
		RelativeLayout.LayoutParams loaderParams = new RelativeLayout.LayoutParams(100, 100);
		loaderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loaderLayout.addView(progressBar, loaderParams);
		rootView.addView(loaderLayout);

        TextView headerView = new TextView(this);
		headerView.setText(getResources().getString(R.string.sdrinkOwners));
		headerView.setTextSize(34);
		headerView.setTextColor(getResources().getColor(R.color.usamariVengea));
		headerView.setPadding(bibleHelper.dpToPx(appContext, 15), bibleHelper.dpToPx(appContext, 15), 0, bibleHelper.dpToPx(appContext, 15));
		headerView.setGravity(Gravity.START);
		// A newly built TextView usually has no layout params, so new AbsListView params are made;
		// a ListView header needs params of that type.
		AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) headerView.getLayoutParams();
		if (headerParams != null) { headerParams.width = AbsListView.LayoutParams.MATCH_PARENT; headerParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
		} else { headerParams = new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT); }
		headerView.setLayoutParams(headerParams);
		// The header is not selectable and takes list position 0, which is why
		// onContextItemSelected uses pos - 1 for the cursor.
		listView.addHeaderView(headerView, null, false);
	       // The subclass lets super.getView bind the mapped columns and tag the row with its
	       // VerseHolder, then rewrites the text, colors and listeners on every bind.
	       adapter = new VerseCursorAdapter(this, R.layout.right_cpwod, null, fromCols, toIds, 0, 0) {
	    	   															@Override
	    	   															public View getView(int pos, View convertView, ViewGroup parent) {
	    	   																c = getCursor();
																			View view = super.getView(pos, convertView, parent);
	    	   																holder = (VerseCursorAdapter.VerseHolder) view.getTag();
																			TextView textVer = holder.verseText;
																			TextView textNum = holder.verseNumber;
	    	   																TextView textChap = holder.chapterText;
																			TextView textNombre = holder.bookText;
																			TextView textComment = holder.commentText;
																			TextView textNote = holder.noteText;
																			ImageView bookmarkIcon= holder.leftIcon;
																			ImageView shareIconInCard = holder.rightIcon;
																			final String chapterText = textChap.getText().toString();
                                                                            final String verseNumberText = textNum.getText().toString();
                                                                            // The bound verse text is decoded with the
                                                                            // installSource key and then rendered as HTML.
                                                                            final String verseContentText = bibleHelper.decrypt(textVer.getText().toString(), ChewethAnothe.installSource);
                                                    						String mark = c.getString(c.getColumnIndexOrThrow("mark"));
																			// Chapter and verse are parsed from the bound text
																			// before the colon is appended below; a non-numeric
																			// value would throw here.
																			final int verseChapter = Integer.parseInt(chapterText);
																			final int verseNumber = Integer.parseInt(verseNumberText);

																			// The "libro" column holds the book id, which
																			// session maps to the book number used for
																			// commentary and notes and to the name shown on the
																			// row.
																			final int bookId = Integer.parseInt(c.getString(c.getColumnIndexOrThrow("libro")));
																			final int bookNumber = session.getBookNumberById(bookId);
																			final String book = session.getBookNameById(bookId);
																			textVer.setText(Html.fromHtml(verseContentText));
																			textNombre.setText(book);
																			textChap.setText(String.format("%s:", chapterText));
																			// Any mark other than "0" is an integer color code
																			// mapped to a color by bibleHelper; in night mode
																			// the icons and labels also switch to colors that
																			// contrast with the highlight.
																			if (!mark.equals("0")) {
																				int colorMark = Integer.parseInt(mark);
																				view.setBackgroundColor(bibleHelper.resolveColor(appContext, bibleHelper.getMarkColor(colorMark)));
																				final int modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
																				if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
																					shareIconInCard.setColorFilter(appContext .getResources().getColor(R.color.rpublishUnoih));
																					bookmarkIcon.setColorFilter(appContext .getResources().getColor(R.color.marked_text));
																					textChap.setTextColor(appContext .getResources().getColor(R.color.marked_text));
																					textNum.setTextColor(appContext .getResources().getColor(R.color.marked_text));
																					textNombre.setTextColor(appContext .getResources().getColor(R.color.marked_text));
																				}
																			} else {
																				view.setBackgroundColor(hColor);
																				shareIconInCard.setColorFilter(appContext.getResources().getColor(R.color.rrocksThroat));
																				bookmarkIcon.setColorFilter(appContext .getResources().getColor(R.color.usamariVengea));
																				textChap.setTextColor(appContext .getResources().getColor(R.color.rpublishUnoih));
																				textNum.setTextColor(appContext .getResources().getColor(R.color.rpublishUnoih));
																				textNombre.setTextColor(appContext .getResources().getColor(R.color.rpublishUnoih));
																			}
	    	   																// Resource flags equal to "1" turn the commentary
	    	   																// and note lines on; when a flag is off, session is
	    	   																// not queried at all.
	    	   																boolean showCommentIcon = getResources().getString(R.string.xthougWatchi).equals("1");
	    	   																boolean showNoteIcon = getResources().getString(R.string.jdwellWhisp).equals("1");
																			final String str_comentario = showCommentIcon ? session.getCommentary(bookNumber, verseChapter, verseNumber) : null;

																			if(showCommentIcon && str_comentario != null) {
	    	   																	textComment.setVisibility(View.VISIBLE);
	    	   																	textComment.setText(Html.fromHtml(str_comentario));
	    	   																} else {
																					// Row views are reused, so the hidden branch also
																					// clears the text, or a recycled row would keep
																					// another verse's comment.
																					textComment.setVisibility(View.GONE);
																					textComment.setText("");
																				}
			    	   														String notaGet = showNoteIcon ? session.getNoteText(bookNumber, verseChapter, verseNumber) : null;
			    	   														if(showNoteIcon && notaGet !=null) {
			    	   															textNote.setVisibility(View.VISIBLE);
			    	   															// Only the part before the first "|" is shown, e.g.
			    	   															// "abc|def" shows "abc".
			    	   															final String[] note = notaGet.split("\\|");
			    	   															textNote.setText(note[0]);
			    	   														} else {
																				textNote.setVisibility(View.GONE);
																				textNote.setText("");
			    	   														}
																			view.setOnClickListener(new View.OnClickListener() {
																					@Override
																					public void onClick(View view) {
																						// Tapping a row opens the verse's chapter, passing
																						// the book, chapter, verse and the book's chapter
																						// count.
																						bibleHelper.openChapter(appContext, book, verseChapter, bookId, verseNumber, session.getChapterCount(bookId), 0);
																					}
																			});
        	   																bookmarkIcon.setOnClickListener(new View.OnClickListener() {
																				@Override
																				public void onClick(View view) {
																					openContextMenu(view);
										                                        }									                      	                    
        	   																});
																			shareIconInCard.setOnClickListener(new View.OnClickListener() {
																				@Override
																				public void onClick(View v2) {
																					final String message =  bibleHelper.buildShareText(appContext, "FB", book, chapterText, verseNumberText, verseContentText);
																					if(analytics != null)
																						analytics.logEvent(appContext, "Verse", "Menu", "Facebook");
																					ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
																							.setQuote(message)
																							.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() +"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
																							.build();
																					// The card's share icon shares through the same link
																					// dialog as the context menu, using the decoded
																					// verse text.
																					new ShareDialog(FavoritesActivity.this).show(shareLinkContent); }});
    	   																	return view;
    																								}
															};
	       listView.setAdapter(adapter);
	       // Registering the list makes a long press on a row call onCreateContextMenu and
	       // onContextItemSelected.
	       registerForContextMenu(listView);
	       listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
																			            @Override
																			            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
																                  			 view.setSelected(true);
																                  			 final LoaderManager loaderManager = LoaderManager.getInstance(activityRef);
																                  			 // A row click restarts the loader so the list is
																                  			 // re-queried.
																                  			 loaderManager.restartLoader(112, null, FavoritesActivity.this);
																		            }});
	       if(scrollPosition != 0) {
				// Posting delays the scroll until the list has been laid out, so setSelection has
				// rows to act on.
				listView.post(new Runnable() {
							@Override
							public void run() {
							listView.setSelection(scrollPosition);}});}
	}

	@Override
   	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
   		super.onCreateContextMenu(menu, v, menuInfo);
		final MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.whither_follo, menu);
    	MenuItem itemFav = menu.findItem(R.id.fav);
	    MenuItem mark = menu.findItem(R.id.mark);
    	MenuItem whats = menu.findItem(R.id.whats);
    	MenuItem note = menu.findItem(R.id.note);
    	MenuItem copyComment = menu.findItem(R.id.copycom);
    	MenuItem listen = menu.findItem(R.id.listen);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	LinearLayout row = (LinearLayout) info.targetView;      
    	VerseCursorAdapter.VerseHolder holder = (VerseCursorAdapter.VerseHolder) row.getTag();
        TextView textComment = holder.commentText;
    	TextView textNote = holder.noteText;
    	String verseId = String.valueOf(info.id);
      	final String comment = String.valueOf(textComment.getText());
       	String noteText = String.valueOf(textNote.getText());
    	// The listen item in the shared menu is always hidden on this screen.
    	listen.setVisible(false);
		if (getResources().getString(R.string.xthougWatchi).equals("0")) copyComment.setVisible(false);
		// Copy-comment is also hidden when the row's comment is empty or equals the kcannotBrother
		// resource text.
		if(comment.equals("") || comment.contentEquals(appContext.getResources().getText(R.string.kcannotBrother))){
        	copyComment.setVisible(false);
        }
      	// With notes turned off the note item is hidden; otherwise a real note, one neither empty
      	// nor equal to the kahijahBetween text, renames the note item and adds a copy-note item
      	// with id 7777 at order 9.
      	if (getResources().getString(R.string.jdwellWhisp).equals("0")) {
      		note.setVisible(false);
      	} else if (!noteText.equals("") && !noteText.contentEquals(appContext.getResources().getText(R.string.kahijahBetween))) {
			note.setTitle(getResources().getText(R.string.ibeyonFatherl));
			menu.add(Menu.NONE, 7777, 9, appContext.getResources().getText(R.string.tpardonStep));
         }
		whats.setVisible(bibleHelper.isWhatsAppAvailable(appContext));
    	// The bookmark item's title changes when session reports the verse as already bookmarked.
    	if (session.isVerseBookmarked(verseId) ) {
    		itemFav.setTitle(getResources().getText(R.string.cfarxZpnv));
    		   }
		// A row painted hColor is treated as unmarked, so the mark item's title depends on getView
		// having painted unmarked rows with exactly that color.
		if (((ColorDrawable) row.getBackground()).getColor()==hColor) {
			mark.setTitle(getResources().getText(R.string.vreignLoftin));
			} else mark.setTitle(getResources().getText(R.string.sdisciplSakes));
				}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuCompat.setGroupDividerEnabled(menu, true);
		getMenuInflater().inflate(R.menu.therefo_natio, menu);
		MenuItem menuFav = menu.findItem(R.id.menu_fav);
		MenuItem menuStore = menu.findItem(R.id.menu_store);
		MenuItem menuVideo = menu.findItem(R.id.menu_video);
		// The store and video items show only when bibleHelper reports the "str" or "vid" feature
		// as enabled; the favorites item is hidden because this screen is already showing
		// favorites.
		if(!bibleHelper.isFeatureEnabled(appContext, "str"))
			menuStore.setVisible(false);
		if(!bibleHelper.isFeatureEnabled(appContext, "vid"))
			menuVideo.setVisible(false);
		menuFav.setVisible(false);
		return true;	
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		// The adapter drops the cursor before c is closed; c is the same cursor the adapter held.
		if(adapter!=null) adapter.swapCursor(null);
		if (c!=null) c.close();
		if(listView!=null) listView.setAdapter(null);
		if (holder!= null) {holder=null;}
		if(notesChanged) VerseNoteDialog.INSTANCE.releaseResources();
	if (bottomSheet!= null) { bottomSheet.dismiss();bottomSheet.cancel();bottomSheet = null;}
    }
   	
   	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
           int itemId=item.getItemId();
           // Branches that navigate only set intent, which is started once after the chain; the
           // store, video, home-arrow and unknown branches return early.
           Intent intent = null;
			if (itemId == R.id.menu_notes) {
				if (analytics != null)
					analytics.logEvent(appContext, "Fav menu", "Click", "Notes");
				intent = new Intent(this, NotesActivity.class);
			} else if (itemId == R.id.menu_high) {
				if (analytics != null)
					analytics.logEvent(appContext, "Fav menu", "Click", "Marked");
				intent = new Intent(this, HighlightsActivity.class);
			} else if (itemId == R.id.menu_feedback) { 
				if (analytics != null)
					analytics.logEvent(appContext, "Fav menu", "Click", "Feedback");
				Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
				feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.tfixedLeaveth)});
				feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cpassedThous) + ": " + getPackageName());
				feedbackIntent.setType("message/rfc822");
				intent = Intent.createChooser(feedbackIntent, getResources().getString(R.string.gjoashBwjep));
			} else if (itemId == R.id.menu_settings) {
			if (analytics != null)
				analytics.logEvent(appContext, "Fav menu", "Click", "Settings");
				intent = new Intent(this, SettingsActivity.class);
			} else if (itemId == R.id.menu_store) {
			if (analytics != null)
				analytics.logEvent(appContext, "Fav menu", "Click", "Store");
			bibleHelper.openFeature(appContext, "str");
			return true;
			} else if (itemId == R.id.menu_video) {
				if (analytics != null)
					analytics.logEvent(appContext, "Fav menu", "Click", "Video");
				bibleHelper.openFeature(appContext, "vid");
				return true;
			} else if (itemId == R.id.menu_ads) {
				if (analytics != null)
					analytics.logEvent(appContext, "Fav menu", "Click", "Remove ads");
				// The subscription screen opens only when both resource strings are non-empty;
				// otherwise the click is consumed and nothing opens.
				if (appContext.getResources().getString(R.string.xdivinMarry).equals("") || appContext.getResources().getString(R.string.qtrhaSeeds).equals("")) return true;
				intent = new Intent(this, SubscriptionActivity.class);
        	} else if (itemId == R.id.menu_home) {
		if (analytics != null)
			analytics.logEvent(appContext, "Fav menu", "Click", "Home");
			intent = new Intent(this, MannerAfrai.class);
            } else if (itemId == android.R.id.home) {
        		// The home arrow acts like Back, and the event is then passed on to the
        		// superclass.
        		onBackPressed();
            	return super.onOptionsItemSelected(item);
        	} else return super.onOptionsItemSelected(item);
			startActivity(intent);
			return true;
       }

	@Override
	public void onPause() {
		super.onPause();
		// The sheet is closed on pause so no dialog outlives the visible activity; it must be
		// reopened from the menu.
		if (bottomSheet!= null) { bottomSheet.dismiss();bottomSheet.cancel(); bottomSheet = null;}
	}

	@Override
	public void onResume() {
	super.onResume();
		// The scale is built as text and parsed, e.g. fontSize 0 gives 1.0 and 3 gives 1.3.
		final String fullFormat = "1." + fontSize +"f";
		bibleHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fullFormat));
		// "ExtraData" is reset to an empty string each time the screen resumes.
		prefs.edit().putString("ExtraData", "").apply();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id and args are ignored: every loader queries the whole favorites URI with no
		// projection, selection or sort, which is why every restart uses id 112.
		final Uri uri = CommanWatched.getInstance().favsUri;
		return new CursorLoader(appContext, uri, null, null, null, null);
	}

}
