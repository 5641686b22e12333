/*
 * Counts the packages returned by getInstalledPackages when it is called with no flags.
 */
package com.lanlevik.lab

import android.content.pm.PackageManager

@Suppress("DEPRECATION")
class InstalledPackageCount(private val pm: PackageManager) : () -> Any? {
    override fun invoke() = pm.getInstalledPackages(0).size
}
