/*
 * Builds a JSON body from the report, device model and send time, POSTs it to the given URL, and
 * turns the HTTP status plus up to 200 characters of reply into an Outcome. Any thrown error
 * becomes a failed Outcome instead of propagating.
 */
package com.lanlevik.lab

import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Отправка отчёта об устройстве на сервер.
 */
object ReportSender {
    /** Результат попытки отправки: ok=false несёт текст ошибки для показа пользователю. */
    class Outcome(val ok: Boolean, val message: String)

    /**
     * Блокирующий POST — вызывать не с main thread.
     * Тело JSON в UTF-8.
     */
    fun post(url: String, report: DeviceReport.Result): Outcome {
        return try {
            val body = JSONObject()
                .put("report", report.text)
                .put("json", report.json)
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("sent_at", nowDateTime())
                .toString()
            // The byte count, not the string length, is used for the streaming length, since
            // Cyrillic text takes several UTF-8 bytes per character.
            val bytes = body.toByteArray(Charsets.UTF_8)

            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 15000
                conn.doOutput = true
                conn.useCaches = false
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // This must be set before outputStream is opened, and the length must match the
                // bytes written exactly.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }

                val code = conn.responseCode
                // 2xx — тело ответа; иначе — тело ошибки
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                // errorStream can be null, so the reply falls back to "".
                val reply = stream?.let { s ->
                    s.bufferedReader(Charsets.UTF_8).use { it.readText() }
                }?.trim()?.take(200) ?: ""

                if (code in 200..299) {
                    // Integer division: 3000 bytes shows as 2 KB, and under 1024 bytes shows as 0.
                    Outcome(true, "Отправлено на сервер (HTTP $code). "
                            + "${bytes.size / 1024} КБ. $reply")
                } else {
                    Outcome(false, "Сервер ответил HTTP $code. $reply")
                }
            } finally {
                conn.disconnect()
            }
        } catch (t: Throwable) {
            // This also catches Errors, not only exceptions.
            Outcome(false, "Не удалось отправить: ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
