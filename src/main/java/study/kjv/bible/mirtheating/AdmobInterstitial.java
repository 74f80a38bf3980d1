package study.kjv.bible.mirtheating;

import android.content.Context;
import android.location.Location;

import base.ActivityRef;
import study.kjv.bible.ChewethAnothe;

public enum AdmobInterstitial {
    INSTANCE;

    public s3.a_2 ad;
    private boolean shown;
    final Analytics analytics = Analytics.INSTANCE;
    private final AppHelper preferences = AppHelper.INSTANCE;

    /**
     * Shows only when an ad is held and the load flag is set. Once shown becomes true, later calls
     * return true even if nothing is shown.
     */
    public synchronized boolean showAd(Context context, ActivityRef activityRef) {

        if (preferences.shouldSkipAd(context)) {
            preferences.setSkipAdReason(context, "");
        } else if (ad != null && ChewethAnothe.isPremium) {
            shown = true;
            ad.d(activityRef);
        }
        return shown;
    }

    public void loadAd(Context context, String adUnitId) {

        i3.e_2.a_2 requestBuilder = new i3.e_2.a_2();

        Location location = ChewethAnothe.lastLocation;
        // The request includes the last known location only when one exists.
        if (location != null) {
            requestBuilder.e(location);
        }

        s3.a_2.a(
                context,
                adUnitId,
                requestBuilder.c(),
                new AdmobLoadCallback(this, context, adUnitId));
    }
}
