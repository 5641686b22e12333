/*
 * Returns the lowMemory flag of the held MemoryInfo snapshot.
 */
package com.lanlevik.lab

import android.app.ActivityManager

private class LowMemoryCheck(private val mi: ActivityManager.MemoryInfo) : () -> Any? {
    override fun invoke(): Any? = mi.lowMemory
}
