/*
 * Returns whether the AudioManager reports the microphone as muted.
 */
package com.lanlevik.lab

import android.media.AudioManager

private class MicrophoneMuteCheck(private val audio: AudioManager) : () -> Any? {
    override fun invoke(): Any? = audio.isMicrophoneMute
}
