package com.lanlevik.lab

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/** Сводка по записанному фрагменту: пик, RMS и доля нулевых сэмплов. */
class PcmStats(
    val samples: Int,
    val peak: Int,            // максимум |v|, 0..32767
    val rms: Double,          // среднеквадратичное, 0..32767
    val zeros: Int,           // число нулевых сэмплов (полная тишина)
) {
    val peakDb get() = toDbfs(peak.toDouble())
    val rmsDb get() = toDbfs(rms)
    /** Доля нулевых сэмплов, % — на мёртвом/выключенном канале стремится к 100. */
    val zeroPercent get() = if (samples == 0) 100.0 else zeros * 100.0 / samples
    /** Пик ниже −60 dBFS — канал, скорее всего, не пришёл. */
    val looksSilent get() = peakDb < -60.0

    companion object {
        fun toDbfs(amplitude: Double): Double =
            if (amplitude < 1.0) -96.0 else 20.0 * log10(amplitude / Short.MAX_VALUE)

        fun of(pcm: ShortArray, length: Int): PcmStats {
            var peak = 0
            var sumSq = 0.0
            var zeros = 0
            for (i in 0 until length) {
                val v = pcm[i].toInt()
                if (v == 0) zeros++
                val a = abs(v)
                if (a > peak) peak = a
                sumSq += v.toDouble() * v
            }
            // max(1, length) avoids 0/0 on an empty fragment, giving an RMS of 0.
            val rms = sqrt(sumSq / max(1, length))
            return PcmStats(length, peak, rms, zeros)
        }
    }
}
