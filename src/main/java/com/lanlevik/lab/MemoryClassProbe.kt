/*
 * Returns ActivityManager.memoryClass, the per-app heap limit in megabytes.
 */
package com.lanlevik.lab

import android.app.ActivityManager

private class MemoryClassProbe(private val am: ActivityManager) : () -> Any? {
    override fun invoke(): Any? = am.memoryClass
}
