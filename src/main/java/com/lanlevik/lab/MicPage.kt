/*
 * Runs the microphone test page. Clicking Record checks the RECORD_AUDIO permission, or asks for
 * it and resumes in onPermissionResult. startRecording then reads up to five seconds of mono
 * samples on a worker thread through MicRecorder and posts live levels and a final report to the
 * UI through the main-looper handler. The finished buffer is kept in pcm/pcmLength/pcmRate, and
 * both play buttons consume it: one streams it with PcmPlayer, the other writes a WAV and hands it
 * to WavPlayer. The volatile recording and playing flags are shared between the UI thread and the
 * workers so that a second start is ignored while one is running.
 */
package com.lanlevik.lab

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ArrayAdapter
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanlevik.lab.databinding.PageMicBinding
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Страница «Тест микрофона»: выбор источника и микрофона, запись, проигрывание
 * через AudioTrack и MediaPlayer, управление громкостью.
 */
class MicPage(private val activity: MainActivity, private val b: PageMicBinding) {

    companion object {
        /**
         * Request code passed to requestPermissions; onPermissionResult ignores any other code.
         */
        const val REQ_RECORD_AUDIO = 101
        private const val SECONDS = 5
        /**
         * Together with SECONDS this sizes the capture buffer: 16000 × 5 = 80000 samples.
         */
        private const val SAMPLE_RATE = 16000      // частота записи, Гц
    }

    private val audio   = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Worker threads must not touch views, so every UI update from them is posted through this
     * handler.
     */
    private val main    = Handler(Looper.getMainLooper())

    /**
     * Set by the recording thread only after capture finishes; stays null until the first
     * successful recording, which makes both play actions return immediately.
     */
    private var pcm: ShortArray? = null
    /**
     * Valid prefix of pcm. If capture stops early, e.g. after 2 s, this is 32000 of the 80000
     * slots.
     */
    private var pcmLength = 0   // сколько сэмплов реально записано
    private var pcmRate = SAMPLE_RATE   // частота записи — для плеера/WAV
    /**
     * Set on the UI thread before the worker starts and cleared in its finally. Clearing it
     * elsewhere, as release() does, ends the read loop early.
     */
    @Volatile private var recording = false
    /**
     * Guards both playback paths so only one playback runs at a time.
     */
    @Volatile private var playing = false

    /**
     * Order must match the spinner entries built in init, because the spinner position is used as
     * an index here.
     */
    private val sources = listOf(
        "MIC" to MediaRecorder.AudioSource.MIC,
        "VOICE_RECOGNITION" to MediaRecorder.AudioSource.VOICE_RECOGNITION,
        "VOICE_COMMUNICATION" to MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        "CAMCORDER" to MediaRecorder.AudioSource.CAMCORDER,
        "DEFAULT" to MediaRecorder.AudioSource.DEFAULT,
    )

    /**
     * Refreshed by refreshMicDevices. A null value disables the matching radio button.
     */
    private var builtinMic: AudioDeviceInfo? = null
    private var usbMic: AudioDeviceInfo? = null

    fun onShown() {
        b.txtMicDevices.text = DeviceReport.audioDevicesText(activity)
        refreshMicDevices(); updateVolume()
    }

    private fun log(line: String) {
        b.txtMicLog.append("${nowTime()}  $line\n")
        // Scrolling is posted so it runs after the appended line has been laid out.
        b.scrollMicLog.post { b.scrollMicLog.fullScroll(android.view.View.FOCUS_DOWN) }
    }

    private fun status(text: CharSequence) {
        // Every status change is also written to the log.
        b.txtMicStatus.text = text
        log(text.toString())
    }

    /** Включить кнопки воспроизведения только когда запись лежит в памяти. */
    private fun setPlayEnabled(enabled: Boolean) {
        b.btnPlay.isEnabled = enabled
        b.btnPlayMp.isEnabled = enabled
    }

    private fun deviceLabel(baseRes: Int, info: AudioDeviceInfo?): String {
        val base = activity.getString(baseRes)
        if (info == null) return activity.getString(R.string.mic_dev_missing, base)
        // A blank or missing product name becomes "?", so a label reads like "base: ? (id 7)".
        val name = info.productName?.toString()?.trim().orEmpty().ifEmpty { "?" }
        return "$base: $name (id ${info.id})"
    }

    private fun refreshMicDevices() {
        try {
            val found = MicRecorder.findMics(audio)
            builtinMic = found.builtin; usbMic = found.usb
            b.rbMicBuiltin.text = deviceLabel(R.string.mic_dev_builtin, builtinMic)
            b.rbMicUsb.text = deviceLabel(R.string.mic_dev_usb, usbMic)
            b.rbMicBuiltin.isEnabled = builtinMic != null
            b.rbMicUsb.isEnabled = usbMic != null
            // If the checked device has disappeared, the selection falls back to Default so that
            // the UI matches what selectedMic returns (null).
            if ((b.rbMicBuiltin.isChecked && builtinMic == null) ||
                (b.rbMicUsb.isChecked && usbMic == null)
            ) b.rbMicDefault.isChecked = true
        } catch (t: Throwable) {
            log("getDevices(): ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Null means no preferred device. The result is passed to MicRecorder.open.
     */
    private fun selectedMic(): AudioDeviceInfo? = when (b.groupMic.checkedRadioButtonId) {
        R.id.rb_mic_builtin -> builtinMic
        R.id.rb_mic_usb -> usbMic
        else -> null
    }

    // ─── Громкость ──────────────────────────────────────────────────────────
    private fun adjustVolume(direction: Int) {
        try {
            // FLAG_SHOW_UI shows the system volume panel. updateVolume still runs after a failure
            // so the label stays current.
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
        } catch (t: Throwable) {
            log("Громкость: ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
        updateVolume()
    }

    /** Громкость STREAM_MUSIC на ×0,8 от максимума (не меньше 1). */
    private fun setVolume80() {
        try {
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Rounds 80 % of the maximum, e.g. max 15 gives 12.5 → 12, and max 1 gives 1.3 → 1.
            // The lower bound of 1 keeps the stream from being muted.
            val target = (max * 0.8 + 0.5).toInt().coerceIn(1, max)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI)
            log("Громкость STREAM_MUSIC установлена: $target из $max")
        } catch (t: Throwable) {
            log("Громкость 80%: ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
        updateVolume()
    }

    private fun updateVolume() {
        try {
            val v = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            val m = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            b.txtMicVolume.text = activity.getString(R.string.volume_format, v, m)
        } catch (t: Throwable) { b.txtMicVolume.text = "Громкость: ОШИБКА ${t.message}" }
    }

    private fun warnIfQuiet() {
        try {
            val v = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            val m = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (v == 0) log("ВНИМАНИЕ: громкость STREAM_MUSIC = 0 — ничего не будет слышно, нажмите «Громкость 80%»")
            else if (v * 100 / max(1, m) < 40) log("Подсказка: громкость $v из $m — тихо, попробуйте «Громкость 80%»")
        } catch (_: Throwable) {}
    }

    // ─── Запись ─────────────────────────────────────────────────────────────
    private fun onRecordClicked() {
        // Prevents a second recording thread from starting while one is running.
        if (recording) return
        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            status(activity.getString(R.string.mic_status_requesting))
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_RECORD_AUDIO)
            return
        }
        startRecording()
    }

    /** Результат системного запроса доступа к микрофону (код REQ_RECORD_AUDIO). */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQ_RECORD_AUDIO) return
        // An empty result array (for example, a cancelled dialog) is treated as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startRecording()
        else status(activity.getString(R.string.mic_status_denied))
    }

    private fun startRecording() {
        // selectedItemPosition is −1 when nothing is selected; coerceIn maps that to 0 (MIC).
        val srcIdx = b.spinnerSource.selectedItemPosition.coerceIn(sources.indices)
        val src = sources[srcIdx]
        val targetDevice = selectedMic()
        // Set before the thread starts so a quick second click hits the guard in onRecordClicked.
        recording = true
        b.btnRecord.isEnabled = false
        setPlayEnabled(false)
        b.levelBar.progress = 0
        status(activity.getString(R.string.mic_status_recording))
        log("Запись: AudioSource=${src.first}, микрофон: ${MicRecorder.describe(targetDevice)}")

        Thread {
            val onLog: (String) -> Unit = { msg -> main.post { log(msg) } }
            var recorder: MicRecorder? = null
            try {
                // Checked again on the worker. Throwing here still runs the finally block, which
                // re-enables the Record button.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) throw SecurityException("нет разрешения RECORD_AUDIO")

                val total = SAMPLE_RATE * SECONDS
                val samples = ShortArray(total)
                // 1600 samples per read, about 0.1 s at 16 kHz, so the level bar updates roughly
                // ten times per second.
                val chunk = SAMPLE_RATE / 10   // ~0,1 с порциями
                recorder = MicRecorder.open(src.second, targetDevice, chunk, onLog)
                val channels = recorder.channels
                var filled = 0           // сколько сэмплов уже лежит в буфере
                recorder.start()
                onLog("startRecording() OK; preferredDevice=${recorder.preferredDeviceName} " +
                    "(getRoutedDevice есть только с API 24, тут API ${Build.VERSION.SDK_INT})")

                // Пустое чтение — ждём дальше, но с общим тайм-аутом,
                // чтобы не зависнуть, если микрофон вообще ничего не отдаёт.
                val recStart = SystemClock.elapsedRealtime()
                // Stops when the buffer is full or when recording has been cleared from outside.
                while (filled < total && recording) {
                    val got = recorder.readMono(samples, filled, total - filled)
                    // Zero-length reads retry immediately without sleeping; only the 10 s limit
                    // measured from recStart ends the wait.
                    if (got == 0) {
                        if (SystemClock.elapsedRealtime() - recStart > 10_000)
                            throw IllegalStateException("AudioRecord не отдаёт данные (таймаут)")
                        continue
                    }
                    var peak = 0; var sq = 0.0
                    // Peak and sum of squares cover only the slice read in this pass, so the live
                    // values describe the last chunk rather than the whole take.
                    for (i in filled until filled + got) { val v = samples[i].toInt(); val av = abs(v); if (av > peak) peak = av; sq += v.toDouble() * v }
                    filled += got
                    val rmsLive = sqrt(sq / got)
                    val dbLive = PcmStats.toDbfs(rmsLive)
                    // dB-масштаб прогресса: −60 dBFS → 0 %, 0 dBFS → 100 %
                    val prog = (((dbLive + 60.0) / 60.0) * 100.0).toInt().coerceIn(0, 100)
                    val sec = filled / SAMPLE_RATE.toFloat()
                    val line = String.format(Locale.US, "t=%.1f с   RMS=%.0f (%.1f dBFS)   пик=%d", sec, rmsLive, dbLive, peak)
                    // prog and line are local values captured by the posted lambda, so the next
                    // loop pass does not change what this update shows.
                    main.post {
                        b.levelBar.progress = prog
                        b.txtMicStats.text = line
                    }
                }
                recorder.stop()

                // Per-channel peaks appear in the report only when capture used two channels.
                val peakL = recorder.peakL; val peakR = recorder.peakR

                // Для проигрывания — только то, что реально записано (filled).
                pcm = samples; pcmLength = filled; pcmRate = SAMPLE_RATE
                val s = PcmStats.of(samples, filled)
                val report = buildString {
                    append(String.format(Locale.US, "Длительность: %.1f с (%d сэмплов)\n", filled / SAMPLE_RATE.toFloat(), filled))
                    append("Частота: $SAMPLE_RATE Гц, каналов при захвате: $channels")
                    // Any channel count other than 1 is reported as mixed down to mono.
                    append(if (channels == 1) "\n" else " → сведено в моно\n")
                    append(String.format(Locale.US, "Пик:  %.1f dBFS (%d из 32767)\n", s.peakDb, s.peak))
                    append(String.format(Locale.US, "RMS:  %.1f dBFS (%.0f)\n", s.rmsDb, s.rms))
                    append(String.format(Locale.US, "Нулевых сэмплов: %d (%.1f %%)\n", s.zeros, s.zeroPercent))
                    if (channels == 2) append(String.format(Locale.US, "Пик по каналам: L %.1f dBFS, R %.1f dBFS\n",
                        PcmStats.toDbfs(peakL.toDouble()), PcmStats.toDbfs(peakR.toDouble())))
                    if (s.looksSilent) append("ПОХОЖЕ НА ТИШИНУ: пик ниже −60 dBFS — микрофон не даёт сигнал.\n")
                    append(hint(s))
                }
                main.post {
                    b.txtMicStats.text = report
                    // The report is shown in the stats view and also copied to the log line by
                    // line, skipping blank lines.
                    report.lines().filter { it.isNotBlank() }.forEach { log("  $it") }
                    status(activity.getString(R.string.mic_status_done))
                    setPlayEnabled(true)
                }
            } catch (t: Throwable) {
                // release и сброс recording — в finally, чтобы выполнились и при ошибке настройки.
                main.post { status(activity.getString(R.string.mic_error_record, "${t.javaClass.simpleName}: ${t.message}")) }
            } finally {
                // Errors from release are swallowed so that resetting the flag and re-enabling the
                // button still happen.
                try { recorder?.release() } catch (_: Throwable) {}
                recording = false
                main.post { b.btnRecord.isEnabled = true; b.levelBar.progress = 0 }
            }
        }.start()
    }

    /**
     * Cases are checked in order, so a low peak wins first. For example, peak 5000 with RMS 200
     * gives "quiet background", while peak 32750 gives "clipping" whatever the RMS.
     */
    private fun hint(s: PcmStats): String = when {
        s.peak < 150 -> "Вывод: тишина — микрофон не даёт сигнал (выключен, не подключён или заглушён)."
        s.peak < 2000 -> "Вывод: сигнал очень слабый — микрофон работает, но усиление низкое."
        s.peak >= 32700 -> "Вывод: перегрузка (клиппинг) — слишком громко."
        s.rms < 300 -> "Вывод: микрофон работает, фон тихий."
        else -> "Вывод: микрофон работает, уровень нормальный."
    }

    // ─── Проигрывание: AudioTrack ───────────────────────────────────────────
    private fun playAudioTrack() {
        val data = pcm ?: return
        // The length is read on the UI thread before the worker starts, so it reflects the
        // recording as it was at the click.
        val length = pcmLength
        if (length <= 0 || playing) return
        playing = true
        setPlayEnabled(false)
        status(activity.getString(R.string.mic_status_playing_at))
        warnIfQuiet()
        Thread {
            val onLog: (String) -> Unit = { msg -> main.post { log(msg) } }
            try {
                // Runs on the worker thread; the "played" status is posted once playStream
                // returns.
                PcmPlayer.playStream(data, length, pcmRate, onLog)
                main.post { status(activity.getString(R.string.mic_status_played)) }
            } catch (t: Throwable) {
                main.post { status(activity.getString(R.string.mic_error_play, "${t.javaClass.simpleName}: ${t.message}")) }
            } finally {
                // Cleared in finally whether playback ends normally or throws, and the buttons are
                // re-enabled on the main thread.
                playing = false
                main.post { setPlayEnabled(true) }
            }
        }.start()
    }

    // ─── Проигрывание: MediaPlayer ──────────────────────────────────────────
    private fun wavFile(): File {
        // getExternalFilesDir can return null when external storage is unavailable; in that case
        // the app-internal files directory is used.
        val dir = activity.getExternalFilesDir(null) ?: activity.filesDir
        dir.mkdirs()
        // The same file name is reused, so each playback overwrites the previous WAV.
        return File(dir, "last.wav")
    }

    private fun playMediaPlayer() {
        val data = pcm ?: return
        if (pcmLength <= 0 || playing) return
        // Length and rate are copied on the UI thread before the worker uses them.
        val len = pcmLength
        val rate = pcmRate
        playing = true
        setPlayEnabled(false)
        status(activity.getString(R.string.mic_status_playing_mp))
        warnIfQuiet()

        Thread {
            try {
                val wav = wavFile()
                // WAV пишется с частотой записи (pcmRate).
                Pcm.writeWav(wav, data, len, rate, 1)
                main.post {
                    log("WAV записан: ${wav.absolutePath} (${wav.length()} байт, $rate Гц, моно, PCM16)")
                    // Called on the main thread. Here playing is cleared only by the last lambda
                    // passed to WavPlayer.play or by the catch block, not when this thread ends.
                    WavPlayer.play(
                        wav,
                        { msg -> log(msg) },
                        {
                            status(activity.getString(R.string.mic_status_played))
                            playing = false
                            setPlayEnabled(true)
                        }
                    )
                }
            } catch (t: Throwable) {
                // Covers failures in writing the WAV or starting the player; it resets the playing
                // flag and the buttons that the success path would otherwise reset.
                main.post {
                    status(activity.getString(R.string.mic_error_play, "WAV: ${t.javaClass.simpleName}: ${t.message}"))
                    playing = false
                    setPlayEnabled(true)
                }
            }
        }.start()
    }

    fun release() {
        // The recording loop sees this and exits, and its finally block then releases the
        // recorder.
        recording = false
        PcmPlayer.stop()
        WavPlayer.stop()
    }

    /**
     * Runs after all property initializers above, so audio, main and sources are ready when the
     * listeners are wired.
     */
    init {
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, sources.map { it.first })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        b.spinnerSource.adapter = adapter

        b.btnRecord.setOnClickListener { onRecordClicked() }
        b.btnPlay.setOnClickListener { playAudioTrack() }
        b.btnPlayMp.setOnClickListener { playMediaPlayer() }
        b.btnVolDown.setOnClickListener { adjustVolume(AudioManager.ADJUST_LOWER) }
        b.btnVolUp.setOnClickListener { adjustVolume(AudioManager.ADJUST_RAISE) }
        b.btnVol80.setOnClickListener { setVolume80() }

        // Play stays disabled until a recording exists.
        setPlayEnabled(false)
        refreshMicDevices(); updateVolume()
        log("Lanlevik Lab ${activity.appVersionName()} — страница микрофона готова")
    }
}
