/*
 * Lists output audio devices through DeviceReport.audioDevices with the outputs flag.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class AudioOutputList(private val audio: AudioManager) : () -> List<Any?> {
    override fun invoke(): List<Any?> = DeviceReport.audioDevices(audio, AudioManager.GET_DEVICES_OUTPUTS)
}
