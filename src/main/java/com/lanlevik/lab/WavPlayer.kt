/*
 * Plays one file at a time through a single shared MediaPlayer, reporting each step through log.
 * play() stops any earlier player, then prepares and starts synchronously. Completion, a playback
 * error or a thrown exception all end in finish, which logs, releases and calls onDone. stop()
 * itself never calls onDone.
 */
package com.lanlevik.lab

import android.media.AudioManager
import android.media.MediaPlayer
import java.io.File

/**
 * Проигрывает файл через MediaPlayer.
 */
object WavPlayer {

    private var player: MediaPlayer? = null

    fun play(file: File, log: (String) -> Unit, onDone: () -> Unit) {
        stop()
        val mp = MediaPlayer()
        player = mp
        // Guards finish so that onDone runs only once even if several end paths fire.
        var finished = false
        fun finish(reason: String) {
            if (finished) return
            finished = true
            log(reason)
            release(mp)
            onDone()
        }
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mp.setOnErrorListener { _, what, extra ->
                finish("MediaPlayer: ОШИБКА what=$what extra=$extra")
                // Returning true marks the error handled, so the completion listener is not also
                // called.
                true
            }
            mp.setOnCompletionListener { finish("MediaPlayer: воспроизведение закончено") }
            mp.setDataSource(file.absolutePath)
            log("MediaPlayer.setDataSource(${file.name}) OK, файл ${file.length()} байт")
            mp.prepare()
            log("MediaPlayer.prepare() OK: длительность ${mp.duration} мс")
            mp.start()
            log("MediaPlayer.start() вызван: isPlaying=${mp.isPlaying}")
        } catch (t: Throwable) {
            finish("MediaPlayer: ОШИБКА ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun release(mp: MediaPlayer) {
        try { mp.stop() } catch (_: Throwable) {}
        try { mp.release() } catch (_: Throwable) {}
        // Clears the field only if it still holds this player, so a newer one started by play() is
        // kept.
        if (player === mp) player = null
    }

    /** Принудительно остановить текущее воспроизведение. */
    fun stop() {
        val mp = player ?: return
        player = null
        try { mp.stop() } catch (_: Throwable) {}
        try { mp.release() } catch (_: Throwable) {}
    }
}
