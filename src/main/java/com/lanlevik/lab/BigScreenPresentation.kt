/*
 * Shows dish tiles or display diagnostics on a second display, as a Presentation dialog whose
 * layout is chosen by mode. onCreate keeps the screen on, then calls buildMenu or buildTest; each
 * inflates its own binding and sets it as content. The menu tiles are built in code from the
 * dishes list. The caption text comes from displayLine and detailsLine, which read this dialog's
 * display through Displays and return an error line instead of throwing.
 */
package com.lanlevik.lab

import android.app.Presentation
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.lanlevik.lab.databinding.ItemBigDishBinding
import com.lanlevik.lab.databinding.PresentationMenuBinding
import com.lanlevik.lab.databinding.PresentationTestBinding

/**
 * Контент для второго (большого) экрана. Один класс — два режима:
 *  • MENU — экран меню с блюдами большим планом;
 *  • TEST — тестовый экран с параметрами дисплея.
 *
 * Presentation — это Dialog, который показывается на другом Display.
 */
class BigScreenPresentation(
    outerContext: Context,
    display: Display,
    val mode: Mode,
    private val dishes: List<BigDish>,
) : Presentation(outerContext, display, R.style.Theme_LanlevikLab_BigScreen) {

    enum class Mode { MENU, TEST }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Большой экран не должен гаснуть
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The when covers every Mode value, so adding a value to Mode requires a new branch here.
        when (mode) {
            Mode.MENU -> buildMenu()
            Mode.TEST -> buildTest()
        }
    }

    // ---- режим 1: экран меню --------------------------------------

    private fun buildMenu() {
        val b = PresentationMenuBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Dishes are placed three per row: with 7 dishes, indexes 0, 3 and 6 start new rows,
        // giving rows of 3, 3 and 1 tile.
        val cols = 3
        val inflater = LayoutInflater.from(context)
        val dp16 = context.dp(16)
        var row: LinearLayout? = null

        dishes.forEachIndexed { i, dish ->
            if (i % cols == 0) {
                // A height of 0 with weight 1 lets rows share the parent's height equally by
                // weight.
                row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                    )
                }
                b.gridBig.addView(row)
            }
            // row is never null here because index 0 always creates a row first; attachToRoot is
            // false, so the tile is added by hand below.
            val tile = ItemBigDishBinding.inflate(inflater, row, false)
            tile.txtEmoji.text = dish.emoji
            tile.txtName.text = dish.name
            tile.txtPrice.text = dish.price
            // Name and price turn dark when darkText is true and white otherwise; the emoji keeps
            // the colour set in its layout.
            val fg = ContextCompat.getColor(
                context, if (dish.darkText) R.color.text_primary else R.color.white
            )
            tile.txtName.setTextColor(fg)
            tile.txtPrice.setTextColor(fg)
            // Each tile gets its own drawable with a 28dp corner and the dish colour, so tiles
            // never share a background.
            tile.root.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = context.dpF(28f)
                setColor(dish.color)
            }
            // A width of 0 with weight 1 splits a row equally among its tiles, so a single tile in
            // the last row spans the full width.
            tile.root.layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
            ).apply { setMargins(dp16, dp16, dp16, dp16) }
            row?.addView(tile.root)
        }

        b.txtBigFooter.text = context.getString(R.string.big_footer, displayLine())
    }

    // ---- режим 2: тестовый экран на большом мониторе ----------------

    private fun buildTest() {
        val b = PresentationTestBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.txtTestResolution.text = displayLine()
        b.txtTestDetails.text = detailsLine()
    }

    // ---- подписи ------------------------------------------------------

    private fun displayLine(): String = try {
        // The whole formatting step is inside try, so a failing display read gives an «ОШИБКА»
        // line with the exception name rather than crashing onCreate.
        val d = display
        context.getString(
            R.string.big_display_line,
            Displays.sizeText(d), d.displayId, d.name
        )
    } catch (t: Throwable) {
        "ОШИБКА ${t.javaClass.simpleName}: ${t.message}"
    }

    private fun detailsLine(): String = try {
        val d = display
        // typeViaReflection may return null, and typeName renders that as n/a instead of failing.
        context.getString(
            R.string.big_test_details,
            Displays.densityText(d), Displays.refreshText(d),
            d.rotation, Displays.flagNames(d.flags),
            Displays.typeName(Displays.typeViaReflection(d))
        )
    } catch (t: Throwable) {
        "ОШИБКА ${t.javaClass.simpleName}: ${t.message}"
    }
}
