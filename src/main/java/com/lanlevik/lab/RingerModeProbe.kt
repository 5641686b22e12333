/*
 * Returns the AudioManager ringer mode as its raw int: normal, vibrate or silent.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class RingerModeProbe(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = audio.ringerMode
}
