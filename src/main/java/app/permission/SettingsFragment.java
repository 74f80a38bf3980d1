/*
 * Builds and drives the app's settings screen on top of the AndroidX preference library.
 * onCreatePreferences loads one of two preference XML files by SDK level, hides entries based on
 * SDK level and values kept in the helper's private preferences, wires click handlers and binds a
 * text-to-speech engine whose onInit callback fills the audio language and voice lists. Each later
 * switch or list change reaches onSharedPreferenceChanged, which requests runtime permissions,
 * starts or stops the toolbar service, flips night mode or reschedules the verse alarm. The daily
 * time dialog, the platform time picker and onTimeSet feed the same alarm call. The fields tts,
 * prefs and nightMode are shared across these callbacks, and onAttach must run before the others
 * so that context and activity are set.
 */
package app.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.view.MenuCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import androidx.appcompat.app.AppCompatDelegate;
import dialogs.FontSizeDialog;
import pub.devrel.easypermissions.EasyPermissions;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.activities.FavoritesActivity;
import study.kjv.bible.activities.SubscriptionActivity;
import study.kjv.bible.activities.HighlightsActivity;
import study.kjv.bible.activities.NotesActivity;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;
import study.kjv.bible.mirtheating.ReportGathere;

/**
 * Implements four callback interfaces itself, so preference changes, time picks, TTS binding and
 * permission results all arrive here and work on the same fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

	/**
	 * Singleton helper that schedules alarms, checks and opens features, builds permission
	 * requests and controls the toolbar service.
	 */
	private final AppHelper store = AppHelper.INSTANCE;
	/**
	 * Singleton that logs screens and click events.
	 */
	private final Analytics tracker = Analytics.INSTANCE;
	/**
	 * Set in onAttach; used as the parent for the Intents this screen starts and checked for
	 * isFinishing before a dialog is shown.
	 */
	private Activity activity;
	/**
	 * Set in onAttach and cleared in onDetach; onCreatePreferences falls back to the application
	 * context when it is still null.
	 */
	private Context context;
	/**
	 * Default shared preferences, assigned in onCreatePreferences; loadLanguages,
	 * onPermissionsDenied and onActivityResult read or write through it, so they depend on that
	 * method having run.
	 */
	private SharedPreferences prefs;
	/**
	 * Found by key in onCreatePreferences and null when the loaded XML has no such key, which is
	 * why most uses check for null first.
	 */
	private SwitchPreference locationPref, statePref, overlayPref;
	/**
	 * The voice and language lists start with whatever the XML holds and are only refilled after
	 * the TTS engine reports through onInit.
	 */
	private ListPreference voicesPref, audioLangPref, dailyVersesPref;
	/**
	 * Created in onCreatePreferences and again in onResume when null; onPause shuts it down and
	 * clears it, and the destroy and detach callbacks shut it down as well.
	 */
	private TextToSpeech tts;
	/**
	 * Kept in fields so onDestroy can close whichever time dialog is still open.
	 */
	private TimePickerDialog timePicker;
	private Dialog dailyTimeDialog;
	/**
	 * Stored alarm time in "H:MM" form, read from the "verTime" key.
	 */
	private String verseTime;
	/**
	 * Copy of "modType" from the helper's preferences; the night mode toggle flips this copy
	 * instead of reading the switch value.
	 */
	private int nightMode;
	/**
	 * Set once the font dialog has been opened and never cleared, so every later onStop and
	 * onDestroy call dismissDialog.
	 */
	private boolean fontDialogShown;
	private boolean autostartFound = false;

	/**
	 * True only on API 21 and 22.
	 */
	private static boolean isLollipop() {
		return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	/**
	 * Both bounds are inclusive, so (21, 22) accepts exactly 21 and 22.
	 */
	private static boolean isSdkInRange(int from, int to) {
		return Build.VERSION.SDK_INT >= from && Build.VERSION.SDK_INT <= to;
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		context = ctx;
		activity = this.getActivity();
	}

	/**
	 * Fills the audio language list with every installed locale the engine reports as usable,
	 * sorted by label; values are Locale.toString forms such as "en_US". When no locale qualifies
	 * the list keeps its XML entries and its enabled state, and when no language has been stored
	 * yet a default from resources is set.
	 */
	private void loadLanguages() {
		List<SortEntry> langEntries = new ArrayList<>();
		Locale[] locals = Locale.getAvailableLocales();
		for (Locale locale : locals) {
			try {
				// LANG_AVAILABLE is zero and the country and variant levels are higher, so this
				// accepts all three and rejects the negative missing or unsupported codes.
				if (tts != null && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
					// Upper-cases only the first character of the display name, e.g. "français
					// (France)" becomes "Français (France)".
					String displayLocal = locale.getDisplayName().substring(0, 1).toUpperCase()
							+ locale.getDisplayName().substring(1);
					langEntries.add(new SortEntry(String.valueOf(locale), displayLocal));
				}
			} catch (MissingResourceException ignored) {
				// do nothing
			}
		}
		// Sorts by the label shown to the user, ignoring case.
		Collections.sort(langEntries, SortEntry.BY_LABEL);
		CharSequence[] entries = new CharSequence[langEntries.size()];
		CharSequence[] entryValues = new CharSequence[langEntries.size()];
		// Copies into two parallel arrays, so index i in entries and entryValues always describe
		// the same locale.
		for (int i = 0; i < entries.length; i++) {
			entries[i] = langEntries.get(i).getLabel();
			entryValues[i] = langEntries.get(i).value;
		}
		// Only replaces the list when at least one locale qualified.
		if (entries.length > 0) {
			audioLangPref.setEntries(entries);
			audioLangPref.setEntryValues(entryValues);
			audioLangPref.setEnabled(true);
		}
		// Null means the key has never been written, so a stored choice is never overwritten here.
		String current = prefs.getString("pref_audio_lang", null);
		if (current == null) {
			audioLangPref.setValue(getString(R.string.frescuetDarkn));
		}
	}

	/**
	 * Pairs the stored list value with the text shown for it; sorting in this class goes through
	 * BY_LABEL.
	 */
	static class SortEntry implements Comparable<SortEntry> {

		/**
		 * Orders entries by label without regard to case, e.g. "english" sorts before "French".
		 */
		public static Comparator<SortEntry> BY_LABEL = new Comparator<SortEntry>() {

			@Override
			public int compare(SortEntry lhs, SortEntry rhs) {
				String label1 = lhs.getLabel().toUpperCase();
				String label2 = rhs.getLabel().toUpperCase();
				return label1.compareToIgnoreCase(label2);
			}
		};
		/**
		 * Written into ListPreference entry values and saved when the user picks the entry.
		 */
		private final String value;
		private final String label;

		SortEntry(String value, String label) {
			this.value = value;
			this.label = label;
		}

		@Override
		public int compareTo(SortEntry another) {
			return 0;
		}


		public String getLabel() {
			return this.label;
		}

	}

	/**
	 * Reads the stored alarm time and opens a picker preset to it: a custom dialog with hour,
	 * minute and AM/PM spinners on API 21 to 23, otherwise a 24-hour TimePickerDialog that reports
	 * to onTimeSet. The stored string must be "H:MM" with numeric parts, or the split and parse
	 * below throw.
	 */
	private void showDailyTimeDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		verseTime = preferences.getString("verTime", this.store.getDefaultVerseTime());
		// "0:00" is treated as unset and replaced by the helper's default time.
		if (verseTime.equals("0:00")) {
			verseTime = this.store.getDefaultVerseTime();
		}
		String[] verTimeSplit = verseTime.split(":");
		int minutes = Integer.parseInt(verTimeSplit[1]);
		int hours = Integer.parseInt(verTimeSplit[0]);

		// Covers API 21, 22 and 23; every other level takes the TimePickerDialog branch.
		if (isLollipop() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

			ArrayList<String> hourList = new ArrayList<>();

			String sTime, sAmPm;

			// Converts the stored 24-hour value to the 12-hour spinner form, e.g. 14 becomes 02
			// with PM and 12 stays 12 with PM. Hours below 12 keep their number and are labelled AM.
			if (hours >= 12) {
				if (hours > 12) hours = hours - 12;
				sAmPm = "PM";
			} else {
				sAmPm = "AM";
			}

			// Zero padding matches the spinner texts, so getPosition can find the value, e.g. 9
			// becomes "09"; a stored hour of 0 becomes "00" with AM.
			sTime = hours < 10 ? "0" + hours : String.valueOf(hours);

			String sMinute;
			if (minutes < 10) {
				sMinute = "0" + minutes;
			} else {
				sMinute = String.valueOf(minutes);
			}

			String h;
			// Builds "00" to "12", thirteen items, so both midnight ("00" AM) and noon ("12" PM)
			// can be shown.
			for (int i = 0; i <= 12; i++) {
				h = Integer.toString(i);
				if (i < 10) {
					h = "0" + h;
				}
				hourList.add(h);
			}

			ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(context, R.layout.slain_dwellet, hourList);

			ArrayList<String> minuteList = new ArrayList<>();
			String m;
			// Builds "00" to "59" so every padded minute from the stored time has a matching item.
			for (int i = 0; i <= 59; i++) {
				m = Integer.toString(i);
				if (i < 10) {
					m = "0" + m;
				}
				minuteList.add(m);
			}

			ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(context, R.layout.slain_dwellet, minuteList);

			ArrayList<String> amPm = new ArrayList<>();
			amPm.add("AM");
			amPm.add("PM");

			ArrayAdapter<String> amPmAdapter = new ArrayAdapter<>(context, R.layout.slain_dwellet, amPm);

			// Kept in the field so the cancel and OK handlers and onDestroy can close it.
			dailyTimeDialog = new Dialog(context, R.style.popupRationaleStyle);
			dailyTimeDialog.setCancelable(true);

			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout mainLayout;
			mainLayout = (LinearLayout) inflater.inflate(R.layout.desola_scarle, null);

			final Spinner hour_picker = mainLayout.findViewById(R.id.ualtaschMade);
			hour_picker.setAdapter(hourAdapter);
			final Spinner minutes_picker = mainLayout.findViewById(R.id.qweepiBesiege);
			minutes_picker.setAdapter(minuteAdapter);
			final Spinner am_pm = mainLayout.findViewById(R.id.whundreFeather);
			am_pm.setAdapter(amPmAdapter);

			// Preselects the stored time; this works because the padded texts built above match
			// the adapter items exactly.
			hour_picker.setSelection((hourAdapter.getPosition(sTime)));
			minutes_picker.setSelection((minuteAdapter.getPosition(sMinute)));
			am_pm.setSelection((amPmAdapter.getPosition(sAmPm)));

			Button cancelButton = mainLayout.findViewById(R.id.nkyzosPortio);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dailyTimeDialog.dismiss();
				}
			});

			Button okButton = mainLayout.findViewById(R.id.kschismRelieve);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Turns the 12-hour spinner choice back into a 24-hour hour, e.g. 02 with PM
					// gives 14, 12 with PM gives 12 and 12 with AM gives 0. The minute stays the
					// zero-padded spinner text, so 14:07 is stored as "14:07".
					int hours = Integer.parseInt(hour_picker.getSelectedItem().toString()) % 12;
					if (am_pm.getSelectedItem().toString().equals("PM")) {
						hours = hours + 12;
					}
					// Value "0" schedules a daily alarm and "1" a weekly one; any other value only
					// closes the dialog.
					if (dailyVersesPref.getValue().equals("0")) {
						// The hour is not padded but the minute is, so 9:05 AM is sent as "9:05".
						store.scheduleAlarm(1, hours + ":"
								+ minutes_picker.getSelectedItem().toString(), context, "day", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
					} else if (dailyVersesPref.getValue().equals("1")) {
						store.scheduleAlarm(1, hours + ":"
								+ minutes_picker.getSelectedItem().toString(), context, "week", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
					}
					dailyTimeDialog.dismiss();
				}
			});

			dailyTimeDialog.setContentView(mainLayout);
			// getWindow can return null, so the full-width layout is applied only when a window
			// exists.
			if (dailyTimeDialog.getWindow() != null) {
				dailyTimeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			// Shows the dialog only while the host activity is attached and not finishing.
			if (activity != null && !activity.isFinishing()) {
				dailyTimeDialog.show();
			}

		} else {
			// Theme 0 uses the default, and true selects 24-hour mode; the chosen time arrives in
			// onTimeSet.
			timePicker = new TimePickerDialog(this.getActivity(), 0, this, hours, minutes, true);
			if (activity != null && !activity.isFinishing()) {
				timePicker.show();
			}
		}

	}

	/**
	 * On API 21 and later, lists the engine's voices whose locale starts with the language part of
	 * the stored audio language, e.g. "en_US" keeps "en", which matches both "en_US" and "en_GB".
	 * Each value packs name, locale, quality, latency, network need and features joined by ";",
	 * while the label is the voice name rewritten into a readable form.
	 */
	private void loadVoices() {
		if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<SortEntry> voiceEntries = new ArrayList<>();
			try {
				Set<Voice> voices = tts.getVoices();
				if (voices != null) {
					for (Voice voice : voices) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
						String currentLanguage = preferences.getString("pref_audio_lang", getString(R.string.frescuetDarkn));
						if (currentLanguage.contains("_")) {
							currentLanguage = currentLanguage.split("_")[0];
						}

						if (voice.getLocale().toString().startsWith(currentLanguage)) {
							String voiceValue = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality()
									+ ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired()
									+ ";" + voice.getFeatures();
							voiceEntries.add(new SortEntry(voiceValue, voice.getName()));
						}
					}
				} else {
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
				}
			} catch (Exception ignored) {
				// do nothing
			}
			Collections.sort(voiceEntries, SortEntry.BY_LABEL);
			CharSequence[] entries = new CharSequence[voiceEntries.size()];
			CharSequence[] entryValues = new CharSequence[voiceEntries.size()];
			for (int i = 0; i < entries.length; i++) {
				String value = voiceEntries.get(i).label;
				// Splits a name with "#" into a locale part and a suffix, e.g.
				// "en-us-x-abc#male_1-local" becomes "en_US (" + toDisplayName("male 1 local") +
				// ")"; the part before "#" must contain at least one "-".
				if (value.contains("#")) {
					String[] splitter = value.split("#");
					String part1 = splitter[1].replace("_", " ").replace("-", " ");
					String[] part0 = splitter[0].split("-");

					value = part0[0] + "_" + part0[1].toUpperCase() + " (" + store.toDisplayName(part1) + ")";
				}
				// These checks run in sequence, so a label already rewritten above is tested
				// again; e.g. "en-us-x-abc-local" becomes "en_US (" + toDisplayName("abc local") +
				// ")".
				if (value.contains("-x-")) {
					String[] splitter = value.split("-x-");
					String[] part0 = splitter[0].split("-");
					String part1 = splitter[1].replace("-", " ");

					value = part0[0] + "_" + part0[1].toUpperCase() + " (" + store.toDisplayName(part1) + ")";
				}
				// Two dash parts give "en (" + toDisplayName("GB") + ")" for "en-GB", three give
				// "de_DE (…)" for "de-DE-name"; other counts leave the label unchanged.
				if (value.contains("-")) {
					String[] splitter = value.split("-");
					if (splitter.length == 2) {
						value = splitter[0] + " (" + store.toDisplayName(splitter[1]) + ")";
					} else if (splitter.length == 3) {
						value = splitter[0] + "_" + splitter[1] + " (" + store.toDisplayName(splitter[2]) + ")";
					}
				}
				// The readable text is displayed, while the ";"-packed value is what gets stored.
				entries[i] = value;
				entryValues[i] = voiceEntries.get(i).value;
			}
			if (entries.length > 0) {
				voicesPref.setEntries(entries);
				voicesPref.setEntryValues(entryValues);
				voicesPref.setEnabled(true);
			}
		} else {
			// Voice objects need API 21, so older devices never see this list.
			voicesPref.setVisible(false);
		}
	}

	/**
	 * Stops speech and releases the engine but leaves the field untouched; only onPause sets it
	 * back to null.
	 */
	private void shutdownTts(TextToSpeech tts) {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

	/**
	 * Inflates the menu, hides the store and video items when the helper reports those features
	 * off, and always hides the settings item on this screen.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuCompat.setGroupDividerEnabled(menu, true);
		inflater.inflate(R.menu.therefo_natio, menu);
		MenuItem settings = menu.findItem(R.id.menu_settings);
		MenuItem store = menu.findItem(R.id.menu_store);
		MenuItem video = menu.findItem(R.id.menu_video);
		// Uses the same "str" and "vid" keys that onOptionsItemSelected passes to openFeature.
		boolean storeFound = this.store.isFeatureEnabled(this.context, "str");
		boolean videoFound = this.store.isFeatureEnabled(this.context, "vid");
		if (!storeFound) {
			store.setVisible(false);
		}
		if (!videoFound) {
			video.setVisible(false);
		}
		settings.setVisible(false);
	}

	/**
	 * Releases the engine and closes any dialog still open, so none outlives the fragment.
	 */
	@Override
	public void onDestroy() {
		shutdownTts(tts);
		if (fontDialogShown) {
			FontSizeDialog.INSTANCE.dismissDialog();
		}
		if (dailyTimeDialog != null) {
			dailyTimeDialog.dismiss();
			dailyTimeDialog.cancel();
		}
		if (timePicker != null) {
			timePicker.dismiss();
			timePicker.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		shutdownTts(tts);
		super.onDestroyView();
	}

	/**
	 * Clearing context here means callbacks that use it must not run after the fragment has
	 * detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		context = null;
	}

	/**
	 * Branches that open a screen set intent and fall through to the shared startActivity at the
	 * end, while feedback, store, video and the early exits return on their own; ids this method
	 * does not handle go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_fav) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "Favorites");
			intent = new Intent(activity, FavoritesActivity.class);
		} else if (itemId == R.id.menu_notes) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "Notes");
			intent = new Intent(activity, NotesActivity.class);
		} else if (itemId == R.id.menu_high) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "High");
			intent = new Intent(activity, HighlightsActivity.class);
		} else if (itemId == R.id.menu_feedback) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "Feedback");
			// Sends an email-type intent to the address and subject taken from resources and lets
			// the user choose the app.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources()
					.getString(R.string.tfixedLeaveth)});
			i.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.cpassedThous) + ": "
							+ this.context.getPackageName());
			i.setType("message/rfc822");
			startActivity(Intent.createChooser(i, getResources()
					.getString(R.string.gjoashBwjep)));
			return true;
		} else if (itemId == R.id.menu_store) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "Store");
			this.store.openFeature(this.context, "str");
			return true;
		} else if (itemId == R.id.menu_video) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "Video");
			this.store.openFeature(this.context, "vid");
			return true;
		} else if (itemId == R.id.menu_ads) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "Remove ads");
			// Both resource strings must be non-empty; otherwise the click is consumed and nothing
			// opens.
			if (this.context.getResources().getString(R.string.xdivinMarry).equals("")) {
				return true;
			}
			if (this.context.getResources().getString(R.string.qtrhaSeeds).equals("")) {
				return true;
			}
			intent = new Intent(activity, SubscriptionActivity.class);
		} else if (itemId == R.id.menu_home) {
			this.tracker.logEvent(this.context, "Conf menu", "Click", "Home");
			intent = new Intent(activity, MannerAfrai.class);
		} else if (itemId == android.R.id.home) {
			// Goes back first and still lets the superclass see the item.
			activity.onBackPressed();
			return super.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
		this.activity.startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener registered in onResume is removed here, and the TTS engine is released
		// while the screen is not in front; onResume binds a new one.
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		shutdownTts(tts);
		tts = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Builds a new engine only when onPause cleared the old one, so the first resume after
		// onCreatePreferences reuses the engine built there; each new bind calls onInit again.
		if (tts == null) tts = new TextToSpeech(ChewethAnothe.getAppContext(), this, "com.google.android.tts");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the font dialog whenever the screen stops, once it has been opened at least once.
		if (fontDialogShown) {
			FontSizeDialog.INSTANCE.dismissDialog();
		}
	}

	/**
	 * Request code 25 is location and 35 is phone state, the same codes used in
	 * onSharedPreferenceChanged; a denial switches the matching toggle off in storage and on
	 * screen, and the toast is shown for any code.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		switch (requestCode) {
			case 25:
				tracker.logEvent(context, "Permission", "Location", "Denied");
				prefs.edit().putBoolean("pref_perm_location", false).apply();
				locationPref.setChecked(false);
				break;
			case 35:
				tracker.logEvent(context, "Permission", "State", "Denied");
				prefs.edit().putBoolean("pref_perm_state", false).apply();
				statePref.setChecked(false);
				break;
		}
		Toast.makeText(this.context, String.valueOf(getResources()
				.getText(R.string.kufpbnPwrf)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only logs the grant; the switch is already on because turning it on triggered the request.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		switch (requestCode) {
			case 25:
				tracker.logEvent(context, "Permission", "Location", "Granted");
				break;
			case 35:
				tracker.logEvent(context, "Permission", "State", "Granted");
				break;
		}
	}

	/**
	 * Runs once per fragment creation, before the screen is shown.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		int prefsXml;
		// Below API 21 the pref_low layout is used, whose toggles are read as CheckBoxPreference
		// further down instead of SwitchPreference.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			prefsXml = R.xml.pref_low;
		} else {
			prefsXml = R.xml.pref;
		}

		setHasOptionsMenu(true);
		this.addPreferencesFromResource(prefsXml);

		if (this.context == null) {
			this.context = ChewethAnothe.getAppContext();
		}

		if (getActivity() != null) {
			store.styleWindow(this.context, getActivity().getWindow());
		}

		// Two stores are in use: the helper's private preferences hold modType, fontSize, state,
		// find and toolbar, while the default preferences back the on-screen keys.
		SharedPreferences prefsPriv = this.store.getPreferences(this.context);
		this.nightMode = prefsPriv.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		int fontSize = prefsPriv.getInt("fontSize", 0);
		// The defaults come from string resources and must parse as integers.
		int socialState = prefsPriv.getInt("state", Integer.parseInt(this.context.getString(R.string.wvxgwaZytfg)));
		int find = prefsPriv.getInt("find", Integer.parseInt(this.context.getString(R.string.cgrowethOpwy)));
		locationPref = this.findPreference("pref_perm_location");
		statePref = this.findPreference("pref_perm_state");
		overlayPref = this.findPreference("pref_perm_overlay");
		SwitchPreference autoPref = this.findPreference("pref_perm_autostart");
		dailyVersesPref = this.findPreference("pref_daily_verses");
		audioLangPref = this.findPreference("pref_audio_lang");
		voicesPref = this.findPreference("pref_audio_voices");
		// Turns the stored size n into the scale 1.n, e.g. 2 gives "1.2f", parsed as 1.2, and 0
		// gives 1.0.
		String fontSizeFloat = "1." + fontSize + "f";
		float tmpFontSize = Float.parseFloat(fontSizeFloat);
		this.store.applyFontScale(this.context, this.getResources().getConfiguration(), tmpFontSize);

		// The phone state switch starts hidden on every SDK level; only the pref_caller handler
		// can show it again.
		if (statePref != null) {
			statePref.setVisible(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			SwitchPreference toolbarPref = this.findPreference("pref_toolbar");
			SwitchPreference callerPref = this.findPreference("pref_caller");
			SwitchPreference nightPref = this.findPreference("pref_night_mode");
			if (toolbarPref != null) {
				int mode = prefsPriv.getInt("toolbar", Integer.parseInt(this.context.getString(R.string.gtirzaImmedi)));
				// The toolbar toggle is hidden when the stored mode is 0 or the helper reports the
				// toolbar as restricted.
				if (mode == 0 || this.store.isToolbarRestricted(this.context)) {
					toolbarPref.setVisible(false);
				}
			}

			// A stored state of 0 hides the caller and overlay toggles.
			if (socialState == 0) {
				if (callerPref != null) {
					callerPref.setVisible(false);
				}
				if (overlayPref != null) {
					overlayPref.setVisible(false);
				}
			}

			// Only MODE_NIGHT_YES checks the switch; every other stored mode leaves it unchecked.
			if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
				if (nightPref != null) {
					nightPref.setChecked(true);
				}
			} else {
				if (nightPref != null) {
					nightPref.setChecked(false);
				}
			}

		} else {
			CheckBoxPreference toolbarPref = this.findPreference("pref_toolbar");
			CheckBoxPreference callerPref = this.findPreference("pref_caller");
			CheckBoxPreference nightPref = this.findPreference("pref_night_mode");
			if (toolbarPref != null) {
				int mode = prefsPriv.getInt("toolbar", Integer.parseInt(this.context.getString(R.string.gtirzaImmedi)));
				if (mode == 0 || this.store.isToolbarRestricted(this.context)) {
					toolbarPref.setVisible(false);
				}
			}

			if (socialState == 0) {
				if (callerPref != null) {
					callerPref.setVisible(false);
				}
				if (statePref != null) {
					statePref.setVisible(false);
				}
				if (overlayPref != null) {
					overlayPref.setVisible(false);
				}
			}

			if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
				if (nightPref != null) {
					nightPref.setChecked(true);
				}
			} else {
				if (nightPref != null) {
					nightPref.setChecked(false);
				}
			}
		}

		// Runtime permissions start at API 23, so below it the whole permission section is hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (locationPref != null) {
				locationPref.setVisible(false);
			}
			if (statePref != null) {
				statePref.setVisible(false);
			}
			if (overlayPref != null) {
				overlayPref.setVisible(false);
			}
			if (autoPref != null) {
				autoPref.setVisible(false);
			}
			PreferenceCategory category = this.findPreference("pref_permissions");
			if (category != null) {
				category.setVisible(false);
			}
		} else {
			// On API 23 and later a stored find of 0 hides the location toggle; this line expects
			// pref_perm_location to exist.
			if (find == 0) {
				locationPref.setVisible(false);
			}
		}

		// The autostart toggle is shown only if at least one of the helper's intents resolves to
		// an activity on this device.
		for (Intent intent : this.store.autostartIntents) {
			if (this.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				autostartFound = true;
				break;
			}
		}
		if (autoPref != null) {
			autoPref.setVisible(autostartFound);
		}

		// Binds the engine package named in the call; onInit runs later, once binding finishes.
		tts = new TextToSpeech(ChewethAnothe.getAppContext(), this, "com.google.android.tts");

		this.tracker.logScreen(this.activity, "Settings");
		SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context);
		sp.registerOnSharedPreferenceChangeListener(this);

		// Returning false lets the preference's normal click handling run after the dialog opens.
		Preference datePref = this.findPreference("btnDateFilter");
		if (datePref != null) {
			datePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDailyTimeDialog();
					return false;
				}
			});
		}

		Preference subscribePref = this.findPreference("pref_subscribe");
		if (subscribePref != null) {
			subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onPreferenceClick(Preference preference) {
					tracker.logEvent(context, "Preferences", "Button", "Subscribe");
					Intent intent = new Intent(activity, SubscriptionActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}

		Preference textSizePref = this.findPreference("pref_text_size");
		if (textSizePref != null) {
			textSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the helper's font dialog and sets the flag that later triggers
					// dismissDialog.
					FontSizeDialog.INSTANCE.showFontSizeDialog(context, 1, 1, 1, 1, "", 7);
					fontDialogShown = true;
					return true;
				}
			});
		}

		/* Если все скрыто - скрываем категорию */
		if (statePref != null && !statePref.isVisible() && autoPref != null && !autoPref.isVisible()
				&& locationPref != null && !locationPref.isVisible() && overlayPref != null && !overlayPref.isVisible()) {
			// The category is hidden only when all four toggles exist and are hidden; if any is
			// missing from the XML it stays visible.
			PreferenceCategory category = this.findPreference("pref_permissions");
			if (category != null) {
				category.setVisible(false);
			}
		}
	}

	/**
	 * The status is not checked; the load methods rely on their own null checks and catches, and
	 * loadLanguages runs first so a default language is stored before voices are filtered by it.
	 */
	@Override
	public void onInit(int status) {
		this.loadLanguages();
		this.loadVoices();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Lets EasyPermissions turn the raw result into onPermissionsGranted or
		// onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Handles each changed key separately; preferences is the helper's private store, used for
	 * flags and modes that are not on-screen settings.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SharedPreferences preferences = this.store.getPreferences(ChewethAnothe.getAppContext());
		if (null != sharedPreferences) {
			// Turning location on asks for coarse location with code 25 only when it is not held
			// yet; turning it off shows a toast and nothing else.
			if (key.equals("pref_perm_location")) {
				if (sharedPreferences.getBoolean("pref_perm_location", true)) {
					if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						EasyPermissions.requestPermissions(this.store.buildPermissionRequest(this.context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
					}
				} else {
					Toast.makeText(this.context, String.valueOf(getResources()
							.getText(R.string.uashdodMountai)), Toast.LENGTH_LONG).show();
				}
			}

			if (key.equals("pref_perm_state")) {
				if (sharedPreferences.getBoolean("pref_perm_state", true)) {
					if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
						EasyPermissions.requestPermissions(this.store.buildPermissionRequest(this.context, this, 35, Manifest.permission.READ_PHONE_STATE));
					}
				} else {
					Toast.makeText(this.context, String.valueOf(getResources()
							.getText(R.string.uashdodMountai)), Toast.LENGTH_LONG).show();
				}
			}

			// The outcome of the overlay request is checked in onActivityResult through
			// Settings.canDrawOverlays.
			if (key.equals("pref_perm_overlay")) {
				if (sharedPreferences.getBoolean("pref_perm_overlay", true)) {
					store.requestOverlayPermission(context, this);
				}
			}

			// Any change to this toggle, on or off, opens the first resolvable autostart screen
			// and records 1 under "chinesePermission".
			if (key.equals("pref_perm_autostart")) {
				for (Intent intent : this.store.autostartIntents) {
					if (this.context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
						startActivity(intent);
						if (preferences != null) {
							preferences.edit().putInt("chinesePermission", 1).apply();
						}
						break;
					}
				}
			}

			// Toolbar off stops the ReportGathere service and stores mode 2; on stores mode 1 and
			// starts the toolbar.
			if (key.equals("pref_toolbar")) {
				boolean isToolBarEnabled = this.store.isToolbarEnabled(this.context);
				if (!isToolBarEnabled) {
					this.context.stopService(new Intent(this.context, ReportGathere.class));
					if (preferences != null) {
						preferences.edit().putInt("toolbar_mode", 2).apply();
					}
				} else {
					if (preferences != null) {
						preferences.edit().putInt("toolbar_mode", 1).apply();
					}
					this.store.startToolbar(this.context);
				}
				this.tracker.logEvent(this.context, "Preferences", "Toolbar", String.valueOf(isToolBarEnabled));
			}

			// The caller setting controls whether the phone state and overlay toggles are shown.
			if (key.equals("pref_caller")) {
				boolean isCallerEnabled = sharedPreferences.getBoolean("pref_caller", true);
				if (statePref != null) {
					statePref.setVisible(isCallerEnabled);
				}
				if (overlayPref != null) {
					overlayPref.setVisible(isCallerEnabled);
				}
			}

			if (key.equals("pref_night_mode")) {
				this.tracker.logEvent(ChewethAnothe.getAppContext(), "Preferences", "Action", "NightMode");
				// Flips the cached mode instead of reading the switch: NO becomes YES, YES becomes
				// NO and any other value becomes NO, and each result is stored under "modType" and
				// applied app-wide.
				if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
					nightMode = AppCompatDelegate.MODE_NIGHT_NO;
					if (preferences != null) {
						preferences.edit().putInt("modType", nightMode).apply();
					}
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				} else if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
					nightMode = AppCompatDelegate.MODE_NIGHT_YES;
					if (preferences != null) {
						preferences.edit().putInt("modType", nightMode).apply();
					}
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				} else {
					nightMode = AppCompatDelegate.MODE_NIGHT_NO;
					if (preferences != null) {
						preferences.edit().putInt("modType", nightMode).apply();
					}
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
			}

			// Writes the list's current value back under its own key.
			if (key.equals("pref_audio_voices")) {
				if (voicesPref != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("pref_audio_voices", voicesPref.getValue());
						editor.apply();
					}
				}
			}

			// A new language changes the prefix filter, so the voice list is rebuilt.
			if (key.equals("pref_audio_lang")) {
				this.loadVoices();
			}

			if (key.equals("pref_daily_verses")) {
				if (dailyVersesPref != null) {
					// Here the minute is an int, so a stored "7:05" is scheduled as "7:5", unlike
					// the padded text from the spinner dialog.
					verseTime = sharedPreferences.getString("verTime", this.store.getDefaultVerseTime());
					if (verseTime.equals("0:00")) {
						verseTime = this.store.getDefaultVerseTime();
					}
					String[] separated = verseTime.split(":");
					int min = Integer.parseInt(separated[1]);
					int hour = Integer.parseInt(separated[0]);

					// "0" schedules daily, "1" weekly and "2" passes "never" to the helper; any
					// other value schedules nothing.
					switch (dailyVersesPref.getValue()) {
						case "0":
							this.store.scheduleAlarm(1, hour + ":"
									+ min, this.context, "day", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
							this.tracker.logEvent(this.context, "Alarm", "Set", "day");
							break;
						case "1":
							this.store.scheduleAlarm(1, hour + ":"
									+ min, this.context, "week", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
							this.tracker.logEvent(this.context, "Alarm", "Set", "week");
							break;
						case "2":
							this.tracker.logEvent(this.context, "Alarm", "Set", "never");
							this.store.scheduleAlarm(1, hour + ":"
									+ min, this.context, "never", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the platform picker's choice; the minute is not padded, so 7:05 becomes "7:5", and
	 * a "2" setting schedules nothing.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if (dailyVersesPref.getValue().equals("0")) {
			this.store.scheduleAlarm(1, hourOfDay + ":"
					+ minute, this.context, "day", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
		} else if (dailyVersesPref.getValue().equals("1")) {
			this.store.scheduleAlarm(1, hourOfDay + ":"
					+ minute, this.context, "week", "oicymhinde.TimesDthpk", AlarmManager.RTC, "verTime");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rechecks overlay access after any activity result on API 23 and later, whatever the
		// request code, and switches the toggle off with a toast if access is still missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this.context.getApplicationContext())) {
				prefs.edit().putBoolean("pref_perm_overlay", false).apply();
				overlayPref.setChecked(false);
				Toast.makeText(this.context, String.valueOf(getResources()
						.getText(R.string.kufpbnPwrf)), Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
