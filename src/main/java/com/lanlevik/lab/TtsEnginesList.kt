/*
 * Returns the engine list from previously gathered TTS info, throwing IllegalStateException when
 * no info was supplied or when the info recorded an error.
 */
package com.lanlevik.lab

class TtsEnginesList(private val ttsInfo: DeviceReport.TtsInfo?) : () -> List<String> {
    override fun invoke(): List<String> {
        if (ttsInfo == null) error("TTS не опрашивался")
        if (ttsInfo.error != null) error(ttsInfo.error)
        return ttsInfo.engines
    }
}
