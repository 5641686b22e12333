/*
 * Connects the page buttons to speech, tone and volume actions, and writes every outcome to a
 * timestamped log on the page. Speech runs only after the engine's init callback reports success.
 * Only one tone can play at a time: startTone sets the playing flag and disables both tone
 * buttons, the work runs on a new thread, and done, posted back to the main thread, clears the
 * flag and re-enables the buttons. The volume label always shows the music stream and is refreshed
 * after each change and in onShown. release stops speech, shuts the engine down and stops both
 * players.
 */
package com.lanlevik.lab

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.lanlevik.lab.databinding.PageVoiceBinding
import java.io.File
import java.util.Locale

/**
 * Страница «Голос»: фразы через TextToSpeech на трёх языках, тестовый тон через
 * AudioTrack и MediaPlayer, управление громкостью.
 */
class VoicePage(private val activity: MainActivity, private val b: PageVoiceBinding) {

    companion object {
        private const val SAMPLE_RATE = 16000   // частота тестового тона, Гц
        /**
         * Tone pitch and length. The tone buffer length is passed as tone.size, so its sample
         * count is whatever Pcm.sine returns for 1500 ms at SAMPLE_RATE.
         */
        private const val TONE_HZ = 440.0
        private const val TONE_MS = 1500
    }

    private val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built once at construction and shared by both playback paths. The MediaPlayer path writes it
     * to a WAV file on every press.
     */
    private val tone = Pcm.sine(SAMPLE_RATE, TONE_HZ, TONE_MS)
    /**
     * Set by startTone and cleared by done. Both run on the main thread, so the worker threads
     * never touch this flag directly.
     */
    @Volatile private var playing = false
    /**
     * Stays false until the init callback reports SUCCESS, and speak refuses to run before then.
     */
    private var ttsReady = false
    /**
     * Declared after ttsReady, so that field's false initializer cannot run after the init
     * callback and overwrite its result.
     */
    private val tts = TextToSpeech(activity) { status -> onTtsInit(status) }

    /**
     * Refreshes the volume label each time the page is shown, because the volume may have changed
     * elsewhere in the meantime.
     */
    fun onShown() {
        updateVolume()
    }

    /**
     * Touches views, so it must run on the main thread, and worker threads reach it through
     * main.post. The scroll is posted so it runs after the appended text has been laid out.
     */
    private fun log(line: String) {
        b.txtVoiceLog.append("${nowTime()}  $line\n")
        b.scrollVoiceLog.post { b.scrollVoiceLog.fullScroll(android.view.View.FOCUS_DOWN) }
    }

    /**
     * Shows text in the status field and also logs the same text.
     */
    private fun status(text: String) {
        b.txtTtsStatus.text = text
        log(text)
    }

    // ─── Синтез речи ────────────────────────────────────────────────────────
    private fun onTtsInit(code: Int) {
        // Any code other than SUCCESS leaves speech disabled and puts the code in the status.
        ttsReady = code == TextToSpeech.SUCCESS
        status(if (ttsReady) "TTS готов" else "${activity.getString(R.string.tts_missing)} (onInit=$code)")
    }

    private fun speak(locale: Locale, phraseRes: Int) {
        // Before the engine is ready, no language is set and nothing is queued.
        if (!ttsReady) { status(activity.getString(R.string.tts_not_ready)); return }
        val lang = tts.setLanguage(locale)
        // setLanguage returns negative codes for missing data or unsupported languages.
        // LANG_AVAILABLE is 0, so only language, country or variant matches get through.
        if (lang < TextToSpeech.LANG_AVAILABLE) {
            status("${activity.getString(R.string.tts_missing)}: $locale (setLanguage=$lang)")
            return
        }
        val phrase = activity.getString(phraseRes)
        // QUEUE_FLUSH drops anything still speaking or queued, so pressing another language
        // interrupts the current phrase. The utterance id comes from the locale, for example
        // voice-pl_PL.
        val rc = tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, "voice-$locale")
        // rc reports only whether the phrase was queued, not whether playback finished.
        log("TTS $locale: «$phrase» — speak() = $rc")
    }

    private fun stopSpeech() {
        tts.stop()
        log("TTS остановлен")
    }

    // ─── Тестовый тон ───────────────────────────────────────────────────────
    private fun setToneEnabled(enabled: Boolean) {
        // Both tone buttons change together, so neither path can start while the other is playing.
        b.btnTone.isEnabled = enabled
        b.btnToneMp.isEnabled = enabled
    }

    /**
     * This is the only place that clears playing and re-enables the buttons. Every tone path must
     * reach it exactly once, on the main thread, whether it succeeds or fails.
     */
    private fun done(message: String) {
        log(message)
        playing = false
        setToneEnabled(true)
    }

    /** Занять динамик под тон; false — тон уже играет. */
    private fun startTone(via: String): Boolean {
        // A press while a tone is playing returns false without logging anything.
        if (playing) return false
        playing = true
        setToneEnabled(false)
        log("Тон $TONE_HZ Гц, $TONE_MS мс через $via")
        return true
    }

    private fun playToneAudioTrack() {
        if (!startTone("AudioTrack")) return
        // playStream runs off the main thread. Its progress messages and its final outcome are
        // posted back to the main thread.
        Thread {
            val message = try {
                // Passes the whole buffer length as the sample count.
                PcmPlayer.playStream(tone, tone.size, SAMPLE_RATE) { msg -> main.post { log(msg) } }
                "Тон через AudioTrack проигран"
            } catch (t: Throwable) {
                "AudioTrack: ОШИБКА ${t.javaClass.simpleName}: ${t.message}"
            }
            // done is posted after success and after failure alike, so the buttons always come
            // back.
            main.post { done(message) }
        }.start()
    }

    private fun playToneMediaPlayer() {
        if (!startTone("MediaPlayer")) return
        Thread {
            try {
                // Falls back to internal files when the external directory is unavailable. The
                // same tone.wav is overwritten on every press.
                val wav = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "tone.wav")
                // Written as mono, with a channel count of 1, at SAMPLE_RATE.
                Pcm.writeWav(wav, tone, tone.size, SAMPLE_RATE, 1)
                // Playback starts on the main thread after the file is written. The buttons return
                // only when WavPlayer invokes its second callback.
                main.post {
                    log("WAV записан: ${wav.absolutePath} (${wav.length()} байт)")
                    WavPlayer.play(wav, { msg -> log(msg) }, { done("Тон через MediaPlayer проигран") })
                }
            } catch (t: Throwable) {
                // Catches failures while finding the directory or writing the file. The posted
                // playback block runs later, outside this try.
                main.post { done("WAV: ОШИБКА ${t.javaClass.simpleName}: ${t.message}") }
            }
        }.start()
    }

    // ─── Громкость ──────────────────────────────────────────────────────────
    private fun changeVolume(change: () -> Unit) {
        // Errors from the change are logged instead of thrown, and the label is refreshed either
        // way.
        try {
            change()
        } catch (t: Throwable) {
            log("Громкость: ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
        updateVolume()
    }

    private fun updateVolume() {
        // The label shows the music stream, the same stream the buttons change.
        val v = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val m = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        b.txtVolume.text = activity.getString(R.string.volume_format, v, m)
    }

    /** Освободить TTS и остановить плееры. */
    fun release() {
        // stop halts speech in progress before shutdown. After shutdown this TextToSpeech instance
        // cannot be used again.
        tts.stop()
        tts.shutdown()
        PcmPlayer.stop()
        WavPlayer.stop()
    }

    /**
     * Declared last, so it runs after every property initializer and audio, tone and tts already
     * exist here.
     */
    init {
        b.btnSpeakEn.setOnClickListener { speak(Locale.ENGLISH, R.string.phrase_en) }
        // Polish and Ukrainian are given language and country, while English uses the
        // language-only constant.
        b.btnSpeakPl.setOnClickListener { speak(Locale("pl", "PL"), R.string.phrase_pl) }
        b.btnSpeakUk.setOnClickListener { speak(Locale("uk", "UA"), R.string.phrase_uk) }
        b.btnTtsStop.setOnClickListener { stopSpeech() }
        b.btnTone.setOnClickListener { playToneAudioTrack() }
        b.btnToneMp.setOnClickListener { playToneMediaPlayer() }
        // All three volume buttons act on the music stream, and FLAG_SHOW_UI brings up the system
        // volume panel.
        val stream = AudioManager.STREAM_MUSIC
        b.btnVolDown.setOnClickListener {
            changeVolume { audio.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI) }
        }
        b.btnVolUp.setOnClickListener {
            changeVolume { audio.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI) }
        }
        b.btnVol80.setOnClickListener {
            changeVolume {
                val max = audio.getStreamMaxVolume(stream)
                // Rounds 80 percent of the maximum to the nearest step and keeps it within 1..max.
                // With max 15, 15*0.8+0.5 = 12.5 truncates to 12. With max 1, 1.3 gives 1. If max
                // were 0, coerceIn would throw and changeVolume would log the error.
                audio.setStreamVolume(stream, (max * 0.8 + 0.5).toInt().coerceIn(1, max), AudioManager.FLAG_SHOW_UI)
            }
        }
        // Sets the label once at construction, and onShown refreshes it later.
        updateVolume()
        log("Lanlevik Lab ${activity.appVersionName()} — страница голоса готова")
    }
}
