package com.lanlevik.lab

import android.os.Build
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Returns the product name from Build, passed through with no formatting.
 */
private object ProductProbe : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = Build.PRODUCT
}
