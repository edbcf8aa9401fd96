/*
 * Keeps tasks as one JSON array string in the "task" SharedPreferences and also supplies label and
 * date-formatting helpers. Every read first runs a one-time conversion of the older "countdown"
 * store. all() reads the list and moves each repeating task's date forward with nextOccurrence,
 * clearing done when the last completion is older than the new date. It saves the list back only
 * if something changed, then hides expired tasks and sorts the rest. The today, nearest and
 * countdown views filter that result, while add, update, delete, setDone and clearCompleted each
 * read the raw list, change it and rewrite the whole array.
 */
package com.pridario.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 事件的本地存储 + 重复推进 + 今日视图
 */
object TaskStore {

    private const val PREF = "task"
    private const val KEY = "tasks"
    /**
     * Set once migrateIfNeed has run, whether or not the conversion succeeded.
     */
    private const val KEY_MIGRATED = "migrated_from_countdown"
    const val MAX_TIMES = 8

    /* ---------- 展示工具 ---------- */
    fun typeLabel(t: TaskItem) = when {
        // If both flags are true, the check-in label wins because when takes the first matching
        // branch.
        t.isCheckin -> "打卡签到"
        t.isCountdown -> "倒数日"
        else -> "日常自律"
    }

    /**
     * Unknown codes fall back to the non-repeating label, the same as "none".
     */
    fun repeatLabel(r: String): String = when (r) {
        "none" -> "不重复"
        "day" -> "每天"
        "week" -> "每周"
        "interval" -> "周期性"
        "month" -> "每月"
        "year" -> "每年"
        else -> "不重复"
    }

    /** 带类型详细信息的详情页重复模式描述文字 */
    fun repeatLabelDetailed(r: String, originMillis: Long, intervalDays: Int = 1): String {
        val cal = Calendar.getInstance().apply { timeInMillis = originMillis }
        val days = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes an array that starts
        // at Sunday.
        val weekDay = days[cal.get(Calendar.DAY_OF_WEEK) - 1]
        // An interval below 1 is shown as 1, matching the step that nextOccurrence uses.
        return when (r) {
            "none" -> "不重复"
            "day" -> "每天"
            "week" -> "每周 ($weekDay)"
            "month" -> "每月 (${cal.get(Calendar.DAY_OF_MONTH)}日)"
            "year" -> "每年 (${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日)"
            "interval" -> "每隔 ${intervalDays.coerceAtLeast(1)} 天"
            else -> "不重复"
        }
    }

    /* ---------- 日期工具 ---------- */
    fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
        // Midnight in the device's default time zone.
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun today(): Long = startOfDay(System.currentTimeMillis())

    /**
     * A day with a clock change lasts 23 or 25 hours, so divisions by this value are rounded
     * rather than truncated.
     */
    const val DAY_MS = 86_400_000L

    /**
     * A new formatter on each call means no SimpleDateFormat instance is shared between threads.
     */
    fun fmtDate(millis: Long): String =
        SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date(millis))

    fun fmtDateShort(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis))

    /**
     * A date of tomorrow at 15:00 gives one day, and past dates go negative; a 23-hour gap gives
     * 0.96, which rounds to 1.
     */
    fun daysLeft(t: TaskItem): Int =
        Math.round((startOfDay(t.dateMillis) - today()).toDouble() / DAY_MS).toInt()

    /* ---------- 重复推进 ----------
     * 不重复：就是它自己。
     * 每天/每周/每月/每年：若原日期已过，推到「下一次 >= 今天」的发生日（取当天零点）。
     * 周期性(interval)：每条事件有独立的间隔天数 intervalDays（≥1）。
     * today 默认取今天零点；传入别的日子则找「下一次 >= 该日」的发生日。
     */
    fun nextOccurrence(origin: Long, repeat: String, intervalDays: Int = 1, today: Long = today()): Long {
        // A non-repeating date is returned even when it has passed.
        if (repeat == "none") return origin
        // A date already on or after today keeps its time of day; only advanced dates are cut to
        // midnight.
        if (origin >= today) return origin
        // daysDiff counts calendar days from origin's day up to today, rounded so that a time of
        // day or a clock change in between doesn't lose one. The week and interval branches round
        // it up to a step boundary.
        val daysDiff = Math.round((today - startOfDay(origin)).toDouble() / DAY_MS).toInt()
        // 用 Calendar 推算，处理跨闰年/月
        val cal = Calendar.getInstance().apply { timeInMillis = origin }
        // For a week, when origin is a Monday and today is Thursday, daysDiff is 3 and (3+6)/7*7
        // is 7, so the result is the next Monday; daysDiff 7 gives 7, which is today. For a day,
        // adding daysDiff lands on today.
        when (repeat) {
            "day" -> cal.add(Calendar.DAY_OF_YEAR, daysDiff)
            "week" -> cal.add(Calendar.DAY_OF_YEAR, ((daysDiff + 6) / 7) * 7)
            "month" -> {
                // Each try counts its months from origin, so a short month passed on the way
                // doesn't pull a 31st to the 28th for the months after it.
                var n = 0
                // From Jan 31 with today Mar 10, n=1 gives Feb 28 (Calendar clamps), which is
                // still before today; n=2 gives Mar 31, which ends the loop.
                while (cal.timeInMillis < today) { cal.timeInMillis = origin; cal.add(Calendar.MONTH, ++n) }
            }
            "year" -> {
                // 保留月/日，年份往前推；2/29 落到平年则退到 2/28
                while (cal.timeInMillis < today) {
                    // Month and day come from the previous result, before the year is added.
                    val month = cal.get(Calendar.MONTH)
                    val day = cal.get(Calendar.DAY_OF_MONTH)
                    // Each pass adds one year to the last result, so the loop runs once per year
                    // that has passed.
                    cal.add(Calendar.YEAR, 1)
                    // 闰年 2/29 推到 2/28（避免 addYear 把日期归一化到 3/1）
                    if (month == Calendar.FEBRUARY && day == 29 && cal.get(Calendar.MONTH) == Calendar.MARCH) {
                        cal.set(Calendar.DAY_OF_MONTH, 28)
                    }
                }
            }
            "interval" -> {
                // Keeping the step at least 1 prevents division by zero when k is computed.
                val step = intervalDays.coerceAtLeast(1)
                // 推到最近一个「起始日 origin + k*step」且 >= 今天 的日
                val k = ((daysDiff + step - 1) / step) // ceil(daysDiff/step)
                // With step 3 and daysDiff 7, k is (7+2)/3 = 3, so 9 days are added, which is two
                // days after today.
                cal.add(Calendar.DAY_OF_YEAR, k * step)
            }
        }
        // Every advanced result is midnight of the day that was found.
        return startOfDay(cal.timeInMillis)
    }

    /* ---------- 读写 ---------- */

    private fun read(context: Context): MutableList<TaskItem> {
        // Migration runs before parsing, so old data is converted before the first list is built.
        migrateIfNeed(context)
        // A missing key parses as an empty list; text that is not a JSON array makes the JSONArray
        // constructor throw.
        val arr = JSONArray(
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        )
        val list = mutableListOf<TaskItem>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val times = mutableListOf<String>()
            // Without a times array the task gets an empty reminder list.
            o.optJSONArray("times")?.let { ja ->
                for (j in 0 until ja.length()) times.add(ja.getString(j))
            }
            // id, title and date use get*, which throws when the field is missing; the other
            // fields have defaults, with type falling back to "checkin" and repeat to "day".
            // Absent or JSON-null link fields become null.
            list.add(TaskItem(
                id = o.getLong("id"),
                title = o.getString("title"),
                note = o.optString("note", ""),
                type = o.optString("type", "checkin"),
                dateMillis = o.getLong("date"),
                repeat = o.optString("repeat", "day"),
                intervalDays = o.optInt("intervalDays", 1),
                remindTimes = times,
                reminderOffsetDays = o.optInt("reminderOffsetDays", 0),
                reminderPersist = o.optBoolean("reminderPersist", false),
                pinned = o.optBoolean("pinned", false),
                packageName = if (o.has("pkg") && !o.isNull("pkg")) o.getString("pkg") else null,
                linkUrl = if (o.has("url") && !o.isNull("url")) o.getString("url") else null,
                linkName = if (o.has("urlName") && !o.isNull("urlName")) o.getString("urlName") else null,
                endMillis = o.optLong("end", 0L),
                done = o.optBoolean("done", false),
                doneDate = o.optLong("doneDate", 0L),
                streak = o.optInt("streak", 0),
                createdAt = o.optLong("createdAt", 0L)
            ))
        }
        return list
    }

    /**
     * Replaces the stored string with the full list; apply updates the in-memory prefs at once and
     * writes to disk later.
     */
    private fun write(context: Context, list: List<TaskItem>) {
        val arr = JSONArray()
        for (t in list) {
            val o = JSONObject()
                .put("id", t.id).put("title", t.title).put("note", t.note).put("type", t.type)
                .put("date", t.dateMillis).put("repeat", t.repeat).put("intervalDays", t.intervalDays)
                .put("times", JSONArray(t.remindTimes))
                .put("reminderOffsetDays", t.reminderOffsetDays)
                .put("reminderPersist", t.reminderPersist)
                .put("pinned", t.pinned)
                .put("done", t.done).put("doneDate", t.doneDate)
                .put("streak", t.streak).put("createdAt", t.createdAt)
            // Null fields are left out, and read turns them back into null.
            t.packageName?.let { o.put("pkg", it) }
            t.linkUrl?.let { o.put("url", it) }
            t.linkName?.let { o.put("urlName", it) }
            // end is written only when positive; read defaults it to 0, which means no end.
            if (t.endMillis > 0L) o.put("end", t.endMillis)
            arr.put(o)
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(KEY, arr.toString()).apply()
    }

    /* ---------- 一次性迁移：倒数日 countdown -> 事件 ---------- */
    private fun migrateIfNeed(context: Context) {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (sp.getBoolean(KEY_MIGRATED, false)) return
        // 无论成功失败都标记，避免反复
        val editor = sp.edit().putBoolean(KEY_MIGRATED, true)
        // Any exception, such as bad JSON or a missing id, title or target, drops the whole
        // conversion; the flag is still saved at the end, and nothing is put under KEY.
        try {
            val csp = context.getSharedPreferences("countdown", Context.MODE_PRIVATE)
            val raw = csp.getString("events", null)
            // An absent or empty old list leaves KEY untouched.
            if (raw != null && raw != "[]") {
                val arr = JSONArray(raw)
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val times = JSONArray()
                    // Converts one enabled reminder into a single time, defaulting to 9:00; hour 9
                    // and minute 5 give "09:05".
                    if (o.optBoolean("reminder", false)) {
                        val h = o.optInt("reminderHour", 9)
                        val m = o.optInt("reminderMinute", 0)
                        times.put("%02d:%02d".format(h, m))
                    }
                    // createdAt is taken from the old id when one exists.
                    val ev = JSONObject()
                        .put("id", o.getLong("id"))
                        .put("title", o.getString("title"))
                        .put("note", "")
                        .put("type", "record")
                        .put("date", o.getLong("target"))
                        .put("repeat", o.optString("repeat", "none"))
                        .put("intervalDays", 1)
                        .put("times", times)
                        .put("reminderOffsetDays", o.optInt("reminderOffsetDays", 0))
                        .put("reminderPersist", o.optBoolean("reminderPersist", false))
                        .put("pinned", o.optBoolean("pinned", false))
                        .put("done", false).put("doneDate", 0L)
                        .put("streak", 0)
                        .put("createdAt", o.optLong("id", System.currentTimeMillis()))
                    if (o.has("pkg") && !o.isNull("pkg")) ev.put("pkg", o.getString("pkg"))
                    out.put(ev)
                }
                // Overwrites KEY entirely; since every public path calls read before write, this
                // happens before this object saves any list.
                editor.putString(KEY, out.toString())
            }
        } catch (_: Exception) {}
        // Saves the flag on both the success and the failure paths.
        editor.apply()
    }

    // 置顶优先，再按日期、创建时间升序
    private fun sortTasks(list: List<TaskItem>): List<TaskItem> =
        list.sortedWith(compareByDescending<TaskItem> { it.pinned }.thenBy { it.dateMillis }.thenBy { it.createdAt })

    // 结束时间早于当前日期的事件：不再显示
    fun expired(t: TaskItem): Boolean = t.endMillis in 1 until t.dateMillis

    /** 按 id 读取单条事件 */
    fun byId(context: Context, id: Long): TaskItem? =
        all(context).firstOrNull { it.id == id }

    /** 全量列表：自动推进重复事件 + 过滤已过期项 + 排序 */
    fun all(context: Context): List<TaskItem> {
        // Hidden expired tasks stay in storage. A task is hidden when end is positive and earlier
        // than its advanced date, for example end Mar 10 with a daily task moved to Mar 11.
        val raw = read(context)
        // 仅刷新重复项日期；推进后若上次完成早于新日期，则复位完成状态（doneDate 留作连续打卡依据）
        val list = raw.map { t ->
            if (t.repeat != "none") {
                val nd = nextOccurrence(t.dateMillis, t.repeat, t.intervalDays)
                if (nd == t.dateMillis) t
                else if (t.done && t.doneDate < nd) t.copy(dateMillis = nd, done = false)
                else t.copy(dateMillis = nd)
            } else t
        }
        // Saves only when the mapped list differs from what was read, so reads with nothing to
        // advance do not rewrite prefs.
        if (list != raw) write(context, list)
        return sortTasks(list.filter { !expired(it) })
    }

    /**
     * A repeating task counts as done only when its completion is on or after its current date.
     */
    fun isDone(t: TaskItem): Boolean =
        t.done && (t.repeat == "none" || t.doneDate >= t.dateMillis)

    /** 今日实际待办：普通事件按自定义完成；签到事件按当天是否签到，不是全局 done。 */
    fun todayTasks(context: Context): List<TaskItem> {
        // today is taken once, so every item is compared with the same midnight.
        val today = today()
        // Countdowns and future-dated tasks are left out; a check-in is pending unless it was done
        // today, whatever happened on earlier days.
        return all(context).filter { t ->
            !t.isCountdown && t.dateMillis <= today &&
                    (if (t.isCheckin) !(t.done && t.doneDate == today) else !isDone(t))
        }
    }

    /** 今日已完成(含签到当日) */
    fun todayDone(context: Context): List<TaskItem> {
        val today = today()
        // Non-check-in tasks also need doneDate on or after today, so tasks completed yesterday
        // are not listed.
        return all(context).filter { t ->
            !t.isCountdown && t.dateMillis <= today &&
            (if (t.isCheckin) (t.done && t.doneDate == today) else (isDone(t) && t.doneDate >= today))
        }
    }

    /** 未完成、非签到、非倒数日且日期不早于今天的事件中，日期最近的一条 */
    fun nearestPending(context: Context): TaskItem? {
        val today = today()
        return all(context)
            .filter { !isDone(it) && !it.isCheckin && !it.isCountdown && it.dateMillis >= today }
            .minByOrNull { it.dateMillis }
    }

    /**
     * Sorted by date only, which overrides the pinned-first order from all().
     */
    fun countdowns(context: Context): List<TaskItem> =
        all(context).filter { it.isCountdown }.sortedBy { it.dateMillis }

    /** 倒数文本 */
    fun countdownLabel(t: TaskItem): String {
        // Uses whole calendar days, so any time on the target day gives "today".
        val left = daysLeft(t)
        return when {
            left > 0 -> "还有 $left 天"
            left == 0 -> "就是今天 🎉"
            else -> "已过 ${-left} 天"
        }
    }

    fun add(context: Context, t: TaskItem) {
        val list = read(context)
        // An id of 0 is replaced with the current millis; createdAt is always reset to now.
        list.add(t.copy(id = if (t.id == 0L) System.currentTimeMillis() else t.id,
            createdAt = System.currentTimeMillis()))
        write(context, list)
    }

    fun update(context: Context, t: TaskItem) {
        // Replaces the stored task with the same id and changes nothing when no id matches.
        write(context, read(context).map { if (it.id == t.id) t else it })
    }

    fun delete(context: Context, id: Long) {
        // 物理删除：从存储清除这条
        write(context, read(context).filterNot { it.id == id })
    }

    /** 切换完成状态。done=true 时按事件类型累加 streak，并复位 doneDate=今天。 */
    fun setDone(context: Context, id: Long, done: Boolean) {
        val list = read(context).map { t ->
            if (t.id != id) t
            else if (!done) {
                // Undoing lowers a check-in streak by one, but not below 0; other types keep their
                // streak.
                t.copy(done = false, doneDate = 0L, streak = if (t.isCheckin) (t.streak - 1).coerceAtLeast(0) else t.streak)
            } else {
                val today = today()
                val streak = if (t.isCheckin) {
                    // startOfDay(today - 1) is yesterday's midnight, so a check-in the day after
                    // the last one continues the streak (4 becomes 5); any other gap restarts it
                    // at 1.
                    if (t.doneDate == startOfDay(today - 1)) t.streak + 1 else 1
                } else t.streak
                t.copy(done = true, doneDate = today, streak = streak)
            }
        }
        write(context, list)
    }

    /** 从存储中物理删除所有已完成的一次性事件。返回删除数量。 */
    fun clearCompleted(context: Context): Int {
        val raw = read(context)
        // Repeating tasks are kept even when done.
        val kept = raw.filter { t -> !(t.done && t.repeat == "none") }
        val n = raw.size - kept.size
        // Writes only when something was removed and returns the count either way.
        if (n > 0) write(context, kept); return n
    }
}
