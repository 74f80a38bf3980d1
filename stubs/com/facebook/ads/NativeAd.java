// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): its served code loads from a dex file and does not run here.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {}

    public NativeAdLoadConfigBuilder buildLoadAdConfig() { return new NativeAdLoadConfigBuilder(); }

    /**
     * Unlike the SDK, it never requests an ad and always posts NO_FILL to the listener.
     */
    public void loadAd(NativeLoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(this, AdError.NO_FILL);
        });
    }

    /**
     * These give null here, not the loaded ad's text.
     */
    public String getAdvertiserName() { return null; }
    public String getAdBodyText() { return null; }
    public String getAdCallToAction() { return null; }
    public void registerViewForInteraction(View view, MediaView media, MediaView icon, List<View> clickable) {}
    public void unregisterView() {}
    public void destroy() {}

    public class NativeAdLoadConfigBuilder {
        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener l) { listener = l; return this; }
        public NativeLoadAdConfig build() { return new NativeLoadAdConfig(); }
    }

    public class NativeLoadAdConfig {}
}
