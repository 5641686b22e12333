/*
 * Plays a mono PCM16 buffer through one streaming AudioTrack at a time and logs each stage, so
 * silent output can be diagnosed. playStream blocks the calling thread: it feeds the track in
 * non-blocking chunks, then polls the playback head until the audio has played out or a deadline
 * passes. The shared volatile current field links it to stop(): stop() clears the field from any
 * thread, and the feeding and waiting loops notice the change and return early. The finally block
 * still stops and releases the track.
 */
package com.lanlevik.lab

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock

/** Потоковое воспроизведение PCM16 через AudioTrack. */
object PcmPlayer {

    /**
     * Holds the live track; playStream compares this field by identity with its own track and
     * treats a mismatch as cancellation.
     */
    @Volatile
    private var current: AudioTrack? = null

    @Throws(InterruptedException::class)
    fun playStream(pcm: ShortArray, length: Int, sampleRate: Int, log: (String) -> Unit) {
        // Any earlier playback is cancelled before a new track is created.
        stop()
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        log("AudioTrack.getMinBufferSize($sampleRate Гц, моно, PCM16) = $minBuf байт")
        if (minBuf <= 0) {
            throw IllegalStateException("getMinBufferSize вернул $minBuf — формат вывода не поддерживается")
        }
        // Буфер с запасом: вчетверо больше минимального, но не меньше 64 КиБ.
        val bufBytes = maxOf(minBuf * 4, 65536)
        val track = AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufBytes,
            AudioTrack.MODE_STREAM,
        )
        log("AudioTrack создан: MODE_STREAM, STREAM_MUSIC, буфер $bufBytes байт, state=${track.state} (1 = OK)")
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            runCatching { track.release() }
            throw IllegalStateException("AudioTrack не инициализировался (state=${track.state})")
        }
        current = track
        try {
            track.play()
            log("play() вызван: playState=${track.playState} (3 = играет)")
            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                throw IllegalStateException("после play() playState=${track.playState}, а не 3")
            }
            val chunk = 4096
            var offset = 0
            var writes = 0
            var lastProgress = SystemClock.elapsedRealtime()
            while (offset < length) {
                if (current !== track) { log("Воспроизведение прервано"); return } // instance, не equals
                val n = track.write(pcm, offset, minOf(chunk, length - offset), AudioTrack.WRITE_NON_BLOCKING)
                when {
                    n < 0 -> throw IllegalStateException("AudioTrack.write() вернул ошибку $n")
                    n == 0 -> {
                        // 0 = буфер забит и стоит. Если так дольше 3 с — вывод молча не идёт.
                        if (SystemClock.elapsedRealtime() - lastProgress > 3_000L)
                            throw IllegalStateException("AudioTrack 3 с не забирает данные (head=${track.playbackHeadPosition}) — вывод звука завис")
                        Thread.sleep(10)
                    }
                    else -> { offset += n; writes++; lastProgress = SystemClock.elapsedRealtime()
                        if (writes == 1) log("Первый write(): $n сэмплов принято, head=${track.playbackHeadPosition}")
                    }
                }
            }
            log("Передано $offset сэмплов за $writes вызовов write(); жду, пока доиграет…")
            // Ждём, пока позиция воспроизведения дойдёт до конца (с запасом 1.5 с).
            val deadline = SystemClock.elapsedRealtime() + length * 1000L / sampleRate + 1500
            // For mono, playbackHeadPosition counts frames, which equal samples, so it is compared
            // directly with length.
            while (track.playbackHeadPosition < length && SystemClock.elapsedRealtime() < deadline) {
                if (current !== track) { log("Воспроизведение прервано"); return }
                Thread.sleep(50)
            }
            val head = track.playbackHeadPosition
            log("Позиция воспроизведения: $head из $length сэмплов" +
                (if (head == 0) " — данные НЕ дошли до динамика!" else
                 if (head < length) " — не доиграло до конца" else " — всё проиграно"))
        } finally {
            runCatching { track.stop() }
            runCatching { track.release() }
            // Clears current only if stop() or a newer call has not already replaced it, so a
            // newer call's track is never dropped from the field.
            if (current === track) current = null
            log("AudioTrack остановлен и освобождён")
        }
    }

    /**
     * Nulls the field before releasing, so a running playStream loop exits at its next check; that
     * call's finally block then repeats stop and release, both wrapped in runCatching.
     */
    fun stop() {
        val t = current ?: return
        current = null
        runCatching { t.stop() }
        runCatching { t.release() }
    }
}
