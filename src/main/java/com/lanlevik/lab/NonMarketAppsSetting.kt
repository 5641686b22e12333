/*
 * Reads the secure install_non_market_apps setting as an integer, defaulting to -1 when it is
 * unset.
 */
package com.lanlevik.lab

import android.content.ContentResolver
import android.provider.Settings

class NonMarketAppsSetting(private val cr: ContentResolver) : () -> Any? {
    override fun invoke() = Settings.Secure.getInt(cr, "install_non_market_apps", -1)
}
