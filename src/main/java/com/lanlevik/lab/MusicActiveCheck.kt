/*
 * Reports AudioManager.isMusicActive, whether music playback is active at the moment of the call.
 */
package com.lanlevik.lab

import android.media.AudioManager

class MusicActiveCheck(private val audio: AudioManager) : () -> Any? {
    override fun invoke() = audio.isMusicActive
}
