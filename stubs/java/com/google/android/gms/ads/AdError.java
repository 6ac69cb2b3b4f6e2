// Stand-in for com.google.android.gms.ads.AdError of the Google Mobile Ads SDK: only the members the
// app calls; no network and no ad content.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
