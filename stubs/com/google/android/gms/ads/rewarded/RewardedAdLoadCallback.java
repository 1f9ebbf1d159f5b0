/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAdLoadCallback (an ad service, not rebuilt
 * here): only the members MainActivity overrides.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
