/*
 * Tests for reminders. Launching MainActivity sets one alarm per future reminder time, and firing
 * an alarm posts a notification whose text depends on the days left to the due date.
 * computeNextFire is also checked directly: its offset, persist and repeat rules and times already
 * past. fire sends the receiver's broadcast directly with a task id, so no alarm is needed.
 */
package com.pridario.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * Getters, so each read sees the current shadow state.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Milliseconds in one hour.
     */
    private val hour = 3_600_000L

    private fun fire(id: Long) {
        app.sendBroadcast(Intent(ReminderScheduler.ACTION_FIRE).setPackage(app.packageName)
            .setClass(app, AlarmReceiver::class.java).putExtra(ReminderScheduler.EXTRA_ID, id))
        idle()
    }

    private fun body(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun alarmsAreSetAndFiringNotifies() {
        val soon = TaskItem(id = 1, title = "交报告", type = "record", dateMillis = day(2), repeat = "none",
            remindTimes = listOf("08:00", "20:00"))
        store(soon, soon.copy(id = 2, title = "今天", dateMillis = day(0), remindTimes = listOf("23:59")),
            soon.copy(id = 3, title = "逾期", dateMillis = day(-3), remindTimes = emptyList()))
        launchMain()
        // Times already past and tasks with no reminder times get no alarm. Three remain: 08:00
        // and 20:00 in two days, and 23:59 today.
        assertEquals(setOf(day(2) + 8 * hour, day(2) + 20 * hour, day(0) + 23 * hour + 59 * 60_000),
            alarms.map { it.triggerAtTime }.toSet())
        assertNotNull(nm.getNotificationChannel("task_reminder_v3"))

        // Sending the PendingIntent runs the receiver. Tapping the notification opens MainActivity
        // with the task id to highlight, and the alarm count is still 3 afterwards.
        alarms.first { it.triggerAtTime == day(2) + 8 * hour }.operation!!.send()
        idle()
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("交报告", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("还有 2 天（${TaskStore.fmtDateShort(day(2))}）", body(n))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(1L, open.getLongExtra("highlight_task_id", -1))
        assertEquals(3, alarms.size)

        // Due today and three days past due each get their own text, and each notification is
        // posted under its task id.
        fire(2)
        assertEquals("今天就是截止日，别忘了！", body(shadowOf(nm).getNotification(2)))
        fire(3)
        assertEquals("已逾期 3 天，尽快处理！", body(shadowOf(nm).getNotification(3)))
        // A task that is done and an unknown id post nothing.
        TaskStore.setDone(app, 2, true)
        nm.cancelAll()
        fire(2)
        fire(99)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun nextFireRules() {
        // now is 10:00 today. t is due in 5 days with a 09:00 reminder.
        val now = day(0) + 10 * hour
        val t = TaskItem(id = 1, title = "t", dateMillis = day(5), repeat = "none", remindTimes = listOf("09:00"))
        // Offset of 2 days: the first fire is 09:00 on day 3, two days before the due day.
        assertEquals(day(3) + 9 * hour, ReminderScheduler.computeNextFire(t.copy(reminderOffsetDays = 2), 0, now))
        // Persist fires daily until the due date. Today's 09:00 has passed, so the next fire is
        // tomorrow.
        assertEquals(day(1) + 9 * hour, ReminderScheduler.computeNextFire(t.copy(reminderPersist = true), 0, now))
        // On the due day itself, before 09:00, persist still fires that day.
        assertEquals(day(5) + 9 * hour, ReminderScheduler.computeNextFire(t.copy(dateMillis = day(5), reminderPersist = true), 0, day(5) + 8 * hour))
        // No repeat, due today, and 09:00 already passed, so there is no next fire.
        assertNull(ReminderScheduler.computeNextFire(t.copy(dateMillis = day(0)), 0, now))
        assertNull(ReminderScheduler.computeNextFire(t, 1, now))
        val today = t.copy(dateMillis = day(0))
        // Repeats skip past today's passed time: day gives +1, week gives +7, and interval gives
        // +intervalDays.
        assertEquals(day(1) + 9 * hour, ReminderScheduler.computeNextFire(today.copy(repeat = "day"), 0, now))
        assertEquals(day(7) + 9 * hour, ReminderScheduler.computeNextFire(today.copy(repeat = "week"), 0, now))
        assertEquals(day(3) + 9 * hour, ReminderScheduler.computeNextFire(today.copy(repeat = "interval", intervalDays = 3), 0, now))
        // A bare 7 is read as 07:00.
        assertEquals(0L, ReminderScheduler.computeNextFire(t.copy(remindTimes = listOf("7")), 0, day(5))!! - day(5) - 7 * hour)
    }
}
