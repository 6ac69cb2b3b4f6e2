// Stand-in for com.google.android.gms.ads.LoadAdError of the Google Mobile Ads SDK: only the members
// the app calls; no network and no ad content.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
