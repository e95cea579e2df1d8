/*
 * Stand-in for the Google Mobile Ads service (not served from a registry): the reward a user
 * earns by watching a rewarded ad. The app reads none of its members.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
