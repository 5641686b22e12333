/*
 * Lists every service that handles the TextToSpeech engine service action, as package/class
 * strings in the order the package manager returns them, with no extra flags.
 */
package com.lanlevik.lab

import android.content.Intent
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech

class TtsServiceList(private val pm: PackageManager) : () -> List<String> {
    override fun invoke(): List<String> {
        return pm.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).map { "${it.serviceInfo.packageName}/${it.serviceInfo.name}" }
    }
}
