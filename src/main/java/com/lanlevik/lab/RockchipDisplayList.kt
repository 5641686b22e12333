/*
 * Delegates straight to the DeviceReport display method it calls and returns that list unchanged.
 */
package com.lanlevik.lab

private object RockchipDisplayList : () -> List<Any?> {
    override fun invoke(): List<Any?> = DeviceReport.rockchipDisplays()
}
