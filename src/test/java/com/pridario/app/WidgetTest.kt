/*
 * Places the four widget providers through Robolectric's AppWidgetManager shadow and reads the
 * views they render. The three task widgets show the nearest pending task or a quote, and the
 * countdown widget shows the next future countdown. The test also checks which activity each root
 * opens. The same placed views are re-read after store changes, showing that actions in
 * MainActivity and TaskWidgetProvider.updateAll refresh them. quoteFor is checked on its own for
 * how each layout picks a quote that fits.
 */
package com.pridario.app

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * A getter, so each use fetches the shadow of the current manager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    private fun place(cls: Class<out TaskWidgetProvider>, layout: Int): View =
        widgets.getViewFor(widgets.createWidget(cls, layout))

    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    private fun setQuote(index: Int) = app.getSharedPreferences("settings", 0).edit().putInt("quote_index", index).commit()

    @Test
    fun widgetsShowTheNearestTaskOrAQuoteAndRefresh() {
        setQuote(0)
        store(TaskItem(id = 1, title = "交报告", type = "record", dateMillis = day(0), repeat = "none"),
            TaskItem(id = 2, title = "考试", type = "countdown", dateMillis = day(5), repeat = "none"),
            TaskItem(id = 3, title = "已过", type = "countdown", dateMillis = day(-1), repeat = "none"))
        val square = place(TaskWidgetProviderSquare::class.java, R.layout.widget_task_square)
        val wide = place(TaskWidgetProviderWide::class.java, R.layout.widget_task_wide)
        val large = place(TaskWidgetProviderLarge::class.java, R.layout.widget_task_large)
        // Countdown 3 is already past, so the countdown widget shows task 2, five days ahead.
        val countdown = place(TaskWidgetCountdownProvider::class.java, R.layout.widget_task_countdown)
        for (v in listOf(square, wide, large)) {
            assertEquals("交报告", text(v, R.id.tvWidgetTitle))
            assertEquals(TaskStore.fmtDate(day(0)), text(v, R.id.tvWidgetDate))
            assertEquals("今天" to "就是今天", text(v, R.id.tvWidgetDays) to text(v, R.id.tvWidgetDaysUnit))
            assertTrue(!shown(v, R.id.tvWidgetQuote))
        }
        assertEquals("⏳ 距考试", text(countdown, R.id.cdTitle))
        assertEquals("5" to "剩余天数", text(countdown, R.id.cdDays) to text(countdown, R.id.cdUnit))
        // Clicking the root opens MainActivity with the countdown's id in highlight_task_id.
        countdown.findViewById<View>(R.id.widgetRoot).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(2L, open.getLongExtra("highlight_task_id", -1))

        val main = launchMain().get()
        setQuote(0)
        // After the go-task button on today's only pending task, the three task widgets hide the
        // title and show quote 0 instead.
        row(main.findViewById<RecyclerView>(R.id.rvTodayTodo), "交报告").findViewById<View>(R.id.btnGoTask).performClick()
        val quote = QuoteStore.load(app)[0].body
        for (v in listOf(square, wide, large)) {
            assertTrue(!shown(v, R.id.tvWidgetTitle))
            assertEquals(quote, text(v, R.id.tvWidgetQuote))
        }
        assertEquals("——By EveryDay", text(square, R.id.tvWidgetBy))
        assertTrue(shown(large, R.id.tvWidgetBy))
        // With a quote showing, the wide layout also hides its by-line and the task block.
        assertTrue(!shown(wide, R.id.tvWidgetBy) && !shown(wide, R.id.widgetTaskBlock))
        wide.findViewById<View>(R.id.widgetRoot).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        TaskStore.delete(app, 2)
        store(TaskItem(id = 4, title = "复习", type = "record", dateMillis = day(1), repeat = "none"))
        // updateAll redraws every placed widget. With task 2 deleted, the countdown widget shows
        // its empty state, and the wide widget shows the new task due day(1).
        TaskWidgetProvider.updateAll(app)
        assertTrue(shown(countdown, R.id.tvCdEmpty) && !shown(countdown, R.id.cdTitle))
        assertTrue(shown(wide, R.id.widgetTaskBlock) && text(wide, R.id.tvWidgetTitle) == "复习")
    }

    @Test
    fun quoteFallsBackToTheFirstThatFits() {
        val quotes = QuoteStore.load(app)
        // Picks a quote of 37 to 96 characters. The large layout keeps it, while square falls back
        // to the first quote of at most 36 characters and wide to the first of at most 30.
        val long = quotes.indexOfFirst { it.body.length in 37..96 }
        setQuote(long)
        assertEquals(quotes[long].body, TaskWidgetProvider.quoteFor(app, R.layout.widget_task_large))
        assertEquals(quotes.first { it.body.length <= 36 }.body, TaskWidgetProvider.quoteFor(app, R.layout.widget_task_square))
        assertEquals(quotes.first { it.body.length <= 30 }.body, TaskWidgetProvider.quoteFor(app, R.layout.widget_task_wide))
    }
}
