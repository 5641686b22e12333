/*
 * Reports the deprecated AudioManager.isWiredHeadsetOn flag for a connected wired headset.
 */
package com.lanlevik.lab

import android.media.AudioManager

class WiredHeadsetCheck(private val audio: AudioManager) : () -> Any? {
    @Suppress("DEPRECATION")
    override fun invoke() = audio.isWiredHeadsetOn
}
