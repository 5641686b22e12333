package com.lanlevik.lab

import android.app.ActivityManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class LowMemoryCheck(private val mi: ActivityManager.MemoryInfo) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Flag from the construction-time snapshot, not re-queried when invoked.
     */
    override fun invoke(): Any? = mi.lowMemory
}
