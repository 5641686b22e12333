/*
 * Probe returning DeviceReport.streamVolume for the notification stream of the held AudioManager.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class NotificationVolumeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = DeviceReport.streamVolume(audio, AudioManager.STREAM_NOTIFICATION)
}
