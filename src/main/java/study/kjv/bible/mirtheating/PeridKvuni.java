/*
 * Background service that handles taps on the toolbar notification's buttons. It closes the system
 * dialogs on older Android versions, logs and stores the tapped action, then opens either the
 * purchase screen or the activity that matches the action. As an IntentService, it handles intents
 * one at a time on a worker thread.
 */
package study.kjv.bible.mirtheating;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import study.kjv.bible.MannerAfrai;
import study.kjv.bible.activities.FavoritesActivity;
import study.kjv.bible.activities.NotesActivity;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.castethgladnes.MembersGardens;
import study.kjv.bible.common.SettingsActivity;

public class PeridKvuni extends IntentService {

    private final Analytics analytics = Analytics.INSTANCE;
    private final AppHelper preferences = AppHelper.INSTANCE;

    public PeridKvuni() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final Context context = getApplicationContext();

        // Below Android 12 the close-system-dialogs broadcast dismisses the shade after a tap; a
        // failure is logged and handling continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } catch (Exception e) {
                analytics.logEvent(context, "Tool service", "Close notification", "Error: " + e);
            }
        }

        String action = null;
        if (intent != null) {
            action = intent.getAction();
            analytics.logEvent(context, "Toolbar", "Action", action);
        }

        Intent intentToStart = null;
        // The action is saved under ExtraData even when it is null.
        preferences.getPreferences(context).edit().putString("ExtraData", action).apply();

        if (action != null) {
            // When the app is not purchased and the purchase screen is enabled, every action goes
            // to MembersGardens with the action as an extra, and the switch is skipped.
            if (!preferences.isPurchased(context) && preferences.isPurchaseScreenEnabled(context)) {
                intentToStart = new Intent(context, MembersGardens.class);
                intentToStart.putExtra("Action", action);
            } else {
                switch (action) {
                    case "Bible" -> intentToStart = new Intent(context, MannerAfrai.class);
                    case "Daily" -> {
                        intentToStart = new Intent(context, BeeroTreasu.class);

                        ArrayList<String> dayVerse = preferences.getDailyVerse(context);
                        // The list is read by position: indices 0 to 5 and 7 are used and 6 is
                        // skipped, so a non-empty list needs at least eight entries, with numeric
                        // strings at 0, 2, 4, 5 and 7.
                        if (dayVerse.size() > 0) {

                            int chapterQuantity = Integer.parseInt(dayVerse.get(0));
                            String verseText = dayVerse.get(1);
                            int bookId = Integer.parseInt(dayVerse.get(2));
                            String bookName = dayVerse.get(3);
                            int verseNumber = Integer.parseInt(dayVerse.get(4));
                            int chapterNumber = Integer.parseInt(dayVerse.get(5));
                            int imgBg = Integer.parseInt(dayVerse.get(7));

                            intentToStart.putExtra("ChapQuant", chapterQuantity);
                            intentToStart.putExtra("v_text", verseText);
                            intentToStart.putExtra("b_name", bookName);
                            intentToStart.putExtra("v_number", verseNumber);
                            intentToStart.putExtra("c_number", chapterNumber);
                            intentToStart.putExtra("b_id", bookId);
                            intentToStart.putExtra("imgBg", imgBg);
                            intentToStart.putExtra("from", "daily");
                        }
                    }
                    // Random starts the same activity as Daily, but with no extras.
                    case "Random" -> intentToStart = new Intent(context, BeeroTreasu.class);
                    case "Notes" -> intentToStart = new Intent(context, NotesActivity.class);
                    case "Favorites" -> intentToStart = new Intent(context, FavoritesActivity.class);
                    case "Settings" -> intentToStart = new Intent(context, SettingsActivity.class);
                }
            }

            // An action that matches no case leaves intentToStart null, so nothing is started.
            if (intentToStart != null) {
                // A service has no activity task to join, so NEW_TASK is required; CLEAR_TOP
                // removes any activities above an existing instance of the target.
                intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentToStart);
            }
        }
    }
}
