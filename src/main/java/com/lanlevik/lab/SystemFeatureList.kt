/*
 * All available system feature names, with null-named entries dropped and the rest sorted for
 * stable output.
 */
package com.lanlevik.lab

import android.content.pm.PackageManager

private class SystemFeatureList(private val pm: PackageManager) : () -> List<Any?> {
    override fun invoke(): List<Any?> = pm.systemAvailableFeatures.mapNotNull { it?.name }.sorted()
}
