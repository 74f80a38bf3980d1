// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): its served code loads from a dex file and does not run here.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout layout) { super(context); }

    /**
     * These setters do nothing here; the library's ones restyle its icons.
     */
    public void setIconColor(int color) {}
    public void setSingleIcon(boolean single) {}
    public void setIconSizeDp(int size) {}
}
