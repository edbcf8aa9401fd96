/*
 * Schedules reminder alarms for stored tasks and sets up the notification channel they appear on.
 * scheduleAll reads every task from TaskStore and cancels the alarms in each of its time slots. It
 * then asks computeNextFire for each reminder time's next moment and passes it to setAlarm. Each
 * alarm carries a broadcast PendingIntent for AlarmReceiver, with a request code built from task
 * id and slot index, so rescheduling a slot replaces or cancels its earlier alarm. ensureChannel
 * must run before anything is posted on CHANNEL_ID.
 */
package com.pridario.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import java.util.Calendar

object ReminderScheduler {
    // v3 通道：使用默认提示音 + 振动
    const val CHANNEL_ID = "task_reminder_v3"
    // 为了兼容性，旧版本的通道 id（v2/v1）保留用于迁移时清理
    private const val LEGACY_CHANNEL_ID = "task_reminder"
    private const val LEGACY_CHANNEL_ID_2 = "task_reminder_v2"
    const val EXTRA_ID = "task_id"
    const val EXTRA_INDEX = "time_index"
    const val ACTION_FIRE = "com.pridario.app.ACTION_FIRE_REMINDER"
    // 要高亮显示的任务 id 的 extra 键
    const val EXTRA_HIGHLIGHT_TASK = "highlight_task_id"

    /**
     * Legacy channels are deleted so only the current one is listed. The sound and vibration below
     * apply only when CHANNEL_ID is first created, because re-creating an existing channel leaves
     * those settings unchanged.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 删除旧版本通道
        nm.deleteNotificationChannel(LEGACY_CHANNEL_ID_2)
        nm.deleteNotificationChannel(LEGACY_CHANNEL_ID)
        val channel = NotificationChannel(
            CHANNEL_ID, "任务提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "任务到期提醒通知（带声音与振动）"
            // 使用系统默认提示音（优先通知铃声，次选来电铃声）
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            if (soundUri != null) setSound(soundUri, attrs)
            enableVibration(true)
            // Wait 0 ms, vibrate 400, pause 200, vibrate 400.
            vibrationPattern = longArrayOf(0, 400, 200, 400)
            setBypassDnd(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    fun scheduleAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (t in TaskStore.all(context)) {
            // 清除该任务的所有提醒 PendingIntent（0~7）
            for (idx in 0 until TaskStore.MAX_TIMES) {
                // Every slot up to MAX_TIMES is cancelled, not only the current remindTimes, so
                // alarms for deleted times stop too. Cancel matches on action and request code,
                // hence both intent kinds.
                am.cancel(firePendingIntent(context, t.id, idx))
                am.cancel(regenPendingIntent(context, t.id, idx))
            }
            t.remindTimes.forEachIndexed { idx, _ ->
                val fireAt = computeNextFire(t, idx) ?: return@forEachIndexed
                setAlarm(context, fireAt, t.id, idx)
            }
        }
    }

    // 设置一个 fireAt 触发的精确提醒（fire 广播）
    fun setAlarm(context: Context, fireAt: Long, taskId: Long, index: Int) {
        setExactWithFallback(context, fireAt, firePendingIntent(context, taskId, index))
    }

    /**
     * setAlarmClock fires exactly, wakes the device, and opens MainActivity when its alarm info is
     * tapped. Without exact-alarm permission it throws SecurityException, and the alarm falls back
     * to a one-minute window starting at fireAt.
     */
    private fun setExactWithFallback(context: Context, fireAt: Long, pi: PendingIntent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // setAlarmClock 让系统在状态栏显示闹钟图标，且能唤醒设备
            val show = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            am.setAlarmClock(AlarmManager.AlarmClockInfo(fireAt, show), pi)
        } catch (e: SecurityException) {
            // 降级：精确闹钟不可用时使用宽窗口触发
            am.setWindow(
                AlarmManager.RTC_WAKEUP,
                fireAt,
                60 * 1000L,
                pi
            )
        }
    }

    /**
     * Converts "HH:mm" to milliseconds after midnight: "7:05" gives 7*3600000 + 5*60000 =
     * 25,500,000. An unparsable hour becomes 9 and an unparsable minute becomes 0.
     */
    private fun timeOfDayOf(time: String): Long {
        val parts = time.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 9
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return h * 3600000L + m * 60000L
    }

    /**
     * Returns the first reminder moment at or after `after`, or null. base is midnight of the task
     * date, minus reminderOffsetDays days, plus the time of day: date Jan 10, offset 1, "08:30"
     * gives Jan 9 08:30.
     */
    fun computeNextFire(t: TaskItem, index: Int, after: Long = System.currentTimeMillis()): Long? {
        val time = t.remindTimes.getOrNull(index) ?: return null
        val tod = timeOfDayOf(time)
        // 用 startOfDay 对齐到 0 点再加时分，避免时间戳自身时分带入导致偏移
        val base = TaskStore.startOfDay(t.dateMillis) - t.reminderOffsetDays * TaskStore.DAY_MS + tod
        // 永久提醒：在任务提醒时刻之前，每天的该时点都响一次
        if (t.reminderPersist) {
            // Persistent reminders ring daily up to base. With after at Jan 5 10:00, today's 08:30
            // has passed, so the candidate is Jan 6 08:30, which is at most base and is returned.
            val todayFire = TaskStore.startOfDay(after) + tod
            val candidate = if (todayFire >= after) todayFire else todayFire + TaskStore.DAY_MS
            if (candidate <= base) return candidate
        }
        if (base >= after) return base
        if (t.repeat == "none") return null
        // 从当前实例的次日起找下一次实例发生的日子
        val dayAfter = Calendar.getInstance().apply {
            timeInMillis = TaskStore.startOfDay(t.dateMillis); add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
        val nextDate = TaskStore.nextOccurrence(t.dateMillis, t.repeat, t.intervalDays, dayAfter)
        val nextBase = TaskStore.startOfDay(nextDate) - t.reminderOffsetDays * TaskStore.DAY_MS + tod
        return if (nextBase >= after) nextBase else null
    }

    // 提醒 fire 广播，发送给 AlarmReceiver
    private fun firePendingIntent(context: Context, taskId: Long, index: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_ID, taskId)
            .putExtra(EXTRA_INDEX, index)
        // Task 123456, slot 2 gives 23456*100+2 = 2345602. FLAG_UPDATE_CURRENT keeps one
        // PendingIntent per code and refreshes its extras.
        return PendingIntent.getBroadcast(
            context,
            ((taskId % 100000) * 100 + index).toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    // 无 action 的广播，在 scheduleAll 中用于取消同 requestCode 的旧闹钟
    private fun regenPendingIntent(context: Context, taskId: Long, index: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .putExtra(EXTRA_ID, taskId)
            .putExtra(EXTRA_INDEX, index)
        // Task 123456, slot 2 gives 1234560+2+20000000 = 21234562. Having no action, it matches
        // only alarms set with an action-less intent.
        return PendingIntent.getBroadcast(
            context,
            ((taskId % 1000000) * 10 + index + 20000000).toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
