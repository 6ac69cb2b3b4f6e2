// Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK: only the members the
// app calls; no network and no ad content.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
