/*
 * Returns Environment's external storage state string, such as mounted or removed.
 */
package com.lanlevik.lab

import android.os.Environment

private object ExternalStorageStateProbe : () -> Any? {
    override fun invoke(): Any? = Environment.getExternalStorageState()
}
