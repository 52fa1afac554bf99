// Stand-in for the channel SDK (the store the game is published through): its sign-in, billing,
// ad and statistics services cannot be had here. Sign-in is a guest account kept on the device;
// every order answers unpaid; insert, banner and rewarded ads have no fill; statistics are logged.
package com.channelsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class ChannelSdk {
    private static final String TAG = "ChannelSdk";

    public interface LoginCallback {
        void onLogin(String nickname, String openid);
    }

    public interface PayCallback {
        void onPayResult(boolean paid);
    }

    /** Signs in as the device's guest: the id is made on the first sign-in and kept. */
    public static void login(Context context, LoginCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("channel_sdk", Context.MODE_PRIVATE);
        String openid = prefs.getString("guest_id", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("guest_id", openid).apply();
        }
        callback.onLogin("guest" + openid.substring(0, 6), openid);
    }

    /** No billing service here: every order answers unpaid. */
    public static void pay(String goodsId, String orderId, PayCallback callback) {
        Log.i(TAG, "pay " + goodsId + " " + orderId + ": unpaid");
        callback.onPayResult(false);
    }

    /** No ad service here: there is never an ad to show. */
    public static void showAd(String type, String adId) {
        Log.i(TAG, type + " ad " + adId + ": no fill");
    }

    public static void onPageStart(String page, String intent) {
        Log.i(TAG, "pageStart " + page + " " + intent);
    }

    public static void onPageEnd(String page) {
        Log.i(TAG, "pageEnd " + page);
    }
}
