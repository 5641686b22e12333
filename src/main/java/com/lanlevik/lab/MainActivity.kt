/*
 * Hosts five pages on one screen behind a tab bar. Each page object is built over its own binding,
 * and each tab button is paired with the root view of its page. Only one page is visible at a
 * time. The position of a pair in `tabs` is the index used by showPage's `when`. Permission
 * results go to the mic and talk pages, and every page is released when the activity is destroyed.
 * The screen is kept on, and the volume keys control media volume.
 */
package com.lanlevik.lab

import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.lanlevik.lab.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private lateinit var infoPage: InfoPage
    private lateinit var micPage: MicPage
    private lateinit var talkPage: TalkPage
    private lateinit var voicePage: VoicePage
    private lateinit var menuPage: MenuPage

    /** Кнопка таб-бара и её страница (видима только одна). */
    private lateinit var tabs: List<Pair<Button, View>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Кнопки громкости управляют медиа-потоком.
        volumeControlStream = AudioManager.STREAM_MUSIC

        infoPage = InfoPage(this, binding.pageInfo)
        micPage = MicPage(this, binding.pageMic)
        talkPage = TalkPage(this, binding.pageTalk)
        voicePage = VoicePage(this, binding.pageVoice)
        menuPage = MenuPage(this, binding.pageMenu)

        // List order must match the indices in showPage: 0 info, 1 mic, 2 talk, 3 voice, 4 menu.
        // Reordering one without the other makes a tab call the wrong onShown.
        tabs = listOf(
            binding.tabInfo to binding.pageInfo.root,
            binding.tabMic to binding.pageMic.root,
            binding.tabTalk to binding.pageTalk.root,
            binding.tabVoice to binding.pageVoice.root,
            binding.tabMenu to binding.pageMenu.root,
        )
        // Each listener captures its own index `i`.
        tabs.forEachIndexed { i, (tab, _) -> tab.setOnClickListener { showPage(i) } }

        binding.tabFooter.text = getString(R.string.footer_version, appVersionName())

        // Page 0 calls infoPage.onShown, which starts the first report collection.
        showPage(0)
    }

    private fun showPage(index: Int) {
        // For example, with index 2 only the talk tab is selected, and the other pages become
        // GONE, so they take no layout space.
        for ((i, pair) in tabs.withIndex()) {
            val (tab, page) = pair
            tab.isSelected = i == index
            page.visibility = if (i == index) View.VISIBLE else View.GONE
        }
        // An index outside 0..4 hides every page and calls no onShown.
        when (index) {
            0 -> infoPage.onShown()
            1 -> micPage.onShown()
            2 -> talkPage.onShown()
            3 -> voicePage.onShown()
            4 -> menuPage.onShown()
        }
    }

    /** versionName из пакета, либо «?». */
    fun appVersionName(): String = try {
        // versionName can be null; both that case and any exception give "?".
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (t: Throwable) {
        "?"
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both pages receive every result whatever the requestCode, so telling requests apart is
        // up to them.
        micPage.onPermissionResult(requestCode, grantResults)
        talkPage.onPermissionResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        // Освободить ресурсы страниц.
        micPage.release()
        talkPage.release()
        voicePage.release()
        infoPage.release()
        menuPage.release()
        super.onDestroy()
    }
}
