// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): no served version runs here.
package com.google.android.gms.ads;

public class AdSize {
    public AdSize(int width, int height) {}
}
