/*
 * Load callback for one AdMob interstitial request. It keeps the owner, context and ad unit id so
 * that a failure can retry the same request and a success can pass them on to the full-screen
 * callback.
 */
package study.kjv.bible.mirtheating;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import study.kjv.bible.ChewethAnothe;

class AdmobLoadCallback extends InterstitialAdLoadCallback {

    final AdmobInterstitial owner;
    final Context context;
    final String adUnitId;

    AdmobLoadCallback(AdmobInterstitial owner, Context context, String adUnitId) {
        this.owner = owner;
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        owner.ad = null;
        ChewethAnothe.interstitialLoaded = false;
        // Retries share the static admobLoadRetries counter with show failures, so both kinds of
        // failure draw from one limit.
        if (++ChewethAnothe.admobLoadRetries < 3) {
            owner.loadAd(context, adUnitId);
        }
        owner.analytics.logEvent(context, "Admob", "Interstitial", "Failed: " + loadAdError);
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // The flag and the ad are set together, which lets both of showAd's checks pass.
        ChewethAnothe.interstitialLoaded = true;
        owner.ad = interstitialAd;
        owner.ad.setFullScreenContentCallback(new AdmobFullScreenCallback(this));
    }
}
