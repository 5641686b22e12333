/*
 * Lists every activity matching the given home intent as package/class strings, in the order the
 * package manager returns them, with no extra query flags.
 */
package com.lanlevik.lab

import android.content.Intent
import android.content.pm.PackageManager

@Suppress("DEPRECATION")
class HomeActivityList(private val pm: PackageManager, private val homeIntent: Intent) : () -> List<String> {
    override fun invoke(): List<String> {
        return pm.queryIntentActivities(homeIntent, 0).map { "${it.activityInfo.packageName}/${it.activityInfo.name}" }
    }
}
