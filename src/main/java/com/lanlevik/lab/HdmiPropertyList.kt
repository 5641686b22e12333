package com.lanlevik.lab

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import kotlin.text.Regex
import kotlin.text.RegexOption

private object HdmiPropertyList : Lambda<List<Any?>>(0), Function0<List<Any?>> {
    /**
     * The pattern ignores case, so HDMI, Hdmi and hdmi all match.
     */
    override fun invoke(): List<Any?> = DeviceReport.getpropMatching(Regex("hdmi", RegexOption.IGNORE_CASE))
}
