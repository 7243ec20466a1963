/*
 * Checks connectivity through the ConnectivityManager's active network.
 */
package cn.valrano.shop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApplicationUtils {

    /**
     * True when any network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null info, reported as false; a network that is still connecting
        // counts as false too.
        return info != null && info.isConnected();
    }
}
