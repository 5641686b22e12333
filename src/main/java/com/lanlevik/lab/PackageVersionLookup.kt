/*
 * Looks up one package's version through DeviceReport.packageVersion and substitutes a fixed
 * fallback text when that returns null.
 */
package com.lanlevik.lab

import android.content.pm.PackageManager

class PackageVersionLookup(private val pm: PackageManager, private val packageName: String) : () -> Any? {
    override fun invoke() = DeviceReport.packageVersion(pm, packageName) ?: "нет"
}
