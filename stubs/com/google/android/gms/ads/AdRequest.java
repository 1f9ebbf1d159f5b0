/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service, not rebuilt here): only the
 * members MainActivity calls. The stand-in's RewardedAd does not read the request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
