/*
 * Stand-in for the Google Mobile Ads service (not served from a registry): told when a rewarded
 * ad has loaded or failed to load.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
