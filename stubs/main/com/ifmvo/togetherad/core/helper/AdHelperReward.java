/*
 * Stand-in for the TogetherAd library (not served by any registry): a reward-ad helper that talks
 * to no ad network. load() "loads" a blank ad at once; show() plays it through the listener's
 * callbacks and uses it up.
 */
package com.ifmvo.togetherad.core.helper;

import android.app.Activity;

import com.ifmvo.togetherad.core.listener.RewardListener;

import java.util.Map;

public class AdHelperReward {

    /** Platform name handed to every callback. */
    public static final String PLATFORM = "stub";

    private final RewardListener mListener;
    private boolean mLoaded;

    /** The activity, alias and ratios (may be null) are accepted as the real helper takes them. */
    public AdHelperReward(Activity activity, String alias, Map<String, Integer> ratios,
                          RewardListener listener) {
        mListener = listener;
    }

    /** Requests an ad; the blank ad is ready at once. The listener may call show() from onAdLoaded. */
    public void load() {
        mListener.onAdStartRequest(PLATFORM);
        mLoaded = true;
        mListener.onAdLoaded(PLATFORM);
    }

    /** Shows the loaded ad and uses it up; returns false when no ad is loaded. */
    public boolean show() {
        if (!mLoaded) {
            return false;
        }
        mLoaded = false;
        mListener.onAdShow(PLATFORM);
        mListener.onAdExpose(PLATFORM);
        mListener.onAdVideoComplete(PLATFORM);
        mListener.onAdRewardVerify(PLATFORM);
        mListener.onAdClose(PLATFORM);
        return true;
    }
}
