/*
 * Gives the short text for the display with id 0 from Displays.all, or a fallback string when no
 * display has that id.
 */
package com.lanlevik.lab

import android.content.Context

private class DefaultDisplayProbe(private val ctx: Context) : () -> Any? {
    override fun invoke(): Any? =
        Displays.all(ctx).find { it.displayId == 0 }?.let { Displays.shortText(it) } ?: "не найден"
}
