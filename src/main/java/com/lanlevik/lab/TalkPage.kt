/*
 * Runs one push-to-talk exchange at a time on the talk tab. A button press records microphone
 * audio on a worker thread until a pause after speech, a stop press or the length cap, then writes
 * it as 16 kHz mono WAV, posts it to the server and plays the returned audio either as a stream or
 * as a downloaded file. View updates and state changes happen on the main thread through the
 * Handler, while recording, upload, link checks and downloads run on plain threads that post their
 * results back. A volatile turn counter ties each background step to its round: a cancel, a new
 * round, a replay or release bumps it, and every posted callback compares its captured number and
 * does nothing when the two differ. The State value decides which controls are enabled, and
 * finishTurn returns to IDLE and may schedule the next recording.
 */
package com.lanlevik.lab

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanlevik.lab.databinding.PageTalkBinding
import java.io.File
import java.security.SecureRandom
import java.util.Locale

/**
 * Вкладка разговора с роботом по кнопке.
 * Кнопка «Говорить» → запись до паузы после речи (или «Стоп», или 12 с) → WAV на сервер →
 * в журнале две реплики (вы / робот) с таймингами → воспроизведение ответа.
 *
 * Звук захватывается через [MicRecorder] и сохраняется как WAV PCM 16 кГц моно.
 * Микрофон выбирается в приложении: по умолчанию, встроенный или USB.
 *
 * Ответ воспроизводится одним из двух способов:
 * 1) **поток** — MediaPlayer играет ссылку по мере загрузки; если поток не начался,
 *    тот же адрес скачивается целиком и играется как файл;
 * 2) **файл** — скачиваем целиком и играем.
 *
 * Каждый шаг пишется в журнал на вкладке.
 */
class TalkPage(
    private val activity: MainActivity,
    private val b: PageTalkBinding,
) {
    /**
     * Main-thread handler. Worker threads post log lines and UI changes through it, so views and
     * state are only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Used for device enumeration in refreshMics and for the STREAM_MUSIC volume checks in
     * warnIfQuiet.
     */
    private val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds the language, microphone and auto-listen choices under LabPrefs keys.
     */
    private val prefs = activity.getSharedPreferences(LabPrefs.FILE, Context.MODE_PRIVATE)

    /** Этап круга разговора — от него зависят кнопка и доступность контролов. */
    private enum class State { IDLE, LISTENING, SENDING, THINKING, PREPARING, SPEAKING }

    /**
     * Assigned only in setState. onTalkClicked, startListening, replay and the delayed auto-listen
     * all branch on it.
     */
    private var state: State = State.IDLE

    /** Номер текущего круга. Фоновые потоки сверяют его и молчат, если круг сменился. */
    @Volatile
    private var turn = 0

    /** Кнопка «Стоп» во время записи: цикл записи проверяет флаг на каждом чанке. */
    @Volatile
    private var stopRequested = false

    /** id сессии разговора — передаётся серверу с каждой записью. */
    private var sessionId = newSessionId()

    /** Найденные микрофоны. builtin/usb — null, если такого устройства нет:
     * тогда запись идёт через устройство по умолчанию, с отметкой в журнале. */
    private var mics = MicRecorder.Mics(null, null)

    /** Адаптер спиннера микрофонов — список перезаполняется при каждом refreshMics(). */
    private val micAdapter = ArrayAdapter<String>(activity, R.layout.item_spinner, mutableListOf())

    /** Последний ответ для повтора: скачанный файл или URL потока. */
    private var lastReplyFile: File? = null
    /**
     * Each path that stores one of lastReplyFile and lastReplyUrl nulls the other, so at most one
     * is set; replay prefers the URL.
     */
    private var lastReplyUrl: String? = null

    /**
     * While this is true the transcript view still shows placeholder text, which appendTranscript
     * clears before adding its first entry.
     */
    private var transcriptEmpty = true  // снимается при первой реплике

    /**
     * Its baseUrl() gates every round. It is disabled outside IDLE, and rememberSuccess() is
     * called once a reply has arrived.
     */
    private val server = ServerField(activity, prefs, b.editServer, b.btnServerMac, b.btnServerCloud)

    /**
     * Resolved once. Prefixes use colorYou and colorRobot, error entries use colorError, and
     * timing suffixes and voice notes use colorMuted.
     */
    private val colorYou = ContextCompat.getColor(activity, R.color.brand_slate)
    private val colorRobot = ContextCompat.getColor(activity, R.color.brand_orange_dark)
    private val colorError = ContextCompat.getColor(activity, R.color.brand_coral)
    private val colorMuted = ContextCompat.getColor(activity, R.color.text_secondary)

    init {
        // Язык — список: uk/pl/en.
        val labels = listOf(R.string.talk_lang_uk, R.string.talk_lang_pl, R.string.talk_lang_en)
            .map { activity.getString(it) }
        // The label order must match LANG_CODES, because the spinner position is used directly as
        // an index into it.
        b.spinnerLang.adapter = ArrayAdapter(activity, R.layout.item_spinner, labels).apply {
            setDropDownViewResource(R.layout.item_spinner_dropdown)
        }
        // Сохранённый язык, если он из списка; иначе — язык по умолчанию.
        val savedLang = prefs.getString(LabPrefs.TALK_LANG, null)
        // A missing or unknown saved code falls back to "uk". For example, a stored "de" becomes
        // "uk" and the next line writes it back.
        val lang = savedLang.takeIf { it in LANG_CODES } ?: DEFAULT_LANG
        // This also runs when nothing was saved, so the key always exists after construction.
        if (savedLang != lang) prefs.edit().putString(LabPrefs.TALK_LANG, lang).apply()
        b.spinnerLang.setSelection(LANG_CODES.indexOf(lang))

        // Микрофон — список default/builtin/usb по getDevices().
        micAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
        b.spinnerMic.adapter = micAdapter
        // The microphone list is filled before the saved selection is restored; otherwise
        // setSelection would have no entries to pick from.
        refreshMics()
        // An unknown saved code gives indexOf -1, and coerceAtLeast turns that into 0, the default
        // microphone.
        val savedMic = prefs.getString(LabPrefs.TALK_MIC, "default") ?: "default"
        b.spinnerMic.setSelection(MIC_CODES.indexOf(savedMic).coerceAtLeast(0))

        b.checkAuto.isChecked = prefs.getBoolean(LabPrefs.TALK_AUTO_LISTEN, false)
        // Saved at once. finishTurn and the delayed auto-listen read the checkbox itself, not this
        // preference.
        b.checkAuto.setOnCheckedChangeListener { _, v -> prefs.edit().putBoolean(LabPrefs.TALK_AUTO_LISTEN, v).apply() }

        b.btnTalk.setOnClickListener { onTalkClicked() }
        b.btnNewSession.setOnClickListener { newSession() }
        b.btnReplay.setOnClickListener { replay() }

        // Sets the button text, status and enabled controls for idle. Replay stays disabled
        // because no reply has been stored yet.
        setState(State.IDLE)
        log("Lanlevik Lab ${activity.appVersionName()} — страница разговора готова, сессия $sessionId")
        log("HTTPS: ${TrustedRoots.describe()}")
    }

    /**
     * Called when the tab becomes visible.
     */
    fun onShown() {
        // Экран разговора — держим включённым.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Re-reads the server field from preferences each time the tab is shown.
        server.syncFromPrefs()
        // The microphone list is rebuilt only when no round is running, so devices plugged in
        // while the tab was hidden show up in the spinner.
        if (state == State.IDLE) refreshMics()
    }

    // --- журнал и состояние ---

    private fun log(message: String) {
        b.txtTalkLog.append("${nowTime()}  $message\n")
        // The scroll is posted so that the TextView lays out the newly appended line before it
        // scrolls to the bottom.
        b.scrollTalkLog.post { b.scrollTalkLog.fullScroll(View.FOCUS_DOWN) }
    }

    private fun status(text: CharSequence) {
        b.txtTalkStatus.text = text
    }

    /** Текст кнопки + доступность зависимых контролов. Во время записи, подготовки
     * и воспроизведения кнопка активна (нажатие останавливает или отменяет). */
    private fun setState(s: State) {
        state = s
        b.btnTalk.text = activity.getString(
            when (s) {
                State.IDLE -> R.string.btn_talk
                State.LISTENING -> R.string.btn_talk_listening
                State.SENDING -> R.string.btn_talk_sending
                State.THINKING -> R.string.btn_talk_thinking
                State.PREPARING -> R.string.btn_talk_preparing
                State.SPEAKING -> R.string.btn_talk_speaking
            })
        status(
            activity.getString(
                when (s) {
                    State.IDLE -> R.string.talk_status_idle
                    State.LISTENING -> R.string.talk_status_listening
                    State.SENDING -> R.string.talk_status_sending
                    State.THINKING -> R.string.talk_status_thinking
                    State.PREPARING -> R.string.talk_status_preparing
                    State.SPEAKING -> R.string.talk_status_speaking
                }))
        val idle = s == State.IDLE
        // The talk button stays enabled in LISTENING, PREPARING and SPEAKING so a press can stop
        // or cancel; in SENDING and THINKING it is disabled.
        b.btnTalk.isEnabled = idle || s == State.LISTENING || s == State.PREPARING || s == State.SPEAKING
        b.btnNewSession.isEnabled = idle
        // Replay is enabled only in IDLE and only after a reply URL or file has been remembered.
        b.btnReplay.isEnabled = idle && (lastReplyUrl != null || lastReplyFile != null)
        server.isEnabled = idle
        b.spinnerLang.isEnabled = idle
        b.spinnerMic.isEnabled = idle
        // The level bar shows live input only while recording; every other state resets it to
        // zero.
        if (s != State.LISTENING) b.levelBar.progress = 0
    }

    // --- журнал разговора ---

    private fun appendTranscript(prefix: String, text: String, suffix: String?, prefixColor: Int, textColor: Int? = null) {
        // The first entry of a session replaces the placeholder text instead of appending after
        // it.
        if (transcriptEmpty) {
            transcriptEmpty = false
            b.txtTranscript.text = ""
        }
        val sb = SpannableStringBuilder()
        sb.append(prefix)
        // Bold and the prefix colour cover [0, prefix length). The body starts right after them,
        // at textStart, including the separating space.
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(prefixColor), 0, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val textStart = sb.length
        sb.append(" ").append(text)
        // The body gets a colour only when one is passed; the "you" and "robot" lines keep the
        // view's default text colour.
        if (textColor != null) sb.setSpan(ForegroundColorSpan(textColor), textStart, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A non-empty suffix is separated by three spaces, shown in the muted colour and shrunk to
        // 75 %. A null or empty suffix adds nothing.
        if (!suffix.isNullOrEmpty()) {
            val s = sb.length
            sb.append("   ").append(suffix)
            sb.setSpan(ForegroundColorSpan(colorMuted), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(RelativeSizeSpan(0.75f), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // A blank line separates consecutive entries.
        sb.append("\n\n")
        b.txtTranscript.append(sb)
        b.scrollTranscript.post { b.scrollTranscript.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Errors go to both places: a red tag and red text in the transcript, and an "ОШИБКА" line in
     * the technical log.
     */
    private fun transcriptError(message: String) {
        val tag = activity.getString(R.string.talk_error)
        appendTranscript(tag, message, null, colorError, colorError)
        log("ОШИБКА: $message")
    }

    // --- сессии и микрофоны ---

    private fun newSessionId(): String {
        // Eight random bytes become 16 lowercase hex characters, two per byte. For example, bytes
        // 0x0a and 0xff give "0aff".
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * This is reachable only in IDLE, because the button is enabled only there. turn is left
     * unchanged, and the server sees the new id with the next recording.
     */
    private fun newSession() {
        sessionId = newSessionId()
        transcriptEmpty = true
        b.txtTranscript.text = activity.getString(R.string.talk_transcript_empty)
        b.txtTiming.text = activity.getString(R.string.talk_timing_placeholder)
        log("Новый разговор: сессия $sessionId")
    }

    private fun micLabel(baseRes: Int, device: AudioDeviceInfo?): String {
        val base = activity.getString(baseRes)
        // A missing device gets the formatted "missing" label. Otherwise the label is the base
        // text plus the trimmed product name, or "?" when that name is blank.
        return if (device == null) activity.getString(R.string.mic_dev_missing, base)
        else "$base: ${device.productName?.toString()?.trim().orEmpty().ifEmpty { "?" }}"
    }

    /** Перечитать список микрофонов (и подписать в списке их наличие). */
    private fun refreshMics() {
        // If enumeration throws, the previous mics value is kept, so earlier found devices stay
        // listed.
        try {
            mics = MicRecorder.findMics(audio)
        } catch (e: Throwable) {
            log("getDevices(): ОШИБКА ${e.javaClass.simpleName}: ${e.message}")
        }
        // The position is read before clear() and restored after refilling. The list always holds
        // three entries, one per MIC_CODES code.
        val keep = b.spinnerMic.selectedItemPosition
        micAdapter.clear()
        micAdapter.addAll(
            activity.getString(R.string.talk_mic_default),
            micLabel(R.string.talk_mic_builtin, mics.builtin),
            micLabel(R.string.talk_mic_usb, mics.usb),
        )
        micAdapter.notifyDataSetChanged()
        // Вернуть прежний выбор после перезаполнения списка.
        if (keep in MIC_CODES.indices) b.spinnerMic.setSelection(keep)
    }

    /**
     * coerceIn maps an invalid position such as -1 to the first code, "uk".
     */
    private fun selectedLang() = LANG_CODES[b.spinnerLang.selectedItemPosition.coerceIn(LANG_CODES.indices)]

    /**
     * Index 0 is default, 1 is builtin and 2 is usb. This matches the order refreshMics adds
     * labels and the when in startListening.
     */
    private fun selectedMicIndex() = b.spinnerMic.selectedItemPosition.coerceIn(MIC_CODES.indices)

    /** До API 24 поток по https через MediaPlayer не играем — такой файл качаем целиком. */
    private fun mediaPlayerCannotHttps(url: String) =
        Build.VERSION.SDK_INT < 24 && url.startsWith("https://", true)

    // --- сам разговор ---

    private fun onTalkClicked() {
        // What a press does depends on the current state; each branch below handles one group of
        // states.
        when (state) {
            State.IDLE -> startListeningWithPermission()
            State.LISTENING -> {
                // Запись остановится на ближайшем чанке — сохранится как есть.
                stopRequested = true
                // The recording loop checks the flag after each chunk. Before 500 ms of audio the
                // request stays pending and ends the recording as soon as that length is reached.
                status(activity.getString(R.string.talk_status_stopping))
            }
            State.PREPARING, State.SPEAKING -> {
                // Прерываем круг: новый номер глушит фоновые потоки, стоп — плееры.
                val wasPreparing = state == State.PREPARING
                // Bumping turn makes every later turn check of the cancelled round fail, so its
                // late results cannot change the UI.
                turn++
                StreamPlayer.stop()
                WavPlayer.stop()
                log(if (wasPreparing) "Ожидание голоса отменено кнопкой" else "Воспроизведение ответа остановлено кнопкой")
                // This uses plain IDLE rather than finishTurn, so a cancel never triggers
                // auto-listen.
                setState(State.IDLE)
            }
            else -> Unit  // во время отправки и ожидания ответа кнопка ничего не делает
        }
    }

    private fun startListeningWithPermission() {
        // Without the permission, the round starts later from onPermissionResult once access is
        // granted.
        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            status(activity.getString(R.string.talk_status_requesting))
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD_AUDIO)
            return
        }
        startListening()
    }

    /** Результат запроса разрешения RECORD_AUDIO. */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQ_RECORD_AUDIO) return
        // An empty result array, as when the dialog is dismissed, counts as a denial.
        val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (ok) startListening()
        else {
            transcriptError(activity.getString(R.string.mic_status_denied))
            setState(State.IDLE)
        }
    }

    /**
     * Один круг разговора: запись через [MicRecorder] до паузы после речи, кнопки «Стоп»
     * или 12 с, WAV PCM 16 кГц на сервер, затем воспроизведение ответа. Ошибка в любой
     * точке — в журнал и IDLE.
     */
    private fun startListening() {
        // Guards against a second start, including one from the delayed auto-listen in finishTurn.
        if (state != State.IDLE) return

        // When there is no usable server address the round does not start and the state stays
        // IDLE.
        val base = server.baseUrl() ?: return
        val lang = selectedLang()
        val micIdx = selectedMicIndex()
        val micChoice = MIC_CODES[micIdx]
        // A chosen device that was not found yields null, so no preferred device is passed to
        // MicRecorder.open; the next check logs this.
        val preferred = when (micIdx) {
            1 -> mics.builtin
            2 -> mics.usb
            else -> null  // «по умолчанию»
        }
        // Choices are saved at every start, so init restores them next time.
        prefs.edit().putString(LabPrefs.TALK_LANG, lang).putString(LabPrefs.TALK_MIC, micChoice).apply()

        if (micIdx != 0 && preferred == null) {
            log("Выбранный микрофон не найден — пишу через устройство по умолчанию")
        }

        // The new round number is captured by the worker and by every callback of this round.
        val myTurn = ++turn
        stopRequested = false
        // Во время записи ничего не должно звучать.
        PcmPlayer.stop()
        StreamPlayer.stop()
        WavPlayer.stop()

        setState(State.LISTENING)
        b.levelBar.progress = 0
        b.txtTimer.text = activity.getString(R.string.talk_timer, "0.0")
        log("Слушаю: сессия $sessionId, язык $lang, микрофон ${MicRecorder.describe(preferred)}")

        Thread {
            // Logging helper for the worker thread; each message hops to the main thread.
            val post: (String) -> Unit = { message -> main.post { log(message) } }
            // Non-null only while the recorder still needs releasing by the finally block.
            var rec: MicRecorder? = null
            try {
                // Checked again on the worker before opening. A SecurityException falls into the
                // catch and ends the round with an error.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) throw SecurityException("нет разрешения RECORD_AUDIO")

                // 16000 × 12000 / 1000 = 192000 samples. Filling the buffer is what ends a
                // recording at the cap.
                val buf = ShortArray(SAMPLE_RATE * MAX_MS / 1000)  // 12 с моно
                // 500 ms gives 8000 frames, the minimum before a stop press is honoured; the next
                // line gives 4800 frames, or 300 ms, for measuring the background.
                val minFrames = SAMPLE_RATE * MIN_MS / 1000
                val noiseFramesWanted = SAMPLE_RATE * NOISE_MS / 1000
                val m = MicRecorder.open(MediaRecorder.AudioSource.MIC, preferred, CHUNK_FRAMES, post)
                rec = m
                m.start()
                post("startRecording() OK; preferredDevice=${m.preferredDeviceName}, каналов при захвате: ${m.channels}")

                var len = 0
                // Time of the last non-empty read, used for the no-data timeout.
                var lastDataAt = SystemClock.elapsedRealtime()
                var speechMs = 0
                var silenceMs = 0
                var peak = 0
                var finished = ""

                // Адаптивный порог: первые NOISE_MS мс — фон; порог речи = 3 × фон,
                // но не ниже FLOOR_DBFS. В тишине фон медленно подстраивается.
                var noiseSum = 0.0
                var noiseN = 0
                var noiseFloor = 0.0
                // 10^(-45/20) × 32767 ≈ 184 in sample units. The speech threshold never drops
                // below this value.
                val threshFloor = Math.pow(10.0, FLOOR_DBFS / 20.0) * Short.MAX_VALUE
                var threshold = threshFloor

                while (true) {
                    // A cancel, new round or release ends the thread here; the finally block still
                    // releases the recorder.
                    if (myTurn != turn) return@Thread
                    // Reads into the free tail of buf; n is the number of mono frames appended
                    // after len.
                    val n = m.readMono(buf, len, buf.size - len)
                    if (n == 0) {
                        // If reads stay empty for more than 5000 ms the round fails; otherwise the
                        // loop waits 5 ms and polls again.
                        if (SystemClock.elapsedRealtime() - lastDataAt > NO_DATA_TIMEOUT_MS) {
                            throw IllegalStateException("AudioRecord не отдаёт данные (таймаут ${NO_DATA_TIMEOUT_MS / 1000} с)")
                        }
                        Thread.sleep(5)  // буфер опустел — не крутим
                        continue
                    }
                    lastDataAt = SystemClock.elapsedRealtime()
                    // Энергия и пик только что прочитанного куска.
                    var sumSq = 0.0
                    // Sum of squares and absolute peak over just the new frames. For -32768, -v is
                    // still exact because the value is an Int.
                    for (i in len until len + n) {
                        val v = buf[i].toInt()
                        if (v > peak) peak = v else if (-v > peak) peak = -v
                        sumSq += v.toDouble() * v
                    }
                    len += n
                    val rms = Math.sqrt(sumSq / n)
                    // Truncated to whole milliseconds: 800 frames give 50 ms, while 100 frames
                    // give 6 ms.
                    val chunkMs = n * 1000 / SAMPLE_RATE
                    // Calibration comes first: energy is summed until 4800 frames, for example six
                    // 800-frame chunks. The floor is their RMS, and the threshold is max(3 ×
                    // floor, 184), so a floor of 100 gives 300 and a floor of 40 gives 184.
                    val hasSpeech = if (noiseN < noiseFramesWanted) {
                        noiseSum += sumSq
                        noiseN += n
                        if (noiseN >= noiseFramesWanted) {
                            noiseFloor = Math.sqrt(noiseSum / noiseN)
                            threshold = Math.max(noiseFloor * 3.0, threshFloor)
                            post("Фон за первые $NOISE_MS мс: ${"%.1f".format(Locale.US, PcmStats.toDbfs(noiseFloor))} dBFS → порог речи ${"%.1f".format(Locale.US, PcmStats.toDbfs(threshold))} dBFS")
                        }
                        false  // пока меряем фон, речь и паузу не считаем
                    } else if (rms > threshold) {
                        speechMs += chunkMs
                        silenceMs = 0
                        true
                    } else {
                        silenceMs += chunkMs
                        // A quiet chunk extends the pause and moves the floor 5 % toward its
                        // level. For example, floor 100 and rms 60 give 98, and the threshold is
                        // then recomputed from the new floor.
                        noiseFloor = noiseFloor * 0.95 + rms * 0.05
                        threshold = Math.max(noiseFloor * 3.0, threshFloor)
                        false
                    }
                    val dbfs = PcmStats.toDbfs(rms)
                    // Ползунок линейный по dBFS в окне -60..0 dB.
                    val bar = (100.0 * ((dbfs + 60.0) / 60.0)).toInt().coerceIn(0, 100)
                    val seconds = "%.1f".format(Locale.US, len.toFloat() / SAMPLE_RATE)
                    val meter = "${if (hasSpeech) "РЕЧЬ" else "тишина"} · уровень ${"%.0f".format(Locale.US, dbfs)} dBFS, порог ${"%.0f".format(Locale.US, PcmStats.toDbfs(threshold))} dBFS · " +
                        "речь ${"%.1f".format(Locale.US, speechMs / 1000f)} с, пауза ${"%.1f".format(Locale.US, silenceMs / 1000f)} с"
                    main.post {
                        // Meter updates from an abandoned round are dropped.
                        if (myTurn != turn) return@post
                        b.levelBar.progress = bar
                        b.txtTimer.text = activity.getString(R.string.talk_timer, seconds)
                        b.txtTiming.text = meter
                    }
                    // End conditions are tested in this order. A pause ends the recording only
                    // after at least 700 ms of speech in total and 1500 ms of unbroken quiet since
                    // the last speech chunk, for example 30 quiet 50 ms chunks.
                    if (speechMs >= MIN_SPEECH_MS && silenceMs >= SILENCE_MS) { finished = "пауза $SILENCE_MS мс после речи"; break }
                    if (len >= buf.size) { finished = "максимум ${MAX_MS / 1000} с"; break }
                    // A stop press is honoured only once 8000 frames, or 500 ms, have been
                    // captured.
                    if (stopRequested && len >= minFrames) { finished = "кнопка «Стоп»"; break }
                }

                m.stop()
                m.release()
                // Cleared after release so that the finally block does not release the recorder a
                // second time.
                rec = null
                val sec = len.toFloat() / SAMPLE_RATE
                // Per-channel peaks are reported only when capture used two channels.
                val channelInfo = if (m.channels == 2)
                    ", каналы L ${"%.1f".format(Locale.US, PcmStats.toDbfs(m.peakL.toDouble()))} / R ${"%.1f".format(Locale.US, PcmStats.toDbfs(m.peakR.toDouble()))} dBFS"
                else ""
                val peakDbfs = PcmStats.toDbfs(peak.toDouble())
                post("Запись окончена ($finished): ${"%.1f".format(Locale.US, sec)} с, речь ${"%.1f".format(Locale.US, speechMs / 1000f)} с, пик ${"%.1f".format(Locale.US, peakDbfs)} dBFS$channelInfo")

                // Even a recording with no chunk above the threshold is sent to the server.
                if (speechMs == 0) post("Речь не обнаружена (всё ниже порога) — отправляю запись как есть")
                // A round cancelled during recording writes and sends nothing.
                if (myTurn != turn) return@Thread

                // Сохраняем как WAV PCM 16 кГц моно.
                val dir = activity.getExternalFilesDir(null) ?: activity.filesDir
                // The same name is used each round, so the previous recording is overwritten.
                val wav = File(dir, "talk-in.wav")
                // Only the first len samples are written, not the whole 12 s buffer.
                Pcm.writeWav(wav, buf, len, SAMPLE_RATE, 1)
                val wavBytes = wav.readBytes()

                // Reference point for the "total" timings: after the WAV is written and before the
                // upload.
                val recordMs = SystemClock.elapsedRealtime()

                // --- отправка ---
                main.post { if (myTurn == turn) setState(State.SENDING) }
                val url = TalkClient.talkUrl(base, sessionId, lang, micChoice)
                post("POST $url — ${wavBytes.size / 1024} КБ, audio/wav")
                // The callback only posts a switch to THINKING, guarded by the same turn check
                // used elsewhere.
                val posted = TalkClient.postWav(url, wavBytes) {
                    main.post { if (myTurn == turn) setState(State.THINKING) }  // запись ушла — ждём ответа
                }
                val reply = posted.reply
                post(
                    "HTTP ${posted.httpCode}: отправка ${posted.uploadMs} мс, ожидание ответа ${posted.waitMs} мс, " +
                        "сервер ${if (reply.serverMs >= 0) "${reply.serverMs} мс" else "?"}" +
                        (if (reply.timingsText.isNotEmpty()) " (${reply.timingsText})" else "") +
                        ", провайдер: ${reply.provider}, режим звука: ${reply.audioMode.ifEmpty { "не указан" }}",
                )
                post("Услышано: «${reply.heardText}»  Ответ: «${reply.replyText}»  audio_url: ${reply.audioUrl ?: "нет"}")

                // If the round was cancelled while waiting, the reply is neither shown nor played.
                if (myTurn != turn) return@Thread

                // --- воспроизведение: поток, если сервер так сказал или это mp3; иначе файл ---
                val recordSec = "%.1f".format(Locale.US, sec)
                // A relative audio_url is made absolute against the server base.
                val audioUrl = reply.audioUrl?.let { TalkClient.absolute(base, it) }
                // For example, audio_mode "file" with a path ending in ".MP3?x=1" still streams,
                // because hasExt ignores the query and letter case.
                val wantStream = audioUrl != null && (reply.audioMode == "stream" || hasExt(audioUrl, ".mp3"))
                // Both transcript entries are added before playback begins, each with its timing
                // suffix.
                main.post {
                    if (myTurn != turn) return@post
                    server.rememberSuccess()
                    appendTranscript(
                        activity.getString(R.string.talk_you),
                        reply.heardText.ifEmpty { "(пусто)" },
                        "запись $recordSec с · отправка ${posted.uploadMs} мс",
                        colorYou,
                    )
                    appendTranscript(
                        activity.getString(R.string.talk_robot),
                        reply.replyText.ifEmpty { "(пусто)" },
                        "сервер ${if (reply.serverMs >= 0) reply.serverMs else "?"} мс · ${reply.provider}" +
                            if (audioUrl != null) " · ${if (wantStream) "поток" else "файл"}" else "",
                        colorRobot,
                    )
                }

                // Text-only reply: the timing line shows 0 ms for download, and the total is
                // measured from recordMs. ok=true lets auto-listen follow.
                if (audioUrl == null) {
                    post("Сервер не прислал audio_url — ответ только текстом")
                    main.post {
                        if (myTurn != turn) return@post
                        b.txtTiming.text = timingLine(recordSec, posted.uploadMs, reply.serverMs, 0, SystemClock.elapsedRealtime() - recordMs)
                        finishTurn(myTurn, ok = true)
                    }
                    return@Thread
                }

                // Start of voice preparation, used for the "time to first sound" figure.
                val replyAt = SystemClock.elapsedRealtime()
                main.post { if (myTurn == turn) setState(State.PREPARING) }
                // Для потока сначала проверяем ссылку (HEAD) — сервер может перенаправить.
                val playUrl = if (wantStream) {
                    // From here on r.url is used, so a redirect target decides the file name and
                    // whether to stream.
                    val r = TalkClient.resolve(audioUrl)
                    post(describeProbe(r))
                    r.url
                } else audioUrl

                if (myTurn != turn) return@Thread
                val replyFile = replyFileFor(dir, playUrl)
                // True only when streaming was wanted, the target is not .wav, and the device is
                // below API 24 with an https link.
                val https = wantStream && !hasExt(playUrl, ".wav") && mediaPlayerCannotHttps(playUrl)
                // Streams only when streaming was wanted, the link was not redirected to .wav, and
                // the https restriction does not apply.
                if (wantStream && !hasExt(playUrl, ".wav") && !https) {
                    post("Голос: поток — MediaPlayer играет $playUrl по мере загрузки")
                    main.post {
                        if (myTurn != turn) return@post
                        // The stream URL becomes the replay source; a later fallback download
                        // replaces it with the file.
                        lastReplyUrl = playUrl
                        lastReplyFile = null
                        // "…" placeholders stay until onFirstSound fills in the real times.
                        b.txtTiming.text = timingLineStream(recordSec, posted.uploadMs, reply.serverMs, "…", "…")
                        warnIfQuiet()
                        playStream(
                            myTurn, playUrl, replyFile,
                            onFirstSound = {
                                val now = SystemClock.elapsedRealtime()
                                b.txtTiming.text = timingLineStream(recordSec, posted.uploadMs, reply.serverMs,
                                    "${now - replyAt}", "${now - recordMs}")
                            },
                            onFallbackDownloaded = { dl ->
                                b.txtTiming.text = timingLine(recordSec, posted.uploadMs, reply.serverMs, dl.ms,
                                    SystemClock.elapsedRealtime() - recordMs)
                            },
                            onFinished = { ok -> finishTurn(myTurn, ok) },
                        )
                    }
                    // The worker ends here; the rest of the stream path runs through the
                    // playStream callbacks.
                    return@Thread
                }

                // --- воспроизведение файлом: скачать целиком и играть обычным плеером ---
                if (wantStream) {
                    // Explains in the transcript why a wanted stream is being played as a
                    // downloaded file.
                    main.post {
                        if (myTurn != turn) return@post
                        appendTranscript(activity.getString(R.string.talk_voice),
                            if (https) "файл (https на Android 6) — MediaPlayer не доверяет Let's Encrypt, скачиваю целиком"
                            else "файл — сервер перенаправил на WAV (поток не начался)",
                            null, colorMuted, colorMuted)
                    }
                }
                if (https) {
                    post("Голос: файл (https на Android 6) — скачиваю $playUrl через HttpURLConnection, потом играю")
                } else {
                    post("Голос: файл — скачиваю $playUrl целиком, потом играю")
                }
                // The download runs on this worker, with progress lines passed to post; a failure
                // goes to the catch below.
                val dl = TalkClient.download(playUrl, replyFile, post)
                post("Звук ответа скачан: ${dl.bytes} байт за ${dl.ms} мс (${dl.contentType}${if (dl.attempts > 1) ", попыток ${dl.attempts}" else ""}) → ${replyFile.name}")
                // Moment the download finished, used as the end of the "total" time.
                val playMs = SystemClock.elapsedRealtime()

                main.post {
                    if (myTurn != turn) return@post
                    b.txtTiming.text = timingLine(recordSec, posted.uploadMs, reply.serverMs, dl.ms, playMs - recordMs)
                    // The downloaded file becomes the replay source.
                    lastReplyFile = replyFile
                    lastReplyUrl = null
                    warnIfQuiet()
                    setState(State.SPEAKING)
                    // finishTurn runs on completion only if the round is still current.
                    WavPlayer.play(replyFile,
                        { msg -> log(msg) },
                        { if (myTurn == turn) finishTurn(myTurn, ok = true) })
                }
            } catch (e: Throwable) {
                // Any failure ends the round with ok=false, so auto-listen does not follow an
                // error.
                main.post {
                    if (myTurn != turn) return@post
                    transcriptError("${e.javaClass.simpleName}: ${e.message}")
                    finishTurn(myTurn, ok = false)
                }
            } finally {
                // Non-null here only when the loop left by exception or an early return.
                rec?.release()
            }
        }.start()
    }

    /** Строка таймингов: запись · отправка · сервер · ответ / всего. */
    private fun timingLine(recordSec: String, uploadMs: Long, serverMs: Long, playMs: Long, allMs: Long): String =
        activity.getString(R.string.talk_timing,
            recordSec, uploadMs, if (serverMs >= 0) serverMs.toString() else "?", playMs, allMs)

    /** Строка таймингов для потока: время до первого звука вместо скачивания. */
    private fun timingLineStream(recordSec: String, uploadMs: Long, serverMs: Long, silenceMs: String, allMs: String): String =
        activity.getString(R.string.talk_timing_stream,
            recordSec, uploadMs, if (serverMs >= 0) serverMs.toString() else "?", silenceMs, allMs)

    // --- голосовой тракт ---

    /** Оканчивается ли путь URL (без query и fragment) на такое расширение. */
    private fun hasExt(url: String, ext: String) =
        url.substringBefore('?').substringBefore('#').endsWith(ext, ignoreCase = true)

    /** Имя файла ответа по расширению в пути URL, иначе .wav. */
    private fun replyFileFor(dir: File, url: String): File {
        // Last path segment of the URL with the query stripped.
        val tail = url.substringBefore('?').substringAfterLast('/')
        // No dot gives "wav". The extension is cut to at most 5 characters and lowercased.
        val ext = tail.substringAfterLast('.', "wav").take(5).lowercase(Locale.US)
        // For example, ".../reply.MP3?x" gives talk-reply.mp3 and ".../voice" gives
        // talk-reply.wav. ".../a.tar-gz" gives "tar-g", which contains '-', so it also becomes
        // talk-reply.wav.
        val name = if (ext.all { it.isLetterOrDigit() } && ext.isNotEmpty()) "talk-reply.$ext" else "talk-reply.wav"
        return File(dir, name)
    }

    /** Строка «что увидела проверка ссылки» для журнала. */
    private fun describeProbe(r: TalkClient.Resolved) = when {
        // A failed check is logged with its duration and error.
        r.error != null ->
            "Проверка ссылки (HEAD) не удалась за ${r.ms} мс: ${r.error} — играю исходную ссылку"
        else -> {
            // A known length is reported as a ready file, and a missing length as a live stream.
            val len = if (r.contentLength >= 0) ", ${r.contentLength} байт (файл уже готов)"
                      else ", без Content-Length (поток)"
            val hop = if (r.redirected) " → перенаправление на ${r.url}" else ""
            "Проверка ссылки (HEAD): HTTP ${r.httpCode} ${r.contentType}$len за ${r.ms} мс$hop"
        }
    }

    /**
     * Воспроизведение потока через StreamPlayer. Если поток так и не заиграл — скачиваем
     * тот же адрес целиком ([fallbackToFile]). Если оборвался после начала звука — отметка
     * в журнале разговора, круг завершается.
     *
     * @param myTurn  номер круга; чужие → молчать
     * @param url     адрес потока
     * @param file    куда скачать тот же адрес, если поток не начался
     * @param onFirstSound звук пошёл
     * @param onFallbackDownloaded файл по запасному пути скачан
     */
    private fun playStream(
        myTurn: Int,
        url: String,
        file: File,
        onFirstSound: () -> Unit,
        onFallbackDownloaded: (TalkClient.Downloaded) -> Unit,
        onFinished: (ok: Boolean) -> Unit,
    ) {
        // The third lambda switches to SPEAKING on the first sound. The fourth receives the failed
        // and started flags; both are ignored once the round has changed.
        StreamPlayer.play(
            url,
            { msg -> log(msg) },
            { if (myTurn == turn) { setState(State.SPEAKING); onFirstSound() } },
            { failed, started ->
                if (myTurn == turn) when {
                    // Failure before any sound: the same address is downloaded and played as a
                    // file.
                    failed && !started -> {
                        // Не дошёл до воспроизведения — переходим на файл по той же ссылке.
                        log("Поток не воспроизвёлся — переключаюсь на файл: скачиваю $url целиком")
                        fallbackToFile(myTurn, url, file, onFallbackDownloaded, onFinished)
                    }
                    failed -> {
                        appendTranscript(activity.getString(R.string.talk_voice),
                            "поток оборвался после начала звука (подробности в журнале)", null, colorError, colorError)
                        // A stream that breaks after sound has started still counts as ok=true, so
                        // auto-listen may follow.
                        onFinished(true)
                    }
                    else -> onFinished(true)
                }
            })
    }

    /**
     * Запасной путь: скачиваем тот же адрес целиком и играем обычным плеером.
     * Скачанный файл становится «последним ответом» для повтора.
     */
    private fun fallbackToFile(
        myTurn: Int,
        url: String,
        file: File,
        onDownloaded: (TalkClient.Downloaded) -> Unit,
        onFinished: (ok: Boolean) -> Unit,
    ) {
        // Called on the main thread from a playStream callback or from replay's posted block.
        setState(State.PREPARING)  // пока идёт скачивание — снова ждём
        Thread {
            try {
                // Download on a new worker thread; progress messages are posted to the log.
                val dl = TalkClient.download(url, file) { msg -> main.post { log(msg) } }
                main.post {
                    if (myTurn != turn) return@post
                    log("Звук ответа скачан: ${dl.bytes} байт за ${dl.ms} мс (${dl.contentType}${if (dl.attempts > 1) ", попыток ${dl.attempts}" else ""}) → ${file.name}")
                    // From now on replay uses this file and skips the stream.
                    lastReplyFile = file
                    lastReplyUrl = null
                    appendTranscript(activity.getString(R.string.talk_voice),
                        "файл — поток не воспроизвёлся, ответ скачан целиком", null, colorMuted, colorMuted)
                    onDownloaded(dl)
                    setState(State.SPEAKING)
                    WavPlayer.play(file,
                        { msg -> log(msg) },
                        { if (myTurn == turn) onFinished(true) })
                }
            } catch (e: Throwable) {
                main.post {
                    if (myTurn != turn) return@post
                    transcriptError("${e.javaClass.simpleName}: ${e.message}")
                    // A failed download reports false, so finishTurn does not schedule
                    // auto-listen.
                    onFinished(false)
                }
            }
        }.start()
    }

    /** Конец круга: IDLE и, если включено автослушание и вкладка видна, следующая запись
     * через AUTO_LISTEN_DELAY_MS. */
    private fun finishTurn(myTurn: Int, ok: Boolean) {
        // Always returns to IDLE first, whatever the outcome.
        setState(State.IDLE)
        // Auto-listen is scheduled only after success, with the checkbox on and the tab visible.
        if (ok && b.checkAuto.isChecked && b.root.visibility == View.VISIBLE) {
            status(activity.getString(R.string.talk_status_auto))
            main.postDelayed({
                // Checked again after 800 ms: a replay, cancel or new round changes turn or state,
                // and a hidden tab or unticked box also stops the restart.
                if (myTurn == turn && state == State.IDLE && b.checkAuto.isChecked &&
                    b.root.visibility == View.VISIBLE
                ) {
                    startListening()
                }
            }, AUTO_LISTEN_DELAY_MS)
        }
    }

    private fun replay() {
        val url = lastReplyUrl
        val file = lastReplyFile
        // With no URL and no existing file, a toast explains this. The check comes before the
        // state check, so it also fires during a round.
        if (url == null && (file == null || !file.isFile)) {
            activity.toast(activity.getString(R.string.talk_no_reply))
            return
        }
        // A press during a running round is otherwise ignored.
        if (state != State.IDLE) return
        // A new turn, so late callbacks of earlier rounds are ignored.
        val myTurn = ++turn
        warnIfQuiet()
        if (url != null) {
            setState(State.PREPARING)
            log("Повтор ответа: поток $url (сервер отдаёт готовый файл)")
            val dir = activity.getExternalFilesDir(null) ?: activity.filesDir
            val started = SystemClock.elapsedRealtime()
            // Ссылку проверяем заново — сервер может перенаправить.
            Thread {
                // The link is checked again on a worker, because its target may now be a redirect.
                val r = TalkClient.resolve(url)
                main.post {
                    if (myTurn != turn) return@post
                    log(describeProbe(r))
                    val replyFile = replyFileFor(dir, r.url)
                    // Replay completion only returns to IDLE; the ok flag is ignored and
                    // auto-listen never follows.
                    val done: (Boolean) -> Unit = { _ -> if (myTurn == turn) setState(State.IDLE) }
                    // Streams unless the resolved target is .wav or the https restriction applies.
                    if (!hasExt(r.url, ".wav") && !mediaPlayerCannotHttps(r.url)) {
                        playStream(myTurn, r.url, replyFile,
                            { log("Повтор ответа: звук пошёл через ${SystemClock.elapsedRealtime() - started} мс") },
                            {}, done)
                    } else {
                        if (mediaPlayerCannotHttps(r.url)) log("Повтор: файл (https на Android 6) — скачиваю через HttpURLConnection")
                        // The fallback stores the file as lastReplyFile, so later replays play it
                        // directly.
                        fallbackToFile(myTurn, r.url, replyFile, {}, done)
                    }
                }
            }.start()
            return
        }
        // File replay plays without a link check.
        setState(State.SPEAKING)
        // file is non-null here, because url is null and the first check passed.
        log("Повтор ответа: ${file!!.name} (${file.length()} байт)")
        WavPlayer.play(file,
            { msg -> log(msg) },
            { if (myTurn == turn) setState(State.IDLE) })
    }

    /**
     * Предупреждение в журнал, если громкость STREAM_MUSIC нулевая или ниже 40 % —
     * ответ проигрывается через этот поток.
     */
    private fun warnIfQuiet() {
        try {
            val v = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            when {
                v == 0 -> log("ВНИМАНИЕ: громкость STREAM_MUSIC = 0 — ответ не будет слышен, прибавьте на вкладке «Голос»")
                // For example, volume 5 of 15 gives 500 / 15 = 33, which triggers the hint, while
                // 6 of 15 gives exactly 40 and does not. coerceAtLeast(1) prevents division by
                // zero.
                v * 100 / max.coerceAtLeast(1) < 40 -> log("Подсказка: громкость $v из $max — тихо, прибавьте на вкладке «Голос»")
            }
        } catch (e: Throwable) { /* некритично */ }
    }

    /** Остановить текущий круг и плееры. */
    fun release() {
        // Bumping turn makes the recording loop exit on its next pass and silences pending
        // callbacks. The state itself is not changed here.
        turn++
        stopRequested = true
        StreamPlayer.stop()
        WavPlayer.stop()
    }

    /**
     * All times are in milliseconds unless a name says otherwise.
     */
    companion object {
        /** Пауза перед автоматической следующей записью. */
        private const val AUTO_LISTEN_DELAY_MS = 800L
        /** Кадров в чанке записи: 800 = 50 мс при 16 кГц. */
        private const val CHUNK_FRAMES = 800
        private const val CHUNK_MS = 50
        /**
         * Must be one of LANG_CODES; init falls back to it for unknown saved values.
         */
        private const val DEFAULT_LANG = "uk"
        /** Нижняя граница порога речи. */
        private const val FLOOR_DBFS = -45.0
        /** Максимальная длина записи. */
        private const val MAX_MS = 12000
        /** Минимальная длина записи при остановке кнопкой. */
        private const val MIN_MS = 500
        /** Сколько речи нужно, прежде чем пауза закончит запись. */
        private const val MIN_SPEECH_MS = 700
        /** Начало записи, по которому меряется фон. */
        private const val NOISE_MS = 300
        /** Таймаут отсутствия данных от AudioRecord. */
        private const val NO_DATA_TIMEOUT_MS = 5000L
        /** Код запроса разрешения RECORD_AUDIO. */
        const val REQ_RECORD_AUDIO = 102
        /**
         * Used for the buffer size, for converting frames to milliseconds, and for the WAV header.
         */
        private const val SAMPLE_RATE = 16000
        /** Пауза после речи, которая заканчивает запись. */
        private const val SILENCE_MS = 1500

        /**
         * The order matches the language spinner labels; the spinner position indexes this list.
         */
        private val LANG_CODES = listOf("uk", "pl", "en")
        /**
         * The order matches the labels added in refreshMics and the index mapping in
         * startListening.
         */
        private val MIC_CODES = listOf("default", "builtin", "usb")
    }
}
