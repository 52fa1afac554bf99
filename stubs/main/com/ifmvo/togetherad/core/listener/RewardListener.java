/*
 * Stand-in for the TogetherAd library (not served by any registry): the reward-ad listener,
 * with the callbacks the app overrides.
 */
package com.ifmvo.togetherad.core.listener;

public interface RewardListener {

    void onAdStartRequest(String adPlatform);

    void onAdLoaded(String adPlatform);

    void onAdShow(String adPlatform);

    void onAdExpose(String adPlatform);

    void onAdClicked(String adPlatform);

    void onAdRewardVerify(String adPlatform);

    void onAdClose(String adPlatform);

    void onAdVideoCached(String adPlatform);

    void onAdVideoComplete(String adPlatform);

    void onAdFailed(String adPlatform, String errorMsg);

    void onAdFailedAll(String adPlatform);
}
