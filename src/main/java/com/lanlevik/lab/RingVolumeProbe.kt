/*
 * Probe returning DeviceReport.streamVolume for the ring stream of the held AudioManager.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class RingVolumeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = DeviceReport.streamVolume(audio, AudioManager.STREAM_RING)
}
