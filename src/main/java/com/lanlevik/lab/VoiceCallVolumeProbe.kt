/*
 * Probe returning DeviceReport.streamVolume for the voice call stream of the held AudioManager.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class VoiceCallVolumeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = DeviceReport.streamVolume(audio, AudioManager.STREAM_VOICE_CALL)
}
