/*
 * Delegates straight to DeviceReport.drmStatus and returns its list unchanged.
 */
package com.lanlevik.lab

private object DrmStatusList : () -> List<Any?> {
    override fun invoke(): List<Any?> = DeviceReport.drmStatus()
}
