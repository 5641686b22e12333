/*
 * Probe returning DeviceReport.streamVolume for the alarm stream of the held AudioManager.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class AlarmVolumeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = DeviceReport.streamVolume(audio, AudioManager.STREAM_ALARM)
}
