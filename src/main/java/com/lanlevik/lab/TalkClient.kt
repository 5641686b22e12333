package com.lanlevik.lab

import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * The /talk contract as plain functions:
 * build the URL, POST WAV, parse the reply, and resolve/download the answer audio.
 */
object TalkClient {

    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val PROBE_TIMEOUT_MS = 10_000

    // The answer audio download is retried on transport failures, with a short pause between
    // attempts; every retry is reported through the optional log callback.
    private const val DOWNLOAD_RETRIES = 3
    private const val RETRY_PAUSE_MS = 500L

    /** Absolute URL of a possibly-relative reply.audio_url against the /talk base. */
    fun absolute(base: String, url: String): String =
        when {
            // A URL that already has an http or https scheme is kept as is; any other value is
            // joined to base with exactly one slash, for example "a.wav" becomes "$base/a.wav".
            url.startsWith("http://") || url.startsWith("https://") -> url
            else -> "$base${if (url.startsWith("/")) "" else "/"}$url"
        }

    fun talkUrl(base: String, session: String, lang: String, mic: String): String =
        "$base/talk" +
            "?session=" + enc(session) +
            "&lang=" + enc(lang) +
            "&mic=" + enc(mic)

    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /** Outcome of posting the recording and parsing the server's reply. */
    class Reply(
        val heardText: String,
        val replyText: String,
        val audioUrl: String?,   // raw (maybe relative), null when the reply is text-only
        val audioMode: String,   // "" when absent
        val serverMs: Long,      // timings.total_ms, -1 when absent
        val timingsText: String, // "stt 800 мс · llm 4200 мс · …"
        val provider: String,
    )

    class Posted(val reply: Reply, val uploadMs: Long, val waitMs: Long, val httpCode: Int)

    /** POST a WAV to [url] and parse the JSON reply. Throws IOException on transport failure. */
    fun postWav(url: String, wav: ByteArray, onUploaded: () -> Unit): Posted {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "audio/wav")
            conn.setRequestProperty("Accept", "application/json")
            // Fixed-length streaming sends a Content-Length header and avoids buffering the whole
            // WAV a second time inside the connection.
            conn.setFixedLengthStreamingMode(wav.size)

            val t0 = SystemClock.elapsedRealtime()
            conn.outputStream.use { out ->
                out.write(wav)
                out.flush()
            }
            val uploadMs = SystemClock.elapsedRealtime() - t0
            // The callback fires once the body is fully written, before the response code is
            // awaited.
            onUploaded()

            val code = conn.responseCode
            // An error status reads errorStream, which may be null; the body then falls back to ""
            // so the HTTP error message below still forms.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // Wait time is measured from the end of the upload to the end of reading the body, so
            // it covers server processing plus reading the reply, not the upload itself.
            val waitMs = SystemClock.elapsedRealtime() - t0 - uploadMs

            if (code !in 200..299) {
                throw IOException("сервер ответил HTTP $code: ${body.trim().take(300)}")
            }
            // Any JSON parse failure is rethrown as an IOException, so callers only need to handle
            // one exception type for every failed exchange.
            val json = try {
                JSONObject(body)
            } catch (_: Throwable) {
                throw IOException("ответ сервера не JSON: ${body.trim().take(200)}")
            }
            // A missing "ok" counts as false, so a reply must state ok=true explicitly to be
            // accepted.
            if (!json.optBoolean("ok", false)) {
                throw IOException("сервер сообщил об ошибке: ${str(json, "error") ?: "ok=false"}")
            }
            return Posted(parse(json), uploadMs, waitMs, code)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Using has()/isNull() stops optString from turning a JSON null into the text "null".
     */
    private fun str(j: JSONObject, key: String): String? =
        if (j.has(key) && !j.isNull(key)) j.optString(key) else null

    private fun parse(j: JSONObject): Reply {
        val timings = j.optJSONObject("timings")
        // A missing timings object and a missing total_ms both yield -1.
        val serverMs = timings?.optLong("total_ms", -1L) ?: -1L
        val timingsText = buildList {
            timings?.keys()?.forEach { key ->
                if (key != "total_ms") add("${key.removeSuffix("_ms")} ${timings.opt(key)} мс")
            }
        }.joinToString(" · ")

        // org.json keeps a JSON null as JSONObject.NULL rather than Kotlin null, so both cases map
        // to "?".
        val provider = when (val p = j.opt("provider")) {
            null, JSONObject.NULL -> "?"
            is JSONObject -> p.keys().asSequence().joinToString(", ") { "$it=${p.opt(it)}" }
            else -> p.toString()
        }
        return Reply(
            heardText = str(j, "heard_text") ?: "",
            replyText = str(j, "reply_text") ?: "",
            audioUrl = str(j, "audio_url")?.trim()?.takeIf { it.isNotEmpty() },
            audioMode = str(j, "audio_mode")?.trim()?.lowercase(Locale.US).orEmpty(),
            serverMs = serverMs,
            timingsText = timingsText,
            provider = provider,
        )
    }

    // ---- audio resolve + download --------------------------------

    class Resolved(
        val original: String,
        val url: String,         // final URL after redirects (== original when none)
        val httpCode: Int,       // -1 when the request failed
        val contentType: String, // "?" when failed
        val contentLength: Long, // -1 when unknown
        val ms: Long,
        val error: String?,
    ) {
        /**
         * A failed probe keeps url == original, and the error check keeps it from ever counting as
         * redirected.
         */
        val redirected: Boolean get() = error == null && url != original
    }

    class Downloaded(val file: File, val ms: Long, val bytes: Long, val contentType: String, val attempts: Int)

    /** Follow redirects with a HEAD; returns the final URL + status + headers. */
    fun resolve(url: String): Resolved {
        val t0 = SystemClock.elapsedRealtime()
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.instanceFollowRedirects = true
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            conn.useCaches = false
            conn.setRequestProperty("Connection", "close")
            val code = conn.responseCode
            // After redirects are followed, conn.url points to the final location, which is why it
            // differs from the original.
            val finalUrl = conn.url?.toString() ?: url
            Resolved(
                original = url,
                url = finalUrl,
                httpCode = code,
                contentType = conn.contentType ?: "?",
                contentLength = conn.getHeaderField("Content-Length")?.trim()?.toLongOrNull() ?: -1L,
                ms = SystemClock.elapsedRealtime() - t0,
                error = null,
            )
        } catch (t: Throwable) {
            Resolved(
                original = url,
                url = url,
                httpCode = -1,
                contentType = "?",
                contentLength = -1L,
                ms = SystemClock.elapsedRealtime() - t0,
                error = t.javaClass.simpleName + ": " + t.message,
            )
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Throwable) {
            }
        }
    }

    class HttpStatusException(val code: Int, message: String) : IOException(message)

    /**
     * GET [url] (redirects followed) into [file]. A transport failure is retried up to
     * [DOWNLOAD_RETRIES] times with a short pause. An HTTP error status is NOT retried.
     * If retries are exhausted, the last error rethrows with the attempt count.
     * [log], if given, reports each interruption before it is retried.
     */
    fun download(url: String, file: File, log: ((String) -> Unit)? = null): Downloaded {
        val t0 = SystemClock.elapsedRealtime()
        var attempt = 0
        while (true) {
            attempt++
            try {
                val got = downloadOnce(url, file)
                return Downloaded(file, SystemClock.elapsedRealtime() - t0, got.bytes, got.contentType, attempt)
            } catch (alreadyHttp: HttpStatusException) {
                // Server answered with an error status — retrying cannot help; report verbatim.
                throw alreadyHttp
            } catch (e: IOException) {
                // The check runs after the increment, so a transport failure gets DOWNLOAD_RETRIES
                // + 1 attempts in total, four with the current value, and the message carries that
                // count.
                if (attempt > DOWNLOAD_RETRIES) {
                    throw IOException("${e.message} (попыток: $attempt)", e)
                }
                log?.invoke(
                    "Скачивание оборвалось (попытка $attempt): ${e.javaClass.simpleName}: " +
                        "${e.message} — повтор через ${RETRY_PAUSE_MS} мс",
                )
                Thread.sleep(RETRY_PAUSE_MS)
            }
        }
    }

    /** Single download attempt. Throws (never returns empty-success): any failure is an exception. */
    private fun downloadOnce(url: String, file: File): Got {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.useCaches = false
            val code = conn.responseCode
            if (code !in 200..299) {
                throw HttpStatusException(code, "звук ответа не скачался: HTTP $code ($url)")
            }
            // The parent directory is created only after the status has been checked, so an HTTP
            // error leaves no directory behind.
            file.parentFile?.mkdirs()
            var total = 0L
            // The file is opened fresh on each attempt, so a retry overwrites a partial earlier
            // write instead of appending to it.
            conn.inputStream.use { input ->
                FileOutputStream(file).use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        total += n
                    }
                    out.flush()
                }
            }
            // An empty body on a 2xx status counts as an IOException, so download() retries it
            // like a dropped connection instead of returning a zero-byte file.
            if (total == 0L) {
                throw IOException("звук ответа пустой (0 байт): $url")
            }
            return Got(total, conn.contentType ?: "?")
        } finally {
            conn.disconnect()
        }
    }

    private class Got(val bytes: Long, val contentType: String)
}
