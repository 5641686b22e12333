/*
 * Builds one text line per camera2 camera id, giving its lens facing, hardware level and sensor
 * orientation. The CameraManager is fetched on each call, so the ids are the ones present at that
 * moment. An unknown or missing facing value prints as "?".
 */
package com.lanlevik.lab

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

private class CameraList(private val ctx: Context) : () -> List<Any?> {
    override fun invoke(): List<Any?> {
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        return cm.cameraIdList.map { id ->
            val ch: CameraCharacteristics = cm.getCameraCharacteristics(id)
            val facing = when (ch[CameraCharacteristics.LENS_FACING]) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                else -> "?"
            }
            // Level and orientation are printed raw, and a key the camera does not report shows as
            // null.
            val level = ch[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]
            val orientation = ch[CameraCharacteristics.SENSOR_ORIENTATION]
            "id=$id facing=$facing hwLevel=$level sensorOrientation=$orientation"
        }
    }
}
