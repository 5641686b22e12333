/*
 * Stateless probe returning Build.PRODUCT, the overall product name.
 */
package com.lanlevik.lab

import android.os.Build

private object ProductProbe : () -> Any? {
    override fun invoke(): Any? = Build.PRODUCT
}
