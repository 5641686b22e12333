/*
 * Drives the microphone page of MainActivity under Robolectric. The shadowed AudioRecord is fed
 * synthetic samples through feedMic, and the results are read back from the page's text views.
 * Most tests launch the activity, grant the permission and switch tab. They then call record(),
 * which clicks the record button and pumps the main looper until the button is enabled again.
 * Playback tests continue from that finished take. Two tests call PcmStats, Pcm.writeWav and
 * MicRecorder directly; the last of them uses a shadow that refuses mono capture.
 */
package com.lanlevik.lab

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakerShadow::class])
class MicPageTest {

    /**
     * The permission is granted on the shadow application before the tab is clicked, so recording
     * can start without a request. With granted = false, the first record click goes through the
     * request flow instead.
     */
    private fun micTab(granted: Boolean = true): MainActivity {
        val activity = launch()
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.click(R.id.tab_mic)
        return activity
    }

    private fun record(activity: MainActivity): String {
        activity.click(R.id.btn_record)
        // Checked right after the click, before any looper pumping, so the recording status has to
        // be set during the click itself while the take finishes later.
        assertEquals(activity.getString(R.string.mic_status_recording), activity.text(R.id.txt_mic_status))
        // The record button being enabled again is the sign that the take ended, whether it
        // succeeded or failed; that is why the read-error test can reuse this helper.
        waitFor("запись закончена") { activity.view(R.id.btn_record).isEnabled }
        return activity.text(R.id.txt_mic_stats)
    }

    @Test
    fun recordingAFedToneGivesNormalVerdictAndPeak() {
        // tone(10000) is a 440 Hz sine sampled at 16 kHz; 80000 samples in the stats therefore
        // means 5.0 s at that rate.
        feedMic(tone(10000))
        val activity = micTab()
        val stats = record(activity)
        assertEquals(activity.getString(R.string.mic_status_done), activity.text(R.id.txt_mic_status))
        assertTrue(stats, stats.contains("Длительность: 5.0 с (80000 сэмплов)"))
        // The peak is parsed from the "(N из 32767)" part of the stats. Because tone() truncates
        // to Int, the peak may fall just short of 10000, so a range is accepted.
        val peak = Regex("\\((\\d+) из 32767\\)").find(stats)!!.groupValues[1].toInt()
        assertTrue("пик $peak", peak in 9900..10000)
        assertTrue(stats, stats.endsWith("Вывод: микрофон работает, уровень нормальный."))
        // Both playback routes, AudioTrack and MediaPlayer, are enabled only after a successful
        // take.
        assertTrue(activity.view(R.id.btn_play).isEnabled && activity.view(R.id.btn_play_mp).isEnabled)
    }

    @Test
    fun silenceGivesTheSilenceVerdict() {
        // A constant zero source makes every one of the 80000 samples zero, which gives exactly
        // 100.0 %.
        feedMic({ 0 })
        val stats = record(micTab())
        assertTrue(stats, stats.contains("Нулевых сэмплов: 80000 (100.0 %)"))
        assertTrue(stats, stats.contains("ПОХОЖЕ НА ТИШИНУ"))
        assertTrue(stats, stats.endsWith("Вывод: тишина — микрофон не даёт сигнал (выключен, не подключён или заглушён)."))
    }

    @Test
    fun permissionIsAskedAndADenialShown() {
        // The tone is fed up front even though no take happens until the permission is granted
        // later in the test.
        feedMic(tone(5000))
        val activity = micTab(granted = false)
        activity.click(R.id.btn_record)
        assertEquals(activity.getString(R.string.mic_status_requesting), activity.text(R.id.txt_mic_status))
        // Robolectric records the runtime permission request. Its code is asserted to be
        // MicPage.REQ_RECORD_AUDIO, and the same code and permissions are then passed back by hand
        // into onRequestPermissionsResult.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(MicPage.REQ_RECORD_AUDIO, request.requestCode)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.mic_status_denied), activity.text(R.id.txt_mic_status))

        // The shadow grant comes before the GRANTED result is delivered, so the permission state
        // agrees with the callback. No second click is made: the page is expected to record and
        // reach the done status by itself.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("запись после разрешения") { activity.text(R.id.txt_mic_status) == activity.getString(R.string.mic_status_done) }
    }

    @Test
    fun aReadErrorEndsTheTakeWithTheErrorStatus() {
        // Every read returns AudioRecord.ERROR_INVALID_OPERATION, which is -3; the expected status
        // carries that code inside the IllegalStateException message.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) =
                    AudioRecord.ERROR_INVALID_OPERATION
            }
        }
        val activity = micTab()
        // record() still returns here, because the record button is re-enabled after the failure.
        record(activity)
        assertEquals("Ошибка записи: IllegalStateException: AudioRecord.read() вернул ошибку -3",
            activity.text(R.id.txt_mic_status))
        // No take was kept, so playback stays disabled.
        assertTrue(!activity.view(R.id.btn_play).isEnabled)
    }

    @Test
    fun playbackThroughAudioTrack() {
        feedMic(tone(8000))
        val activity = micTab()
        record(activity)
        activity.click(R.id.btn_play)
        assertEquals(activity.getString(R.string.mic_status_playing_at), activity.text(R.id.txt_mic_status))
        // SpeakerShadow turns short writes into byte writes, so the shadow's playback head
        // advances and the page can report all 80000 of 80000 samples played.
        waitFor("воспроизведено") { activity.view(R.id.btn_play).isEnabled }
        assertEquals(activity.getString(R.string.mic_status_played), activity.text(R.id.txt_mic_status))
        val log = activity.text(R.id.txt_mic_log)
        assertTrue(log, log.contains("Позиция воспроизведения: 80000 из 80000 сэмплов — всё проиграно"))
    }

    @Test
    fun playbackThroughMediaPlayerWritesLastWav() {
        feedMic(tone(8000))
        val activity = micTab()
        // The page is expected to write the take to last.wav in the external files dir before
        // handing it to MediaPlayer.
        val wav = File(activity.getExternalFilesDir(null), "last.wav")
        // ShadowMediaPlayer needs media info registered for a data source before it can be
        // prepared. This entry is 5000 ms long with no preparation delay, and it is registered
        // before the click.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(5000, 0))
        record(activity)
        activity.click(R.id.btn_play_mp)
        // advanceMs = 200 moves the main looper clock on each round, so the shadow player's 5000
        // ms elapse and its completion fires.
        waitFor("воспроизведено", advanceMs = 200) { activity.view(R.id.btn_play_mp).isEnabled }
        assertEquals(activity.getString(R.string.mic_status_played), activity.text(R.id.txt_mic_status))
        // A 44-byte WAV header plus two bytes per 16-bit sample gives 44 + 80000 × 2 = 160044
        // bytes.
        assertEquals(44L + 80000 * 2, wav.length())
        val log = activity.text(R.id.txt_mic_log)
        assertTrue(log, log.contains("MediaPlayer: воспроизведение закончено"))
    }

    @Test
    fun volumeButtonsAndTheQuietHint() {
        feedMic(tone(8000))
        val activity = micTab()
        // The volume controls are looked up inside page_mic because the same ids exist on other
        // pages.
        val page = R.id.page_mic
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 80 % of a 15-step music stream is 12 steps.
        activity.click(R.id.btn_vol_80, page)
        assertEquals("Громкость: 12 из 15", activity.text(R.id.txt_mic_volume))
        activity.click(R.id.btn_vol_down, page)
        // The down button acts on STREAM_MUSIC itself, as read back from AudioManager: 12 − 1 =
        // 11.
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        activity.click(R.id.btn_vol_up, page)
        assertEquals("Громкость: 12 из 15", activity.text(R.id.txt_mic_volume))

        // Set directly on AudioManager to 3; the playback log is then expected to carry the quiet
        // hint with that value.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        record(activity)
        activity.click(R.id.btn_play)
        assertTrue(activity.text(R.id.txt_mic_log).contains("Подсказка: громкость 3 из 15 — тихо"))
        // The hint is checked right after the click, before playback ends; this wait then lets
        // playback complete.
        waitFor("воспроизведено") { activity.view(R.id.btn_play).isEnabled }
    }

    @Test
    fun shownTabListsDevicesAndMarksMissingMics() {
        val activity = micTab()
        // The devices text must equal DeviceReport.audioDevicesText for the same activity, and
        // under Robolectric that report lists zero inputs.
        assertEquals(DeviceReport.audioDevicesText(activity), activity.text(R.id.txt_mic_devices))
        assertTrue(activity.text(R.id.txt_mic_devices).startsWith("Входы (0):\n  — нет"))
        // With no input devices, the built-in and USB choices are disabled and the default source
        // stays selected.
        assertEquals("Встроенный — не найден", activity.text(R.id.rb_mic_builtin))
        assertTrue(!activity.view(R.id.rb_mic_builtin).isEnabled && !activity.view(R.id.rb_mic_usb).isEnabled)
        assertTrue(activity.view(R.id.rb_mic_default).let { it is android.widget.RadioButton && it.isChecked })
    }

    @Test
    fun statsAndWavRules() {
        // Only the first 4 of the 5 samples are counted, so 99 is ignored. Two zeros out of four
        // give 50 %, the peak is the magnitude of −32767, and the RMS averages the squares of 300
        // and 32767 over 4.
        val s = PcmStats.of(shortArrayOf(0, 300, -32767, 0, 99), 4)
        assertEquals(4, s.samples)
        assertEquals(32767, s.peak)
        assertEquals(2, s.zeros)
        assertEquals(50.0, s.zeroPercent, 0.0)
        assertEquals(Math.sqrt((300.0 * 300 + 32767.0 * 32767) / 4), s.rms, 1e-9)
        // A peak of 32767 is full scale, so 0 dBFS. 16384 is about half scale, −6.02 dB. A value
        // as small as 0.5 is expected to come out as −96.0.
        assertEquals(0.0, s.peakDb, 1e-9)
        assertEquals(-96.0, PcmStats.toDbfs(0.5), 0.0)
        assertEquals(-6.02, PcmStats.toDbfs(16384.0), 0.01)
        // An empty take counts as 100 % zeros rather than dividing by zero.
        assertEquals(100.0, PcmStats.of(ShortArray(0), 0).zeroPercent, 0.0)

        val file = File.createTempFile("pcm", ".wav")
        // Writes 3 of the 4 samples at 22050 Hz mono, so the data chunk holds 6 bytes and the
        // trailing 9 must not appear.
        Pcm.writeWav(file, shortArrayOf(1, -2, 32767, 9), 3, 22050, 1)
        val bytes = file.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 6, b.limit())
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size field is the file length minus 8: the 36 header bytes after it plus 6 data
        // bytes.
        assertEquals(36 + 6, b.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(1, b.getShort(20).toInt())          // PCM
        assertEquals(1, b.getShort(22).toInt())          // моно
        assertEquals(22050, b.getInt(24))
        // 22050 samples per second × 1 channel × 2 bytes = 44100.
        assertEquals(44100, b.getInt(28))                // байт в секунду
        assertEquals(16, b.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(6, b.getInt(40))
        assertEquals(listOf(1, -2, 32767), (0 until 3).map { b.getShort(44 + it * 2).toInt() })
    }

    @Test
    @Config(shadows = [StereoOnlyMic::class])
    fun openFallsBackToStereoAndReadMonoMixesDown() {
        val log = mutableListOf<String>()
        // The 4 is the chunk size in frames, which caps what one readMono call returns; log::add
        // collects the messages open emits while it probes formats.
        val mic = MicRecorder.open(MediaRecorder.AudioSource.MIC, null, 4, log::add)
        assertEquals(2, mic.channels)
        // The first log line records the mono probe failing with −2, after which the recorder
        // ended up with two channels.
        assertTrue(log.joinToString("\n"), log[0].contains("моно: getMinBufferSize = -2 — формат не поддерживается"))
        mic.start()
        val dst = ShortArray(10)
        // Asked for 100 frames at offset 2, readMono returns only 4, the chunk size given to open.
        assertEquals(4, mic.readMono(dst, 2, 100))   // не больше chunkFrames кадров
        // Each frame mixes to (1000 + (−3000)) / 2 = −1000. Slots 0–1 before the offset and slot 6
        // after the 4 frames stay 0.
        assertEquals(listOf<Short>(0, 0, -1000, -1000, -1000, -1000, 0), dst.take(7))
        // Peaks are tracked per channel as magnitudes, so the right channel's −3000 shows as 3000.
        assertEquals(1000, mic.peakL)
        assertEquals(3000, mic.peakR)
        mic.release()
    }
}

/** Микрофон, который умеет только стерео: L = 1000, R = −3000. */
@Implements(AudioRecord::class)
class StereoOnlyMic {
    companion object {
        @JvmStatic
        @Implementation
        protected fun native_get_min_buff_size(rate: Int, channels: Int, format: Int): Int = if (channels == 1) -2 else 1024
    }

    @Implementation
    protected fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // Even indices are left samples and odd indices are right, so every stereo frame is (1000,
        // −3000); the full requested size is reported as read.
        for (i in 0 until size) data[offset + i] = if (i % 2 == 0) 1000 else -3000
        return size
    }
}
