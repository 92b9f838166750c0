// Stand-in for the Fyber SDK's com.fyber.requesters.InterstitialRequester.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public final class InterstitialRequester extends AdRequester {

    private InterstitialRequester(RequestCallback callback) {
        // Requests always end as no fill or an error, never with an interstitial.
        super(callback, AdFormat.INTERSTITIAL);
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }
}
