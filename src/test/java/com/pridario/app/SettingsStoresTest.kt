/*
 * Robolectric tests of three stores that keep settings in the shared app's preferences. They cover
 * LaunchApps' custom list and saved order, ThemeManager's style and follow-system rules, and
 * QuoteStore's quote of the day. MainActivity is launched only where ThemeManager needs an
 * activity.
 */
package com.pridario.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoresTest {

    @Test
    fun launchAppsCustomListAndOrder() {
        // Adding the same package again under another name is ignored. Custom apps keep insertion
        // order and are not builtin.
        LaunchApps.addCustom(app, "阅读", "com.example.reader")
        LaunchApps.addCustom(app, "别名", "com.example.reader")
        LaunchApps.addCustom(app, "地图", "com.example.map")
        assertEquals(listOf("阅读", "地图"), LaunchApps.customApps(app).map { it.name })
        assertTrue(LaunchApps.customApps(app).none { it.builtin })
        // Saved packages come first in displayList, followed by the rest. The size is every
        // builtin plus the two custom apps, and removing a custom app drops it from both lists.
        LaunchApps.saveOrder(app, listOf("com.example.map", "com.example.reader", "me.ele"))
        val order = LaunchApps.displayList(app).map { it.packageName }
        assertEquals(listOf("com.example.map", "com.example.reader", "me.ele", "com.tencent.mm"), order.take(4))
        assertEquals(LaunchApps.all.size + 2, order.size)
        LaunchApps.removeCustom(app, "com.example.map")
        assertEquals(listOf("阅读"), LaunchApps.customApps(app).map { it.name })
        assertEquals(listOf("com.example.reader", "me.ele"), LaunchApps.displayList(app).map { it.packageName }.take(2))
    }

    @Test
    fun themeStyleFollowSystemAndRecreateRule() {
        assertEquals(ThemeManager.STYLE_SUNNY, ThemeManager.current(app))
        // An unknown style name falls back to sunny.
        ThemeManager.save(app, "purple")
        assertEquals(ThemeManager.STYLE_SUNNY, ThemeManager.current(app))
        val a = launchMain().get()
        // onSystemNightChanged is true only while auto-follow is on and the applied theme does not
        // match the system. Applying the theme clears it.
        assertFalse(ThemeManager.onSystemNightChanged(a))
        ThemeManager.save(app, ThemeManager.STYLE_DARK)
        assertFalse(ThemeManager.onSystemNightChanged(a))
        ThemeManager.setAutoFollow(app, true)
        assertTrue(ThemeManager.onSystemNightChanged(a))
        ThemeManager.applyTheme(a)
        assertFalse(ThemeManager.onSystemNightChanged(a))

        // Auto-follow is still on from above, so with night qualifiers even a saved sunny style
        // launches with the dark accent. Switching back to notnight reports a change.
        RuntimeEnvironment.setQualifiers("+night")
        ThemeManager.save(app, ThemeManager.STYLE_SUNNY)
        val night = launchMain().get()
        assertEquals(0xFF7C9CFF.toInt(), ThemeManager.color(night, R.attr.cAccent))
        RuntimeEnvironment.setQualifiers("+notnight")
        assertTrue(ThemeManager.onSystemNightChanged(night))
    }

    @Test
    fun quoteOfTheDayRules() {
        val quotes = QuoteStore.load(app)
        // Over 20 picks, each one differs from the one before and is what current then returns.
        var last = QuoteStore.pickNewAndStore(app, quotes)
        repeat(20) {
            val next = QuoteStore.pickNewAndStore(app, quotes)
            assertNotEquals(last, next)
            assertEquals(next, QuoteStore.current(app, quotes))
            last = next
        }
        // A stored index past the end of a shorter list still yields a quote from that list, and
        // an empty list yields a fixed default. A one-quote list must return that quote even
        // though it repeats.
        app.getSharedPreferences("settings", 0).edit().putInt("quote_index", quotes.size - 1).commit()
        val shrunk = quotes.take(2)
        assertTrue(QuoteStore.current(app, shrunk) in shrunk)
        assertEquals("向阳而生。", QuoteStore.current(app, emptyList()).body)
        assertEquals(QuoteStore.pickNewAndStore(app, quotes.take(1)), quotes[0])
    }
}
