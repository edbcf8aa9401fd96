/*
 * Starts whatever activity the manifest marks as the launcher entry, looking it up through the
 * package manager instead of naming the class. It then checks that, with an empty store, the
 * activity opens on the today page with a formatted date, a quote and a 0/0 completion count.
 */
package com.pridario.app

import android.app.Activity
import android.content.Context
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherActivityShowsTodayPage() {
        val context: Context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val date = activity.findViewById<TextView>(R.id.tvTodayDate).text.toString()
        // Two-digit month and day, then one weekday character. The actual text is passed as the
        // failure message.
        assertTrue(date, date.matches(Regex("\\d\\d月\\d\\d日 星期.")))
        assertTrue(activity.findViewById<TextView>(R.id.tvQuoteBody).text.isNotEmpty())
        assertEquals("0/0", activity.findViewById<TextView>(R.id.tvStatDone).text.toString())
    }
}
