package com.lanlevik.lab

import android.app.ActivityManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Reads the MemoryInfo given at construction, which is never refreshed here.
 */
private class TotalMemoryProbe(private val mi: ActivityManager.MemoryInfo) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = mi.totalMem / DeviceReport.MB
}
