package com.lanlevik.lab

import android.content.pm.PackageInfo

/**
 * Orders PackageInfo items by package name.
 */
class PackageNameComparator : Comparator<PackageInfo> {
    override fun compare(a: PackageInfo, b: PackageInfo) = compareValues(a.packageName, b.packageName)
}
