/*
 * Camera count from the deprecated android.hardware.Camera API, with its warning suppressed.
 */
package com.lanlevik.lab

import android.hardware.Camera

private object LegacyCameraCount : () -> Any? {
    override fun invoke(): Any? =
        @Suppress("DEPRECATION") Camera.getNumberOfCameras()
}
