/*
 * Probe returning DeviceReport.streamVolume for the music stream of the held AudioManager.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class MusicVolumeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = DeviceReport.streamVolume(audio, AudioManager.STREAM_MUSIC)
}
