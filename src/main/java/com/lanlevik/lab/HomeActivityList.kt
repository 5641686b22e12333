package com.lanlevik.lab

import android.content.Intent
import android.content.pm.PackageManager

/**
 * Lists every activity answering the home intent, not only the default one.
 */
@Suppress("DEPRECATION")
class HomeActivityList(private val pm: PackageManager, private val homeIntent: Intent) : () -> List<String> {
    override fun invoke(): List<String> {
        val res = pm.queryIntentActivities(homeIntent, 0)
        return res.map { "${it.activityInfo.packageName}/${it.activityInfo.name}" }
    }
}
