package com.lanlevik.lab

import android.content.pm.PackageInfo

import kotlin.comparisons.compareValues

/**
 * Orders PackageInfo items by package name; other types throw ClassCastException.
 */
class PackageNameComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?) = compareValues((a as PackageInfo).packageName, (b as PackageInfo).packageName)
}
