package com.lanlevik.lab

import android.media.AudioManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class MicrophoneMuteCheck(private val audio: AudioManager) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Microphone mute state as read at the moment of invocation.
     */
    override fun invoke(): Any? = audio.isMicrophoneMute
}
