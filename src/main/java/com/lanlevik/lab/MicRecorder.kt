package com.lanlevik.lab

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord

/**
 * Открытие AudioRecord конкретного микрофона с понятной диагностикой и перебором
 * конфигураций: 16 кГц, сначала моно, потом стерео. Смотрим state после создания
 * и в каждом шаге подробно логируем — видно, на каком именно шаге не вышло.
 */
class MicRecorder private constructor(
    private val record: AudioRecord,
    val channels: Int,          // 1 или 2
    val bufBytes: Int,
    private val chunkFrames: Int,
) {
    /** Пики уровня (L и R) с момента start() — для измерителей на экране. */
    var peakL = 0
        private set
    var peakR = 0
        private set

    /**
     * Читает один блок в [dst] начиная с [offset]: ровно столько, сколько реально
     * запрошено (`want`, не весь scratch-буфер). Для стерео сводит каналы и обновляет
     * пики. Возвращает число прочитанных моно-СЭМПЛОВ. Бросает [IllegalStateException]
     * при ошибке read — не глотает её в 0.
     */
    fun readMono(dst: ShortArray, offset: Int, frames: Int): Int {
        // Читаем не больше frames кадров и не больше chunkFrames (размер scratch-буфера).
        val want = minOf(frames, chunkFrames) * channels
        // A negative result is an AudioRecord error code and is thrown rather than treated as 0
        // samples. A positive count is in shorts across all channels, so it is divided by channels
        // to get frames.
        val n = record.read(raw, 0, want)
        if (n < 0) throw IllegalStateException("AudioRecord.read() вернул ошибку $n")
        val got = n / channels
        if (channels == 1) {
            System.arraycopy(raw, 0, dst, offset, got)
        } else {
            for (i in 0 until got) {
                val l = raw[i * 2].toInt(); val r = raw[i * 2 + 1].toInt()
                // Peaks are only tracked on the stereo path. In mono they stay at 0.
                if (kotlin.math.abs(l) > peakL) peakL = kotlin.math.abs(l)
                if (kotlin.math.abs(r) > peakR) peakR = kotlin.math.abs(r)
                // The sum of two 16-bit values fits in Int, so halving it stays within the Short
                // range. For example, 32767 and 32767 give 32767.
                dst[offset + i] = ((l + r) / 2).toShort()   // L+R пополам, без клиппинга
            }
        }
        return got
    }

    fun start() {
        record.startRecording()
        // startRecording() can return without starting capture, so the state is checked right
        // away.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            throw IllegalStateException("startRecording() не запустил запись (recordingState=${record.recordingState})")
        }
    }

    fun stop() { runCatching { record.stop() } }
    fun release() { runCatching { record.release() } }

    /** Имя устройства, на которое смаршрутизировался захват (или «по умолчанию»). */
    val preferredDeviceName: String
        get() = runCatching { record.preferredDevice?.productName?.toString() }.getOrNull() ?: "по умолчанию"

    /** Пара микрофонов: встроенный (BUILTIN_MIC) и внешний USB, если он подключён. */
    class Mics(val builtin: AudioDeviceInfo?, val usb: AudioDeviceInfo?)

    companion object {
        const val SAMPLE_RATE = 16000
        /** Значение AudioDeviceInfo.TYPE_USB_HEADSET. */
        private const val TYPE_USB_HEADSET_COMPAT = 22

        /** Найти оба входных устройства по одному запросу списка устройств. */
        fun findMics(audio: AudioManager): Mics {
            val inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
            val builtin = inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            // Any of the three USB input types counts, and the first match in the device list is
            // taken.
            val usb = inputs.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                    it.type == TYPE_USB_HEADSET_COMPAT
            }
            return Mics(builtin, usb)
        }

        /** Человекочитаемое описание устройства для логов/экрана. */
        fun describe(device: AudioDeviceInfo?): String = device?.let {
            "${it.productName} (id ${it.id}, каналы ${it.channelCounts.joinToString("/")}, частоты ${it.sampleRates.joinToString("/")})"
        } ?: "по умолчанию (система выбирает сама)"

        /**
         * Открыть запись заданного источника.
         * Перебор: моно 16 кГц → (если не вышло) стерео 16 кГц.
         * Возвращает первый инициализированный рекордер.
         */
        fun open(
            source: Int,
            device: AudioDeviceInfo?,
            chunkFrames: Int,
            log: (String) -> Unit,
        ): MicRecorder {
            val attempts = listOf(
                AudioFormat.CHANNEL_IN_MONO to 1,
                AudioFormat.CHANNEL_IN_STEREO to 2,
            )
            var lastError = "?"
            for ((cfg, ch) in attempts) {
                val chName = if (ch == 1) "моно" else "стерео"
                val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, cfg, AudioFormat.ENCODING_PCM_16BIT)
                if (minBuf <= 0) {
                    lastError = "getMinBufferSize($chName) = $minBuf"
                    log("  $SAMPLE_RATE Гц $chName: getMinBufferSize = $minBuf — формат не поддерживается")
                    continue
                }
                // The floor is 0.2 s of PCM16: 6400 bytes for mono and 12800 for stereo. If the
                // doubled minimum is larger, it is used instead.
                val bufBytes = maxOf(minBuf * 2, ch * SAMPLE_RATE * 2 / 5) // ~0.4 с, с запасом
                val rec = AudioRecord(source, SAMPLE_RATE, cfg, AudioFormat.ENCODING_PCM_16BIT, bufBytes)
                // Routing is set after construction. A failure is logged and reported as false,
                // and the format is still accepted if state is INITIALIZED.
                if (device != null) {
                    val routed = runCatching { rec.setPreferredDevice(device) }
                        .onFailure { log("  setPreferredDevice: ОШИБКА ${it.message}") }
                        .getOrDefault(false)
                    log("  setPreferredDevice(${device.productName}, id ${device.id}) = $routed")
                }
                // The constructor does not throw on an unsupported configuration. It is detected
                // only through state, so a failed recorder is released before the next attempt.
                if (rec.state == AudioRecord.STATE_INITIALIZED) {
                    log("  AudioRecord $SAMPLE_RATE Гц $chName, буфер $bufBytes байт (min $minBuf) — OK")
                    return MicRecorder(rec, ch, bufBytes, chunkFrames)
                }
                lastError = "AudioRecord($chName) state=${rec.state}"
                log("  AudioRecord $chName не инициализировался (state=${rec.state}), пробую дальше")
                runCatching { rec.release() }
            }
            // This is reached only when every configuration failed, and it reports the reason from
            // the last attempt.
            throw IllegalStateException("не удалось открыть микрофон: $lastError")
        }
    }

    // Переиспользуемый scratch под сырое чтение (моно: chunkFrames; стерео: ×2).
    private val raw = ShortArray(chunkFrames * channels)

}
