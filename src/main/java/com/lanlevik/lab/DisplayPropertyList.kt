package com.lanlevik.lab

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import kotlin.text.Regex
import kotlin.text.RegexOption

private object DisplayPropertyList : Lambda<List<Any?>>(0), Function0<List<Any?>> {
    /**
     * Any one of the five alternatives matches, with letter case ignored.
     */
    override fun invoke(): List<Any?> =
        DeviceReport.getpropMatching(Regex("display|lcd|screen|dual|vout", RegexOption.IGNORE_CASE))
}
