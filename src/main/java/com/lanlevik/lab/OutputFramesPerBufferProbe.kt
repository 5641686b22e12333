/*
 * Returns the audio output frames-per-buffer property as a string, or null where the platform
 * reports none.
 */
package com.lanlevik.lab

import android.media.AudioManager

class OutputFramesPerBufferProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke() = audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
}
