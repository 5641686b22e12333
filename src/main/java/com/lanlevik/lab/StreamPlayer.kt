/*
 * Plays an audio stream from a URL through one shared MediaPlayer and reports progress through
 * caller callbacks. play stops any earlier player, registers the error, info, completion and
 * prepared listeners, starts asynchronous preparation and arms a main-thread start timeout. Every
 * ending goes through a local finish function guarded by a flag, so onDone fires at most once per
 * call. The player field marks the current instance, and the timeout and the prepared listener
 * compare against it so that a superseded player does nothing.
 */
package com.lanlevik.lab

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Воспроизведение потока по URL через MediaPlayer.
 *
 * Есть запасной таймаут: если за [START_TIMEOUT_MS] MediaPlayer так и не
 * дошёл до первого звука — бросаем его и говорим об этом вызывающему.
 */
object StreamPlayer {
    /**
     * The timeout message divides this by 1000, so 20_000 is shown as 20 s.
     */
    private const val START_TIMEOUT_MS = 20_000L

    /**
     * Holds the active player, or null when idle. Each play replaces it, and stop or release
     * clears it.
     */
    private var player: MediaPlayer? = null

    /**
     * Начать воспроизведение по [url] и вызвать [log] для каждого события
     * (ошибка/информация/готовность), [onStarted] — после старта звука, а
     * [onDone] — ровно один раз, когда поток не зазвучал, упал или
     * воспроизведение завершилось.
     */
    fun play(url: String, log: (String) -> Unit, onStarted: () -> Unit, onDone: (failed: Boolean, started: Boolean) -> Unit) {
        // The earlier call's onDone is not invoked when its player is dropped here.
        stop()
        val mp = MediaPlayer()
        player = mp
        // These flags are captured by the listeners. finished makes finish idempotent, and started
        // tells onDone whether start() succeeded.
        var finished = false
        var started = false
        // The timeout always runs on the main thread, whatever thread calls play.
        val handler = Handler(Looper.getMainLooper())
        val t0 = SystemClock.elapsedRealtime()

        // Logs the reason, releases mp and reports. Any later call from another listener returns
        // early.
        fun finish(reason: String, failed: Boolean) {
            if (finished) return
            finished = true
            log(reason)
            release(mp)
            onDone(failed, started)
        }

        val timeout = Runnable {
            // After stop or a newer play, player no longer equals mp, so a stale timeout does
            // nothing.
            if (!finished && !started && player === mp) {
                finish("MediaPlayer: первый звук не начался за ${START_TIMEOUT_MS / 1000} с — бросаю поток", true)
            }
        }

        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            // Cancels the timeout and ends as failed, logging the elapsed ms since t0 and whether
            // sound had already begun.
            mp.setOnErrorListener { _, what, extra ->
                handler.removeCallbacks(timeout)
                finish(
                    "MediaPlayer: ОШИБКА what=$what (${errorWhat(what)}) extra=$extra (${errorExtra(extra)}) " +
                        "через ${SystemClock.elapsedRealtime() - t0} мс${if (started) ", звук уже шёл" else ", до первого звука"}",
                    failed = true,
                )
                // Returning true marks the error as handled, so MediaPlayer does not follow it
                // with the completion callback.
                true
            }
            mp.setOnInfoListener { _, what, extra ->
                log("MediaPlayer: ${info(what)} (what=$what extra=$extra) через ${SystemClock.elapsedRealtime() - t0} мс")
                false
            }
            mp.setOnCompletionListener {
                handler.removeCallbacks(timeout)
                finish("MediaPlayer: воспроизведение закончено", failed = false)
            }
            mp.setOnPreparedListener {
                handler.removeCallbacks(timeout)
                // Preparation may finish after this call has already ended or another player has
                // replaced it.
                if (finished || player !== mp) return@setOnPreparedListener
                try {
                    log("MediaPlayer.onPrepared через ${SystemClock.elapsedRealtime() - t0} мс: длительность ${mp.duration} мс (−1 = неизвестна, поток)")
                    mp.start()
                    // started is set only after start() returns, so if start() throws, onDone gets
                    // started = false.
                    started = true
                    log("MediaPlayer.start() вызван: isPlaying=${mp.isPlaying}")
                    onStarted()
                } catch (t: Throwable) {
                    finish("MediaPlayer: ОШИБКА при старте ${t.javaClass.simpleName}: ${t.message}", failed = true)
                }
            }
            // A throw from here or from prepareAsync reaches the outer catch and ends the call as
            // failed.
            mp.setDataSource(url)
            log("MediaPlayer.setDataSource($url) OK → prepareAsync()")
            mp.prepareAsync()
            handler.postDelayed(timeout, START_TIMEOUT_MS)
        } catch (t: Throwable) {
            // The timeout may not be posted yet; removing it anyway is harmless.
            handler.removeCallbacks(timeout)
            finish("MediaPlayer: ОШИБКА ${t.javaClass.simpleName}: ${t.message}", failed = true)
        }
    }

    /**
     * Any code not matched here gets "?".
     */
    private fun errorWhat(what: Int): String = when (what) {
        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "медиасервер упал"
        MediaPlayer.MEDIA_ERROR_UNKNOWN -> "неизвестная"
        else -> "?"
    }

    private fun errorExtra(extra: Int): String = when (extra) {
        MediaPlayer.MEDIA_ERROR_IO -> "ошибка ввода-вывода / сети"
        MediaPlayer.MEDIA_ERROR_MALFORMED -> "данные повреждены"
        MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "формат не поддерживается"
        MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "таймаут"
        MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> "не годится для прогрессивного воспроизведения"
        else -> "?"
    }

    /**
     * Any code not listed here gets a generic label.
     */
    private fun info(what: Int): String = when (what) {
        MediaPlayer.MEDIA_INFO_BUFFERING_START -> "буферизация: пауза, жду данные"
        MediaPlayer.MEDIA_INFO_BUFFERING_END -> "буферизация: данных хватает, играю"
        MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> "плохое чередование данных"
        MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> "перемотка невозможна (поток)"
        MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> "обновились метаданные"
        MediaPlayer.MEDIA_INFO_UNKNOWN -> "сообщение без кода"
        else -> "сообщение"
    }

    /**
     * Exceptions are swallowed because stop() can throw in some player states. The field is
     * cleared only if mp is still current, so a newer player is kept.
     */
    private fun release(mp: MediaPlayer) {
        try { mp.stop() } catch (_: Throwable) {}
        try { mp.release() } catch (_: Throwable) {}
        if (player === mp) player = null
    }

    fun stop() {
        val mp = player ?: return
        // Clears the field before releasing, so the pending timeout or prepared listener of that
        // call sees it is no longer current.
        player = null
        try { mp.stop() } catch (_: Throwable) {}
        try { mp.release() } catch (_: Throwable) {}
    }
}
