/*
 * Low-memory threshold from the held MemoryInfo, divided by DeviceReport.MB.
 */
package com.lanlevik.lab

import android.app.ActivityManager

private class LowMemoryThresholdProbe(private val mi: ActivityManager.MemoryInfo) : () -> Any? {
    override fun invoke(): Any? = mi.threshold / DeviceReport.MB
}
