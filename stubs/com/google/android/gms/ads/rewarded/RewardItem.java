/*
 * Stand-in for the Google Mobile Ads SDK's RewardItem (an ad service, not rebuilt here).
 * MainActivity reads none of its members.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
