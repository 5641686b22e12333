package com.lanlevik.lab

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private object RockchipDisplayList : Lambda<List<Any?>>(0), Function0<List<Any?>> {
    /**
     * Delegates fully to DeviceReport; the returned list is passed on unchanged.
     */
    override fun invoke(): List<Any?> = DeviceReport.rockchipDisplays()
}
