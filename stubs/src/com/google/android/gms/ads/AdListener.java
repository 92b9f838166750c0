// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    /** A click on the ad took the user out of the app. The stand-in never calls it by itself. */
    public void onAdLeftApplication() {
    }
}
