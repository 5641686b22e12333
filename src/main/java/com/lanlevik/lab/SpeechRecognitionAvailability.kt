/*
 * Reports whether SpeechRecognizer finds any speech recognition service available for the given
 * context.
 */
package com.lanlevik.lab

import android.content.Context
import android.speech.SpeechRecognizer

class SpeechRecognitionAvailability(private val ctx: Context) : () -> Any? {
    override fun invoke() = SpeechRecognizer.isRecognitionAvailable(ctx)
}
