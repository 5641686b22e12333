/*
 * Lists the services that declare the RecognitionService interface action as package/class
 * strings, in package-manager order, with no extra query flags.
 */
package com.lanlevik.lab

import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognitionService

class SpeechRecognizerServiceList(private val pm: PackageManager) : () -> List<String> {
    override fun invoke(): List<String> {
        return pm.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0).map { "${it.serviceInfo.packageName}/${it.serviceInfo.name}" }
    }
}
