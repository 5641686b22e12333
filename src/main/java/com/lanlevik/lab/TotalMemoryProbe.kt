/*
 * Total memory from the held MemoryInfo, divided by DeviceReport.MB.
 */
package com.lanlevik.lab

import android.app.ActivityManager

private class TotalMemoryProbe(private val mi: ActivityManager.MemoryInfo) : () -> Any? {
    override fun invoke(): Any? = mi.totalMem / DeviceReport.MB
}
