/*
 * Reads the global ADB-enabled setting as an integer, giving -1 when the setting is absent.
 */
package com.lanlevik.lab

import android.content.ContentResolver
import android.provider.Settings

class AdbEnabledSetting(private val cr: ContentResolver) : () -> Any? {
    override fun invoke() = Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, -1)
}
