/*
 * Returns the default engine from the supplied TTS info, or a fixed fallback text when either is
 * absent.
 */
package com.lanlevik.lab

class TtsDefaultEngineName(private val ttsInfo: DeviceReport.TtsInfo?) : () -> Any? {
    override fun invoke(): String = ttsInfo?.defaultEngine ?: "нет"
}
