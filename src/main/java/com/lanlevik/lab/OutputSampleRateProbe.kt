/*
 * Returns the native output sample rate property as a string, which may be null.
 */
package com.lanlevik.lab

import android.media.AudioManager

class OutputSampleRateProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke() = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
}
