/*
 * Trampoline activity, logged as opened from a notification. It applies the stored night mode,
 * starts the settings screen and finishes itself at once.
 */
package study.kjv.bible.mirtheating;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.common.SettingsActivity;

public class DestrDespise extends BibleActivity {

    int modType;

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing preference falls back to night mode off.
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        // The mode is set before SettingsActivity starts, so that screen is created in the stored
        // mode.
        AppCompatDelegate.setDefaultNightMode(modType);
        Analytics.INSTANCE.logEvent(DestrDespise.this, "Settings", "Open", "From notification");
        Intent settingsIntent = new Intent(DestrDespise.this, SettingsActivity.class);
        // The settings screen is not kept in the back stack.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(settingsIntent);
        // Finishing right away keeps this activity out of the back stack as well.
        finish();
    }

}
