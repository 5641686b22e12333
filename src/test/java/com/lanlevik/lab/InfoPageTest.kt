package com.lanlevik.lab

import android.content.Context
import android.widget.EditText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InfoPageTest {

    /**
     * The 14 top-level JSON keys every report must have, checked both after collecting and in the
     * saved file.
     */
    private val sections = listOf("build", "display", "displays", "memory", "features", "cameras", "audio",
        "speech", "google", "packages", "system", "network", "server", "app")

    /**
     * Returns only after the status shows the finished text, so later reads of the report and the
     * last field see data.
     */
    private fun collected(): MainActivity {
        val activity = launch()
        waitFor("отчёт собран") { activity.text(R.id.txt_status).startsWith("Отчёт собран в ") }
        return activity
    }

    /**
     * The same preferences file the app uses, read to check which addresses were remembered.
     */
    private fun prefs(activity: MainActivity) = activity.getSharedPreferences(LabPrefs.FILE, Context.MODE_PRIVATE)

    /**
     * Sets the info page server field directly, as if typed, before send is pressed.
     */
    private fun typeServer(activity: MainActivity, address: String) =
        (activity.view(R.id.edit_server, R.id.page_info) as EditText).setText(address)

    @Test
    fun firstShowingCollectsEverySectionAndRefreshCollectsAgain() {
        val activity = collected()
        val text = activity.text(R.id.txt_report)
        // Checks a subset of the section headings in the text report.
        listOf("[ Сборка (android.os.Build) ]", "[ Экран ]", "[ Дисплеи ]", "[ Память и хранилище ]", "[ Камеры ]",
            "[ Аудио ]", "[ Сеть ]", "[ Это приложение ]").forEach { assertTrue(it, text.contains(it)) }
        // Reads the private infoPage and its last result by field name, so renaming either field
        // breaks this test.
        val json = activity.field<InfoPage>("infoPage").field<DeviceReport.Result>("last").json
        sections.forEach { assertTrue(it, json.has(it)) }
        val server = json.getJSONObject("server")
        assertEquals(ServerAddress.CLOUD_URL, server.getString("cloud_url"))
        // The extra root anchor loaded at start is also reported in the server section.
        assertEquals(true, server.get("isrg_root_x1_loaded"))
        assertEquals("com.lanlevik.lab", json.getJSONObject("app").getString("package"))

        // Refresh shows the collecting status and disables the button at once. The button is
        // enabled again only when collection ends.
        activity.click(R.id.btn_refresh)
        assertEquals(activity.getString(R.string.status_collecting), activity.text(R.id.txt_status))
        assertFalse(activity.view(R.id.btn_refresh).isEnabled)
        waitFor("отчёт собран снова") { activity.view(R.id.btn_refresh).isEnabled }
        assertTrue(activity.text(R.id.txt_status).startsWith("Отчёт собран в "))
    }

    @Test
    fun aFailingProbeBecomesItsKeysErrorAndTheRestGoesOn() {
        // На хосте нет программы getprop: ключ получает строку ошибки, следующие ключи и секции на месте.
        val activity = collected()
        val text = activity.text(R.id.txt_report)
        // The error text keeps the exception class and its message, and the message names the
        // missing program.
        assertTrue(text, Regex("getprop_hdmi: ОШИБКА IOException: .*getprop").containsMatchIn(text))
        val displays = activity.field<InfoPage>("infoPage").field<DeviceReport.Result>("last").json.getJSONObject("displays")
        assertTrue(displays.getString("getprop_display").startsWith("ОШИБКА IOException"))
        // The failing key did not cut the report short, because the memory output still follows it
        // in the text.
        assertTrue(text.indexOf("getprop_display") < text.indexOf("ram_total_mb"))
    }

    @Test
    fun saveWritesTextAndIndentedJson() {
        val activity = collected()
        val page = activity.field<InfoPage>("infoPage")
        // Reflection sets last to null to act as if no report exists yet, then restores it so the
        // second save has data.
        val last = InfoPage::class.java.getDeclaredField("last").apply { isAccessible = true }
        val report = last.get(page)
        last.set(page, null)   // как до первого отчёта
        activity.click(R.id.btn_save)
        // With no report, save only shows a toast.
        assertEquals(activity.getString(R.string.status_no_report), ShadowToast.getTextOfLatestToast())
        last.set(page, report)

        activity.click(R.id.btn_save)
        waitFor("сохранено") { activity.text(R.id.txt_status).startsWith("Сохранено: ") }
        val dir = activity.getExternalFilesDir(null)!!
        // The text file holds exactly what the page shows.
        assertEquals(activity.text(R.id.txt_report), File(dir, "report.txt").readText())
        val json = File(dir, "report.json").readText()
        // A brace, a newline and two spaces at the start show the JSON was written with an indent
        // of 2.
        assertTrue(json.startsWith("{\n  \""))
        sections.forEach { assertTrue(JSONObject(json).has(it)) }
    }

    @Test
    fun sendPostsTheReportAndRemembersTheWorkingAddress() {
        // Filled by the handler on the server thread, and read only after the send button is
        // enabled again.
        var body: JSONObject? = null
        val server = listen { ex ->
            body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // Replies with the request path so the status shows which path was hit.
            ex.reply(200, "принято ${ex.requestURI.path}")
        }
        try {
            val activity = collected()
            typeServer(activity, server.typed)
            activity.click(R.id.btn_send)
            assertEquals("Отправляю на http://${server.typed}/report…", activity.text(R.id.txt_status))
            waitFor("ответ сервера") { activity.view(R.id.btn_send).isEnabled }
            // The status starts with the HTTP code and ends with the body the server sent back.
            assertTrue(activity.text(R.id.txt_status), activity.text(R.id.txt_status).startsWith("Отправлено на сервер (HTTP 200)."))
            assertTrue(activity.text(R.id.txt_status).endsWith("принято /report"))
            // The posted body carries the text report, the JSON report, a device string and a send
            // time in yyyy-MM-dd HH:mm:ss form.
            assertEquals(activity.text(R.id.txt_report), body!!.getString("report"))
            assertTrue(body!!.getJSONObject("json").has("server"))
            assertEquals("robolectric robolectric", body!!.getString("device"))
            assertTrue(body!!.getString("sent_at").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
            // A successful send stores the address both as the current server and as the LAN
            // preset.
            assertEquals(server.typed, prefs(activity).getString(LabPrefs.SERVER, null))
            assertEquals(server.typed, prefs(activity).getString(LabPrefs.LAN_SERVER, null))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sendFailuresAreShownAndNotRemembered() {
        val activity = collected()
        // A blank address is refused before any request: a toast appears and the button stays
        // enabled.
        typeServer(activity, "  ")
        activity.click(R.id.btn_send)
        assertEquals(activity.getString(R.string.status_no_server), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.view(R.id.btn_send).isEnabled)

        val server = listen { ex -> ex.reply(500, "сломалось") }
        val port = server.address.port
        try {
            typeServer(activity, server.typed)
            activity.click(R.id.btn_send)
            waitFor("ответ сервера") { activity.view(R.id.btn_send).isEnabled }
            // A 500 reply is shown with its body and does not count as a working address.
            assertEquals("Сервер ответил HTTP 500. сломалось", activity.text(R.id.txt_status))
        } finally {
            server.stop(0)
        }
        activity.click(R.id.btn_send)   // тот же адрес, но слушателя больше нет
        waitFor("отказ соединения") { activity.view(R.id.btn_send).isEnabled }
        // A refused connection puts the exception class name into the status.
        assertTrue(activity.text(R.id.txt_status), activity.text(R.id.txt_status).startsWith("Не удалось отправить: ConnectException"))
        // Neither the 500 nor the refused send stored the address, and the field still holds what
        // was typed.
        assertNull(prefs(activity).getString(LabPrefs.SERVER, null))
        assertEquals("127.0.0.1:$port", activity.text(R.id.edit_server, R.id.page_info))
    }

    @Test
    fun serverPresetsAndSyncFromTalkTab() {
        val activity = launch()
        val page = R.id.page_info
        // A fresh field starts with the default LAN address.
        assertEquals(activity.getString(R.string.default_mac_ip), activity.text(R.id.edit_server, page))
        typeServer(activity, "127.0.0.1:9001")
        // Switching to cloud first saves the typed LAN address, so the mac button can bring it
        // back.
        activity.click(R.id.btn_server_cloud, page)
        assertEquals(ServerAddress.CLOUD_URL, activity.text(R.id.edit_server, page))
        assertEquals("127.0.0.1:9001", prefs(activity).getString(LabPrefs.LAN_SERVER, null))
        activity.click(R.id.btn_server_cloud, page)   // облачный адрес в lan_server не попадает
        activity.click(R.id.btn_server_mac, page)
        assertEquals("127.0.0.1:9001", activity.text(R.id.edit_server, page))

        // Адрес, заработавший на вкладке «Разговор», подхватывается, пока поле не правили руками.
        val fresh = launch()
        // A server stored by another tab replaces the field on the return to the info tab, as long
        // as the field has not been edited.
        prefs(fresh).edit().putString(LabPrefs.SERVER, "127.0.0.1:9002").apply()
        fresh.click(R.id.tab_mic)
        fresh.click(R.id.tab_info)
        assertEquals("127.0.0.1:9002", fresh.text(R.id.edit_server, page))
        (fresh.view(R.id.edit_server, page) as EditText).setText("127.0.0.1:9003")
        prefs(fresh).edit().putString(LabPrefs.SERVER, "127.0.0.1:9004").apply()
        fresh.click(R.id.tab_info)
        assertEquals("127.0.0.1:9003", fresh.text(R.id.edit_server, page))
    }

    @Test
    fun serverAddressRules() {
        // In these cases, IPs, localhost and a .local name get http with port 8765 added, while a
        // bare public name gets https. An explicit port keeps http, a trailing slash is dropped,
        // the scheme is lower-cased, and blank input becomes empty.
        assertEquals("http://192.168.0.141:8765", ServerAddress.normalize("192.168.0.141"))
        assertEquals("http://192.168.0.141:9999", ServerAddress.normalize("192.168.0.141:9999"))
        assertEquals("http://192.168.0.141:8765", ServerAddress.normalize("http://192.168.0.141:8765/"))
        assertEquals("https://voice.example", ServerAddress.normalize("HTTPS://voice.example"))
        assertEquals("https://voice.example", ServerAddress.normalize("voice.example"))
        assertEquals("http://voice.example:8443", ServerAddress.normalize("voice.example:8443"))
        assertEquals("http://robot.local:8765/api", ServerAddress.normalize("robot.local/api"))
        assertEquals("http://localhost:8765", ServerAddress.normalize(" localhost "))
        assertEquals("", ServerAddress.normalize("  "))

        // In these cases, a single-label name and a private IP count as LAN, and a public domain
        // name does not.
        assertTrue(ServerAddress.isLanHost("mac"))
        assertTrue(ServerAddress.isLanHost("10.0.0.1"))
        assertFalse(ServerAddress.isLanHost("voice.example"))

        // isCloud matches the cloud host with or without scheme and path, but not a longer host
        // name or an IP.
        assertTrue(ServerAddress.isCloud("voice.example/"))
        assertTrue(ServerAddress.isCloud("https://voice.example/talk"))
        assertFalse(ServerAddress.isCloud("voice.examples"))
        assertFalse(ServerAddress.isCloud("127.0.0.1"))
    }
}
