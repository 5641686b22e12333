package com.lanlevik.lab

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Запуск приложения под Robolectric (хостом): LabApp и MainActivity из манифеста, нажатие
 * каждой из пяти вкладок, видимые тексты страницы в консоль и снимок окна в target/tab-N.png.
 * Команда — в README: mvn -q test -Dtest=LabStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabStart {

    @Test
    fun run() {
        // setup drives the activity through create, start and resume before any tab is clicked.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val tabs = listOf(R.id.tab_info, R.id.tab_mic, R.id.tab_talk, R.id.tab_voice, R.id.tab_menu)
        tabs.forEachIndexed { i, id ->
            activity.requireViewById<View>(id).performClick()
            // Инфо собирает отчёт в фоне: ждём, пока статус не сменится на «собран».
            val deadline = System.currentTimeMillis() + 30_000
            // do-while runs at least once, so every tab idles the main looper; only the first tab
            // waits for collection, for up to 30 seconds.
            do {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            } while (i == 0 && activity.getString(R.string.status_collecting) ==
                activity.requireViewById<TextView>(R.id.txt_status).text.toString() &&
                System.currentTimeMillis() < deadline)
            println("===== Вкладка ${i + 1}: ${activity.requireViewById<TextView>(id).text} =====")
            printTexts(root)
            // The bitmap takes the laid-out root size; NATIVE graphics mode draws real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative, so the file lands under target in the working directory.
            val png = File("target/tab-${i + 1}.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Снимок: ${png.absolutePath}")
        }
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped together with all their children.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            // At most 12 lines per text view, each indented by two spaces.
            println(view.text.lines().take(12).joinToString("\n") { "  $it" })
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
