/*
 * App-specific external files directory path, or null when that directory is unavailable.
 */
package com.lanlevik.lab

import android.content.Context

private class ExternalFilesDirProbe(private val ctx: Context) : () -> Any? {
    override fun invoke(): Any? = ctx.getExternalFilesDir(null)?.absolutePath
}
