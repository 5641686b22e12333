/*
 * Lists displays from the system DisplayManager and turns a Display's properties into text for
 * diagnostics screens. secondary keeps only valid, non-default displays and sorts those with the
 * presentation flag first. isPresentation, sizeText, densityText and refreshText catch any
 * Throwable and fall back to false or "?". describe collects the properties into an ordered map
 * and routes the other reads through safe, so one failing field becomes a string and does not stop
 * the rest. getType is called by reflection and turned into a label by typeName.
 */
package com.lanlevik.lab

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import java.util.Locale

/**
 * Вся работа со списком дисплеев через DisplayManager.
 *
 * Отдельные поля Display могут кинуть исключение. Экран диагностики не
 * имеет права упасть из-за одного недоступного поля.
 */
object Displays {

    fun manager(ctx: Context): DisplayManager =
        ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    /** Все дисплеи, включая тот, на котором сейчас мы сами. */
    fun all(ctx: Context): List<Display> = manager(ctx).displays?.toList().orEmpty()

    /** Только вторичные (не основные) и валидные дисплеи. */
    fun secondary(ctx: Context): List<Display> =
        all(ctx)
            .filter { it.displayId != Display.DEFAULT_DISPLAY && it.isValid }
            .sortedByDescending { isPresentation(it) } // Presentation-флаг наверх списка

    // ---- разбор конкретного Display ---------------------------------

    /** Есть ли у дисплея флаг FLAG_PRESENTATION. */
    fun isPresentation(d: Display): Boolean = try {
        (d.flags and Display.FLAG_PRESENTATION) != 0
    } catch (t: Throwable) {
        // A flags read that fails counts as not a presentation display, so secondary sorts it
        // after flagged displays.
        false
    }

    /**
     * realSize does not catch errors itself, so callers must handle exceptions, as sizeText does.
     */
    fun realSize(d: Display): Point {
        val p = Point()
        d.getRealSize(p)
        return p
    }

    fun sizeText(d: Display): String = try {
        val s = realSize(d)
        "${s.x}x${s.y}"
    } catch (t: Throwable) {
        "?"
    }

    fun densityText(d: Display): String = try {
        val m = DisplayMetrics()
        // getRealMetrics is deprecated, hence the suppression; density is the scale factor, so
        // 320dpi prints as "320dpi (x2.0)".
        @Suppress("DEPRECATION")
        d.getRealMetrics(m)
        "${m.densityDpi}dpi (x${m.density})"
    } catch (t: Throwable) {
        "?"
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, so 59.94 prints
     * as "59.9".
     */
    fun refreshText(d: Display): String = try {
        "%.1f".format(Locale.US, d.refreshRate)
    } catch (t: Throwable) {
        "?"
    }

    /** Одной строкой. */
    fun shortText(d: Display): String =
        "id=${d.displayId} «${d.name}» ${sizeText(d)}" +
            if (isPresentation(d)) " [PRESENTATION]" else ""

    /** Полное описание дисплея. */
    fun describe(d: Display): Map<String, Any?> = linkedMapOf(
        "id" to d.displayId,
        "default" to (d.displayId == Display.DEFAULT_DISPLAY),
        "name" to safe { d.name },
        "valid" to safe { d.isValid },
        "state" to safe { stateName(d.state) },
        "size" to sizeText(d),
        "density" to densityText(d),
        "rotation" to safe { d.rotation },
        "refresh_hz" to refreshText(d),
        "flags" to safe { flagNames(d.flags) },
        "presentation" to isPresentation(d),
        // getType() берём безопасно через рефлексию
        "type" to typeName(typeViaReflection(d)),
        // Поддерживаемые режимы
        "modes" to safe {
            // Each mode is printed as its physical size and rate rounded to whole hertz, such as
            // 1920x1080@60. The list is built inside safe, so a failing supportedModes gives one
            // error string.
            d.supportedModes.map {
                "${it.physicalWidth}x${it.physicalHeight}@${"%.0f".format(Locale.US, it.refreshRate)}"
            }
        },
    )

    // ---- вспомогательные ---------------------------------------------

    /** Display.getType() вызываем рефлексией; если вызов не удался — null. */
    fun typeViaReflection(d: Display): Int? = try {
        // If getType is missing or the call fails, the result is null. A result that is not an Int
        // also gives null through as?.
        val m = Display::class.java.getMethod("getType")
        m.invoke(d) as? Int
    } catch (t: Throwable) {
        null
    }

    fun typeName(type: Int?): String {
        // null is the reflection failure case. Any number outside 0 to 5 is printed as TYPE_n, so
        // 7 gives TYPE_7.
        if (type == null) return "n/a (getType недоступен)"
        return when (type) {
            0 -> "UNKNOWN(0)"
            1 -> "BUILT_IN(1)"
            2 -> "HDMI(2)"
            3 -> "WIFI(3)"
            4 -> "OVERLAY(4)"
            5 -> "VIRTUAL(5)"
            else -> "TYPE_$type"
        }
    }

    /**
     * Any state not listed prints as STATE_n, keeping the raw value visible.
     */
    fun stateName(state: Int): String = when (state) {
        Display.STATE_UNKNOWN -> "UNKNOWN"
        Display.STATE_OFF -> "OFF"
        Display.STATE_ON -> "ON"
        Display.STATE_DOZE -> "DOZE"
        Display.STATE_DOZE_SUSPEND -> "DOZE_SUSPEND"
        else -> "STATE_$state"
    }

    fun flagNames(flags: Int): String {
        val list = mutableListOf<String>()
        if (flags and Display.FLAG_PRESENTATION != 0) list.add("PRESENTATION")
        if (flags and Display.FLAG_SECURE != 0) list.add("SECURE")
        if (flags and Display.FLAG_PRIVATE != 0) list.add("PRIVATE")
        if (flags and Display.FLAG_SUPPORTS_PROTECTED_BUFFERS != 0) list.add("SUPPORTS_PROTECTED_BUFFERS")
        if (flags and Display.FLAG_ROUND != 0) list.add("ROUND")
        // The raw integer is kept before the names; with PRESENTATION and SECURE both set the
        // result looks like "<flags> [PRESENTATION|SECURE]".
        return if (list.isEmpty()) "0" else "$flags [${list.joinToString("|")}]"
    }

    /** Вызов, который не должен уронить описание: ошибка возвращается строкой. */
    private inline fun safe(block: () -> Any?): Any? =
        try {
            // Being inline, the lambda can read d directly. Catching Throwable means errors as
            // well as exceptions end up as strings in the map.
            block()
        } catch (t: Throwable) {
            "ОШИБКА ${t.javaClass.simpleName}: ${t.message}"
        }
}
