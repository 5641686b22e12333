package com.lanlevik.lab

import android.app.ActivityManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class LowMemoryThresholdProbe(private val mi: ActivityManager.MemoryInfo) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Low-memory threshold from the same snapshot, divided by DeviceReport.MB.
     */
    override fun invoke(): Any? = mi.threshold / DeviceReport.MB
}
