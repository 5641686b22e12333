/*
 * Reads the secure tts_default_synth setting as a raw string, which may be null when it is unset.
 */
package com.lanlevik.lab

import android.content.ContentResolver
import android.provider.Settings

class TtsDefaultSynthSetting(private val cr: ContentResolver) : () -> Any? {
    override fun invoke() = Settings.Secure.getString(cr, "tts_default_synth")
}
