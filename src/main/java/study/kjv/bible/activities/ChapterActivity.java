/*
 * Shows one chapter as a list fed by a CursorLoader (id 112) whose book and chapter come from the
 * launching intent. moveTo is the only path that changes chapter. It checks the range, records the
 * place in the intent and the preferences, sets the title and restarts the loader. onLoadFinished
 * swaps the new cursor into the adapter and scrolls once to the pending verse. Context-menu items,
 * the row's share icon and the mark sheet's buttons all go through act, which reads the verse from
 * the adapter's cursor by list position and then reloads so that bindView redraws marks, bookmarks
 * and notes.
 */
package study.kjv.bible.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import app.adapters.ListCursorAdapter;
import app.bible.data.SwipeTouchListener;
import app.bible.data.VerseLinkMovementMethod;
import dialogs.ChapterListDialog;
import dialogs.FontSizeDialog;
import dialogs.VerseNoteDialog;

import study.kjv.bible.BibleActivity;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.mirtheating.CommanWatched;
import study.kjv.bible.oicymhinde.TimesDthpk;

/**
 * The chapter reader: shows the verses of one chapter through the provider's "vers" URI (loader
 * 112), moves across the book's chapters, and offers the verse menu and mark sheet of the list
 * screens, plus reading a verse aloud.
 */
public class ChapterActivity extends BibleActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	// Mark sheet colour buttons and the colour names the helper resolves, in the same order.
	private static final int[] MARK_IDS = { R.id.gray, R.id.blue, R.id.pink, R.id.skyblue, R.id.marineblue,
			R.id.yellow, R.id.orange, R.id.violet, R.id.green, R.id.brown };
	/**
	 * The names must match AppHelper's mark names, because getMarkCode looks a colour up by name
	 * and stores index + 2. The first name gives code 2 and the last gives 11.
	 */
	private static final String[] MARK_NAMES = { "SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue", "SoftMarineblue",
			"SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown" };

	/**
	 * Column-to-view mapping for the base adapter; the overridden bindView then sets the verse
	 * text again as parsed HTML.
	 */
	String[] fromCols = { "texto", "numero" };
	int[] toIds = { R.id.eporchPortion, R.id.rkingsFavore };

	private ListCursorAdapter adapter;
	private ListView listView;
	private TextView titleView;
	private ViewGroup rootView;
	private BottomSheetDialog bottomSheet;
	private TextToSpeech tts;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String bookName;
	/**
	 * verse holds the pending scroll target (1-based) and is 0 when there is nothing to scroll to.
	 * sheetPos is the list position the mark sheet was opened for.
	 */
	private int bookId, bookNumber, chapter, chapQuant, verse, daily, hColor, fontSize, modType, sheetPos;
	/**
	 * These flags make onDestroy release the note and chapter-list dialogs only if this screen
	 * used them.
	 */
	private boolean notesChanged, pickerUsed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapter_reader);
		bibleHelper.styleWindow(appContext, getWindow());
		ChewethAnothe.adDelaySeconds = 0;
		if (analytics != null) analytics.logScreen(this, "Chapter");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bookId = extras.getInt("Book");
			// A missing "Chap" extra opens chapter 1. A missing "Ver" leaves verse at 0, so the
			// list does not scroll.
			chapter = extras.getInt("Chap", 1);
			chapQuant = extras.getInt("ChapQuant");
			bookName = extras.getString("BookName");
			verse = extras.getInt("Ver");
			daily = extras.getInt("Daily");
		}
		// getChapterVerses decodes the text with this key, as the list screens load it.
		ChewethAnothe.installSource = prefs.getString("dzedekUrwqz", "DEFAULT");
		// ChapQuant is missing when the chapter list had not finished loading.
		if (chapQuant == 0) chapQuant = session.getChapterCount(bookId);
		// bookNumber, not bookId, is the key the subheading, commentary and note lookups use.
		bookNumber = session.getBookNumberById(bookId);
		// Stored font level; onResume turns it into the font scale 1.<level>.
		fontSize = prefs.getInt("fontSize", 0);
		modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
		// The background of an unmarked row, and the start or end colour of the mark fade
		// animations.
		hColor = getResources().getColor(R.color.sijpqRewards);
		// The content root is the anchor for every snackbar message on this screen.
		rootView = findViewById(android.R.id.content);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(bookName);
		}
		titleView = findViewById(R.id.reader_title);
		// pickerUsed records that the chapter picker was opened, so onDestroy releases it.
		titleView.setOnClickListener(v -> {
			pickerUsed = true;
			ChapterListDialog.INSTANCE.showChapterListDialog(this, bookId, chapQuant, bookName);
		});
		// At the first or last chapter these buttons do nothing, because moveTo ignores targets
		// outside 1..chapQuant.
		findViewById(R.id.reader_prev).setOnClickListener(v -> moveTo(chapter - 1, 1));
		findViewById(R.id.reader_next).setOnClickListener(v -> moveTo(chapter + 1, 1));
		// Any daily value but 7 makes the dialog restart this screen at the first visible verse.
		findViewById(R.id.reader_font).setOnClickListener(v -> FontSizeDialog.INSTANCE.showFontSizeDialog(this,
				listView.getFirstVisiblePosition() + 1, bookId, chapter, chapQuant, bookName, daily));

		listView = findViewById(R.id.reader_list);
		// The layout is passed null as its cursor; the loader's first result supplies it through
		// swapCursor.
		adapter = new ListCursorAdapter(this, R.layout.princ_prison, null, fromCols, toIds, 0) {
			@Override
			public void bindView(View row, Context context, Cursor c) {
				super.bindView(row, context, c);
				ListCursorAdapter.ItemHolder holder = (ListCursorAdapter.ItemHolder) row.getTag();
				// The row tag is the holder that ListCursorAdapter sets when it creates the view,
				// so the view lookups are not repeated for each bind.
				int number = c.getInt(c.getColumnIndexOrThrow("numero"));
				String mark = c.getString(c.getColumnIndexOrThrow("mark"));
				final int pos = c.getPosition();
				holder.verseText.setText(Html.fromHtml(c.getString(c.getColumnIndexOrThrow("texto"))));
				// A bookmarked verse is shown in italics, as on the notes screen.
				holder.verseText.setTypeface(null, "1".equals(c.getString(c.getColumnIndexOrThrow("bis"))) ? Typeface.ITALIC : Typeface.NORMAL);
				// Mark "0" means unmarked. Any other value is a code that getMarkColor maps to a
				// colour name; for example, code 3 gives SoftBlue.
				row.setBackgroundColor(mark.equals("0") ? hColor : bibleHelper.resolveColor(appContext, bibleHelper.getMarkColor(Integer.parseInt(mark))));
				// showLine hides the subheading, commentary and note lines when there is no text,
				// so rows without them take no extra space.
				String heading = session.getSubheading(bookNumber, chapter, number);
				showLine(holder.headingText, heading == null ? null : Html.fromHtml(heading));
				// Commentary is looked up only when that string resource equals "1"; otherwise the
				// line stays hidden.
				String comment = getString(R.string.xthougWatchi).equals("1") ? session.getCommentary(bookNumber, chapter, number) : null;
				showLine(holder.commentText, comment == null ? null : Html.fromHtml(comment));
				// Cross-reference links in the commentary open the chapter they name.
				holder.commentText.setMovementMethod(VerseLinkMovementMethod.getInstance());
				String note = getString(R.string.jdwellWhisp).equals("1") ? session.getNoteText(bookNumber, chapter, number) : null;
				// Notes are stored as fields separated by "|", and only the first field is shown.
				// For example, "Keep this|..." shows "Keep this".
				showLine(holder.noteText, note == null ? null : note.split("\\|")[0]);
				// The left icon opens the same context menu as a long press, because the list is
				// registered for context menus.
				holder.leftIcon.setOnClickListener(v -> openContextMenu(v));
				// pos is captured at bind time, so the share icon acts on this row even after the
				// cursor moves on.
				holder.rightIcon.setOnClickListener(v -> act(R.id.face, pos));
			}
		};
		listView.setAdapter(adapter);
		// Long-pressing a row calls onCreateContextMenu with an AdapterContextMenuInfo that holds
		// the row's position and id.
		registerForContextMenu(listView);
		// A swipe to the right goes back one chapter, to the left forward one.
		listView.setOnTouchListener(new SwipeTouchListener(this) {
			@Override public void onSwipeRight() { moveTo(chapter - 1, 1); }
			@Override public void onSwipeLeft() { moveTo(chapter + 1, 1); }
		});
		// This must run after titleView, listView and adapter are set, because moveTo writes the
		// title and the loader result goes into the adapter.
		moveTo(chapter, verse);
	}

	// Shows chapter target (ignored outside 1..ChapQuant), keeps it as the last one read, and
	// scrolls to verse ver once loaded. The intent keeps both, so a recreate shows the same place.
	private void moveTo(int target, int ver) {
		// An out-of-range target changes nothing: for example, chapter 0 from a swipe on chapter
		// 1, or chapQuant + 1 on the last chapter.
		if (target < 1 || target > chapQuant) return;
		chapter = target;
		verse = ver;
		// Writing the place into the intent lets recreate() (night mode) and a font-dialog restart
		// reopen the same chapter and verse.
		getIntent().putExtra("Chap", chapter).putExtra("Ver", ver);
		// The "last" + book name key is the one AppHelper.getLastChapter reads back.
		prefs.edit().putString("last" + bookName, String.valueOf(chapter)).putInt("lastBook", bookId).apply();
		titleView.setText(bookName + " " + chapter);
		// restartLoader drops the previous query and runs onCreateLoader again with the new
		// chapter field.
		LoaderManager.getInstance(this).restartLoader(112, null, this);
	}

	private void showLine(TextView view, CharSequence text) {
		view.setVisibility(text == null ? View.GONE : View.VISIBLE);
		view.setText(text == null ? "" : text);
	}

	private void message(int stringId, int kind) {
		// kind is passed on as the message style. In AppHelper.showMessage, 0 is plain and other
		// values tint the text.
		bibleHelper.showMessage(appContext, rootView, getString(stringId), "SHORT", kind);
	}

	private void copy(CharSequence text) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard != null) {
			// The message confirms the copy only when a clipboard service exists.
			clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), text));
			message(R.string.kcannotBrother, 0);
		}
	}

	// Runs a verse action on the verse at list position pos, for context-menu ids and for the
	// mark sheet's button ids, which share the same actions.
	private boolean act(int action, int pos) {
		Cursor c = adapter.getCursor();
		// If the cursor is gone or the position is no longer in it, false lets
		// onContextItemSelected fall back to the superclass.
		if (c == null || !c.moveToPosition(pos)) return false;
		String id = c.getString(c.getColumnIndexOrThrow("_id"));
		int number = c.getInt(c.getColumnIndexOrThrow("numero"));
		String text = Html.fromHtml(c.getString(c.getColumnIndexOrThrow("texto"))).toString();
		String mark = c.getString(c.getColumnIndexOrThrow("mark"));
		String verseNumber = String.valueOf(number);
		// The "Other" form adds the store link. It is used for the generic share and for the copy
		// actions.
		String shareText = bibleHelper.buildShareText(appContext, "Other", bookName, String.valueOf(chapter), verseNumber, text);
		// This is null when the row has scrolled off screen. animateHighlight then does nothing,
		// and the reload still shows the new colour.
		View row = bibleHelper.findRowView(pos, listView);
		int colour = -1;
		// Maps a mark-sheet button id to its index in MARK_IDS. Index 0 (gray) gives code 2 when
		// stored. It stays -1 for every other action.
		for (int i = 0; i < MARK_IDS.length; i++) if (action == MARK_IDS[i]) colour = i;
		Intent intent = null;
		// Each action comes in pairs of ids, one used by the context menu and one by a mark-sheet
		// button. The message picks its text from the bookmark's new state.
		if (action == R.id.fav || action == R.id.wkeepingMoabi) {
			message(session.toggleBookmark(id) ? R.string.wknowetSauls : R.string.isittetMerari, 1);
		} else if (action == R.id.share || action == R.id.gfaultListen) {
			// The chooser lets the user pick any app that accepts plain text.
			intent = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.uketuraDisso))
					.putExtra(Intent.EXTRA_TEXT, shareText), getString(R.string.ocenturiGjuax));
		} else if (action == R.id.whats) {
			// If WhatsApp is not installed, intent stays null and nothing starts.
			if (bibleHelper.isWhatsAppAvailable(appContext)) intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp")
					.putExtra(Intent.EXTRA_TEXT, bibleHelper.buildShareText(appContext, "WA", bookName, String.valueOf(chapter), verseNumber, text));
		} else if (action == R.id.face) {
			ShareLinkContent content = new ShareLinkContent.Builder()
					.setQuote(bibleHelper.buildShareText(appContext, "FB", bookName, String.valueOf(chapter), verseNumber, text))
					.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
							+ "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
					.build();
			new ShareDialog(this).show(content);
		} else if (action == R.id.note || action == R.id.banguisYours) {
			// Destination 0: the dialog brings this screen back with "From" (see onNewIntent).
			VerseNoteDialog.INSTANCE.showVerseNoteDialog(appContext, Integer.parseInt(id), 0);
			// Marks that the note dialog was used, so onDestroy releases it.
			notesChanged = true;
		} else if (action == R.id.copy || action == R.id.abondageDibon) {
			copy(shareText);
		} else if (action == R.id.copycom) {
			String comment = session.getCommentary(bookNumber, chapter, number);
			if (comment != null) copy(Html.fromHtml(comment).toString());
		} else if (action == 7777) {
			String note = session.getNoteText(bookNumber, chapter, number);
			if (note != null) copy(note.split("\\|")[0]);
		} else if (action == R.id.mark) {
			// An unmarked verse opens the colour sheet; a marked one is cleared at once.
			if (mark.equals("0")) {
				// The sheet's buttons call onHighlightClick, which needs the position the sheet
				// was opened for.
				sheetPos = pos;
				bottomSheet = new BottomSheetDialog(this);
				bottomSheet.setContentView(getLayoutInflater().inflate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						? R.layout.punishm_before : R.layout.calle_ikdcw, null));
				// A sheet shown while the activity is finishing could not attach to its window, so
				// it is skipped.
				if (!isFinishing()) bottomSheet.show();
			} else {
				// The old colour is read before the mark is cleared, so the row fades from it to
				// the unmarked background.
				int old = bibleHelper.resolveColor(appContext, bibleHelper.getMarkColor(Integer.parseInt(mark)));
				session.toggleMark(id, 0);
				bibleHelper.animateHighlight(appContext, row, old, hColor, 300, 0);
				message(R.string.bbloodguStrove, 3);
			}
		} else if (colour >= 0) {
			int newColor = bibleHelper.resolveColor(appContext, MARK_NAMES[colour]);
			// When toggleMark returns true, the row fades in the new colour; otherwise it fades
			// back to the unmarked background.
			if (session.toggleMark(id, bibleHelper.getMarkCode(MARK_NAMES[colour]))) {
				bibleHelper.animateHighlight(appContext, row, hColor, newColor, 300, 0);
				message(R.string.vgeriziKfxzt, 3);
			} else {
				bibleHelper.animateHighlight(appContext, row, newColor, hColor, 300, 0);
			}
		} else if (action == R.id.share_as_img || action == R.id.raffirmCornel) {
			// A time-based action makes each of these intents distinct from the last.
			intent = new Intent(appContext, BeeroTreasu.class).putExtra("ChapQuant", chapQuant).putExtra("v_text", text)
					.putExtra("b_name", bookName).putExtra("v_number", number).putExtra("c_number", chapter).putExtra("b_id", bookId)
					.putExtra("imgBg", bibleHelper.getRandomBackground(appContext)).putExtra("ref", "Verses").putExtra("from", "verse")
					.setAction(Long.toString(System.currentTimeMillis()));
		} else if (action == R.id.listen) {
			speak(text);
		} else {
			return false;
		}
		try {
			// Only the share and image branches set intent. Any missing target app is ignored
			// here.
			if (intent != null) startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
		// Every handled action reloads the chapter, so the rows show the new bookmark, mark or
		// note state.
		LoaderManager.getInstance(this).restartLoader(112, null, this);
		return true;
	}

	// Reads the text aloud in the language and voice chosen in the settings.
	private void speak(final String text) {
		if (tts != null) {
			// QUEUE_FLUSH drops any speech still playing, so a new verse cuts off the previous
			// one.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			return;
		}
		// The engine is created on first use. The lambda runs once it is ready and speaks the
		// first text itself.
		tts = new TextToSpeech(appContext, status -> {
			if (status != TextToSpeech.SUCCESS) return;
			SharedPreferences audio = PreferenceManager.getDefaultSharedPreferences(appContext);
			// The language is stored as "lang_REGION", the voice as "name;locale;...".
			String[] lang = audio.getString("pref_audio_lang", getString(R.string.frescuetDarkn)).split("_");
			// For example, "en_US" gives Locale("en", "US"), while a value without "_" gives a
			// language-only locale.
			tts.setLanguage(lang.length > 1 ? new Locale(lang[0], lang[1]) : new Locale(lang[0]));
			String voice = audio.getString("pref_audio_voices", null);
			if (voice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tts.getVoices() != null) {
				// A stored voice entry "name;locale;..." is matched by its name part. The voice
				// list exists only on Lollipop and later.
				for (Voice v : tts.getVoices()) if (v.getName().equals(voice.split(";")[0])) tts.setVoice(v);
			}
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		});
	}

	// android:onClick of the mark sheet's buttons: acts on the verse the sheet was opened for.
	public void onHighlightClick(View view) {
		if (bottomSheet != null) bottomSheet.dismiss();
		bottomSheet = null;
		// Marks the tapped colour button as selected before the mark is applied.
		view.setSelected(true);
		act(view.getId(), sheetPos);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.whither_follo, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The holder shows what bindView showed, so the menu can hide or retitle items without
		// another lookup.
		ListCursorAdapter.ItemHolder holder = (ListCursorAdapter.ItemHolder) info.targetView.getTag();
		// The commentary line is empty when commentary is off or the verse has none.
		if (holder.commentText.getText().length() == 0) menu.findItem(R.id.copycom).setVisible(false);
		if (getString(R.string.jdwellWhisp).equals("0")) {
			menu.findItem(R.id.note).setVisible(false);
		} else if (holder.noteText.getText().length() > 0) {
			menu.findItem(R.id.note).setTitle(R.string.ibeyonFatherl);
			// Extra item 7777 (order 9) copies the note. act handles that id in its own branch.
			menu.add(Menu.NONE, 7777, 9, R.string.tpardonStep);
		}
		menu.findItem(R.id.whats).setVisible(bibleHelper.isWhatsAppAvailable(appContext));
		// info.id is the adapter's row id, taken from the cursor's "_id" column.
		if (session.isVerseBookmarked(String.valueOf(info.id))) menu.findItem(R.id.fav).setTitle(R.string.cfarxZpnv);
		Cursor c = adapter.getCursor();
		// The cursor is moved to the long-pressed row, so the mark item reads "mark" from the
		// right verse.
		c.moveToPosition(info.position);
		menu.findItem(R.id.mark).setTitle(c.getString(c.getColumnIndexOrThrow("mark")).equals("0")
				? R.string.vreignLoftin : R.string.sdisciplSakes);
	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Ids that act does not handle, or that fail, go to the superclass.
		return act(item.getItemId(), info.position) || super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuCompat.setGroupDividerEnabled(menu, true);
		getMenuInflater().inflate(R.menu.herodi_agains, menu);
		menu.findItem(R.id.menu_home).setVisible(true);
		// The store and video items stay visible unless the stored switch turns them off.
		if (!bibleHelper.isFeatureEnabled(appContext, "str")) menu.findItem(R.id.menu_store).setVisible(false);
		if (!bibleHelper.isFeatureEnabled(appContext, "vid")) menu.findItem(R.id.menu_video).setVisible(false);
		if (modType == AppCompatDelegate.MODE_NIGHT_YES) menu.findItem(R.id.menu_night).setTitle(R.string.ldelivChance);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent;
		if (id == R.id.menu_home) intent = new Intent(this, MannerAfrai.class);
		else if (id == R.id.menu_fav) intent = new Intent(this, FavoritesActivity.class);
		else if (id == R.id.menu_notes) intent = new Intent(this, NotesActivity.class);
		else if (id == R.id.menu_high) intent = new Intent(this, HighlightsActivity.class);
		else if (id == R.id.menu_settings) intent = new Intent(this, SettingsActivity.class);
		else if (id == R.id.menu_random) intent = new Intent(this, BeeroTreasu.class);
		else if (id == R.id.menu_daily) intent = TimesDthpk.dailyIntent(this, bibleHelper.getDailyVerse(appContext));
		else if (id == R.id.menu_more) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oshobalIndeed)));
		else if (id == R.id.menu_feedback) intent = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("message/rfc822")
				.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.tfixedLeaveth)})
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cpassedThous) + ": " + getPackageName()), getString(R.string.gjoashBwjep));
		else if (id == R.id.menu_share) intent = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fbeholHumble))
				.putExtra(Intent.EXTRA_TEXT, getString(R.string.zjachinJebusit) + "\n https://play.google.com/store/apps/details?id=" + getPackageName()),
				getString(R.string.finhabitDesire));
		else if (id == R.id.menu_ads) {
			// Without a subscription id or licence key the screen is not opened.
			if (getString(R.string.xdivinMarry).equals("") || getString(R.string.qtrhaSeeds).equals("")) return true;
			intent = new Intent(this, SubscriptionActivity.class);
		} else if (id == R.id.menu_night) {
			// Switches between the two night modes, and stores the choice for the next launch.
			modType = modType == AppCompatDelegate.MODE_NIGHT_YES ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
			AppCompatDelegate.setDefaultNightMode(modType);
			prefs.edit().putInt("modType", modType).apply();
			// The first visible row + 1 is the verse that onCreate scrolls back to after recreate.
			getIntent().putExtra("Ver", listView.getFirstVisiblePosition() + 1);
			recreate();
			return true;
		} else if (id == R.id.menu_rateus) {
			bibleHelper.openRateUs(appContext);
			return true;
		} else if (id == R.id.menu_store || id == R.id.menu_video) {
			bibleHelper.openFeature(appContext, id == R.id.menu_store ? "str" : "vid");
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else return super.onOptionsItemSelected(item);
		// Only branches that built an intent reach this line; the others returned earlier.
		startActivity(intent);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls, such as in moveTo, see this intent's extras.
		setIntent(intent);
		// "From" comes from the note dialog: 1 saved, 2 deleted.
		int from = intent.getIntExtra("From", 0);
		// Reloads so that a saved or deleted note shows in its row.
		LoaderManager.getInstance(this).restartLoader(112, null, this);
		final int messageId = from == 1 ? R.string.ytrustFlying : R.string.sturnetCreated;
		// The message is posted after a short delay; onPause removes it if the screen is left
		// first.
		handler.postDelayed(() -> bibleHelper.showMessage(appContext, rootView, getString(messageId), "LONG", 0), 300);
	}

	@Override
	public void onResume() {
		super.onResume();
		// For example, a fontSize of 2 parses "1.2f" as 1.2 and 0 gives 1.0. A two-digit level
		// such as 15 gives 1.15.
		bibleHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any delayed snackbar, so it does not fire after the screen is left.
		handler.removeCallbacksAndMessages(null);
		if (bottomSheet != null) bottomSheet.dismiss();
		bottomSheet = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the cursor from the adapter and the adapter from the list as the activity ends.
		if (adapter != null) adapter.swapCursor(null);
		if (listView != null) listView.setAdapter(null);
		// The dialogs are released only if this screen opened them.
		if (notesChanged) VerseNoteDialog.INSTANCE.releaseResources();
		if (pickerUsed) ChapterListDialog.INSTANCE.releaseResources();
		FontSizeDialog.INSTANCE.dismissDialog();
		if (tts != null) tts.shutdown();
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The provider takes the book id in sortOrder and the chapter in selection.
		return new CursorLoader(appContext, CommanWatched.getInstance().versUri, null,
				String.valueOf(chapter), null, String.valueOf(bookId));
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor c) {
		if (c != null && !c.isClosed()) {
			// Ignores a cursor that was already closed.
			adapter.swapCursor(c);
			if (verse > 0) {
				final int position = verse - 1;
				// Clearing verse makes later reloads (after act or a new intent) keep the scroll
				// position instead of jumping back.
				verse = 0;
				// The selection is posted so that it runs after the list has laid out the new
				// rows. For example, verse 5 selects row 4.
				listView.post(() -> listView.setSelection(position));
			}
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		if (adapter != null) {
			// swapCursor does not close the old cursor, so it is closed here.
			Cursor old = adapter.swapCursor(null);
			if (old != null) old.close();
		}
	}
}
