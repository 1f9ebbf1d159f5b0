/*
 * Stand-in for the Google Mobile Ads SDK's RewardedAdCallback (an ad service, not rebuilt here):
 * only the members MainActivity overrides or calls through super.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
