package com.lanlevik.lab

import android.media.AudioManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class AudioOutputList(private val audio: AudioManager) : Lambda<List<Any?>>(0), Function0<List<Any?>> {
    /**
     * Output devices only; formatting is left to DeviceReport.audioDevices.
     */
    override fun invoke(): List<Any?> = DeviceReport.audioDevices(audio, AudioManager.GET_DEVICES_OUTPUTS)
}
