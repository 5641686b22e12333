package com.lanlevik.lab

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(a.findViewById<android.widget.TextView>(R.id.tab_footer)!!.text)
        assertEquals(R.id.tab_footer, a.resources.getIdentifier("tab_footer", "id", a.packageName))
    }
}
