/*
 * Lists each installed package as "name vVersion", sorted alphabetically by the whole formatted
 * string.
 */
package com.lanlevik.lab

import android.content.pm.PackageManager

@Suppress("DEPRECATION")
class PackageSummaryList(private val pm: PackageManager) : () -> List<String> {
    override fun invoke() = pm.getInstalledPackages(0).map { "${it.packageName} v${it.versionName}" }.sorted()
}
