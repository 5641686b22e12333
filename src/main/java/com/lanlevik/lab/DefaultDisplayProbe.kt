package com.lanlevik.lab

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class DefaultDisplayProbe(private val ctx: Context) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Display id 0 is the default display; the fixed fallback text stands in when it is absent.
     */
    override fun invoke(): Any? =
        Displays.all(ctx).find { it.displayId == 0 }?.let { Displays.shortText(it) } ?: "не найден"
}
