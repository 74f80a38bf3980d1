// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk): its served code loads from a dex file and does not run here.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final String message;

    /**
     * Drops the code; the library's AdError keeps it for getErrorCode().
     */
    public AdError(int code, String message) {
        this.message = message;
    }

    public String getErrorMessage() { return message; }
}
