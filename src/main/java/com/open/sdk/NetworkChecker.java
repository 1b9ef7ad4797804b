/*
 * Static helpers over the active network. check logs the network while the checking flag is
 * raised, and isWifiConnected requires a connected Wi-Fi network.
 */
package com.open.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Reads the connection state through the context ApkHelper holds.
 */
public final class NetworkChecker {
    /**
     * volatile so other threads see the flag; check resets it in finally, so a failed check does
     * not leave it set.
     */
    private static volatile boolean checking = false;

    private NetworkChecker() {
    }

    public static void check() {
        checking = true;
        try {
            NetworkInfo info = activeNetwork();
            Log.d("NetworkChecker", "network=" + (info != null ? info.getTypeName() + " connected=" + info.isConnected() : "none"));
        } finally {
            checking = false;
        }
    }

    public static boolean isChecking() {
        return checking;
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        Context context = ApkHelper.getInstance().getContext();
        // Until ApkHelper holds a context there is no network info, so check logs none and
        // isWifiConnected returns false.
        if (context == null) {
            return null;
        }
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
