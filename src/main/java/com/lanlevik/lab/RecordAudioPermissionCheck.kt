/*
 * Reports whether this app holds RECORD_AUDIO at call time: true only when checkSelfPermission
 * answers PERMISSION_GRANTED, and false otherwise.
 */
package com.lanlevik.lab

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

class RecordAudioPermissionCheck(private val ctx: Context) : () -> Any? {
    override fun invoke() =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
}
