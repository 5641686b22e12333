/*
 * Stateless probe returning Build.BRAND, the device's brand string.
 */
package com.lanlevik.lab

import android.os.Build

private object BrandProbe : () -> Any? {
    override fun invoke(): Any? = Build.BRAND
}
