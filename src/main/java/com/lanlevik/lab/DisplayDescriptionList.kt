/*
 * One Displays.describe entry per display returned by Displays.all, in that order.
 */
package com.lanlevik.lab

import android.content.Context

private class DisplayDescriptionList(private val ctx: Context) : () -> List<Any?> {
    override fun invoke(): List<Any?> = Displays.all(ctx).map { Displays.describe(it) }
}
