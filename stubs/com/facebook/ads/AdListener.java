// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): its served code loads from a dex file and does not run here.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);
    void onAdLoaded(Ad ad);
    void onAdClicked(Ad ad);
    void onLoggingImpression(Ad ad);
}
