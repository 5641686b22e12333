package com.lanlevik.lab

import android.os.Environment
import android.os.StatFs
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private object InternalStorageProbe : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        // StatFs reads the data partition at call time; both figures share one unit.
        val s = StatFs(Environment.getDataDirectory().path)
        return "free ${s.availableBytes / DeviceReport.MB} / total ${s.totalBytes / DeviceReport.MB}"
    }
}
