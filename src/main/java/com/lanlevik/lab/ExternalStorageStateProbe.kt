package com.lanlevik.lab

import android.os.Environment
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private object ExternalStorageStateProbe : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Returns the platform state string, such as mounted, without interpretation.
     */
    override fun invoke(): Any? = Environment.getExternalStorageState()
}
