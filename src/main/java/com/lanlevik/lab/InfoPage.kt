/*
 * Collects a device report, shows it, saves it to two files and posts it to a server. The refresh,
 * send and save buttons all hand their slow work to one single-thread executor, so those jobs run
 * one at a time in click order. Each job posts its result back to the main thread through a
 * Handler. The latest report lives in `last`, which is written only on the main thread; send and
 * save read it when clicked and show a toast if nothing has been collected yet. onShown starts the
 * first collection, and release stops the executor.
 */
package com.lanlevik.lab

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lanlevik.lab.databinding.PageInfoBinding
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Страница «Сведения»: сбор отчёта об устройстве, показ, сохранение в файлы и
 * отправка на сервер.
 */
class InfoPage(private val activity: MainActivity, private val b: PageInfoBinding) {

    /**
     * The same preferences object is passed to ServerField, which reads and stores the server
     * address in it.
     */
    private val prefs = activity.getSharedPreferences(LabPrefs.FILE, Context.MODE_PRIVATE)
    /**
     * A single worker keeps jobs in click order. Save and send capture `last` at click time, so a
     * save clicked while a refresh is still running writes the previous report.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private val server = ServerField(activity, prefs, b.editServer, b.btnServerMac, b.btnServerCloud)
    private var last: DeviceReport.Result? = null
    /**
     * Automatic collection happens only the first time the page is shown; after that, only the
     * refresh button collects again.
     */
    private var collectedOnce = false

    init {
        b.btnRefresh.setOnClickListener { refresh() }
        b.btnSend.setOnClickListener { send() }
        b.btnSave.setOnClickListener { save() }
    }

    fun onShown() {
        server.syncFromPrefs()
        if (!collectedOnce) { collectedOnce = true; refresh() }
    }

    private fun refresh() {
        b.txtStatus.text = activity.getString(R.string.status_collecting)
        b.btnRefresh.isEnabled = false
        // Проверка TTS — на главном потоке; сбор отчёта уходит в фон.
        val tts = try {
            // If the TTS probe throws, it is replaced by a TtsInfo with an empty list, null and
            // the error text, so collection still goes ahead.
            DeviceReport.probeTts(activity)
        } catch (t: Throwable) {
            DeviceReport.TtsInfo(emptyList(), null, "${t.javaClass.simpleName}: ${t.message}")
        }
        // The address is read on the main thread before the job is queued, so the worker never
        // touches the server field.
        val baseUrl = server.baseUrlOrEmpty()
        executor.execute {
            val result = try {
                DeviceReport.collect(activity, tts, baseUrl)
            } catch (t: Throwable) {
                // Any failure becomes a normal Result, with the message as text and an "error" key
                // in the JSON, so the UI always leaves the collecting state.
                DeviceReport.Result(
                    "Не удалось собрать отчёт: $t",
                    JSONObject().put("error", t.toString()),
                )
            }
            main.post {
                // `last` is assigned inside main.post, so only the main thread ever writes it.
                last = result
                b.txtReport.text = result.text
                b.txtStatus.text = activity.getString(R.string.status_collected, nowTime())
                b.btnRefresh.isEnabled = true
            }
        }
    }

    private fun send() {
        val report = last
        if (report == null) { activity.toast(activity.getString(R.string.status_no_report)); return }
        // A null address ends the send here, before the status text or the button changes.
        val baseUrl = server.baseUrl() ?: return
        // For example, base address X becomes X/report.
        val url = "$baseUrl/report"
        b.txtStatus.text = activity.getString(R.string.status_sending, url)
        b.btnSend.isEnabled = false
        executor.execute {
            val outcome = ReportSender.post(url, report)
            main.post {
                // Only a successful post stores the address.
                if (outcome.ok) server.rememberSuccess()  // запомним рабочий адрес
                b.txtStatus.text = outcome.message
                b.btnSend.isEnabled = true
                activity.toast(outcome.message)
            }
        }
    }

    private fun save() {
        val report = last
        if (report == null) { activity.toast(activity.getString(R.string.status_no_report)); return }
        executor.execute {
            val msg = try {
                // getExternalFilesDir can return null when shared storage is unavailable; the
                // internal filesDir is then used instead.
                val dir = activity.getExternalFilesDir(null) ?: activity.filesDir
                dir.mkdirs()
                File(dir, "report.txt").writeText(report.text, Charsets.UTF_8)
                // toString(2) writes the JSON indented by two spaces.
                File(dir, "report.json").writeText(report.json.toString(2), Charsets.UTF_8)
                activity.getString(R.string.status_saved, "${dir.absolutePath}/report.txt (+ report.json)")
            } catch (t: Throwable) {
                activity.getString(R.string.status_save_error, "${t.javaClass.simpleName}: ${t.message}")
            }
            main.post { b.txtStatus.text = msg; activity.toast(msg) }
        }
    }

    fun release() {
        // Queued jobs are dropped and a running one is interrupted, but callbacks already posted
        // to the main Handler are not removed.
        executor.shutdownNow()
    }
}
