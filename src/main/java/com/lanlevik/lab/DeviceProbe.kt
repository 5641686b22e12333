package com.lanlevik.lab

import android.os.Build
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Returns the device name from Build, passed through with no formatting.
 */
private object DeviceProbe : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = Build.DEVICE
}
