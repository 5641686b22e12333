/*
 * Answers whether PackageManager reports the single feature name given at construction.
 */
package com.lanlevik.lab

import android.content.pm.PackageManager

private class SystemFeatureCheck(private val pm: PackageManager, private val feature: String) : () -> Any? {
    override fun invoke(): Any? = pm.hasSystemFeature(feature)
}
