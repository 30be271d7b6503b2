package com.alberia.amsubaselib.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * 网络状态
 */
object NetworkUtil {

    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }
}
