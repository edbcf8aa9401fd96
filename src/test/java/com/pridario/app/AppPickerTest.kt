/*
 * Robolectric tests for AppPickerActivity. The setup installs four launcher apps, then each test
 * opens the picker in one mode and checks the sorted list, the letter index bar, pinyin and
 * initials search, and what a tap on a row does. MODE_RESULT returns the pick as result extras,
 * while MODE_LAUNCH saves it to LaunchApps' custom list and finishes. The shared helpers launch,
 * rows and text drive and read the views.
 */
package com.pridario.app

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPickerTest {

    @Before
    fun installApps() {
        // One Latin name, two Chinese names and one digit-led name, so each index group is
        // covered.
        for ((pkg, label) in listOf("com.example.cal" to "Calendar", "com.example.dy" to "抖音",
                "com.example.map" to "百度地图", "com.example.n" to "360")) installLauncherApp(pkg, label)
    }

    private fun open(mode: String) = launch(AppPickerActivity::class.java,
        Intent(app, AppPickerActivity::class.java).putExtra(AppPickerActivity.EXTRA_MODE, mode)).get()

    private fun names(a: Activity) = rows(a.findViewById<RecyclerView>(R.id.rvApps)).map { text(it, R.id.tvAppName) }

    private fun search(a: Activity, q: String): List<String> {
        a.findViewById<EditText>(R.id.etAppSearch).setText(q)
        return names(a)
    }

    @Test
    fun listsGroupsSearchesAndReturnsThePick() {
        val a = open(AppPickerActivity.MODE_RESULT)
        // The digit-led name sorts first in the list, yet the index bar below puts # last.
        assertEquals(listOf("360", "百度地图", "Calendar", "抖音"), names(a))
        val bar = a.findViewById<LinearLayout>(R.id.indexBar)
        assertEquals(listOf("B", "C", "D", "#"), (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() })
        // 2.5/4 of the bar height falls inside the third of four equal cells. The touch should
        // therefore select child 2, the D cell, which turns bold.
        val y = bar.height * 2.5f / 4
        val now = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, y, 0))
        assertEquals(Typeface.BOLD, (bar.getChildAt(2) as TextView).typeface.style)

        // Queries match pinyin initials, full pinyin, the Chinese text itself, and Latin names
        // regardless of case. While any query is typed the index bar is hidden, and an empty query
        // brings back all four rows and the bar.
        assertEquals(listOf("百度地图"), search(a, "bddt"))
        assertEquals(listOf("抖音"), search(a, "douyin"))
        assertEquals(listOf("抖音"), search(a, "抖"))
        assertEquals(listOf("Calendar"), search(a, "CAL"))
        assertEquals(View.GONE, bar.visibility)
        assertEquals(4, search(a, "").size)
        assertEquals(View.VISIBLE, bar.visibility)

        // Row 2 in the full sorted list is Calendar, so its label and package come back as
        // picked_name and picked_pkg.
        rows(a.findViewById(R.id.rvApps))[2].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("Calendar", shadowOf(a).resultIntent.getStringExtra("picked_name"))
        assertEquals("com.example.cal", shadowOf(a).resultIntent.getStringExtra("picked_pkg"))
        assertTrue(a.isFinishing)
    }

    @Test
    fun launchModeAddsTheAppToTheCustomLaunchApps() {
        val a = open(AppPickerActivity.MODE_LAUNCH)
        // Row 1 is 百度地图, which is stored as a custom app with builtin false.
        rows(a.findViewById(R.id.rvApps))[1].performClick()
        assertEquals(listOf(LaunchApp("百度地图", "com.example.map", builtin = false)), LaunchApps.customApps(app))
        assertTrue(a.isFinishing)
    }

    @Test
    fun initialsAndPinyinRules() {
        for ((pkg, label) in listOf("com.example.aqy" to "爱奇艺", "com.example.ajk" to "安居客",
                "com.example.elm" to "饿了么")) installLauncherApp(pkg, label)
        val a = open(AppPickerActivity.MODE_RESULT)
        assertEquals(listOf(listOf("爱奇艺"), listOf("安居客"), listOf("饿了么")), listOf("aqy", "ajk", "elm").map { search(a, it) })
        // A Latin letter gives its uppercase and a Chinese character its pinyin letter. A
        // digit-led name that has a later letter (360 Browser) gives that letter. All-digit text
        // or the empty string gives #.
        assertEquals(listOf("A", "B", "B", "#", "#"), listOf("apple", "百度", "360 Browser", "123", "").map { a.initialOf(it) })
        // pinyinKey drops the accent and lower-cases the text.
        assertEquals("cafe", a.pinyinKey("Café"))
        assertEquals("baidu", a.pinyinKey("百度"))
        assertEquals("bddt", a.pinyinInitials("百度地图"))
        // A digits-only query matches nothing, even though 360 is installed.
        assertTrue(search(a, "123").isEmpty())
    }
}
