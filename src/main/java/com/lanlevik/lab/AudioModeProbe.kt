package com.lanlevik.lab

import android.media.AudioManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class AudioModeProbe(private val audio: AudioManager) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Raw integer mode constant, not mapped to a name here.
     */
    override fun invoke(): Any? = audio.mode
}
