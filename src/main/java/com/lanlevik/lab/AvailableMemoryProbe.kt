/*
 * Reads availMem from the held MemoryInfo at call time and divides it by DeviceReport.MB with
 * integer division.
 */
package com.lanlevik.lab

import android.app.ActivityManager

private class AvailableMemoryProbe(private val mi: ActivityManager.MemoryInfo) : () -> Any? {
    override fun invoke(): Any? = mi.availMem / DeviceReport.MB
}
