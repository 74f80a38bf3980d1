package study.kjv.bible.common;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.permission.SettingsFragment;
import study.kjv.bible.BibleActivity;

/**
 * Hosts SettingsFragment, which loads the preference screen, its options menu and the Up action.
 */
public class SettingsActivity extends BibleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment itself, and adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears "ExtraData" like the other screens the toolbar opens.
        prefs.edit().putString("ExtraData", "").apply();
    }
}
