package com.pridario.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.UpdateServer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * A one-off record dated today by default. Records show a 去做 button, and their group header on
     * the manage page is 自律.
     */
    private fun record(id: Long, title: String, date: Long = day(0)) =
        TaskItem(id = id, title = title, type = "record", dateMillis = date, repeat = "none")

    @Test
    fun todayPageShowsListsRingBadgesAndFolds() {
        store(record(1, "读书"), record(2, "跑步"))
        // Task 2 is done, so one of two is finished: 1/2 and a ring at 50, with one badge on each
        // list.
        TaskStore.setDone(app, 2, true)
        // Storing index 0 before launch lets the test see that opening the page picks a different
        // quote and stores its index.
        app.getSharedPreferences("settings", 0).edit().putInt("quote_index", 0).commit()
        val a = launchMain().get()
        val quotes = QuoteStore.load(app)
        val idx = app.getSharedPreferences("settings", 0).getInt("quote_index", -1)
        assertNotEquals(0, idx)
        assertEquals(quotes[idx].body, text(a.window.decorView, R.id.tvQuoteBody))
        assertEquals("1/2", text(a.window.decorView, R.id.tvStatDone))
        assertEquals(50, a.findViewById<ProgressBar>(R.id.ringToday).progress)
        assertEquals("1", text(a.window.decorView, R.id.tvBadgeTodo))
        assertEquals("1", text(a.window.decorView, R.id.tvBadgeDone))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvTodayEmpty).visibility)
        assertEquals(listOf("读书"), titles(a.findViewById(R.id.rvTodayTodo)))
        assertEquals(listOf("跑步"), titles(a.findViewById(R.id.rvTodayDone)))
        a.findViewById<View>(R.id.headerTodo).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvTodayTodo).visibility)
        a.findViewById<View>(R.id.headerDone).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.rvTodayDone).visibility)
        a.findViewById<View>(R.id.headerTodo).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rvTodayTodo).visibility)
    }

    @Test
    fun listsReadTheirFastScrollAttributes() {
        // Fast scroll is enabled and all four drawables are given, so a RecyclerView built from
        // these attributes adds exactly one item decoration, its fast scroller.
        val attrs = Robolectric.buildAttributeSet().addAttribute(androidx.recyclerview.R.attr.fastScrollEnabled, "true")
        for (attr in listOf(androidx.recyclerview.R.attr.fastScrollVerticalThumbDrawable,
                androidx.recyclerview.R.attr.fastScrollVerticalTrackDrawable,
                androidx.recyclerview.R.attr.fastScrollHorizontalThumbDrawable,
                androidx.recyclerview.R.attr.fastScrollHorizontalTrackDrawable)) {
            attrs.addAttribute(attr, "@android:drawable/list_selector_background")
        }
        assertEquals(1, RecyclerView(launchMain().get(), attrs.build()).itemDecorationCount)
    }

    @Test
    fun goMarksDisciplineTaskDoneAndRestoreUndoes() {
        store(record(1, "读书"))
        val a = launchMain().get()
        val todo = a.findViewById<RecyclerView>(R.id.rvTodayTodo)
        // For a record, the go button marks the task done without launching anything, with a 已完成
        // toast. Restore moves the task back and sets done to false in the store.
        val go = row(todo, "读书").findViewById<TextView>(R.id.btnGoTask)
        assertEquals("去做", go.text.toString())
        go.performClick()
        assertEquals("已完成 ✓", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("读书"), titles(a.findViewById(R.id.rvTodayDone)))
        assertTrue(titles(todo).isEmpty())
        row(a.findViewById(R.id.rvTodayDone), "读书").findViewById<View>(R.id.btnRestoreTask).performClick()
        assertEquals(listOf("读书"), titles(todo))
        assertFalse(TaskStore.byId(app, 1)!!.done)
    }

    @Test
    fun checkInLaunchesBoundAppOrStoreOrLink() {
        installLauncherApp("com.example.reader", "阅读")
        // Check-ins done yesterday. For the first one, streak 3 plus today's tap should become 4.
        val checkin = TaskItem(id = 1, title = "签到", dateMillis = day(-1), packageName = "com.example.reader",
            done = true, doneDate = day(-1), streak = 3)
        store(checkin, checkin.copy(id = 2, title = "没装", packageName = "com.example.missing", streak = 0),
            checkin.copy(id = 3, title = "网页", packageName = null, linkUrl = "https://example.org/sign", streak = 0))
        val a = launchMain().get()
        val todo = a.findViewById<RecyclerView>(R.id.rvTodayTodo)
        // Installed package: the launch intent targets it, the streak rises, and the task moves to
        // done with 🔥 4.
        row(todo, "签到").findViewById<View>(R.id.btnGoTask).performClick()
        assertEquals("com.example.reader", shadowOf(a).nextStartedActivity.component!!.packageName)
        assertEquals(4, TaskStore.byId(app, 1)!!.streak)
        assertEquals("已打卡 ✓", ShadowToast.getTextOfLatestToast())
        assertEquals("🔥 4", text(row(a.findViewById(R.id.rvTodayDone), "签到"), R.id.tvStreak))

        row(todo, "没装").findViewById<View>(R.id.btnGoTask).performClick()
        assertEquals("market://search?q=%E6%B2%A1%E8%A3%85", shadowOf(a).nextStartedActivity.data.toString())
        assertTrue("没装" in titles(todo))

        row(todo, "网页").findViewById<View>(R.id.btnGoTask).performClick()
        assertEquals("https://example.org/sign", shadowOf(a).nextStartedActivity.data.toString())
        assertEquals(1, TaskStore.byId(app, 3)!!.streak)
        assertEquals(listOf("没装"), titles(todo))
    }

    @Test
    fun managePageGroupsFoldsAndShowsCountdowns() {
        // One task per group: a countdown, a record, a daily repeat and a weekly repeat.
        store(TaskItem(id = 1, title = "考试", type = "countdown", dateMillis = day(10), repeat = "none"),
            record(2, "读书"),
            TaskItem(id = 3, title = "每日签", dateMillis = day(0), repeat = "day", packageName = "com.tencent.mm"),
            TaskItem(id = 4, title = "每周签", dateMillis = day(0), repeat = "week", packageName = "com.tencent.mm"))
        // Created 10 days ago and due in 10, so 10 of 20 days have passed and the bar reads 50.
        TaskStore.update(app, TaskStore.byId(app, 1)!!.copy(createdAt = day(-10)))
        val a = launchMain().get()
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navManage
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pageManage).visibility)
        val rv = a.findViewById<RecyclerView>(R.id.rvAllTasks)
        val headers = rows(rv).mapNotNull { it.findViewById<TextView>(R.id.tvGroupTitle)?.text?.toString() }
        // Headers come in this fixed order, and each shows a count badge of 1.
        assertEquals(listOf("倒数日", "自律", "每天", "每周"), headers)
        assertEquals(List(4) { "1" }, rows(rv).mapNotNull { it.findViewById<TextView>(R.id.tvGroupBadge)?.text?.toString() })
        val cd = row(rv, "考试")
        assertEquals("还有 10 天 · " + TaskStore.fmtDateShort(day(10)), text(cd, R.id.tvTaskSub))
        assertEquals(View.VISIBLE, cd.findViewById<View>(R.id.cdBarTask).visibility)
        assertEquals(50, cd.findViewById<ProgressBar>(R.id.cdBarTask).progress)
        // Tapping the 自律 header folds that group only, so 读书 disappears while the other rows stay.
        rows(rv).first { it.findViewById<TextView>(R.id.tvGroupTitle)?.text == "自律" }.performClick()
        assertEquals(listOf("考试", "每日签", "每周签"), titles(rv))
        // The more menu's 编辑 item opens the form with the task's id in edit_id.
        row(rv, "每日签").findViewById<View>(R.id.btnMoreTask).performClick()
        chooseItem("编辑")
        assertEquals(3L, shadowOf(a).nextStartedActivity.getLongExtra("edit_id", -1))
    }

    @Test
    fun rowTapOrAddButtonOpensTheForm() {
        store(record(7, "读书"))
        val a = launchMain().get()
        // A row tap opens NewTaskActivity with EXTRA_ID. The add button opens it with no id, which
        // reads back as −1.
        row(a.findViewById(R.id.rvTodayTodo), "读书").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(NewTaskActivity::class.java.name, next.component!!.className)
        assertEquals(7L, next.getLongExtra(NewTaskActivity.EXTRA_ID, -1))
        a.findViewById<View>(R.id.btnAddTask).performClick()
        val add = shadowOf(a).nextStartedActivity
        assertEquals(NewTaskActivity::class.java.name to -1L, add.component!!.className to add.getLongExtra("edit_id", -1))
    }

    @Test
    fun longPressDeleteAfterConfirmRemovesTheTask() {
        store(record(1, "读书"), record(2, "跑步"))
        val a = launchMain().get()
        val todo = a.findViewById<RecyclerView>(R.id.rvTodayTodo)
        // A long press offers a menu. 删除 asks for confirmation, only the positive button deletes,
        // and both the today list and the manage list refresh.
        row(todo, "读书").performLongClick()
        chooseItem("删除")
        pressButton(DialogInterface.BUTTON_POSITIVE)
        assertNull(TaskStore.byId(app, 1))
        assertEquals(listOf("跑步"), titles(todo))
        assertEquals(listOf("跑步"), titles(a.findViewById(R.id.rvAllTasks)))
    }

    @Test
    fun settingsPageStylesNotificationsClearAndVersion() {
        // Task 1 is one-off and task 2 repeats daily. Both are done, but clearing removes only the
        // one-off task, so the toast counts 1.
        store(record(1, "一次"), record(2, "每天", day(0)).copy(repeat = "day"))
        TaskStore.setDone(app, 1, true)
        TaskStore.setDone(app, 2, true)
        val controller = launchMain()
        val a = controller.get()
        assertEquals("Everyday v1.0.0", text(a.window.decorView, R.id.tvVersion))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvCheckSunny).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvCheckDark).visibility)

        // The notification row opens the system notification settings for this app's package.
        a.findViewById<View>(R.id.rowNotify).performClick()
        val notify = shadowOf(a).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.action)
        assertEquals(app.packageName, notify.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE))

        a.findViewById<View>(R.id.rowClearDone).performClick()
        pressButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已清除 1 项", ShadowToast.getTextOfLatestToast())
        assertNull(TaskStore.byId(app, 1))
        assertTrue(TaskStore.byId(app, 2) != null)

        // Choosing dark saves the style and recreates the activity. controller.get() then returns
        // the new instance, while the old one is destroyed.
        a.findViewById<View>(R.id.rowStyleDark).performClick()
        idle()
        assertEquals(ThemeManager.STYLE_DARK, ThemeManager.current(app))
        val dark = controller.get()
        assertTrue(a.isDestroyed)
        assertEquals(0xFF7C9CFF.toInt(), ThemeManager.color(dark, R.attr.cAccent))
        // Turning on auto-night follow also recreates the activity. The dark check stays shown,
        // and its label takes the cAccentDark color.
        dark.findViewById<MaterialSwitch>(R.id.swAutoNight).isChecked = true
        idle()
        assertTrue(ThemeManager.autoFollow(app))
        assertTrue(dark.isDestroyed)
        assertEquals(View.VISIBLE, dark.findViewById<View>(R.id.tvCheckDark).visibility)
        assertEquals(ThemeManager.color(dark, R.attr.cAccentDark), dark.findViewById<TextView>(R.id.tvLabelDark).currentTextColor)
    }

    @Test
    fun highlightIntentShowsTheTaskForTwoSeconds() {
        // Opening with EXTRA_HIGHLIGHT_TASK switches to the manage tab and gives the row a
        // highlight background. After 2.1 s of looper time, the row returns to the normal group
        // background.
        store(TaskItem(id = 5, title = "考试", type = "countdown", dateMillis = day(3), repeat = "none"))
        val open = Intent(app, MainActivity::class.java).putExtra(ReminderScheduler.EXTRA_HIGHLIGHT_TASK, 5L)
        val a = launchMain(open).get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pageManage).visibility)
        assertEquals(R.id.navManage, a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
        val rv = a.findViewById<RecyclerView>(R.id.rvAllTasks)
        assertEquals(R.drawable.bg_task_row_highlight, shadowOf(row(rv, "考试").background).createdFromResId)
        idle(2100)
        assertEquals(R.drawable.bg_group_full, shadowOf(row(rv, "考试").background).createdFromResId)
    }

    @Test
    fun pageSurvivesRecreateAndNotificationPermissionIsAsked() {
        val controller = launchMain()
        val first = controller.get()
        // The first launch asks for POST_NOTIFICATIONS. The settings tab chosen afterwards must
        // still be the visible page after recreate.
        val requested = shadowOf(first).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in requested.requestedPermissions)
        first.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navSettings
        val again = controller.recreate().get()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.pageSettings).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.pageToday).visibility)
    }

    @Test
    fun updateCheckAgainstTheStandInServer() {
        // Writes update_url before each launch so the check contacts the local server.
        fun point(url: String) = app.getSharedPreferences("settings", 0).edit().putString("update_url", url).commit()
        UpdateServer(0, "9.9.0").use { newer ->
            point(newer.url())
            val a = launchMain().get()
            // Idling 700 ms of looper time lets any delayed start of the check run before waitFor
            // begins polling.
            idle(700)
            waitFor { ShadowDialog.getShownDialogs().isNotEmpty() }
            val d = latestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals("有新版本，请更新", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            // The positive button opens the download link. Idling 2 s afterwards must not show a
            // second dialog.
            pressButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals("https://download.example/everyday", shadowOf(a).nextStartedActivity.dataString)
            idle(2000)
            assertEquals(1, ShadowDialog.getShownDialogs().size)
            // The about row runs the check again by hand. With a newer version, the negative
            // button finishes the activity.
            a.findViewById<View>(R.id.rowAbout).performClick()
            waitFor { ShadowDialog.getShownDialogs().size == 2 }
            pressButton(DialogInterface.BUTTON_NEGATIVE)
            assertTrue(a.isFinishing)
        }
        UpdateServer(0, "9.9.0").use { newer ->
            point(newer.url())
            // After recreate, only the new instance may show a dialog. Sleeping 500 ms and idling
            // gives the old instance a chance to add one, and the count must still be exactly one
            // more.
            launchMain().recreate()
            val shown = ShadowDialog.getShownDialogs().size
            idle(700)
            waitFor { ShadowDialog.getShownDialogs().size > shown }
            Thread.sleep(500)
            idle()
            assertEquals("only the recreated activity answers", shown + 1, ShadowDialog.getShownDialogs().size)
            pressButton(DialogInterface.BUTTON_NEGATIVE)
        }
        // gone is the URL of a server that is already closed, and same reports the app's own
        // version. In both cases a manual check shows the update card, which must hide again
        // within 2.5 s with no dialog left showing.
        val gone = UpdateServer(0, "").use { it.url() }
        val same = UpdateServer(0, "1.0.0")
        for (url in listOf(same.url(), gone)) {
            point(url)
            val a = launchMain().get()
            a.findViewById<View>(R.id.rowAbout).performClick()
            val card = a.findViewById<View>(R.id.updateCard)
            waitFor { card.visibility == View.VISIBLE }
            idle(2500)
            assertEquals(View.GONE, card.visibility)
            assertEquals(0, ShadowDialog.getShownDialogs().count { it.isShowing })
        }
        same.close()
    }

    /**
     * Polls for up to 10 s of wall time, idling the main looper between 50 ms sleeps so that
     * posted results get delivered. It fails with timed out otherwise.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle()
        }
    }
}
