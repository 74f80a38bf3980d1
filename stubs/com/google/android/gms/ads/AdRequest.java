// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): no served version runs here.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
    public static class Builder {
        public Builder setHttpTimeoutMillis(int millis) { return this; }
        public Builder setLocation(Location location) { return this; }
        public AdRequest build() { return new AdRequest(); }
    }
}
