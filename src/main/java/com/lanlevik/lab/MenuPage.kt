/*
 * Builds a grid of dish tiles that can be tapped to select them, shows the count and total price,
 * and imitates sending an order under an order number that rises by one each time. It also shows a
 * Presentation on a secondary display in MENU or TEST mode. At most one such window is open at a
 * time, and its state is reflected in two toggle buttons and a status line. A DisplayListener is
 * registered in init on the main looper; it logs hot-plug events and refreshes that state.
 * release() unregisters the listener and dismisses the window, and all diagnostics go to a
 * scrolling log on the page.
 */
package com.lanlevik.lab

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.lanlevik.lab.databinding.ItemDishBinding
import com.lanlevik.lab.databinding.PageMenuBinding

/**
 * Страница демо-меню + отладка второго экрана.
 *
 * Здесь же — кнопки «Меню на большом экране» и «Тест второго экрана»: они
 * показывают [BigScreenPresentation] на втором дисплее. Диагностика второго
 * экрана (DisplayManager.getDisplays, флаги, реакция на подключение) пишется
 * в лог на этой же странице.
 */
class MenuPage(
    private val activity: MainActivity,
    private val b: PageMenuBinding
) {
    /**
     * Static description of one tile; darkText chooses text_primary instead of white for the name
     * and price.
     */
    private class Dish(
        val nameRes: Int,
        val price: Int,
        val emoji: String,
        val colorRes: Int,
        val darkText: Boolean
    )

    private val dishes = listOf(
        Dish(R.string.dish_1, 28, "🍲", R.color.tile_1, false),
        Dish(R.string.dish_2, 26, "🍴", R.color.tile_2, false),
        Dish(R.string.dish_3, 36, "🍕", R.color.tile_3, true),
        Dish(R.string.dish_4, 42, "🍗", R.color.tile_4, false),
        Dish(R.string.dish_5, 32, "🌿", R.color.tile_5, false),
        Dish(R.string.dish_6, 22, "🍰", R.color.tile_6, false)
    )

    /**
     * Indexed in parallel with dishes and tiles, so index i names the same dish in all three.
     */
    private val selected = BooleanArray(dishes.size)
    /**
     * Filled in dish order during init, so tiles[i] matches dishes[i]; render(i) must not run
     * before tile i is added.
     */
    private val tiles = ArrayList<ItemDishBinding>(dishes.size)
    /**
     * Shown in the order toast and incremented after each send; it starts at 123 for every new
     * MenuPage and is not saved.
     */
    private var orderNumber = 123

    /**
     * Display callbacks are delivered through this main-looper handler, so they can touch views
     * directly.
     */
    private val main = Handler(Looper.getMainLooper())
    private val displayManager: DisplayManager = Displays.manager(activity)
    /**
     * The window currently shown, or null; hideBigScreen clears it before dismissing.
     */
    private var presentation: BigScreenPresentation? = null

    /**
     * Added and removed events refresh the buttons and status; a change event is only logged.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            log("Дисплей добавлен: ${describeId(displayId)}")
            updateBigScreenState()
        }

        override fun onDisplayRemoved(displayId: Int) {
            // Only the raw id is logged here; describeId is not used for a removed display.
            log("Дисплей отключён: id=$displayId")
            updateBigScreenState()
        }

        override fun onDisplayChanged(displayId: Int) {
            log("Дисплей изменён: ${describeId(displayId)}")
        }
    }

    init {
        // A new row starts at index 0 and 3, so six dishes give two rows of three; each row has
        // height 0 and weight 1, so rows share the grid height equally.
        val columns = 3
        val inflater = LayoutInflater.from(activity)
        val margin = activity.dp(8)

        var row: LinearLayout? = null
        dishes.forEachIndexed { index, dish ->
            if (index % columns == 0) {
                row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                    )
                }
                b.gridDishes.addView(row)
            }

            // Inflated against row for its layout params but not attached; row is non-null because
            // index 0 always creates it, and the tile is added below.
            val tile = ItemDishBinding.inflate(inflater, row, false)
            tile.txtEmoji.text = dish.emoji
            tile.txtName.text = activity.getString(dish.nameRes)
            tile.txtPrice.text = activity.getString(R.string.price_format, dish.price)
            val contentColor = ContextCompat.getColor(
                activity,
                if (dish.darkText) R.color.text_primary else R.color.white
            )
            tile.txtName.setTextColor(contentColor)
            tile.txtPrice.setTextColor(contentColor)

            // Width 0 with weight 1 splits a row's width equally among its three tiles, with an
            // 8dp margin on each side.
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            params.setMargins(margin, margin, margin, margin)
            tile.root.layoutParams = params
            // A tap flips the flag and repaints only this tile; render also refreshes the summary.
            tile.root.setOnClickListener {
                selected[index] = !selected[index]
                render(index)
            }
            row?.addView(tile.root)
            tiles += tile
            // The first render paints the unselected background and hides the badge.
            render(index)
        }

        b.btnClear.setOnClickListener { clear() }
        b.btnSendKitchen.setOnClickListener {
            // With nothing selected the button only warns; otherwise the toast shows the current
            // number before it is incremented and the selection is cleared.
            if (selected.none { it }) {
                activity.toast(activity.getString(R.string.menu_select_first))
            } else {
                activity.toast(activity.getString(R.string.toast_order, orderNumber))
                orderNumber++
                clear()
            }
        }
        updateSummary()

        b.btnBigMenu.setOnClickListener { toggleBigScreen(BigScreenPresentation.Mode.MENU) }
        b.btnBigTest.setOnClickListener { toggleBigScreen(BigScreenPresentation.Mode.TEST) }

        log("Lanlevik Lab ${activity.appVersionName()} — страница меню готова")
        logDisplays()

        // Failure here is logged rather than thrown, so the page still builds; without the
        // listener, hot-plug changes show up only through onShown.
        try {
            displayManager.registerDisplayListener(displayListener, main)
        } catch (t: Throwable) {
            log("registerDisplayListener: ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
        // Sets the initial enabled state and labels of the big-screen buttons.
        updateBigScreenState()
    }

    /** Обновляет состояние кнопок и статуса большого экрана при показе страницы. */
    fun onShown() {
        updateBigScreenState()
    }

    /**
     * Builds a new GradientDrawable on each call: 18dp corners, the dish colour, and a 5dp
     * charcoal stroke when selected. INVISIBLE keeps the badge's space, so the tile layout does
     * not shift.
     */
    private fun render(index: Int) {
        val tile = tiles[index]
        val dish = dishes[index]
        val isSelected = selected[index]

        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = activity.dpF(18f)
        shape.setColor(ContextCompat.getColor(activity, dish.colorRes))
        if (isSelected) {
            shape.setStroke(
                activity.dp(5),
                ContextCompat.getColor(activity, R.color.brand_charcoal)
            )
        }
        tile.root.background = shape
        tile.txtBadge.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

        updateSummary()
    }

    /**
     * Repaints every tile, so updateSummary runs once per dish.
     */
    private fun clear() {
        selected.indices.forEach {
            selected[it] = false
            render(it)
        }
    }

    /**
     * Example: with dishes 1 and 3 selected, count is 2 and sum is 28 + 36 = 64; with count 0 the
     * send button is disabled.
     */
    private fun updateSummary() {
        val count = selected.count { it }
        val sum = dishes.indices.filter { selected[it] }.sumOf { dishes[it].price }
        b.txtOrderSummary.text = if (count == 0) {
            activity.getString(R.string.menu_nothing_selected)
        } else {
            activity.getString(R.string.menu_summary, count, sum)
        }
        b.btnSendKitchen.isEnabled = count > 0
    }

    // ------------------------------------------------------------------
    // Диагностика второго экрана
    // ------------------------------------------------------------------

    private fun log(message: String) {
        // Each line is prefixed with the time; the scroll is posted so it runs after the new text
        // is laid out.
        b.txtBigLog.append("${nowTime()}  $message\n")
        b.scrollBigLog.post { b.scrollBigLog.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Never throws: a null display or an exception becomes a descriptive placeholder string.
     */
    private fun describeId(id: Int): String = try {
        val d = displayManager.getDisplay(id)
        if (d != null) Displays.shortText(d) else "id=$id (getDisplay вернул null)"
    } catch (t: Throwable) {
        "id=$id (ОШИБКА ${t.javaClass.simpleName}: ${t.message})"
    }

    /**
     * Logs the total display count, the PRESENTATION-category count and one detail line per
     * display; a total of one or less means no second screen is visible.
     */
    private fun logDisplays() {
        try {
            val all = Displays.all(activity)
            val presentations = displayManager
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).size
            log("DisplayManager.getDisplays(): ${all.size} дисплей(ев), в категории PRESENTATION: $presentations")
            all.forEach { d ->
                log(
                    "  ${Displays.shortText(d)} flags=${Displays.flagNames(d.flags)} " +
                        "type=${Displays.typeName(Displays.typeViaReflection(d))} " +
                        "state=${Displays.stateName(d.state)} density=${Displays.densityText(d)}"
                )
            }
            if (all.size <= 1) {
                log("Второй экран системе не виден — проверьте раздел «Дисплеи» в отчёте на странице «Инфо»")
            }
        } catch (t: Throwable) {
            log("getDisplays(): ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * The first secondary display is the target; any exception counts as having no display.
     */
    private fun targetDisplay(): Display? = try {
        Displays.secondary(activity).firstOrNull()
    } catch (_: Throwable) {
        null
    }

    /**
     * Returns 0 on any exception; used only in the "none found" message.
     */
    private fun totalDisplays(): Int = try {
        Displays.all(activity).size
    } catch (_: Throwable) {
        0
    }

    private fun updateBigScreenState() {
        val shown = presentation
        val target = targetDisplay()
        val secondaryCount = try {
            Displays.secondary(activity).size
        } catch (_: Throwable) {
            0
        }
        // Buttons stay enabled while a window is shown, even if no target is found now, so the
        // user can still hide it.
        val available = target != null || shown != null
        b.btnBigMenu.isEnabled = available
        b.btnBigTest.isEnabled = available
        // Only the button whose mode is shown gets a hide label; pressing the other one switches
        // mode, because showBigScreen first hides the current window.
        b.btnBigMenu.setText(
            if (shown?.mode == BigScreenPresentation.Mode.MENU)
                R.string.btn_big_hide else R.string.btn_big_menu
        )
        b.btnBigTest.setText(
            if (shown?.mode == BigScreenPresentation.Mode.TEST)
                R.string.btn_big_hide_test else R.string.btn_big_test
        )
        // Priority is: window shown, then no target (with the total count), then target found
        // (with the secondary count).
        b.txtBigStatus.text = when {
            shown != null -> activity.getString(
                R.string.big_status_showing,
                modeName(shown.mode),
                Displays.shortText(shown.display)
            )
            target == null -> activity.getString(R.string.big_status_none, totalDisplays())
            else -> activity.getString(
                R.string.big_status_found,
                secondaryCount,
                Displays.shortText(target)
            )
        }
    }

    private fun toggleBigScreen(mode: BigScreenPresentation.Mode) {
        val current = presentation
        // Same mode hides the window; a different mode, or no window, shows one.
        if (current != null && current.mode == mode) hideBigScreen() else showBigScreen(mode)
    }

    private fun showBigScreen(mode: BigScreenPresentation.Mode) {
        val target = targetDisplay()
        // With no target, the message is logged and toasted, and the status is refreshed without
        // touching any current window.
        if (target == null) {
            val message = activity.getString(R.string.big_status_none, totalDisplays())
            log("${modeName(mode)}: $message")
            activity.toast(message)
            updateBigScreenState()
            return
        }

        hideBigScreen()   // одновременно — только одно окно
        log("${modeName(mode)}: show() на дисплее ${Displays.shortText(target)} flags=${Displays.flagNames(target.flags)}")

        try {
            // Strings and colours are resolved here, so the presentation gets ready-made values.
            val bigDishes = dishes.map {
                BigDish(
                    name = activity.getString(it.nameRes),
                    price = activity.getString(R.string.price_format, it.price),
                    emoji = it.emoji,
                    color = ContextCompat.getColor(activity, it.colorRes),
                    darkText = it.darkText
                )
            }
            val dialog = BigScreenPresentation(activity, target, mode, bigDishes)
            // The field is cleared only if it still points to this dialog, so a late dismiss of a
            // replaced window cannot null a newer one.
            dialog.setOnDismissListener {
                if (presentation === dialog) presentation = null
                log("${modeName(mode)}: скрыто (onDismiss)")
                updateBigScreenState()
            }
            dialog.show()
            // Assigned only after show() returns; if show() throws, the field stays null from the
            // earlier hide.
            presentation = dialog
            log(
                "${modeName(mode)}: показано — ${Displays.sizeText(target)}, " +
                    "density=${Displays.densityText(target)}, ${Displays.refreshText(target)} Гц, " +
                    "type=${Displays.typeName(Displays.typeViaReflection(target))}"
            )
        } catch (t: Throwable) {
            // Создание или показ окна на втором дисплее завершились исключением.
            log("${modeName(mode)}: ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
            // The exception class and message are shown to the user as well as logged.
            activity.toast("${modeName(mode)}: ${t.javaClass.simpleName}: ${t.message}")
        }
        // Runs after both success and failure, so the buttons match the real state.
        updateBigScreenState()
    }

    private fun hideBigScreen() {
        val current = presentation ?: return
        // Cleared before dismiss, so the dismiss listener's identity check fails and state is
        // consistent even if dismiss throws.
        presentation = null
        try {
            current.dismiss()
        } catch (t: Throwable) {
            log("dismiss(): ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
        updateBigScreenState()
    }

    /**
     * Human-readable labels used as prefixes in log lines and toasts.
     */
    private fun modeName(mode: BigScreenPresentation.Mode): String = when (mode) {
        BigScreenPresentation.Mode.MENU -> "Меню на большом экране"
        BigScreenPresentation.Mode.TEST -> "Тест второго экрана"
    }

    /**
     * Unregister errors are ignored, so the window is still dismissed.
     */
    fun release() {
        try {
            displayManager.unregisterDisplayListener(displayListener)
        } catch (_: Throwable) {
        }
        hideBigScreen()
    }
}
