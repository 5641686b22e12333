/*
 * Robolectric tests of the menu tab. Selecting dish tiles sums an order, and sending it uses the
 * next order number. The big-screen controls follow secondary displays added or removed through
 * ShadowDisplayManager and show a presentation in menu or test mode. The Before step launches a
 * fresh activity and opens the menu tab for every test, so each test starts with no selection and
 * only the built-in display. The Displays naming helpers and the ordering of secondary displays
 * are checked as well.
 */
package com.lanlevik.lab

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuPageTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = launch()
        activity.click(R.id.tab_menu)
    }

    /**
     * Tiles sit in rows of three: tile i is child i % 3 of row i / 3, so tile 5 is the third tile
     * of the second row.
     */
    private fun tile(i: Int): ViewGroup =
        (activity.view(R.id.grid_dishes) as LinearLayout).getChildAt(i / 3).let { (it as ViewGroup).getChildAt(i % 3) as ViewGroup }

    /**
     * Reads the private presentation field of menuPage, which is null when nothing is shown.
     */
    private fun presentation(): BigScreenPresentation? = activity.field<MenuPage>("menuPage").field("presentation")

    @Test
    fun orderIsSummedSentWithGrowingNumberAndCleared() {
        // Two rows of three tiles, six dishes in all.
        assertEquals(2, (activity.view(R.id.grid_dishes) as LinearLayout).childCount)
        assertEquals("Пицца", tile(2).requireViewById<TextView>(R.id.txt_name).text.toString())
        assertEquals(activity.getString(R.string.menu_nothing_selected), activity.text(R.id.txt_order_summary))
        assertFalse(activity.view(R.id.btn_send_kitchen).isEnabled)

        tile(0).performClick()
        tile(2).performClick()
        assertEquals(View.VISIBLE, tile(0).requireViewById<View>(R.id.txt_badge).visibility)
        assertEquals(View.INVISIBLE, tile(1).requireViewById<View>(R.id.txt_badge).visibility)
        // Tiles 0 and 2 together cost 64. After tile 2 is deselected the total drops to 28, so
        // tile 2 costs 36.
        assertEquals("Выбрано: 2, на сумму 64 ₽", activity.text(R.id.txt_order_summary))
        tile(2).performClick()   // повторное касание снимает выбор
        assertEquals("Выбрано: 1, на сумму 28 ₽", activity.text(R.id.txt_order_summary))

        activity.click(R.id.btn_send_kitchen)
        // In a fresh activity the first order number is 123. Sending also clears the selection and
        // the badges.
        assertEquals("Заказ №123 отправлен на кухню", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.menu_nothing_selected), activity.text(R.id.txt_order_summary))
        assertEquals(View.INVISIBLE, tile(0).requireViewById<View>(R.id.txt_badge).visibility)

        tile(5).performClick()
        activity.click(R.id.btn_clear)   // очистка номер не тратит
        assertFalse(activity.view(R.id.btn_send_kitchen).isEnabled)
        tile(4).performClick()
        activity.click(R.id.btn_send_kitchen)
        // Only sends use up numbers, so the send after 123 gets 124.
        assertEquals("Заказ №124 отправлен на кухню", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bigScreenShowsMenuThenTestAndHides() {
        // With only the built-in display, the menu button is disabled and the status reports one
        // display.
        assertFalse(activity.view(R.id.btn_big_menu).isEnabled)
        assertEquals("Второй экран не найден (дисплеев всего: 1)", activity.text(R.id.txt_big_status))

        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        // The page learns of the new display through its listener, and the test waits for the log
        // line before checking the buttons.
        waitFor("дисплей добавлен") { activity.text(R.id.txt_big_log).contains("Дисплей добавлен: id=$id") }
        assertTrue(activity.view(R.id.btn_big_menu).isEnabled)
        assertTrue(activity.text(R.id.txt_big_status).startsWith("Вторых экранов: 1, первый: id=$id"))

        activity.click(R.id.btn_big_menu)
        // The presentation opens on the added display in menu mode.
        val menu = presentation()!!
        assertEquals(BigScreenPresentation.Mode.MENU, menu.mode)
        assertEquals(id, menu.display.displayId)
        assertTrue(menu.isShowing)
        val grid = menu.requireViewById<LinearLayout>(R.id.grid_big)
        // Counts tiles across all rows of the big grid, six in all.
        assertEquals(6, (0 until grid.childCount).sumOf { (grid.getChildAt(it) as ViewGroup).childCount })
        assertTrue(menu.requireViewById<TextView>(R.id.txt_big_footer).text.contains("id $id"))
        assertEquals(activity.getString(R.string.btn_big_hide), activity.text(R.id.btn_big_menu))
        assertTrue(activity.text(R.id.txt_big_status).startsWith("Меню на большом экране — на дисплее id=$id"))

        activity.click(R.id.btn_big_test)   // другой режим заменяет окно
        val test = presentation()!!
        // The old menu window was dismissed when the test window replaced it.
        assertFalse(menu.isShowing)
        assertEquals(BigScreenPresentation.Mode.TEST, test.mode)
        assertTrue(test.requireViewById<TextView>(R.id.txt_test_resolution).text.contains("id $id"))
        assertEquals(activity.getString(R.string.btn_big_hide_test), activity.text(R.id.btn_big_test))
        assertEquals(activity.getString(R.string.btn_big_menu), activity.text(R.id.btn_big_menu))

        activity.click(R.id.btn_big_test)   // тот же режим скрывает
        // Hiding sets the presentation field back to null.
        assertNull(presentation())
        assertFalse(test.isShowing)
        assertEquals(activity.getString(R.string.btn_big_test), activity.text(R.id.btn_big_test))

        ShadowDisplayManager.removeDisplay(id)
        waitFor("дисплей отключён") { activity.text(R.id.txt_big_log).contains("Дисплей отключён: id=$id") }
        // Removing the display disables the menu button again.
        assertFalse(activity.view(R.id.btn_big_menu).isEnabled)
    }

    @Test
    fun displayLogListsEveryDisplayOnStart() {
        val log = activity.text(R.id.txt_big_log)
        assertTrue(log, log.contains("DisplayManager.getDisplays(): 1 дисплей(ев)"))
        // On start the log lists every display, here the single built-in one with id 0 at 1280x800
        // and 160 dpi.
        assertTrue(log, log.contains("id=0 «Built-in screen» 1280x800 flags=0 type=UNKNOWN(0) state=ON density=160dpi"))
    }

    @Test
    fun releaseUnregistersAndHides() {
        val id = ShadowDisplayManager.addDisplay("w800dp-h600dp")
        waitFor("дисплей добавлен") { activity.view(R.id.btn_big_menu).isEnabled }
        activity.click(R.id.btn_big_menu)
        val shown = presentation()!!
        // release hides the shown presentation.
        activity.field<MenuPage>("menuPage").release()
        assertFalse(shown.isShowing)
        ShadowDisplayManager.removeDisplay(id)
        waitFor("очередь главного потока") { true }
        // Removing the display after release must add no log line, which shows the display
        // listener was unregistered.
        assertFalse(activity.text(R.id.txt_big_log).contains("Дисплей отключён"))
    }

    @Test
    fun displayNamesAndSecondaryOrder() {
        assertEquals("0", Displays.flagNames(0))
        // flagNames prints the decimal value and then the names in brackets. PRESENTATION is 8 and
        // SECURE is 2, so together they make 10.
        assertEquals("10 [PRESENTATION|SECURE]", Displays.flagNames(Display.FLAG_PRESENTATION or Display.FLAG_SECURE))
        // typeName shows null as unavailable, names a known type together with its number, and
        // otherwise falls back to TYPE_n.
        assertEquals("n/a (getType недоступен)", Displays.typeName(null))
        assertEquals("HDMI(2)", Displays.typeName(2))
        assertEquals("TYPE_42", Displays.typeName(42))
        assertEquals("ON", Displays.stateName(Display.STATE_ON))
        assertEquals("STATE_99", Displays.stateName(99))

        val plain = ShadowDisplayManager.addDisplay("w640dp-h480dp")
        val shown = ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        val dm = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        shadowOf(dm.getDisplay(shown)).setFlags(Display.FLAG_PRESENTATION)
        // Here the PRESENTATION-flagged display comes before the plain one, even though it was
        // added later.
        assertEquals(listOf(shown, plain), Displays.secondary(activity).map { it.displayId })
    }
}
