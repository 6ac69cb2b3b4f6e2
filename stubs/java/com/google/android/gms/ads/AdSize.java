// Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK: only the members the
// app calls; no network and no ad content.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
