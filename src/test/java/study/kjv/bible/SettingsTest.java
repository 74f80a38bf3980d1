/*
 * Drives the settings screen under Robolectric as a user would, tapping preferences in a live
 * SettingsActivity and checking what reaches the app's own store, the default shared preferences,
 * the alarm manager, started services, permission requests and the text-to-speech shadow. Each
 * test opens the screen through open(), which also fills the activity and controller fields that
 * later steps such as screen.pause() and shadowOf(activity) read, so open() must run before them.
 * click() and pick() idle the main looper after each tap, so posted dialogs and listeners have run
 * before the asserts. dayMode() resets the process-wide night mode after every test.
 */
package study.kjv.bible;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import study.kjv.bible.activities.ChapterActivity;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.ReportGathere;
import study.kjv.bible.oicymhinde.TimesDthpk;

@RunWith(Device.class)
public class SettingsTest {
    /**
     * The application Robolectric builds for each test; JUnit makes a new test instance per test,
     * so the stores below are read from that application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own store, read through AppHelper; the night-mode and font-size tests expect their
     * values here rather than in the default store below.
     */
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
    /**
     * The default shared preferences, where the tests find screen keys such as verTime and
     * pref_audio_lang and seed the switch states before opening the screen.
     */
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open() and null until it has run, so the permission test's shadowOf(activity) calls
     * need an open screen first.
     */
    private SettingsActivity activity;

    /**
     * Kept so a test can drive the screen's lifecycle, as pickedVoiceSpeaksInReader does with
     * pause and resume.
     */
    private ActivityController<SettingsActivity> screen;

    /**
     * Builds a fresh SettingsActivity through create, start, resume and visible, then idles the
     * main looper so the fragment transaction posted during setup commits before the fragment in
     * android.R.id.content is looked up. Each call makes a new activity, so the second open() in
     * nightModeSwitchFlipsMode reads the switch from what the first tap stored. The cast throws if
     * that container holds another kind of fragment.
     */
    private PreferenceFragmentCompat open() {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = screen.get();
        shadowOf(getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Taps the preference with this key and runs what the tap posted; findPreference gives null
     * for an unknown key, so a misspelt key fails with a NullPointerException rather than an
     * assertion.
     */
    private void click(PreferenceFragmentCompat f, String key) {
        f.findPreference(key).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Opens a list setting by a tap and picks the entry the list shows as label, as a user does.
    private void pick(PreferenceFragmentCompat f, String key, String label) {
        click(f, key);
        // The tapped list opens as an AppCompat AlertDialog, the latest dialog shown, whose
        // ListView holds the entries.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (i < list.getCount() && !label.equals(list.getAdapter().getItem(i).toString())) i++;
        // If no entry's text equals the label, the loop ends with i equal to the count and this
        // fails naming the label; with entries a, b and label b, i stops at 1.
        assertTrue(label + " listed", i < list.getCount());
        // Position and row id are both passed as the index, and the view argument is left null.
        list.performItemClick(null, i, i);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * AppCompatDelegate's default night mode is static for the whole process, so without this
     * reset the night-mode test would leave later tests in night mode.
     */
    @After
    public void dayMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // Night mode switch: flips modType and the default night mode.
    @Test
    public void nightModeSwitchFlipsMode() throws Exception {
        // The first tap turns night mode on, storing MODE_NIGHT_YES as modType in the app's store
        // and applying it globally.
        click(open(), "pref_night_mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A second fresh screen reads the stored YES, so its tap turns the switch off and both
        // values go to MODE_NIGHT_NO.
        click(open(), "pref_night_mode");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    // Font size: the dialog's OK stores the chosen size.
    @Test
    public void fontSizeDialogStoresSize() {
        click(open(), "pref_text_size");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.ireporHumblet)).setProgress(3);
        // Moving the seek bar alone stores nothing; fontSize stays at its default 0 until OK is
        // pressed.
        assertEquals(0, prefs.getInt("fontSize", 0));
        // OK saves progress 3 as fontSize and closes the dialog.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(3, prefs.getInt("fontSize", 0));
        assertFalse(dialog.isShowing());
    }

    // Daily time and frequency: day / week set the TimesDthpk alarm, never cancels it (scheduleAlarm's rule).
    @Test
    public void dailyVerseSchedulesAlarm() {
        PreferenceFragmentCompat f = open();
        // Shadow of the real alarm service, used to read back what the screen schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        click(f, "btnDateFilter");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker to 6:45 and confirms it through the positive button, as a user would.
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time is stored as hour:minute with no zero padding of the hour, so 6:45 rather than
        // 06:45.
        assertEquals("6:45", defaults.getString("verTime", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The trigger time is turned back into local clock time: 6 * 60 + 45 = 405 minutes past
        // midnight must match, whatever day it falls on.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // The trigger must lie in the future, so the alarm aims at the next 6:45 rather than one
        // already past.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm's PendingIntent wraps an intent aimed at TimesDthpk.
        assertEquals(TimesDthpk.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        ListPreference frequency = f.findPreference("pref_daily_verses");
        // The value is set in code rather than by a tap; value 1 must map to week and a weekly
        // interval of 7 * INTERVAL_DAY.
        frequency.setValue("1");
        assertEquals("week", defaults.getString("verFreq", null));
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        // Exactly one alarm is scheduled, so the weekly one replaced the daily one rather than
        // being added.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Picking Never through the dialog stores value 2, writes never as the frequency and
        // leaves no alarm scheduled.
        pick(f, "pref_daily_verses", "Never");
        assertEquals("2", frequency.getValue());
        assertEquals("never", defaults.getString("verFreq", null));
        assertNull(alarms.peekNextScheduledAlarm());
        // Going back to value 0 restores the daily alarm and keeps the stored 6:45, so choosing
        // never does not clear the time.
        frequency.setValue("0");
        assertEquals("day", defaults.getString("verFreq", null));
        assertEquals("6:45", defaults.getString("verTime", null));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    // The engine reports itself ready, as a device's engine does once bound (the host's engine never calls back).
    private static ShadowTextToSpeech ready() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    // Voice language and voice lists, after leaving the screen and coming back: the engine's en_GB is listed, and the picked voice is the one the reader's Listen speaks with.
    @Test
    public void pickedVoiceSpeaksInReader() throws Exception {
        // Languages and voices are registered on the shadow before the screen opens, so the engine
        // created in open() can list them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-one-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-two-local", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        PreferenceFragmentCompat f = open();
        // Leaving and coming back must not shut the screen's engine down; the check is on the last
        // created instance.
        screen.pause().resume();
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        ready();
        // The language list shows display names and stores the locale's toString form, here en_GB.
        pick(f, "pref_audio_lang", "English (United Kingdom)");
        assertEquals("en_GB", defaults.getString("pref_audio_lang", null));
        // The stored voice value begins with the voice name, then its locale, each followed by a
        // semicolon; only that start is checked.
        pick(f, "pref_audio_voices", "en_GB (Two local)");
        assertTrue(defaults.getString("pref_audio_voices", "").startsWith("en-gb-x-two-local;en_GB;"));

        ReaderTest.prepare(app);
        ChapterActivity reader = ReaderTest.open(ReaderTest.reader(1, 1, 50, "Genesis", 1), 31).get();
        ReaderTest.menu(reader, R.id.listen);
        // Listen in the reader creates its own engine; once that engine is reported ready it must
        // carry the UK language, the picked voice and text from the start of the chapter.
        ShadowTextToSpeech tts = ready();
        assertEquals(Locale.UK, tts.getCurrentLanguage());
        assertEquals("en-gb-x-two-local", tts.getCurrentVoice().getName());
        assertTrue(tts.getLastSpokenText().startsWith("In the beginning"));
    }

    // Toolbar switch: on starts the foreground service and its notification, off stops it.
    @Test
    public void toolbarSwitchStartsAndStopsService() {
        // The switch starts off, so the first tap turns it on.
        defaults.edit().putBoolean("pref_toolbar", false).apply();
        PreferenceFragmentCompat f = open();
        // Drops services started while the app and screen came up, so the next started service is
        // the one the tap caused.
        shadowOf(app).clearStartedServices();
        click(f, "pref_toolbar");
        // The intent is kept to run the service by hand below, since Robolectric records a start
        // without running the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReportGathere.class.getName(), started.getComponent().getClassName());
        click(f, "pref_toolbar");
        assertEquals(ReportGathere.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After the second tap the helper also reports the toolbar as off.
        assertFalse(AppHelper.INSTANCE.isToolbarEnabled(app));
        // Runs the service with the recorded intent: create, then a start command with flags 0 and
        // start id 1.
        ReportGathere service = Robolectric.buildService(ReportGathere.class, started).create().startCommand(0, 1).get();
        // android.title is the notification's title extra, which must equal this string resource.
        assertEquals(app.getString(R.string.fvisioForehea),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    // Permission switches: location / phone state ask for the permission, a denial turns the switch off; overlay opens its settings.
    @Test
    public void permissionSwitchesAskAndDenialTurnsOff() {
        // All three switches start off, so each tap asks to turn one on.
        defaults.edit().putBoolean("pref_perm_location", false).putBoolean("pref_perm_state", false).putBoolean("pref_perm_overlay", false).apply();
        PreferenceFragmentCompat f = open();
        // Each row pairs a switch key with the permission its tap must request.
        String[][] asks = {{"pref_perm_location", Manifest.permission.ACCESS_COARSE_LOCATION}, {"pref_perm_state", Manifest.permission.READ_PHONE_STATE}};
        for (String[] ask : asks) {
            click(f, ask[0]);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(ask[1], request.requestedPermissions[0]);
            // Feeds a denial back the way the platform returns a permission request result: the
            // request code, the names asked and PERMISSION_DENIED as the result.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
            shadowOf(getMainLooper()).idle();
            assertFalse(((TwoStatePreference) f.findPreference(ask[0])).isChecked());
            // The default of true makes a missing key fail as well, so the off state must really
            // be stored.
            assertFalse(defaults.getBoolean(ask[0], true));
            assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
            // Cleared so the next round's toast check cannot pass on this round's toast.
            ShadowToast.reset();
        }
        // The overlay switch asks through the system settings screen instead of a permission
        // dialog.
        click(f, "pref_perm_overlay");
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The data URI names this app's package, so settings opens on its entry.
        assertEquals("package:study.kjv.bible", overlay.getDataString());
        // Returning RESULT_CANCELED with no data, as backing out of settings does, must turn the
        // switch off and show the same toast.
        shadowOf(activity).receiveResult(overlay, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(((TwoStatePreference) f.findPreference("pref_perm_overlay")).isChecked());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }
}
