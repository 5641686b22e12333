package com.lanlevik.lab

import android.app.ActivityManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class MemoryClassProbe(private val am: ActivityManager) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Per-app heap limit in megabytes, as the platform reports it.
     */
    override fun invoke(): Any? = am.memoryClass
}
