/*
 * Immutable record of one task: its kind ("checkin" or "countdown"), date, repeat rule and
 * reminder settings that ReminderScheduler turns into alarms, plus completion, streak and link
 * data for display. Changes are made by copying with new values.
 */
package com.pridario.app

data class TaskItem(
    val id: Long,
    val title: String,
    val note: String = "",
    val type: String = "checkin",
    val dateMillis: Long,
    val repeat: String = "day",
    val intervalDays: Int = 1,
    val remindTimes: List<String> = emptyList(),   // 支持多个提醒时点，每项 "HH:mm"
    val reminderOffsetDays: Int = 0,               // 提前提醒的天数（0=当天）
    val reminderPersist: Boolean = false,          // true=在提醒时刻之前每天都响
    val pinned: Boolean = false,          // 置顶
    val packageName: String? = null,      // 关联 App 包名
    val linkUrl: String? = null,          // 附加网址
    val linkName: String? = null,         // 网址的显示名称
    val endMillis: Long = 0L,             // 结束时刻
    val done: Boolean = false,            // 是否已完成
    val doneDate: Long = 0L,              // 上次完成或打卡的日期
    val streak: Int = 0,
    val createdAt: Long = 0L
) {
    val isCheckin get() = type == "checkin"
    val isCountdown get() = type == "countdown"
}
