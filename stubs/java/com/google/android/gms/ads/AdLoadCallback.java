// Stand-in for com.google.android.gms.ads.AdLoadCallback of the Google Mobile Ads SDK: only the members the
// app calls; no network and no ad content.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
