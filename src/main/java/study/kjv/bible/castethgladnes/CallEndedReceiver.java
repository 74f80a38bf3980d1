package study.kjv.bible.castethgladnes;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import study.kjv.bible.mirtheating.AppHelper;

/**
 * Phone-state receiver: when a call ends and the "pref_caller" switch is on, opens the verse
 * screen in its "call" mode, which BeeroTreasu leaves with setFromCall(false).
 */
public class CallEndedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null) return;
        // The last state is kept in the preferences, because the process may not outlive the call.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to IDLE, so the first broadcast after install never counts as the end of a
        // call.
        String last = prefs.getString("callState", TelephonyManager.EXTRA_STATE_IDLE);
        prefs.edit().putString("callState", state).apply();
        // Only a change to IDLE from another state gets past here. Repeated IDLE broadcasts and
        // the start of a call return.
        if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE) || last.equals(TelephonyManager.EXTRA_STATE_IDLE)) return;
        // The switch is on unless the user turned it off.
        if (!prefs.getBoolean("pref_caller", true)) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;
        // Starting a screen from the background needs the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return;
        // Set before the start, so the verse screen opens in call mode.
        AppHelper.INSTANCE.setFromCall(context, true);
        Intent verse = new Intent(context, BeeroTreasu.class);
        verse.putExtra("from", "call");
        // A receiver has no task of its own, so the activity needs NEW_TASK.
        verse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(verse);
    }
}
