/*
 * Free and total space of the data directory from StatFs, each divided by DeviceReport.MB, joined
 * into one string.
 */
package com.lanlevik.lab

import android.os.Environment
import android.os.StatFs

private object InternalStorageProbe : () -> Any? {
    override fun invoke(): Any? {
        val s = StatFs(Environment.getDataDirectory().path)
        return "free ${s.availableBytes / DeviceReport.MB} / total ${s.totalBytes / DeviceReport.MB}"
    }
}
