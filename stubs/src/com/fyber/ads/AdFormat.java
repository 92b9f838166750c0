// Stand-in for the Fyber SDK's com.fyber.ads.AdFormat.
package com.fyber.ads;

public enum AdFormat {
    REWARDED_VIDEO,
    INTERSTITIAL
}
