/*
 * Turns a reminder alarm broadcast into a notification for one task. On ACTION_FIRE it loads the
 * task by id and builds a message from its days left. The notification opens MainActivity with
 * that task's id for highlighting. Alarms are then rebuilt through ReminderScheduler.scheduleAll.
 */
package com.pridario.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ReminderScheduler.ACTION_FIRE -> handleFire(context, intent)
        }
    }

    private fun handleFire(context: Context, intent: Intent) {
        val taskId = intent.getLongExtra(ReminderScheduler.EXTRA_ID, -1L)
        // A missing id reads as -1; if no task matches, the method returns without notifying or
        // rescheduling.
        val item = TaskStore.byId(context, taskId) ?: return

        // A task completed today gets no notification, but the alarms are still rebuilt.
        if (TaskStore.isDone(item) && item.doneDate == TaskStore.today()) {
            ReminderScheduler.scheduleAll(context)
            return
        }

        ReminderScheduler.ensureChannel(context)
        val daysLeft = TaskStore.daysLeft(item)
        // A negative daysLeft is shown as its positive count, so -3 appears as 3 overdue days.
        val body = when {
            daysLeft < 0 -> "已逾期 ${-daysLeft} 天，尽快处理！"
            daysLeft == 0 -> "今天就是截止日，别忘了！"
            else -> "还有 ${daysLeft} 天（${TaskStore.fmtDateShort(item.dateMillis)}）"
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = "com.pridario.app.OPEN_TASK"
            putExtra(ReminderScheduler.EXTRA_HIGHLIGHT_TASK, taskId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is taskId % 100000 + 500000, so task 123456 gives 523456.
        // FLAG_UPDATE_CURRENT lets a repeat reminder refresh the extras of an existing matching
        // intent.
        val pending = PendingIntent.getActivity(
            context,
            ((taskId % 100000) + 500000).toInt(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, ReminderScheduler.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(item.title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            // The notification id comes from the task id, so a later reminder for the same task
            // replaces the earlier one.
            manager.notify(taskId.toInt(), notification)
        } catch (e: SecurityException) {
            // Notification permission not granted; skip showing it
        }

        // Runs after every shown reminder, so the next alarm gets scheduled.
        ReminderScheduler.scheduleAll(context)
    }
}
