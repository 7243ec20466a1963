/*
 * Passes tagged warning and debug messages straight to Android's Log.
 */
package cn.valrano.shop.utils;

import android.util.Log;

public class LogUtils {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
