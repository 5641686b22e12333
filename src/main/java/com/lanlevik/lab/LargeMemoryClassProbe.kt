/*
 * Returns ActivityManager.largeMemoryClass, the heap limit in megabytes for large-heap apps.
 */
package com.lanlevik.lab

import android.app.ActivityManager

private class LargeMemoryClassProbe(private val am: ActivityManager) : () -> Any? {
    override fun invoke(): Any? = am.largeMemoryClass
}
