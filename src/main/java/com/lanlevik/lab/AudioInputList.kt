/*
 * Lists input audio devices through DeviceReport.audioDevices with the inputs flag.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class AudioInputList(private val audio: AudioManager) : () -> List<Any?> {
    override fun invoke(): List<Any?> = DeviceReport.audioDevices(audio, AudioManager.GET_DEVICES_INPUTS)
}
