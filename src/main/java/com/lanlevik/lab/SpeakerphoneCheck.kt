/*
 * Returns whether the AudioManager currently has the speakerphone switched on.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class SpeakerphoneCheck(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = audio.isSpeakerphoneOn
}
