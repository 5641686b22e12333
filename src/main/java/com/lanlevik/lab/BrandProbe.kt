package com.lanlevik.lab

import android.os.Build
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Returns the build brand as the platform reports it, with no formatting.
 */
private object BrandProbe : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? = Build.BRAND
}
