package com.lanlevik.lab

import android.app.ActivityManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class LargeMemoryClassProbe(private val am: ActivityManager) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Heap limit in megabytes for apps that request a large heap.
     */
    override fun invoke(): Any? = am.largeMemoryClass
}
