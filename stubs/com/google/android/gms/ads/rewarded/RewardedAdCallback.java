/*
 * Stand-in for the Google Mobile Ads service (not served from a registry): told when a shown
 * rewarded ad opens, closes, fails, or earns its reward.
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
