package com.lanlevik.lab

import android.content.pm.PackageManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class SystemFeatureCheck(private val pm: PackageManager, private val feature: String) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * True only if the platform lists this exact feature name.
     */
    override fun invoke(): Any? = pm.hasSystemFeature(feature)
}
