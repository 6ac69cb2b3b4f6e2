// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
// of the Google Mobile Ads SDK: only the members the app calls; no network and no ad content.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {}
