// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): its served code loads from a dex file and does not run here.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) { super(context); }
    public MediaView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void destroy() {}
}
