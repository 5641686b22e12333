package com.lanlevik.lab

import android.app.ActivityManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class AvailableMemoryProbe(private val mi: ActivityManager.MemoryInfo) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Available memory from the supplied snapshot, divided by DeviceReport.MB.
     */
    override fun invoke(): Any? = mi.availMem / DeviceReport.MB
}
