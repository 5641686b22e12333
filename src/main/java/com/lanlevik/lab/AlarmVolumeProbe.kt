package com.lanlevik.lab

import android.media.AudioManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class AlarmVolumeProbe(private val audio: AudioManager) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Alarm stream volume, in the format DeviceReport.streamVolume produces.
     */
    override fun invoke(): Any? = DeviceReport.streamVolume(audio, AudioManager.STREAM_ALARM)
}
