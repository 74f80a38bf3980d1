/*
 * Holds the app's single AdMob interstitial. loadAd requests one for a given ad unit, and
 * AdmobLoadCallback stores the result in ad and sets the shared interstitialLoaded flag. showAd
 * displays the ad only when both are set and the AppHelper skip check does not apply.
 */
package study.kjv.bible.mirtheating;

import android.content.Context;
import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import study.kjv.bible.ChewethAnothe;

public enum AdmobInterstitial {
    INSTANCE;

    public InterstitialAd ad;
    private boolean shown;
    final Analytics analytics = Analytics.INSTANCE;
    private final AppHelper preferences = AppHelper.INSTANCE;

    /**
     * Returns the shown field, which becomes true on the first display and is never reset in this
     * enum, so every later call keeps returning true.
     */
    public synchronized boolean showAd(Context context, AppCompatActivity activityRef) {

        if (preferences.shouldSkipAd(context)) {
            preferences.setSkipAdReason(context, "");
        } else if (ad != null && ChewethAnothe.interstitialLoaded) {
            shown = true;
            ad.show(activityRef);
        }
        return shown;
    }

    public void loadAd(Context context, String adUnitId) {

        AdRequest.Builder requestBuilder = new AdRequest.Builder();

        Location location = ChewethAnothe.lastLocation;
        if (location != null) {
            requestBuilder.setLocation(location);
        }

        InterstitialAd.load(
                context,
                adUnitId,
                requestBuilder.build(),
                new AdmobLoadCallback(this, context, adUnitId));
    }
}
