package com.lanlevik.lab

import android.os.Build

/**
 * Returns the raw hardware name string the platform reports.
 */
object HardwareProbe : () -> Any? { override fun invoke() = Build.HARDWARE }
