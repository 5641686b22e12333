/*
 * Reports the board name from Build.BOARD as a no-argument probe.
 */
package com.lanlevik.lab

import android.os.Build

object BoardProbe : () -> Any? { override fun invoke() = Build.BOARD }
