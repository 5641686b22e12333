package com.lanlevik.lab

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class DisplayDescriptionList(private val ctx: Context) : Lambda<List<Any?>>(0), Function0<List<Any?>> {
    /**
     * One description per display, in the order Displays.all returns them.
     */
    override fun invoke(): List<Any?> = Displays.all(ctx).map { Displays.describe(it) }
}
