package com.lanlevik.lab

import android.media.AudioManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class RingerModeProbe(private val audio: AudioManager) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Raw ringer mode constant, left unmapped in the report.
     */
    override fun invoke(): Any? = audio.ringerMode
}
