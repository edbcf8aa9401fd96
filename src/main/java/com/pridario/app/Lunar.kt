/*
 * Converts between Gregorian instants and Chinese lunar dates through the platform's
 * ChineseCalendar, and formats the result as text. solarToLunar reads the calendar fields into
 * Date and shifts the extended year to the Gregorian year in which the lunar year begins.
 * lunarToSolarMillis runs the conversion the other way, then checks its answer by converting back
 * with solarToLunar. lunarFullText joins ganZhi with the month and day name tables, which are
 * indexed from zero, so month and day must be 1-based and in range.
 */
package com.pridario.app

import android.icu.util.ChineseCalendar

/** 农历：干支纪年、农历月日名，与公历互换（换算由平台的 ChineseCalendar 完成）。 */
object Lunar {

    /**
     * Stems and branches advance together, one step per year, so a stem/branch pair comes round
     * again only every 60 years.
     */
    private val STEMS = arrayOf("甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸")
    private val BRANCHES = arrayOf("子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥")

    /**
     * Indexed by month − 1. A leap month reuses its month's name, and lunarFullText adds the 闰
     * prefix.
     */
    val MONTH_NAMES = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")

    /**
     * Index 0 is empty so NUMS[d] maps 1..10 directly. The day-name branches only ever read
     * indexes 1 to 10.
     */
    private val NUMS = arrayOf("", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    /**
     * Built once for days 1..30 and read as DAY_NAMES[day − 1]. For example, day 15 takes the
     * second branch and gives 十五, and day 21 takes the fourth branch and gives 廿一.
     */
    val DAY_NAMES: Array<String> = Array(30) { i ->
        val d = i + 1
        when {
            d <= 10 -> "初" + NUMS[d]
            d < 20 -> "十" + NUMS[d - 10]
            d == 20 -> "二十"
            d < 30 -> "廿" + NUMS[d - 20]
            else -> "三十"
        }
    }

    /** ChineseCalendar 的 EXTENDED_YEAR 与公历年份之差 */
    private const val EXTENDED_YEAR_OFFSET = 2637

    /** 农历年月日；year 为该农历年开始时的公历年份 */
    data class Date(val year: Int, val month: Int, val day: Int, val isLeap: Boolean)

    /** 年份的干支名，如 1984 → 甲子 */
    fun ganZhi(year: Int): String =
        STEMS[Math.floorMod(year - 4, 10)] + BRANCHES[Math.floorMod(year - 4, 12)]

    /**
     * Takes an epoch-millisecond instant and uses the default time zone of a fresh
     * ChineseCalendar. MONTH is zero-based, hence the +1, and IS_LEAP_MONTH reads 1 for a leap
     * month.
     */
    fun solarToLunar(millis: Long): Date {
        val cal = ChineseCalendar().apply { timeInMillis = millis }
        return Date(
            cal.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET,
            cal.get(ChineseCalendar.MONTH) + 1,
            cal.get(ChineseCalendar.DAY_OF_MONTH),
            cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1
        )
    }

    /** 农历日期对应公历当天零点；该农历日不存在（如小月三十、无此闰月）时返回 null */
    fun lunarToSolarMillis(year: Int, month: Int, day: Int, isLeap: Boolean): Long? {
        // clear() drops the current time, so only the fields set below count and the time of day
        // starts at zero.
        val cal = ChineseCalendar().apply {
            clear()
            set(ChineseCalendar.EXTENDED_YEAR, year + EXTENDED_YEAR_OFFSET)
            set(ChineseCalendar.MONTH, month - 1)
            set(ChineseCalendar.IS_LEAP_MONTH, if (isLeap) 1 else 0)
            set(ChineseCalendar.DAY_OF_MONTH, day)
        }
        val millis = TaskStore.startOfDay(cal.timeInMillis)
        // The calendar is lenient, so an impossible day such as 30 in a 29-day month rolls into
        // the next month instead of failing. The round trip catches that: it returns null when the
        // result differs from the requested date.
        return if (solarToLunar(millis) == Date(year, month, day, isLeap)) millis else null
    }

    /** 农历全称，如「甲辰年 正月初一」 */
    fun lunarFullText(millis: Long): String {
        val d = solarToLunar(millis)
        // For example, day 3 of a leap fourth month reads as 闰四月初三 after the year name.
        return "${ganZhi(d.year)}年 ${if (d.isLeap) "闰" else ""}${MONTH_NAMES[d.month - 1]}月${DAY_NAMES[d.day - 1]}"
    }
}
