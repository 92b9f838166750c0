// Stand-in for the Fyber SDK's com.fyber.requesters.RewardedVideoRequester.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public final class RewardedVideoRequester extends AdRequester {

    private RewardedVideoRequester(RequestCallback callback) {
        // Requests always end as no fill or an error, never with a video.
        super(callback, AdFormat.REWARDED_VIDEO);
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }
}
