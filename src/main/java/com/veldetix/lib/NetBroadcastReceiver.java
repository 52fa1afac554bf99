/*
 * Reports, on demand, whether there is a connected active network and of which type.
 */
package com.veldetix.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state: -1 without a connection, else the connection's type (ConnectivityManager.TYPE_*).
 */
public class NetBroadcastReceiver {

    public static int getNetWorkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case returns -1
        // like a disconnected one.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }
}
