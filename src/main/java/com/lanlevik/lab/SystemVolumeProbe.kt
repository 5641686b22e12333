/*
 * Probe returning DeviceReport.streamVolume for the system stream of the held AudioManager.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class SystemVolumeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = DeviceReport.streamVolume(audio, AudioManager.STREAM_SYSTEM)
}
