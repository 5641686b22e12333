/*
 * Exercises the talk page end to end. The mic is fed a periodic speech pattern, the page posts the
 * take to a local HTTP server, and the reply text, timings and voice playback are checked through
 * the page's views and log. The server is either the stubs/VoiceServer process started by Stub or
 * an in-process listen() handler with scripted answers. A TextWatcher on the talk button collects
 * each distinct label, so a turn's stages can be compared as a list. turn() pumps the main looper
 * with a moving clock until the button returns to rest, and the last two tests call TalkClient
 * directly.
 */
package com.lanlevik.lab

import android.Manifest
import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TalkPageTest {

    /**
     * Every view lookup is scoped to page_talk, since ids such as the server field repeat on other
     * pages.
     */
    private val page = R.id.page_talk
    /**
     * Set by talkTab; a later launch() in a test creates a separate activity without replacing
     * this one.
     */
    private lateinit var activity: MainActivity
    /** Все надписи кнопки «Говорить» по порядку: так видны этапы круга. */
    private val states = mutableListOf<String>()
    /** Поток, который MediaPlayer не сможет начать (адреса с этой частью). */
    private var brokenStream = "\u0000"

    /** 0,4 с тишины, 1,5 с тона (речь), 2,1 с тишины — и снова. */
    private val speech: (Int) -> Int = { n -> if (n % 64000 in 6400 until 30400) tone(8000)(n) else 0 }

    /**
     * Every MediaPlayer data source gets an 800 ms clip with no preparation delay, unless its
     * string contains brokenStream, in which case the provider returns null. The string is read
     * from DataSource's private dataSource field, and brokenStream is read each time the provider
     * runs, so changing it mid-test affects later turns.
     */
    @Before
    fun media() {
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            if (ds.field<String>("dataSource").contains(brokenStream)) null else ShadowMediaPlayer.MediaInfo(800, 0)
        }
    }

    /**
     * Grants RECORD_AUDIO before opening the tab, types the server address, then attaches the
     * label watcher; any label set before the watcher is attached is not recorded.
     */
    private fun talkTab(server: String): MainActivity {
        activity = launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.click(R.id.tab_talk)
        (activity.view(R.id.edit_server, page) as EditText).setText(server)
        (activity.view(R.id.btn_talk, page) as TextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // A label is appended only when it differs from the last one, so setting the same
            // label again adds nothing.
            override fun afterTextChanged(s: Editable) { if (states.lastOrNull() != s.toString()) states += s.toString() }
        })
        return activity
    }

    private fun text(id: Int) = activity.text(id, page)

    private fun log() = text(R.id.txt_talk_log)

    /**
     * The page counts as idle when its status line shows the idle text.
     */
    private fun idle() = text(R.id.txt_talk_status) == activity.getString(R.string.talk_status_idle)

    /** Один круг по кнопке до конца (IDLE); часы главного потока идут, чтобы ответ доиграл. */
    private fun turn() {
        activity.click(R.id.btn_talk, page)
        // Advancing the main clock by 100 ms per round lets the 800 ms MediaPlayer clips finish.
        // The wait ends only when the page is idle, the button shows its resting label again, and
        // more than one label has been seen.
        waitFor("круг разговора", advanceMs = 100) { idle() && states.last() == activity.getString(R.string.btn_talk) && states.size > 1 }
    }

    private fun labels(vararg ids: Int) = ids.map { activity.getString(it) }

    @Test
    fun aTurnWithAFileReplyAgainstTheStub() {
        // speech repeats every 64000 samples (4.0 s at 16 kHz); its 2.1 s of trailing silence
        // outlasts the 1500 ms pause that the log reports as ending the take.
        feedMic(speech)
        // Stub runs stubs/VoiceServer in a separate JVM on a free port and is destroyed when the
        // use block ends.
        Stub("file").use { stub ->
            talkTab(stub.typed)
            turn()
            // The exact label sequence of one turn: listening, sending, thinking, preparing,
            // speaking, then back to the resting label.
            assertEquals(labels(R.string.btn_talk_listening, R.string.btn_talk_sending,
                R.string.btn_talk_thinking, R.string.btn_talk_preparing, R.string.btn_talk_speaking, R.string.btn_talk), states)
            val log = log()
            assertTrue(log, log.contains("Запись окончена (пауза 1500 мс после речи)"))
            assertTrue(log, log.contains("провайдер: stubs/VoiceServer, режим звука: file"))
            assertTrue(log, Regex("Звук ответа скачан: \\d+ байт .*→ talk-reply.wav").containsMatchIn(log))
            assertTrue(log, log.contains("MediaPlayer: воспроизведение закончено"))
            val transcript = text(R.id.txt_transcript)
            assertTrue(transcript, transcript.startsWith("Вы: [uk] "))
            // The session id is 16 lowercase hex characters taken from the log; the robot's
            // transcript line must contain the same id, turn 1 and mic default.
            val session = Regex("сессия ([0-9a-f]{16})").find(log)!!.groupValues[1]
            assertTrue(transcript, transcript.contains("Робот: Сессия $session, реплика 1 (микрофон default)"))
            // The timing line must match the whole pattern: record time in seconds with one
            // decimal, then send, server, download and total in milliseconds.
            assertTrue(text(R.id.txt_timing), Regex("^запись \\d+\\.\\d с · отправка \\d+ мс · сервер \\d+ мс · скачивание \\d+ мс · всего \\d+ мс$").matches(text(R.id.txt_timing)))
            // talk-in.wav being longer than 44 bytes means the take wrote audio data after a WAV
            // header.
            assertTrue(File(activity.getExternalFilesDir(null), "talk-in.wav").length() > 44)
            // After a turn the server address, language and mic choice are stored in LabPrefs; uk
            // and default are the values in effect here because nothing was changed.
            val prefs = activity.getSharedPreferences(LabPrefs.FILE, 0)
            assertEquals(stub.typed, prefs.getString(LabPrefs.SERVER, null))
            assertEquals("uk", prefs.getString(LabPrefs.TALK_LANG, null))
            assertEquals("default", prefs.getString(LabPrefs.TALK_MIC, null))

            // Повтор играет тот же файл ещё раз.
            assertTrue(activity.view(R.id.btn_replay, page).isEnabled)
            activity.click(R.id.btn_replay, page)
            waitFor("повтор", advanceMs = 100) { idle() }
            assertTrue(log().contains("Повтор ответа: talk-reply.wav"))
        }
    }

    @Test
    fun aStreamReplyPlaysByUrlAndFallsBackToDownload() {
        feedMic(speech)
        Stub("stream").use { stub ->
            talkTab(stub.typed)
            turn()
            var log = log()
            // In stream mode the page first checks the reply URL with a HEAD request, then hands
            // the URL itself to MediaPlayer instead of downloading it.
            assertTrue(log, Regex("Проверка ссылки \\(HEAD\\): HTTP 200 audio/wav, \\d+ байт").containsMatchIn(log))
            assertTrue(log, log.contains("Голос: поток — MediaPlayer играет http://${stub.typed}/stream/"))
            // A streamed reply reports a time to first sound in the timing line.
            assertTrue(text(R.id.txt_timing), text(R.id.txt_timing).contains(" · до звука "))
            assertTrue(text(R.id.txt_transcript).contains("· поток"))

            activity.click(R.id.btn_replay, page)
            // Replaying a streamed reply is expected to log that sound started.
            waitFor("повтор потока", advanceMs = 100) { idle() && log().contains("Повтор ответа: звук пошёл") }

            brokenStream = "/stream/"   // поток не начнётся: тот же адрес скачивается целиком
            // With stream URLs now rejected by the media provider, this turn must fall back to
            // downloading the same address. That shows up as a download time and a talk-reply.wav
            // with data.
            turn()
            log = log()
            assertTrue(log, log.contains("Поток не воспроизвёлся — переключаюсь на файл"))
            assertTrue(text(R.id.txt_transcript).contains("Голос: файл — поток не воспроизвёлся, ответ скачан целиком"))
            assertTrue(text(R.id.txt_timing), text(R.id.txt_timing).contains(" · скачивание "))
            assertTrue(File(activity.getExternalFilesDir(null), "talk-reply.wav").length() > 44)
        }
    }

    @Test
    fun serverFailuresEndTheTurnWithAnErrorLine() {
        feedMic(speech)
        // Three scripted answers, one per turn: a JSON error with ok false, a body that is not
        // JSON, and HTTP 500.
        val answers = ArrayDeque(listOf(200 to "{\"ok\": false, \"error\": \"нет модели\"}", 200 to "<html>", 500 to "упал"))
        // The request body is read in full before the reply is sent.
        val server = listen { ex -> ex.requestBody.readBytes(); answers.removeFirst().let { (code, body) -> ex.reply(code, body) } }
        talkTab(server.typed)
        val expected = listOf("IOException: сервер сообщил об ошибке: нет модели", "IOException: ответ сервера не JSON: <html>",
            "IOException: сервер ответил HTTP 500: упал")
        for (error in expected) {
            turn()
            assertTrue(text(R.id.txt_transcript), text(R.id.txt_transcript).trim().endsWith("Ошибка: $error"))
        }
        // Stopping the server makes the fourth turn fail to connect. The turn still ends with the
        // button at rest and replay disabled.
        server.stop(0)
        turn()
        assertTrue(text(R.id.txt_transcript), text(R.id.txt_transcript).contains("Ошибка: ConnectException"))
        assertEquals(activity.getString(R.string.btn_talk), text(R.id.btn_talk))
        assertFalse(activity.view(R.id.btn_replay, page).isEnabled)
    }

    @Test
    fun stopButtonEndsTheTakeAndSilenceRunsToTheLimit() {
        // Counts POSTs so the test can show that both takes, the stopped one and the silent one,
        // reached the server.
        val posts = AtomicInteger()
        val server = listen { ex -> posts.incrementAndGet(); ex.requestBody.readBytes(); ex.reply(500, "стоп") }
        try {
            // paceMs = 20 makes each read take real time, so the take is still running when the
            // second click arrives. After the first 0.4 s the tone never stops, so only the button
            // can end this take.
            feedMic({ n -> if (n < 6400) 0 else tone(8000)(n) }, paceMs = 20)   // речь без паузы
            talkTab(server.typed)
            activity.click(R.id.btn_talk, page)
            // The timing line doubles as a live indicator while recording; the РЕЧЬ prefix shows
            // the page has picked up the tone.
            waitFor("запись идёт") { text(R.id.txt_timing).startsWith("РЕЧЬ") }
            activity.click(R.id.btn_talk, page)
            // The second click on the same button acts as stop, and the status reflects it at
            // once.
            assertEquals(activity.getString(R.string.talk_status_stopping), text(R.id.txt_talk_status))
            waitFor("конец круга") { idle() }
            assertTrue(log(), log().contains("Запись окончена (кнопка «Стоп»)"))

            // With constant zero input no speech is ever found, so the take ends only at the 12 s
            // maximum and is still posted.
            feedMic({ 0 })
            turn()
            assertTrue(log(), log().contains("Запись окончена (максимум 12 с): 12.0 с, речь 0.0 с"))
            assertTrue(log().contains("Речь не обнаружена (всё ниже порога) — отправляю запись как есть"))
            assertEquals(2, posts.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aTurnCancelledWhileWaitingForTheVoicePostsNothingMore() {
        feedMic(speech)
        // release holds the audio download on the server until the turn has been cancelled; served
        // signals that the server has answered that download.
        val release = CountDownLatch(1)
        val served = CountDownLatch(1)
        val server = listen { ex ->
            ex.requestBody.readBytes()
            // /talk answers at once with a relative audio_url; any other path is the audio
            // download and blocks on release for up to 10 s.
            if (ex.requestURI.path == "/talk") {
                ex.reply(200, "{\"ok\": true, \"heard_text\": \"привет\", \"reply_text\": \"здравствуйте\", \"audio_url\": \"/a.wav\"}")
            } else {
                release.await(10, TimeUnit.SECONDS)
                ex.reply(200, "RIFF-данные")
                served.countDown()
            }
        }
        try {
            talkTab(server.typed)
            activity.click(R.id.btn_talk, page)
            // The preparing label marks the wait for the voice; the next click cancels the turn.
            waitFor("ожидание голоса") { text(R.id.btn_talk) == activity.getString(R.string.btn_talk_preparing) }
            activity.click(R.id.btn_talk, page)
            // Cancellation takes effect during the click: the page is idle immediately afterwards
            // and the log records it.
            assertTrue(idle())
            assertTrue(log().contains("Ожидание голоса отменено кнопкой"))
            val transcript = text(R.id.txt_transcript)
            // Only now is the download released, so it completes inside a turn that has already
            // ended.
            release.countDown()
            assertTrue(served.await(10, TimeUnit.SECONDS))
            // The cancelled turn's background work still finishes the download and logs it.
            waitFor("скачивание в отменённом круге") { log().contains("Звук ответа скачан") }
            // The pause gives the background thread time to post any remaining callbacks; the
            // waitFor whose condition is already true pumps the main queue once to run them.
            Thread.sleep(200)
            waitFor("очередь главного потока") { true }
            // Those late callbacks must leave the page alone: it stays idle, the transcript is
            // unchanged, MediaPlayer is never set up and replay stays disabled.
            assertTrue(idle())
            assertEquals(transcript, text(R.id.txt_transcript))
            assertFalse(log().contains("MediaPlayer.setDataSource"))
            assertFalse(activity.view(R.id.btn_replay, page).isEnabled)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun newSessionAutoListenAndRememberedChoices() {
        feedMic(speech)
        // Replies carry no audio_url, so every turn in this test ends as text only.
        val server = listen { ex -> ex.requestBody.readBytes(); ex.reply(200, "{\"ok\": true, \"heard_text\": \"раз\", \"reply_text\": \"два\"}") }
        try {
            talkTab(server.typed)
            // Spinner position 2 is expected to be saved as the language code en once the turn
            // runs.
            activity.requireViewById<android.widget.Spinner>(R.id.spinner_lang).setSelection(2)
            turn()
            assertTrue(log().contains("Сервер не прислал audio_url — ответ только текстом"))
            val prefs = activity.getSharedPreferences(LabPrefs.FILE, 0)
            assertEquals("en", prefs.getString(LabPrefs.TALK_LANG, null))

            // A new session must produce a different 16-hex id and reset the transcript and timing
            // lines to their placeholders.
            val before = Regex("сессия ([0-9a-f]{16})").find(log())!!.groupValues[1]
            activity.click(R.id.btn_new_session, page)
            val after = Regex("Новый разговор: сессия ([0-9a-f]{16})").find(log())!!.groupValues[1]
            assertNotEquals(before, after)
            assertEquals(activity.getString(R.string.talk_transcript_empty), text(R.id.txt_transcript))
            assertEquals(activity.getString(R.string.talk_timing_placeholder), text(R.id.txt_timing))

            (activity.view(R.id.check_auto, page) as CheckBox).isChecked = true
            assertTrue(prefs.getBoolean(LabPrefs.TALK_AUTO_LISTEN, false))
            activity.click(R.id.btn_talk, page)
            // With auto-listen on, the status shows its auto text and the page starts the next
            // listening round by itself; counting listening labels detects one more round
            // appearing.
            waitFor("круг с автослушанием") { text(R.id.txt_talk_status) == activity.getString(R.string.talk_status_auto) }
            val listening = activity.getString(R.string.btn_talk_listening)
            val started = states.count { it == listening }
            waitFor("следующий круг сам", advanceMs = 100) { states.count { it == listening } > started }
            // Switching to the info tab hides the talk page. The current turn finishes, but no new
            // round starts: after the clock advances 2000 ms, the listening count is unchanged.
            activity.click(R.id.tab_info)   // вкладка скрыта: после этого круга автослушания нет
            waitFor("круг закончен", advanceMs = 100) { text(R.id.btn_talk) == activity.getString(R.string.btn_talk) }
            val turns = states.count { it == listening }
            waitFor("пауза", advanceMs = 2000) { true }
            assertEquals(turns, states.count { it == listening })

            // Выбор языка и микрофона переживает перезапуск.
            val again = launch()
            assertEquals(2, again.requireViewById<android.widget.Spinner>(R.id.spinner_lang).selectedItemPosition)
            assertTrue((again.view(R.id.check_auto, page) as CheckBox).isChecked)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun talkClientRules() {
        // Query values are form-encoded: the space becomes + and & becomes %26.
        assertEquals("http://h:1/talk?session=a+b%26c&lang=uk&mic=usb", TalkClient.talkUrl("http://h:1", "a b&c", "uk", "usb"))
        // Relative audio paths are joined to the server with one slash, with or without a leading
        // one; an absolute URL on another host is kept unchanged.
        assertEquals("http://h/a.wav", TalkClient.absolute("http://h", "/a.wav"))
        assertEquals("http://h/a.wav", TalkClient.absolute("http://h", "a.wav"))
        assertEquals("https://cdn/x.mp3", TalkClient.absolute("http://h", "https://cdn/x.mp3"))

        // Three replies, taken in order by the three postWav calls below.
        val replies = ArrayDeque(listOf(
            "{\"ok\": true, \"heard_text\": null, \"audio_url\": \"  \", \"audio_mode\": \" STREAM \", \"provider\": null, " +
                "\"timings\": {\"stt_ms\": 5, \"total_ms\": 9}}",
            "{\"ok\": true, \"reply_text\": \"да\", \"provider\": {\"llm\": \"x\"}}",
            "{\"error\": \"занят\"}",
        ))
        val server = listen { ex -> ex.requestBody.readBytes(); ex.reply(200, replies.removeFirst(), "application/json") }
        try {
            val url = "http://${server.typed}/talk"
            val first = TalkClient.postWav(url, ByteArray(10)) {}.reply
            // A null heard_text maps to an empty string and a blank audio_url to null. audio_mode
            // is trimmed and lowercased, and a null provider becomes ?. serverMs comes from
            // total_ms, while the timings text lists only the stt entry.
            assertEquals("", first.heardText)
            assertEquals(null, first.audioUrl)
            assertEquals("stream", first.audioMode)
            assertEquals("?", first.provider)
            assertEquals(9L, first.serverMs)
            assertEquals("stt 5 мс", first.timingsText)
            val second = TalkClient.postWav(url, ByteArray(10)) {}.reply
            assertEquals("да", second.replyText)
            // Without timings, serverMs is −1; a provider object is flattened to key=value.
            assertEquals(-1L, second.serverMs)
            assertEquals("llm=x", second.provider)
            try {
                // A reply with an error field and no ok is raised as an IOException carrying the
                // server's message.
                TalkClient.postWav(url, ByteArray(10)) {}
                fail()
            } catch (e: IOException) {
                assertEquals("сервер сообщил об ошибке: занят", e.message)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadRetriesDroppedConnectionsButNotHttpErrors() {
        val hits = AtomicInteger()   // обрыв соединения JDK сам повторяет раз, поэтому считаем только 404
        // For any path other than /404 the handler sends no response before the exchange is
        // closed, which the client sees as a dropped connection.
        val server = listen { ex -> hits.incrementAndGet(); if (ex.requestURI.path == "/404") ex.reply(404, "нет") }
        try {
            val file = File.createTempFile("reply", ".wav")
            val retries = mutableListOf<String>()
            try {
                // The download gives up after 4 attempts and calls the retry callback 3 times,
                // once per retry.
                TalkClient.download("http://${server.typed}/drop", file) { retries += it }
                fail()
            } catch (e: IOException) {
                assertTrue(e.message, e.message!!.endsWith("(попыток: 4)"))
            }
            assertEquals(3, retries.size)
            // The counter is reset so the 404 case counts only its own requests.
            hits.set(0)
            try {
                TalkClient.download("http://${server.typed}/404", file)
                fail()
            } catch (e: TalkClient.HttpStatusException) {
                assertEquals(404, e.code)
            }
            // A single hit shows that an HTTP status error is not retried; it surfaces as
            // HttpStatusException with the code.
            assertEquals(1, hits.get())
        } finally {
            server.stop(0)
        }
    }
}
