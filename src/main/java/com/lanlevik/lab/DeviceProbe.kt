/*
 * Stateless probe returning Build.DEVICE, the device name string.
 */
package com.lanlevik.lab

import android.os.Build

private object DeviceProbe : () -> Any? {
    override fun invoke(): Any? = Build.DEVICE
}
