/*
 * Reads the global stay-on-while-plugged-in setting, an integer bitmask of power sources, giving
 * -1 when it is unset.
 */
package com.lanlevik.lab

import android.content.ContentResolver
import android.provider.Settings

class StayOnPluggedSetting(private val cr: ContentResolver) : () -> Any? {
    override fun invoke() = Settings.Global.getInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, -1)
}
