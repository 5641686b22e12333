package com.lanlevik.lab

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class ExternalFilesDirProbe(private val ctx: Context) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * getExternalFilesDir may return null; the result is then null rather than a path.
     */
    override fun invoke(): Any? = ctx.getExternalFilesDir(null)?.absolutePath
}
