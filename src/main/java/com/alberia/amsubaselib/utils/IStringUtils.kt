package com.alberia.amsubaselib.utils

import android.content.Context
import android.widget.Toast

/**
 * 字符串工具
 */
object IStringUtils {

    fun isNullOrEmpty(str: String?): Boolean {
        return str == null || str.trim().isEmpty()
    }

    /**
     * The download URL in a server file path ("parth"): the first of comma separated entries,
     * when it is an http(s) URL; null when there is none.
     */
    fun splitFilePath(path: String?): String? {
        if (isNullOrEmpty(path)) {
            return null
        }
        val first = path!!.split(",")[0].trim()
        return if (first.startsWith("http://") || first.startsWith("https://")) first else null
    }

    fun showToast(context: Context?, msg: String?) {
        if (context == null || msg == null) {
            return
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
