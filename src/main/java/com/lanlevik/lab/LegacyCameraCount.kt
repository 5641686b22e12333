package com.lanlevik.lab

import android.hardware.Camera
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private object LegacyCameraCount : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Count from the deprecated Camera API, reported alongside the camera2 list.
     */
    override fun invoke(): Any? =
        @Suppress("DEPRECATION") Camera.getNumberOfCameras()
}
