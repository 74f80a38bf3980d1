// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): its served code loads from a dex file and does not run here.
package com.facebook.ads;

public interface Ad {}
