/*
 * System properties containing hdmi in any case, via DeviceReport.getpropMatching.
 */
package com.lanlevik.lab

private object HdmiPropertyList : () -> List<Any?> {
    override fun invoke(): List<Any?> = DeviceReport.getpropMatching(Regex("hdmi", RegexOption.IGNORE_CASE))
}
