package com.lanlevik.lab

import android.content.Context
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Context.toast(message: CharSequence) =
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()

/** dp -> px с учётом плотности экрана. */
fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density + 0.5f).toInt()

/**
 * This is unrounded, for callers that need fractional pixels.
 */
fun Context.dpF(value: Float): Float =
    value * resources.displayMetrics.density

/** Текущее время HH:mm:ss. */
fun nowTime(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

/** Текущие дата и время yyyy-MM-dd HH:mm:ss. */
fun nowDateTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
