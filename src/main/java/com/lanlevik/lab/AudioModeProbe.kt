/*
 * Probe that returns the AudioManager's current audio mode as a raw int.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class AudioModeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = audio.mode
}
