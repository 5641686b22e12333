/*
 * Robolectric tests for the voice page of MainActivity. Before each test the activity is launched
 * and switched to the voice tab. The tests press the page's buttons, then check the status and log
 * text views, the shadowed TextToSpeech state, the tone file and the music stream volume. The TTS
 * tests call engineReady themselves, so the order of initialisation, language registration and
 * clicks differs from test to test.
 */
package com.lanlevik.lab

import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakerShadow::class])
class VoicePageTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // A fresh activity for every test, so TTS, log and volume state never carry over between
        // tests.
        activity = launch()
        activity.click(R.id.tab_voice)
    }

    /**
     * Returns the TextToSpeech instance the page speaks through, so tests can inspect and drive
     * its shadow.
     */
    private fun tts(): TextToSpeech = activity.field<VoicePage>("voicePage").field("tts")

    /** Движок TTS под Robolectric — его тень: сообщаем о готовности, как сделал бы движок. */
    private fun engineReady(): TextToSpeech {
        val tts = tts()
        // Until this call the page still shows the tts_init status, which the first test checks
        // before calling it.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    private fun click(id: Int) = activity.click(id, R.id.page_voice)

    private fun text(id: Int) = activity.text(id, R.id.page_voice)

    @Test
    fun phrasesAreSpokenInTheirLanguagesAndStopStops() {
        assertEquals(activity.getString(R.string.tts_init), text(R.id.txt_tts_status))
        // Only languages registered here count as available to the shadow engine, so Polish is
        // left out in the test below to reach the missing-language path.
        listOf(Locale.ENGLISH, Locale("pl", "PL"), Locale("uk", "UA")).forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
        val tts = engineReady()
        assertEquals("TTS готов", text(R.id.txt_tts_status))
        val buttons = listOf(R.id.btn_speak_en to R.string.phrase_en, R.id.btn_speak_pl to R.string.phrase_pl,
            R.id.btn_speak_uk to R.string.phrase_uk)
        // Each button must speak its own phrase and log it wrapped in «».
        for ((button, phrase) in buttons) {
            click(button)
            assertEquals(activity.getString(phrase), shadowOf(tts).lastSpokenText)
            assertTrue(text(R.id.txt_voice_log).contains("«${activity.getString(phrase)}»"))
        }
        // Ukrainian was spoken last, so this shows the engine language is switched for each phrase
        // rather than kept from the first.
        assertEquals("uk", shadowOf(tts).currentLanguage.language)
        click(R.id.btn_tts_stop)
        assertTrue(shadowOf(tts).isStopped)
    }

    @Test
    fun speakingBeforeInitOrWithoutLanguageSaysWhy() {
        val tts = tts()
        // Pressed before the engine reports success, so the page must refuse and show
        // tts_not_ready.
        click(R.id.btn_speak_en)
        assertEquals(activity.getString(R.string.tts_not_ready), text(R.id.txt_tts_status))
        engineReady()
        click(R.id.btn_speak_pl)   // польского у движка нет
        assertTrue(text(R.id.txt_tts_status).startsWith(activity.getString(R.string.tts_missing)))
        // Neither refused request reached the engine.
        assertEquals(null, shadowOf(tts).lastSpokenText)
    }

    @Test
    fun toneThroughAudioTrack() {
        click(R.id.btn_tone)
        // The completion line is not yet in the log right after the click, so the test waits for
        // it before asserting.
        waitFor("тон через AudioTrack") { text(R.id.txt_voice_log).contains("Тон через AudioTrack проигран") }
        val log = text(R.id.txt_voice_log)
        assertTrue(log, log.contains("всё проиграно"))
        assertTrue(activity.view(R.id.btn_tone, R.id.page_voice).isEnabled)
    }

    @Test
    fun toneThroughMediaPlayer() {
        val wav = File(activity.getExternalFilesDir(null), "tone.wav")
        // Gives the shadow player a 1500 ms duration for this path, with no preparation delay,
        // which the log line checked below echoes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(1500, 0))
        click(R.id.btn_tone_mp)
        waitFor("тон через MediaPlayer", advanceMs = 100) {
            text(R.id.txt_voice_log).contains("Тон через MediaPlayer проигран")
        }
        val log = text(R.id.txt_voice_log)
        assertTrue(log, log.contains("MediaPlayer.prepare() OK: длительность 1500 мс"))
        // A 44-byte WAV header plus 48000 data bytes, for example 16000 samples per second for 1.5
        // s at two bytes each, 48044 bytes in all.
        assertEquals(44 + 16000 * 3 / 2 * 2, wav.length().toInt())
    }

    @Test
    fun volumeButtonsChangeTheShownVolume() {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        click(R.id.btn_vol_80)
        // 80% of the 15-step maximum is 12.
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Громкость: 12 из 15", text(R.id.txt_volume))
        click(R.id.btn_vol_up)
        assertEquals("Громкость: 13 из 15", text(R.id.txt_volume))
        click(R.id.btn_vol_down)
        click(R.id.btn_vol_down)
        // One step up from 12 gives 13, and two steps down give 11, so each press moves the volume
        // by exactly one step.
        assertEquals("Громкость: 11 из 15", text(R.id.txt_volume))
    }
}
