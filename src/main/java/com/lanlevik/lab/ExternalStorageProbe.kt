/*
 * Free and total space of the external storage root from StatFs, each divided by DeviceReport.MB,
 * joined into one string. The free figure is availableBytes, the space this app may use.
 */
package com.lanlevik.lab

import android.os.Environment
import android.os.StatFs

private object ExternalStorageProbe : () -> Any? {
    override fun invoke(): Any? {
        val s = StatFs(Environment.getExternalStorageDirectory().path)
        return "free ${s.availableBytes / DeviceReport.MB} / total ${s.totalBytes / DeviceReport.MB}"
    }
}
