/*
 * System properties matching display, lcd, screen, dual or vout in any case, via
 * DeviceReport.getpropMatching.
 */
package com.lanlevik.lab

private object DisplayPropertyList : () -> List<Any?> {
    override fun invoke(): List<Any?> =
        DeviceReport.getpropMatching(Regex("display|lcd|screen|dual|vout", RegexOption.IGNORE_CASE))
}
