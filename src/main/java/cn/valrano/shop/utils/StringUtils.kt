/*
 * Static helpers that return the app's own version name and the current time, either as formatted
 * text or as epoch milliseconds.
 */
package cn.valrano.shop.utils

import android.content.Context
import android.content.pm.PackageManager

import java.text.SimpleDateFormat
import java.util.Date

class StringUtils {

    companion object {
        //获得APP版本号 String
        fun getAppVersion(context: Context): String {
            try {
                // A null versionName becomes an empty string, so callers always get a non-null
                // result.
                return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // Reached only after the package lookup throws.
            return ""
        }

        //获取系统当前时间 String
        fun getSystemTime(): String {
            // A new formatter is built on each call, using the device's default locale.
            val sDateFormat = SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss")
            return sDateFormat.format(Date(System.currentTimeMillis()))
        }

        //获取系统当前时间戳 long
        fun getSystemTimeMillis(): Long {
            return System.currentTimeMillis()
        }
    }

}
