/*
 * Exercises TaskStore on Robolectric's SharedPreferences. It covers round-tripping every TaskItem
 * field, rolling repeating dates forward, hiding expired tasks, the today, nearest and countdown
 * queries, streak counting, clearing completed tasks and a one-time import of older countdown
 * data. Tasks are seeded with store(...) or TaskStore.add and read back through all or byId. Any
 * rule applied when reading, such as moving a repeat forward or hiding a past end date, therefore
 * shows in the asserted values.
 */
package com.pridario.app

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskStoreTest {
    /**
     * A one-off record dated day(0) by default; tests override the date and repeat.
     */
    private fun record(id: Long, date: Long = day(0), repeat: String = "none") =
        TaskItem(id = id, title = "t$id", type = "record", dateMillis = date, repeat = repeat)

    @Test
    fun tasksAreStoredUpdatedAndDeletedWithEveryField() {
        val t = TaskItem(id = 5, title = "读书", note = "30 页", type = "checkin", dateMillis = day(2), repeat = "interval",
            intervalDays = 3, remindTimes = listOf("08:00", "21:00"), reminderOffsetDays = 1, reminderPersist = true,
            pinned = true, packageName = "com.tencent.mm", linkUrl = "https://a.b", linkName = "站", endMillis = day(30),
            done = true, doneDate = day(-1), streak = 4)
        TaskStore.add(app, t)
        val read = TaskStore.byId(app, 5)!!
        // Equality after zeroing createdAt shows that every other field survives storage
        // unchanged, while add fills createdAt itself.
        assertEquals(t, read.copy(createdAt = 0))
        assertTrue(read.createdAt > 0)
        // A task added with id 0 is given a positive id, which is checked once task 5 is deleted.
        TaskStore.add(app, record(0))
        assertEquals(2, TaskStore.all(app).size)
        // A null packageName must overwrite the stored one rather than keep the old value.
        TaskStore.update(app, read.copy(title = "写作", packageName = null))
        assertEquals("写作", TaskStore.byId(app, 5)!!.title)
        assertNull(TaskStore.byId(app, 5)!!.packageName)
        TaskStore.delete(app, 5)
        assertNull(TaskStore.byId(app, 5))
        assertTrue(TaskStore.all(app).single().id > 0)
    }

    @Test
    fun repeatsAdvanceToTheNextOccurrence() {
        val today = TaskStore.today()
        // A one-off date stays put even in the past, and a repeating date that is not yet past is
        // also kept.
        assertEquals(day(-3), TaskStore.nextOccurrence(day(-3), "none"))
        assertEquals(day(4), TaskStore.nextOccurrence(day(4), "week"))
        assertEquals(today, TaskStore.nextOccurrence(day(-10), "day"))
        // Weekly from day(-10) steps 7 days: -3, then 4, the first date not before today. Interval
        // 4 goes -6, -2, 2.
        assertEquals(day(4), TaskStore.nextOccurrence(day(-10), "week"))
        assertEquals(day(2), TaskStore.nextOccurrence(day(-10), "interval", 4))
        // A monthly date on the 10th lands on this month's 10th if today is the 10th or earlier,
        // otherwise on next month's 10th.
        val tenth = Calendar.getInstance().apply { timeInMillis = today; add(Calendar.MONTH, -2); set(Calendar.DAY_OF_MONTH, 10) }
        val expected = Calendar.getInstance().apply {
            timeInMillis = today; if (get(Calendar.DAY_OF_MONTH) > 10) add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 10)
        }
        assertEquals(expected.timeInMillis, TaskStore.nextOccurrence(tenth.timeInMillis, "month"))
        val jan31 = Calendar.getInstance().apply {
            timeInMillis = today; add(Calendar.YEAR, -1); set(Calendar.MONTH, Calendar.JANUARY); set(Calendar.DAY_OF_MONTH, 31)
        }
        val monthEnd = Calendar.getInstance().apply {
            timeInMillis = today; set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        // A monthly series started on 31 January clamps to the month's last day, so it lands on
        // the end of the current month.
        assertEquals(monthEnd.timeInMillis, TaskStore.nextOccurrence(jan31.timeInMillis, "month"))
        val leap = Calendar.getInstance().apply { clear(); set(2024, Calendar.FEBRUARY, 29) }.timeInMillis
        val feb28 = Calendar.getInstance().apply { timeInMillis = TaskStore.nextOccurrence(leap, "year") }
        // Yearly from 29 February 2024, the test expects 28 February, at most 366 days ahead.
        assertEquals(Calendar.FEBRUARY to 28, feb28.get(Calendar.MONTH) to feb28.get(Calendar.DAY_OF_MONTH))
        assertTrue(feb28.timeInMillis >= today && feb28.timeInMillis - today < 366 * TaskStore.DAY_MS)

        // Reading rolls the past weekly task from day(-7) to day(0) and clears the done flag left
        // from the old occurrence.
        store(record(1, day(-7), "week").copy(done = true, doneDate = day(-7)))
        val moved = TaskStore.byId(app, 1)!!
        assertEquals(day(0), moved.dateMillis)
        assertFalse(moved.done)
    }

    @Test
    fun expiredTasksAreHiddenButKept() {
        store(record(1, day(-20), "day").copy(endMillis = day(-5)))
        assertTrue(TaskStore.all(app).isEmpty())
        // The task's end date day(-5) has passed, so all() leaves it out, but its JSON stays under
        // "tasks" in the "task" preferences.
        assertTrue(app.getSharedPreferences("task", 0).getString("tasks", "")!!.contains("\"id\":1"))
    }

    @Test
    fun todayListsNearestAndCountdowns() {
        val checkin = TaskItem(id = 1, title = "签", dateMillis = day(0), repeat = "day")
        store(checkin, record(2), record(3, day(3)), record(4, day(1)),
            TaskItem(id = 5, title = "倒", type = "countdown", dateMillis = day(9), repeat = "none"),
            TaskItem(id = 6, title = "倒2", type = "countdown", dateMillis = day(2), repeat = "none"))
        TaskStore.setDone(app, 1, true)
        // Only pending tasks due today are listed: done task 1 moves to todayDone, and the records
        // at day(1) and day(3) are left out.
        assertEquals(listOf(2L), TaskStore.todayTasks(app).map { it.id })
        assertEquals(listOf(1L), TaskStore.todayDone(app).map { it.id })
        TaskStore.setDone(app, 2, true)
        assertEquals(setOf(1L, 2L), TaskStore.todayDone(app).map { it.id }.toSet())
        // With both of today's tasks done, the nearest pending task is record 4 at day(1), ahead
        // of record 3 at day(3). Countdowns come sorted by date: 6 at day(2), then 5.
        assertEquals(4L, TaskStore.nearestPending(app)!!.id)
        assertEquals(listOf(6L, 5L), TaskStore.countdowns(app).map { it.id })
        assertTrue(TaskStore.isDone(record(7, repeat = "none").copy(done = true)))
        // A done one-off task counts as done. A daily task whose doneDate is day(-1) does not
        // count as done today.
        assertFalse(TaskStore.isDone(record(7, day(0), "day").copy(done = true, doneDate = day(-1))))
    }

    @Test
    fun streakRules() {
        store(TaskItem(id = 1, title = "签", dateMillis = day(0), doneDate = day(-1), streak = 3),
            TaskItem(id = 2, title = "签2", dateMillis = day(0), doneDate = day(-2), streak = 3),
            record(3).copy(streak = 2))
        // Task 1 was last done day(-1), so its streak goes from 3 to 4. Task 2 was last done
        // day(-2), so it restarts at 1. One-off record 3 keeps its 2.
        TaskStore.setDone(app, 1, true)
        TaskStore.setDone(app, 2, true)
        TaskStore.setDone(app, 3, true)
        assertEquals(listOf(4, 1, 2), (1L..3L).map { TaskStore.byId(app, it)!!.streak })
        TaskStore.setDone(app, 2, false)
        TaskStore.setDone(app, 2, false)
        // Undoing twice must stop the streak at 0, not below it, and leave done false.
        assertEquals(0, TaskStore.byId(app, 2)!!.streak)
        assertFalse(TaskStore.byId(app, 2)!!.done)
    }

    @Test
    fun clearCompletedKeepsRepeatingTasks() {
        store(record(1), record(2, repeat = "day"), record(3))
        TaskStore.setDone(app, 1, true)
        TaskStore.setDone(app, 2, true)
        // Only the done one-off task 1 is removed; the done daily task 2 and pending task 3 stay.
        // A second call finds nothing and returns 0.
        assertEquals(1, TaskStore.clearCompleted(app))
        assertEquals(listOf(2L, 3L), TaskStore.all(app).map { it.id }.sorted())
        assertEquals(0, TaskStore.clearCompleted(app))
    }

    @Test
    fun oldCountdownDataIsMovedOnce() {
        // The old format keeps target, reminderHour, reminderMinute and pkg under "events" in the
        // "countdown" preferences. The first read turns it into one record task whose time is
        // zero-padded: hour 7, minute 5 gives "07:05".
        val old = JSONObject().put("id", 11L).put("title", "纪念日").put("target", day(3)).put("repeat", "year")
            .put("reminder", true).put("reminderHour", 7).put("reminderMinute", 5).put("pkg", "com.tencent.mm")
        app.getSharedPreferences("countdown", 0).edit().putString("events", JSONArray().put(old).toString()).commit()
        val t = TaskStore.all(app).single()
        assertEquals(listOf("07:05"), t.remindTimes)
        assertEquals(Triple("纪念日", day(3), "year"), Triple(t.title, t.dateMillis, t.repeat))
        assertEquals("record" to "com.tencent.mm", t.type to t.packageName)
        TaskStore.delete(app, 11)
        // The store stays empty after the delete, so the old data is not imported a second time.
        assertTrue(TaskStore.all(app).isEmpty())
    }
}
