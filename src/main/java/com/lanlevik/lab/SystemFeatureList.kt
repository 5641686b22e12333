package com.lanlevik.lab

import android.content.pm.PackageManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class SystemFeatureList(private val pm: PackageManager) : Lambda<List<Any?>>(0), Function0<List<Any?>> {
    /**
     * Null entries and unnamed features are dropped; sorting keeps the output stable.
     */
    override fun invoke(): List<Any?> = pm.systemAvailableFeatures.mapNotNull { it?.name }.sorted()
}
