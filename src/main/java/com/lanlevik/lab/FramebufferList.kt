/*
 * Delegates straight to DeviceReport.framebuffers and returns its list unchanged.
 */
package com.lanlevik.lab

private object FramebufferList : () -> List<Any?> {
    override fun invoke(): List<Any?> = DeviceReport.framebuffers()
}
