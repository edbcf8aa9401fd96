/*
 * Drives NewTaskActivity through its views and dialogs to check the validation messages, the
 * labels each picker writes back, and the TaskItem held by TaskStore after saving. Each test opens
 * a form with open() and fills it with the tap, type and wheel helpers. It then either expects a
 * warning with nothing stored (warned) or a save that starts MainActivity and leaves exactly one
 * task (saved). Dialog helpers always act on the latest dialog, so every pick must happen while
 * its dialog is the newest one. The last test calls the Lunar conversions directly.
 */
package com.pridario.app

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TaskFormTest {

    /**
     * An edit_id of -1 opens a blank form. Any other id loads that stored task, as the tests with
     * ids 42 and 9 check.
     */
    private fun open(editId: Long = -1): NewTaskActivity =
        launch(NewTaskActivity::class.java, Intent(app, NewTaskActivity::class.java).putExtra("edit_id", editId)).get()

    /**
     * tap runs idle() after the click, unlike type, so whatever the click opens is there before
     * the next step reads it.
     */
    private fun NewTaskActivity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun NewTaskActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun NewTaskActivity.label(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The wheel is looked up in the latest dialog, not the activity, and a missing wheel fails
     * with a null error.
     */
    private fun wheel(id: Int) = latestDialog().findViewById<WheelView>(id)!!

    /** Sets the open date dialog's three wheels and presses 确定. */
    private fun pickDate(y: Int, m: Int, d: Int) {
        wheel(R.id.npYear).value = y; wheel(R.id.npMonth).value = m; wheel(R.id.npDay).value = d
        pressButton(BUTTON_POSITIVE)
    }

    /**
     * Calendar months are 0-based, so one is added for the 1-based month wheel: a January date
     * gives get(MONTH) = 0 and sets the wheel to 1.
     */
    private fun pickDate(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.let {
        pickDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * clear() zeroes every field first, so the result is local midnight. set takes a 0-based
     * month, so solar(2027, 1, 20) sets month 0.
     */
    private fun solar(y: Int, m: Int, d: Int) =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d) }.timeInMillis

    /**
     * A save must both start MainActivity and finish the form. single() also asserts that exactly
     * one task is stored, so a test that saves twice deletes in between.
     */
    private fun saved(a: NewTaskActivity): TaskItem {
        a.tap(R.id.btnSave)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        return TaskStore.all(app).single()
    }

    /**
     * The text must match exactly and be visible, and the store must still be empty, which shows
     * that validation blocked the write.
     */
    private fun warned(a: NewTaskActivity, text: String) {
        a.tap(R.id.btnSave)
        assertEquals(text, a.label(R.id.tvValidation))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvValidation).visibility)
        assertTrue(TaskStore.all(app).isEmpty())
    }

    @Test
    fun newCheckInWithGridAppReminderRepeatAndPin() {
        val a = open()
        // The title is checked before the app choice, so an empty form reports only the missing
        // title.
        warned(a, "⚠ 请输入任务名称")
        a.type(R.id.etTitle, "微信打卡")
        warned(a, "⚠ 请先选择要打卡的应用")
        // The first default-app row is picked, and its package is the one asserted after saving.
        rows(a.findViewById(R.id.rvDefaultApps))[0].performClick()
        assertEquals("微信", a.label(R.id.tvPickedApp))

        a.tap(R.id.rowRemind)
        latestDialog().findViewById<View>(R.id.tabByWeek)!!.performClick()
        // In the by-week tab, an offset of 1 is saved as reminderOffsetDays 7: the offset counts
        // weeks and is stored as days (1 × 7).
        wheel(R.id.npOffset).value = 1; wheel(R.id.npHour).value = 8; wheel(R.id.npMinute).value = 30
        pressButton(BUTTON_POSITIVE)
        assertEquals("提前1周 08:30", a.label(R.id.tvRemindValue))

        a.tap(R.id.rowRepeatCheckin)
        val repeat = latestDialog()
        repeat.findViewById<View>(R.id.optInterval)!!.performClick()
        assertEquals(View.VISIBLE, repeat.findViewById<View>(R.id.intervalStepper)!!.visibility)
        // One click and one long click on plus must together reach 9; the shown code fixes only
        // that total, not the size of each step.
        repeat.findViewById<View>(R.id.btnIntervalPlus)!!.performClick()
        repeat.findViewById<View>(R.id.btnIntervalPlus)!!.performLongClick()
        assertEquals("9", repeat.findViewById<TextView>(R.id.tvIntervalN)!!.text.toString())
        repeat.findViewById<View>(R.id.btnRepeatOk)!!.performClick()
        idle()
        // Confirming must close the repeat dialog by itself, since no dialog button is pressed
        // here.
        assertTrue(!repeat.isShowing)
        assertEquals("每隔 9 天", a.label(R.id.tvRepeatCheckin))
        a.findViewById<Switch>(R.id.swPinned).isChecked = true

        val t = saved(a)
        assertEquals("checkin", t.type)
        assertEquals("com.tencent.mm", t.packageName)
        assertEquals(listOf("08:30"), t.remindTimes)
        assertEquals(7, t.reminderOffsetDays)
        assertEquals("interval" to 9, t.repeat to t.intervalDays)
        assertTrue(t.pinned)
    }

    @Test
    fun checkInFromPickerOrManualLink() {
        val a = open()
        a.type(R.id.etTitle, "阅读")
        a.tap(R.id.segPickApp)
        // Picker mode starts AppPickerActivity for a result. Until that result arrives, saving is
        // refused with the pick-app warning.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(AppPickerActivity::class.java.name, pick.intent.component!!.className)
        warned(a, "⚠ 请先选择应用")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("picked_name", "阅读器").putExtra("picked_pkg", "com.example.reader"))
        assertEquals("阅读器", a.label(R.id.tvPickedApp))
        assertEquals("com.example.reader", saved(a).packageName)

        // The first task is deleted so that saved() on the second form can again assert a single
        // stored task.
        TaskStore.delete(app, TaskStore.all(app).single().id)
        val b = open()
        b.type(R.id.etTitle, "网页签到")
        b.tap(R.id.segManualApp)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.manualArea).visibility)
        warned(b, "⚠ 手动填写时请输入链接地址")
        b.type(R.id.etManualName, "签到页")
        b.type(R.id.etManualPkg, "example.org/sign")
        val t = saved(b)
        assertEquals("https://example.org/sign" to "签到页", t.linkUrl to t.linkName)
        assertNull(t.packageName)
    }

    @Test
    fun newDisciplineTaskWithPeriodDatesAndTimes() {
        val a = open()
        a.tap(R.id.tabRecord)
        a.type(R.id.etTitle, "早睡")
        // The record tab hides the reminder row, and its times come from the time list instead.
        assertEquals(View.GONE, a.findViewById<View>(R.id.rowRemind).visibility)
        a.tap(R.id.rowPeriod)
        latestDialog().findViewById<View>(R.id.optWeek)!!.performClick()
        latestDialog().findViewById<View>(R.id.btnRepeatOk)!!.performClick()
        val (start, end) = day(30) to day(200)
        a.tap(R.id.rowStartDate)
        pickDate(start)
        assertEquals(TaskStore.fmtDate(start), a.label(R.id.tvStartDateValue))
        a.tap(R.id.rowEndDate)
        // The end-date row first offers a choice list, and this item opens the date wheels.
        chooseItem("选择日期…")
        pickDate(end)
        assertEquals(TaskStore.fmtDate(end), a.label(R.id.tvEndDateValue))

        fun addTime(h: Int, m: Int) {
            a.tap(R.id.btnAddTime)
            wheel(R.id.npHour).value = h; wheel(R.id.npMinute).value = m
            pressButton(BUTTON_POSITIVE)
        }
        // The second 07:00 is refused with a toast. The rows are kept sorted, so 21:30, 07:00 and
        // 12:00 show as 07:00, 12:00, 21:30.
        addTime(21, 30); addTime(7, 0); addTime(12, 0); addTime(7, 0)
        assertEquals("该时间已存在", ShadowToast.getTextOfLatestToast())
        val times = a.findViewById<LinearLayout>(R.id.containerTimes)
        assertEquals("第1次     07:00", text(times.getChildAt(0), R.id.tvTimeLabel))
        times.getChildAt(0).findViewById<View>(R.id.tvTimeLabel).performClick()
        idle()
        // Changing the first row to 22:00 re-sorts the rows to 12:00, 21:30, 22:00. The remove
        // click on row 0 then drops 12:00, leaving 21:30 and 22:00.
        wheel(R.id.npHour).value = 22
        pressButton(BUTTON_POSITIVE)
        times.getChildAt(0).findViewById<View>(R.id.btnRemoveTime).performClick()

        val t = saved(a)
        assertEquals("record" to "week", t.type to t.repeat)
        assertEquals(start to end, t.dateMillis to t.endMillis)
        assertEquals(listOf("21:30", "22:00"), t.remindTimes)
    }

    @Test
    fun newCountdownClearsRepeatAndTimes() {
        val a = open()
        a.type(R.id.etTitle, "考试")
        a.tap(R.id.rowRemind)
        // A reminder is confirmed with the dialog's defaults before switching to countdown. The
        // saved task must still have no times and repeat "none".
        pressButton(BUTTON_POSITIVE)
        a.tap(R.id.tabCountdown)
        assertEquals("目标日期", a.label(R.id.tvDateLabel))
        a.tap(R.id.rowDate)
        pickDate(2027, 1, 20)
        val t = saved(a)
        assertEquals("countdown" to "none", t.type to t.repeat)
        assertEquals(solar(2027, 1, 20), t.dateMillis)
        assertTrue(t.remindTimes.isEmpty())
    }

    @Test
    fun editingShowsTheStoredTaskAndSavesItBack() {
        // The stored task carries done, doneDate and createdAt, which the form never shows; the
        // save must keep them. btnPlus raises intervalDays from 3 to 4.
        store(TaskItem(id = 42, title = "周报", type = "record", dateMillis = day(1), repeat = "interval",
            intervalDays = 3, remindTimes = listOf("09:00"), done = true, doneDate = day(0)))
        val stored = TaskStore.byId(app, 42)!!
        val a = open(42)
        assertEquals("编辑任务", a.label(R.id.tvFormTitle))
        assertEquals("周报", a.findViewById<EditText>(R.id.etTitle).text.toString())
        assertEquals("每隔 3 天", a.label(R.id.tvPeriodValue))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rowInterval).visibility)
        a.tap(R.id.btnPlus)
        a.type(R.id.etTitle, "月报")
        val t = saved(a)
        assertEquals(42L to "月报", t.id to t.title)
        assertEquals(4, t.intervalDays)
        assertEquals(listOf("09:00"), t.remindTimes)
        assertEquals(Triple(true, day(0), stored.createdAt), Triple(t.done, t.doneDate, t.createdAt))
    }

    @Test
    fun lunarTabShowsAndSavesLunarDates() {
        store(TaskItem(id = 9, title = "生日", type = "countdown", dateMillis = solar(2027, 1, 31), repeat = "none"))
        val a = open(9)
        a.tap(R.id.rowDate)
        latestDialog().findViewById<View>(R.id.tabLunar)!!.performClick()
        // The wheels must open on the stored date converted to lunar. The year label asserted
        // below shows that 31 January 2027 still lies in lunar year 2026.
        val lunar = Lunar.solarToLunar(solar(2027, 1, 31))
        assertEquals(lunar.day, wheel(R.id.npDay).value)
        assertEquals(lunar.month, wheel(R.id.npMonth).value)
        assertEquals("丙午(2026)", wheel(R.id.npYear).displayedValues[wheel(R.id.npYear).value - wheel(R.id.npYear).minValue])
        assertEquals("腊月", wheel(R.id.npMonth).displayedValues[11])
        // In lunar mode the wheels take lunar values. The date is saved as the solar millis from
        // lunarToSolarMillis and shown as lunar text.
        pickDate(2027, 1, 1)
        val spring = Lunar.lunarToSolarMillis(2027, 1, 1, false)!!
        assertEquals("丁未年 正月初一", a.label(R.id.tvDateValue))
        assertEquals(spring, saved(a).dateMillis)
    }

    @Test
    fun lunarConversionRules() {
        // Both years give the same first stem of the 60-year cycle, 40 years apart.
        assertEquals("甲子", Lunar.ganZhi(1984))
        assertEquals("甲辰", Lunar.ganZhi(2024))
        assertEquals(Lunar.Date(2024, 1, 1, false), Lunar.solarToLunar(solar(2024, 2, 10)))
        assertEquals(solar(2024, 2, 10), Lunar.lunarToSolarMillis(2024, 1, 1, false))
        // The leap flag separates the 2023 leap second month from the ordinary one, and conversion
        // must round-trip both ways.
        assertEquals(Lunar.Date(2023, 2, 1, true), Lunar.solarToLunar(solar(2023, 3, 22)))
        assertEquals(solar(2023, 3, 22), Lunar.lunarToSolarMillis(2023, 2, 1, true))
        assertEquals("癸卯年 闰二月初一", Lunar.lunarFullText(solar(2023, 3, 22)))
        // Null marks lunar dates that do not exist: for 2024 these asserts expect no 30th day in
        // month 1 and no leap second month.
        assertNull(Lunar.lunarToSolarMillis(2024, 1, 30, false))
        assertNull(Lunar.lunarToSolarMillis(2024, 2, 1, true))
        // DAY_NAMES is 0-based, so index 29 names the thirtieth day.
        assertEquals("三十", Lunar.DAY_NAMES[29])
    }
}
