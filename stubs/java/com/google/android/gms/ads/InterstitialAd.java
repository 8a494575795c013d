// Stand-in for Google Mobile Ads' interstitial (the ad service is not rebuilt): a request loads a
// blank ad at once, and showing it uses it up until the next request. Nothing is sent anywhere.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;
    /** How often an ad was shown. */
    public int shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        // Loaded at once here; the real loadAd loads asynchronously over the network.
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            shown++;
            loaded = false;
        }
    }
}
