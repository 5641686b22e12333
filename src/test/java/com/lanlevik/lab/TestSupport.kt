package com.lanlevik.lab

import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Запуск приложения так, как его запускает система: LabApp из манифеста, затем MainActivity. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Вид на странице [page]: одни и те же id (громкость, адрес сервера) есть на нескольких страницах. */
fun MainActivity.view(id: Int, page: Int = android.R.id.content): View =
    requireViewById<View>(page).requireViewById(id)

fun MainActivity.click(id: Int, page: Int = android.R.id.content) = view(id, page).performClick()

fun MainActivity.text(id: Int, page: Int = android.R.id.content): String = (view(id, page) as TextView).text.toString()

/** Закрытое поле объекта приложения (страницы в MainActivity, их плееры). */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T

/**
 * Крутит главный поток (и, если [advanceMs] > 0, его часы), пока [done] не станет true:
 * фоновые потоки страниц отвечают через main.post.
 */
fun waitFor(what: String, advanceMs: Long = 0, done: () -> Boolean) {
    // There is a 30 s wall-clock limit for the whole wait.
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
        val looper = shadowOf(Looper.getMainLooper())
        // idleFor moves the paused main looper's clock so delayed posts run, while idle() runs
        // only what is already due.
        if (advanceMs > 0) looper.idleFor(Duration.ofMillis(advanceMs)) else looper.idle()
        if (done()) return
        if (System.currentTimeMillis() > deadline) fail("не дождались: $what")
        // This lets background threads make progress between passes.
        Thread.sleep(10)
    }
}

/**
 * Динамик для тестов: ShadowAudioTrack принимает только byte[], а PcmPlayer пишет short[];
 * короткие сэмплы передаются ему байтами, так что позиция воспроизведения идёт как на устройстве.
 */
@Implements(AudioTrack::class)
class SpeakerShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        // Each sample takes two little-endian bytes, the 16-bit PCM layout.
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(data, offset, size)
        // The shadow counts bytes, so halving gives samples, the unit a short[] write reports.
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2
    }
}

/** HTTP-слушатель на 127.0.0.1 (свободный порт) для проверки того, что пришло от приложения. */
fun listen(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The exchange is always closed after the handler, so a handler that sent nothing ends the
        // connection without a response.
        createContext("/") { ex -> handler(ex); ex.close() }
        start()
    }

/** Адрес слушателя так, как его вводит пользователь. */
val HttpServer.typed: String get() = "127.0.0.1:${address.port}"

fun HttpExchange.reply(code: Int, body: String, type: String = "text/plain; charset=utf-8") {
    // Content-Length must be the UTF-8 byte count, since each Cyrillic letter takes two bytes.
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.write(bytes)
}

/**
 * Микрофон для тестов через тень AudioRecord: [sample] даёт n-й сэмпл (моно) с начала каждой записи,
 * чтение возвращает столько, сколько просили, и длится [paceMs].
 */
fun feedMic(sample: (Int) -> Int, paceMs: Long = 0) {
    // Тень спрашивает источник на каждом чтении: счётчик сэмплов — свой у каждой записи.
    val counters = java.util.WeakHashMap<AudioRecord, IntArray>()
    // The lock is needed because reads come from background threads. The WeakHashMap lets records
    // that are no longer referenced drop out.
    ShadowAudioRecord.setSourceProvider { record ->
        val n = synchronized(counters) { counters.getOrPut(record) { IntArray(1) } }
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // toShort keeps only the low 16 bits, so a sample function must stay within
                // ±32767.
                for (i in 0 until size) data[offset + i] = sample(n[0]++).toShort()
                Thread.sleep(paceMs)
                return size
            }
        }
    }
}

/** Тон 440 Гц амплитуды [amplitude] при 16 кГц. */
fun tone(amplitude: Int): (Int) -> Int = { n -> (amplitude * Math.sin(2 * Math.PI * 440 * n / 16000)).toInt() }

/** Заглушка голосового сервера из stubs/ отдельным процессом на свободном порту ([mode]: file или stream). */
class Stub(mode: String) : AutoCloseable {
    /**
     * Binding port 0 finds a free port, which is then released for the stub process.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * The stub runs in source-file mode under the JDK that runs the tests, and the relative path
     * resolves against the working directory.
     */
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/VoiceServer.java", "$port", mode).redirectErrorStream(true).start()
    val typed = "127.0.0.1:$port"

    init {
        // This blocks until the stub prints its start line, so no test connects before the stub is
        // listening.
        process.inputStream.bufferedReader().readLine()   // строка о старте
    }

    override fun close() = process.destroy()
}
