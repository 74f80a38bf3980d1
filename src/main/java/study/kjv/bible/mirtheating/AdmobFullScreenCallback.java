/*
 * Full-screen callback attached to a loaded AdMob interstitial. Through the AdmobLoadCallback that
 * created it, it reaches the owning AdmobInterstitial, the context and the ad unit id, so a
 * dismissal or a show failure can drop the held ad and load the same unit again.
 */
package study.kjv.bible.mirtheating;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import study.kjv.bible.ChewethAnothe;

class AdmobFullScreenCallback extends FullScreenContentCallback {

    final AdmobLoadCallback loadCallback;

    AdmobFullScreenCallback(AdmobLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        loadCallback.owner.ad = null;
        loadCallback.owner.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Closed");
        // A dismissal reloads without consulting the retry counter.
        loadCallback.owner.loadAd(loadCallback.context, loadCallback.adUnitId);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        loadCallback.owner.ad = null;
        ChewethAnothe.interstitialLoaded = false;
        // Shares admobLoadRetries with load failures: if the counter starts at 0, two failures
        // reload and the third stops.
        if (++ChewethAnothe.admobLoadRetries < 3) {
            loadCallback.owner.loadAd(
                            loadCallback.context, loadCallback.adUnitId);
        }
        loadCallback.owner.analytics.logEvent(loadCallback.context, "Admob", "Interstitial", "Failed: " + adError);
    }

    @Override
    public void onAdShowedFullScreenContent() {}
}
