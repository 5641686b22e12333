/*
 * Reads the global developer-options setting as an integer, giving -1 when the key is missing.
 */
package com.lanlevik.lab

import android.content.ContentResolver
import android.provider.Settings

class DevelopmentSettingsSetting(private val cr: ContentResolver) : () -> Any? {
    override fun invoke() = Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1)
}
