/*
 * Generates a mono PCM16 sine tone with a linear fade-in and fade-out, and writes PCM16 samples to
 * a file behind a 44-byte little-endian RIFF/WAVE header; the sine output can go straight to
 * writeWav with channels set to 1.
 */
package com.lanlevik.lab

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Генерация синусоиды и запись PCM16 в WAV (RIFF). */
object Pcm {

    fun sine(sampleRate: Int, hz: Double, durationMs: Int, amplitude: Double = 0.6): ShortArray {
        val n = sampleRate * durationMs / 1000
        val buf = ShortArray(n)
        val fade = sampleRate * 0.02 // 20 мс затухание в начале/конце — без щелчков
        for (i in 0 until n) {
            // The envelope ramps linearly over fade samples at each end; at 16 kHz fade is 320, so
            // sample 160 gets a gain of 0.5.
            val env = minOf(1.0, minOf(i, n - 1 - i) / fade)
            val v = sin(2.0 * PI * hz * i / sampleRate) * amplitude * Short.MAX_VALUE * env
            buf[i] = v.toInt().toShort()
        }
        return buf
    }

    /** Записать PCM16 «как есть» (без ресемплинга) в WAV. */
    @Throws(IOException::class)
    fun writeWav(file: File, pcm: ShortArray, length: Int, sampleRate: Int, channels: Int) {
        // length counts samples across all channels, so 1000 samples give 2000 data bytes and a
        // RIFF size of 36 + 2000.
        val dataBytes = length * 2
        val byteRate = sampleRate * channels * 2
        val blockAlign = channels * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII)); header.putInt(36 + dataBytes); header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII)); header.putInt(16); header.putShort(1) // PCM
        header.putShort(channels.toShort()); header.putInt(sampleRate)
        header.putInt(byteRate); header.putShort(blockAlign.toShort()); header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII)); header.putInt(dataBytes)

        val body = ByteBuffer.allocate(dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        body.asShortBuffer().put(pcm, 0, length)
        // Missing parent directories are created first, and the stream then replaces any existing
        // file.
        file.parentFile?.mkdirs()
        file.outputStream().use { it.write(header.array()); it.write(body.array()); it.flush() }
    }
}
