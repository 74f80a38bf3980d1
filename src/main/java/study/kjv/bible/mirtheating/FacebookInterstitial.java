/*
 * Manages one Facebook Audience Network interstitial. loadAd builds a new ad for the placement id
 * held in a string resource and attaches a listener that logs events, reloads after dismissal and
 * retries on error. showAd displays the ad only when it is loaded and AppHelper does not ask to
 * skip it.
 */
package study.kjv.bible.mirtheating;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;

public enum FacebookInterstitial {
    INSTANCE;

    public InterstitialAd ad;
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppHelper preferences = AppHelper.INSTANCE;

    public boolean showAd(Context context) {

        // Starts true, so a skipped ad is reported as shown; a loaded ad reports what show()
        // returns, and anything else reports false.
        boolean wasShown = true;

        if (preferences.shouldSkipAd(context)) {
            preferences.setSkipAdReason(context, "");
        } else if (ad != null && ad.isAdLoaded()) {
            wasShown = ad.show();
        } else {
            wasShown = false;
        }
        return wasShown;
    }

    public void loadAd(Context context) {

        // Each call replaces the field with a new ad object, including the retries made from
        // onError.
        ad = new InterstitialAd(context, context.getResources().getString(R.string.bdonePzsvr));

        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Closed");
                if (!preferences.shouldSkipAd(context)) {
                    // The listener parameter named ad shadows the field, so the field is reached
                    // through FacebookInterstitial.this; this reloads the same ad object.
                    FacebookInterstitial.this.ad.loadAd();
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // If the counter starts at 0, two errors trigger a reload and the third stops
                // retrying.
                if (++ChewethAnothe.facebookLoadRetries < 3) {
                    loadAd(context);
                }
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Error: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                analytics.logEvent(context, "Facebook Ads", "Interstitial", "Click");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        ad.loadAd(ad.buildLoadAdConfig()
                .withAdListener(listener)
                .build());
    }
}
