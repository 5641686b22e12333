package com.lanlevik.lab

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private object DrmStatusList : Lambda<List<Any?>>(0), Function0<List<Any?>> {
    /**
     * Delegates to DeviceReport.drmStatus; the returned list is passed on unchanged.
     */
    override fun invoke(): List<Any?> = DeviceReport.drmStatus()
}
