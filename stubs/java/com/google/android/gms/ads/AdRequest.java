// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK: only the members the
// app calls; no network and no ad content.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code a load reports when there is no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
