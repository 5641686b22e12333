package com.lanlevik.lab

import android.content.ContentResolver
import android.provider.Settings

/**
 * Returns -1 when the developer options flag is absent.
 */
class DevelopmentSettingsSetting(private val cr: ContentResolver) : () -> Any? {
    override fun invoke() = Settings.Global.getInt(cr, "development_settings_enabled", -1)
}
