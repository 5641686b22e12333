/*
 * Resolves which activity the given home intent would launch by default, keeping only
 * default-category matches, and formats it as package/class.
 */
package com.lanlevik.lab

import android.content.Intent
import android.content.pm.PackageManager

class HomeActivityName(private val pm: PackageManager, private val homeIntent: Intent) : () -> Any? {
    override fun invoke(): String {
        @Suppress("DEPRECATION")
        val ai = pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        // When nothing resolves, a fixed not-found text is returned instead of null.
        return if (ai != null) "${ai.packageName}/${ai.name}" else "не найден"
    }
}
