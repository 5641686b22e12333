/*
 * Robolectric tests of the whole activity. They check that tab clicks show exactly one page and
 * that resource ids in the packaged app agree with the committed R class.
 */
package com.lanlevik.lab

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startShowsOnePageAtATimeWithVersionFooter() {
        val activity = launch()
        // LabApp из манифеста поставил доп. якорь ISRG Root X1 из res/raw.
        assertTrue(TrustedRoots.describe(), TrustedRoots.isrgLoaded)
        assertEquals("Версия 1.0", activity.text(R.id.tab_footer))
        val pages = listOf(R.id.page_info, R.id.page_mic, R.id.page_talk, R.id.page_voice, R.id.page_menu)
        val tabs = listOf(R.id.tab_info, R.id.tab_mic, R.id.tab_talk, R.id.tab_voice, R.id.tab_menu)
        // After each tab click, only the matching page is visible and only that tab is selected.
        // Five tabs against five pages makes 25 checks.
        tabs.forEachIndexed { i, tab ->
            activity.click(tab)
            pages.forEachIndexed { j, page ->
                assertEquals(i == j, activity.requireViewById<View>(page).visibility == View.VISIBLE)
                assertEquals(i == j, activity.requireViewById<View>(tabs[j]).isSelected)
            }
        }
    }

    @Test
    fun resourceIdsFromApkMatchCommittedR() {
        // getIdentifier looks resource names up at run time, so a mismatch means R and the
        // packaged resources disagree. Style names with dots, like Theme.LanlevikLab, appear in R
        // with underscores.
        val res = RuntimeEnvironment.getApplication().resources
        val pkg = "com.lanlevik.lab"
        assertEquals(R.id.txt_volume, res.getIdentifier("txt_volume", "id", pkg))
        assertEquals(R.string.volume_format, res.getIdentifier("volume_format", "string", pkg))
        assertEquals(R.style.Theme_LanlevikLab, res.getIdentifier("Theme.LanlevikLab", "style", pkg))
        assertEquals(R.layout.page_voice, res.getIdentifier("page_voice", "layout", pkg))
        assertEquals(R.raw.isrg_root_x1, res.getIdentifier("isrg_root_x1", "raw", pkg))
    }
}
