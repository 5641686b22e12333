package com.lanlevik.lab

import android.media.AudioManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class SpeakerphoneCheck(private val audio: AudioManager) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Speakerphone state, read on each invocation and never cached.
     */
    override fun invoke(): Any? = audio.isSpeakerphoneOn
}
