/*
 * Reports whether the device's active network is a connected Wi-Fi link, asking the
 * ConnectivityManager system service on every call.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetStateUtils {

    /**
     * True when the active network is a connected Wi-Fi.
     */
    public static boolean hasWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means there is no active network, which gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
