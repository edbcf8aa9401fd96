/*
 * Hosts the app's three pages (today's tasks, task management and settings) in one activity. The
 * bottom navigation switches pages by visibility, and every page switch and every resume rebuilds
 * all lists from TaskStore through refreshAll. After a task is marked done, restored or deleted,
 * the code reschedules reminders through ReminderScheduler and refreshes widgets through
 * TaskWidgetProvider. The two inner adapters read the activity's highlightTaskId and call back
 * into its helpers for icons, labels, launching, editing and deleting. An intent carrying a task
 * id selects a page, scrolls to that row and highlights it for about two seconds, while settings
 * rows apply themes by recreating the activity and run a background version check.
 */
package com.pridario.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import kotlin.concurrent.thread

/**
 * UI state lives in plain fields. Only currentPageId is written to the instance state bundle, so
 * expanded sections and the highlight start from their defaults after a recreate.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var pageToday: View
    private lateinit var pageManage: View
    private lateinit var pageSettings: View
    /**
     * Loaded once per activity instance and used only to pick the quote shown on the today page.
     */
    private lateinit var quotes: List<Quote>

    /**
     * Both today lists share one adapter class. The done list sets doneStyle, which also treats
     * tasks marked done today as completed when choosing strike-through and the restore button.
     */
    private val todayTodoAdapter = TaskAdapter(showGo = true)
    private val todayDoneAdapter = TaskAdapter(showGo = true, doneStyle = true)
    private val manageAdapter = ManageAdapter()
    /**
     * Flipped by toggleSection and never persisted, so a recreated activity shows both sections
     * expanded.
     */
    private var todoExpanded = true
    private var doneExpanded = true
    // 记住当前所在页，重建后能正确恢复（默认今天页）
    private var currentPageId = R.id.navToday
    /**
     * -1 means no row is highlighted. handleHighlightIntent sets it, every adapter bind compares
     * task ids against it, and clearHighlightRunnable resets it.
     */
    private var highlightTaskId = -1L
    // 避免"请更新"对话框在本次运行中重复弹出
    var updateDialogHandledThisRun = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView, so that views
        // inflated from the layout resolve the chosen theme's attributes.
        ThemeManager.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pageToday = findViewById(R.id.pageToday)
        pageManage = findViewById(R.id.pageManage)
        pageSettings = findViewById(R.id.pageSettings)

        // bindQuote also writes the current date into the header, so the date is only refreshed
        // when onCreate runs.
        quotes = QuoteStore.load(this)
        bindQuote(QuoteStore.pickNewAndStore(this, quotes))

        setupList(R.id.rvTodayTodo, todayTodoAdapter)
        setupList(R.id.rvTodayDone, todayDoneAdapter)
        // Header taps only hide or show the list under the header; the list's data is left alone.
        findViewById<View>(R.id.headerTodo).setOnClickListener { toggleSection(true) }
        findViewById<View>(R.id.headerDone).setOnClickListener { toggleSection(false) }

        setupList(R.id.rvAllTasks, manageAdapter)

        // No EXTRA_ID is passed, which is what separates creating a task from openEdit, which
        // passes the task id.
        findViewById<View>(R.id.btnAddTask).setOnClickListener {
            startActivity(Intent(this, NewTaskActivity::class.java))
        }

        // ---- 设置：外观配色（阳光/深夜；点选立刻应用并记住）----
        val rows = mapOf(
            "sunny" to findViewById<View>(R.id.rowStyleSunny),
            "dark" to findViewById<View>(R.id.rowStyleDark)
        )
        // The check marks are drawn only here. A style change goes through recreate(), so the next
        // onCreate redraws them rather than this code updating them in place.
        refreshStyleChecks(
            mapOf(
                "sunny" to findViewById<View>(R.id.tvCheckSunny),
                "dark" to findViewById<View>(R.id.tvCheckDark)
            ),
            rows
        )
        // Tapping the style already in use does nothing. Otherwise the value is saved first, so
        // applyTheme in the recreated activity reads the new choice.
        for ((value, row) in rows) row.setOnClickListener {
            if (ThemeManager.current(this) != value) {
                ThemeManager.save(this, value)
                recreate()
            }
        }

        // ---- 跟随系统：开启后随系统昼夜切换配色 ----
        findViewById<MaterialSwitch>(R.id.swAutoNight).apply {
            // isChecked is assigned before the listener is attached, so setting the initial state
            // cannot fire the listener and start a recreate loop.
            isChecked = ThemeManager.autoFollow(this@MainActivity)
            setOnCheckedChangeListener { _, on ->
                ThemeManager.setAutoFollow(this@MainActivity, on)
                // Every toggle recreates the activity, so the new follow-system setting is applied
                // at once by applyTheme in onCreate.
                recreate()
            }
        }

        findViewById<View>(R.id.rowNotify).setOnClickListener {
            // If no activity can handle the notification-settings intent, the exception is caught
            // and the user is told to enable notifications by hand.
            try {
                startActivity(
                    Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(
                            android.provider.Settings.EXTRA_APP_PACKAGE,
                            packageName
                        )
                )
            } catch (e: Exception) {
                Toast.makeText(this, "请在系统设置中开启通知权限", Toast.LENGTH_SHORT).show()
            }
        }

        // ---- 清除已完成任务（确认后删除已完成且不重复的任务）----
        findViewById<View>(R.id.rowClearDone).setOnClickListener {
            // The dialog is built with create() instead of show() so it can be passed to rounded
            // before it appears; the same pattern is used for every dialog in this class.
            val d = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("清除已完成任务")
                .setMessage("将删除所有已完成且不重复的任务，确定吗？")
                .setPositiveButton("清除") { _, _ ->
                    val n = TaskStore.clearCompleted(this)
                    // n is the count returned by TaskStore.clearCompleted, and refreshAll then
                    // redraws all three lists and the counters.
                    Toast.makeText(this, "已清除 $n 项", Toast.LENGTH_SHORT).show()
                    refreshAll()
                }
                .setNegativeButton("取消", null).create()
            rounded(d); d.show()
        }

        // ---- 关于：显示版本号 + 点软件卡片检查更新 ----
        findViewById<TextView>(R.id.tvVersion).text = "Everyday v" + getAppVersion()
        // Manual check from the About row; unlike the launch check, it also gives feedback when no
        // newer version is found.
        findViewById<View>(R.id.rowAbout).setOnClickListener { checkForUpdate() }
        // 打开即检查更新（后台）；有新版本才弹"请更新"对话框，无则不提示
        autoCheckUpdateOnLaunch()

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Any exception from the icon-size setter is swallowed, leaving the default size.
        try { bottomNav.itemIconSize = 42 } catch (e: Exception) {}  // 底栏图标放大
        // currentPageId is updated before the page switch so that onSaveInstanceState saves the
        // page the user last picked; returning true keeps the item shown as selected.
        bottomNav.setOnItemSelectedListener { item ->
            currentPageId = item.itemId
            when (item.itemId) {
                R.id.navToday -> showPage(pageToday)
                R.id.navManage -> showPage(pageManage)
                R.id.navSettings -> showPage(pageSettings)
            }
            true
        }

        // The today page is always shown first. On recreation, onRestoreInstanceState runs after
        // onCreate and can switch to the saved page, which may override a page chosen by the
        // highlight intent below.
        showPage(pageToday)
        // 首次打开时也响应带高亮任务 id 的意图
        handleHighlightIntent(intent)
        // Asks again on every onCreate while the permission is not granted on API 33 and above.
        requestNotificationPermission()
    }

    /**
     * 刷新外观方案的选中态。
     * 颜色取自主题自定义属性（随方案自动变），不硬编码。
     */
    private fun refreshStyleChecks(checks: Map<String, View>, rows: Map<String, View>) {
        // Checks, row selection and label colours are all keyed on the strings "sunny" and "dark".
        // A stored value matching neither hides both checks.
        val sel = ThemeManager.current(this)
        // 设置页配色行：当前方案显示√
        for ((value, check) in checks) check.visibility = if (value == sel) View.VISIBLE else View.GONE
        // isSelected lets each row's state-dependent background mark the active style.
        for ((value, row) in rows) row.isSelected = (value == sel)
        val labels = mapOf(
            "sunny" to findViewById<TextView>(R.id.tvLabelSunny),
            "dark" to findViewById<TextView>(R.id.tvLabelDark)
        )
        // Colours are read from theme attributes, so they follow whichever theme applyTheme
        // installed.
        for ((value, label) in labels) {
            label.setTextColor(
                if (value == sel) ThemeManager.color(this, R.attr.cAccentDark)
                else ThemeManager.color(this, R.attr.cTextSecondary)
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later calls to getIntent return this newer intent rather than the one
        // that first started the activity.
        setIntent(intent)
        handleHighlightIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_PAGE, currentPageId)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A bundle without the key keeps the current value, which defaults to the today page.
        val id = savedInstanceState.getInt(KEY_CURRENT_PAGE, currentPageId)
        currentPageId = id
        when (id) {
            R.id.navManage -> showPage(pageManage)
            R.id.navSettings -> showPage(pageSettings)
            else -> showPage(pageToday)
        }
        // Moves the bottom bar selection to match the restored page.
        findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = id
    }

    /**
     * Kept as a field so handleHighlightIntent can remove a pending instance. A second highlight
     * within two seconds therefore restarts the timer instead of being cleared early. All three
     * adapters redraw so the highlight background is dropped from every row.
     */
    private val clearHighlightRunnable = Runnable {
        highlightTaskId = -1
        todayTodoAdapter.notifyDataSetChanged()
        todayDoneAdapter.notifyDataSetChanged()
        manageAdapter.notifyDataSetChanged()
    }

    /**
     * 跳转到意图中指定的任务：切到对应页，
     * 滚动并高亮约 2 秒。
     */
    private fun handleHighlightIntent(intent: Intent?) {
        if (intent == null) return
        // A missing extra yields -1, and ids of zero or below are treated as no request.
        val targetId = intent.getLongExtra(ReminderScheduler.EXTRA_HIGHLIGHT_TASK, -1L)
        if (targetId <= 0L) return
        highlightTaskId = targetId

        // 判断任务落在今日 todo/done 还是其它日期，决定切到首页还是任务管理页
        val inToday = TaskStore.todayTasks(this).any { it.id == targetId } ||
                TaskStore.todayDone(this).any { it.id == targetId }
        val pageId = if (inToday) R.id.navToday else R.id.navManage
        currentPageId = pageId
        // showPage calls refreshAll, so the adapters hold current data before positionOf is
        // queried below.
        showPage(if (inToday) pageToday else pageManage)
        val bn = findViewById<BottomNavigationView>(R.id.bottomNav)
        // The selection is only assigned when it differs, so the navigation listener is not
        // triggered for the page already shown.
        if (bn.selectedItemId != pageId) bn.selectedItemId = pageId

        // 定位列表
        val listId = if (inToday) {
            if (TaskStore.todayDone(this).any { it.id == targetId }) R.id.rvTodayDone
            else R.id.rvTodayTodo
        } else R.id.rvAllTasks
        val rv = findViewById<RecyclerView>(listId)
        val pos = when (listId) {
            R.id.rvTodayTodo -> todayTodoAdapter.positionOf(targetId)
            R.id.rvTodayDone -> todayDoneAdapter.positionOf(targetId)
            else -> manageAdapter.positionOf(targetId)
        }
        // post delays the scroll until the list has been laid out with the new data. A position of
        // -1 skips the scroll, for example for a task whose management group is collapsed, since
        // positionOf only searches the visible rows.
        if (pos >= 0) rv.post { scrollToPosition(rv, pos) }

        // ~2 秒后撤掉高亮
        window.decorView.removeCallbacks(clearHighlightRunnable)
        // The row stays highlighted for 2000 ms, after which clearHighlightRunnable redraws the
        // lists without it.
        window.decorView.postDelayed(clearHighlightRunnable, 2000)
    }

    /** 把目标项滚到列表约 1/3 处；列表高度尚未测出时回退屏幕高的 1/4。 */
    private fun scrollToPosition(rv: RecyclerView, pos: Int) {
        // Example: a list 900 px tall puts the row 300 px from the top. A list of 200 px or less,
        // such as one not yet measured at 0 px, uses a quarter of the screen height, so 600 px on
        // a 2400 px screen.
        val offsetTop = if (rv.height > 200) rv.height / 3 else resources.displayMetrics.heightPixels / 4
        (rv.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(pos, offsetTop)
    }

    override fun onResume() {
        super.onResume()
        // 系统昼夜切换，立刻换肤（recreate）
        if (ThemeManager.onSystemNightChanged(this)) { recreate(); return }
        // Runs on every resume, so tasks added or edited in NewTaskActivity appear on return, and
        // reminders and widgets are rebuilt from the current store.
        refreshAll()
        ReminderScheduler.ensureChannel(this)
        ReminderScheduler.scheduleAll(this)
        TaskWidgetProvider.updateAll(this)
    }

    fun getAppVersion(): String {
        val v = try {
            // versionName may be null, and a lookup failure is caught. Both cases fall back to the
            // fixed string below, which also feeds parseVersion in the update checks.
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) { null }
        return (v ?: "1.99")
    }

    /**
     * 检查更新：在后台线程拉取 VERSION_CHECK_URL 上的最新版本号，与当前版本比较；
     * 有新版 -> 弹"请更新"对话框；已最新 -> 显示提示卡片。
     */
    private fun checkForUpdate() {
        // Only the constant is checked here. The "update_url" preference read in
        // fetchLatestVersion cannot enable the check if the constant is blank.
        if (VERSION_CHECK_URL.isBlank()) {
            Toast.makeText(this, "暂未配置更新检查地址", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show()
        // The network call blocks, so it runs on a new thread. The result is handed back through
        // runOnUiThread because dialogs and views may only be touched on the main thread.
        thread {
            val latest = fetchLatestVersionWithRetry()   // 网络失败重试一次
            runOnUiThread {
                // An activity destroyed meanwhile (rotation, theme switch) can't show the answer.
                if (isDestroyed) return@runOnUiThread
                // Versions are compared as integers from parseVersion. A failed fetch (null) takes
                // the same branch as an up-to-date version and shows the card.
                if (latest != null && parseVersion(latest) > parseVersion(getAppVersion())) {
                    showUpdateDialog(latest)
                } else {
                    showUpdateCard()
                }
            }
        }
    }

    /** 悬浮卡片提示已是最新版：渐显，2 秒后自动消失 */
    private fun showUpdateCard() {
        val card = findViewById<View>(R.id.updateCard)
        // Any running fade and pending hide are cancelled first, so repeated taps restart the
        // fade-in and the full two-second timer.
        card.animate().cancel()
        window.decorView.removeCallbacks(hideUpdateCardRunnable)
        card.alpha = 0f
        card.visibility = View.VISIBLE
        card.animate().alpha(1f).setDuration(180)
        window.decorView.postDelayed(hideUpdateCardRunnable, 2000)
    }

    /** 版本字符串解析为可比较整数（主*10000 + 次*100 + 修订） */
    fun parseVersion(v: String): Int {
        // Example: "1.2.3" gives 10203 and "2.0" gives 20000. A component that is not a plain
        // integer counts as 0, so "v1.2" gives 200. The order holds only while minor and patch
        // stay below 100; "1.100" also gives 20000.
        val p = v.trim().split(".").map { it.trim().toIntOrNull() ?: 0 }
        return (p.getOrNull(0) ?: 0) * 10000 + (p.getOrNull(1) ?: 0) * 100 + (p.getOrNull(2) ?: 0)
    }

    /** 打开软件时自动检查一次更新 */
    private fun autoCheckUpdateOnLaunch() {
        // The launch check stays silent unless a newer version is found; no toast or card is
        // shown.
        if (VERSION_CHECK_URL.isBlank()) return
        // The flag is checked three times: here, after the 600 ms delay, and again on the UI
        // thread after the fetch, where an activity destroyed meanwhile also skips. A manual check
        // from the About row can show the dialog in between, and showUpdateDialog sets the flag.
        if (updateDialogHandledThisRun) return          // 本次运行已处理过 -> 不再重复
        // The fetch starts 600 ms after onCreate, and only if no update dialog was handled in the
        // meantime.
        window.decorView.postDelayed({
            if (updateDialogHandledThisRun) return@postDelayed
            thread {
                val latest = fetchLatestVersionWithRetry()
                runOnUiThread {
                    if (updateDialogHandledThisRun || isDestroyed) return@runOnUiThread
                    if (latest != null && parseVersion(latest) > parseVersion(getAppVersion())) {
                        // The flag is set before the dialog opens, although showUpdateDialog also
                        // sets it.
                        updateDialogHandledThisRun = true
                        showUpdateDialog(latest)
                    }
                }
            }
        }, 600)
    }

    /**
     * The card is set to GONE only in the fade-out's end action, so it stays visible until the 180
     * ms fade finishes.
     */
    private val hideUpdateCardRunnable = Runnable {
        findViewById<View>(R.id.updateCard).animate().alpha(0f).setDuration(180)
            .withEndAction { findViewById<View>(R.id.updateCard).visibility = View.GONE }
    }

    /**
     * setCancelable(false) leaves only two ways out: open the download page or call
     * finishAffinity, which finishes this activity and the activities below it in the same task.
     * Choosing update leaves the flag set, so the launch check will not show the dialog again in
     * this instance.
     */
    fun showUpdateDialog(latest: String) {
        updateDialogHandledThisRun = true
        val msg = "更新内容：\n" +
                "检测到新版本 v$latest（当前 v${getAppVersion()}）。\n\n" +
                "点击\"现在更新\"将打开下载页安装最新版。"
        val d = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("有新版本，请更新")
            .setMessage(msg)
            .setPositiveButton("现在更新") { _, _ ->
                try { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(DOWNLOAD_URL))) }
                catch (e: Exception) { Toast.makeText(this, "无法打开下载页", Toast.LENGTH_SHORT).show() }
            }
            .setNegativeButton("退出") { _, _ -> finishAffinity() }
            .setCancelable(false)   // 不可点空白/返回关闭
            .create()
        rounded(d); d.show()
    }

    /** 后台取最新版本号，首次失败自动再试一次（间隔 1.5s） */
    fun fetchLatestVersionWithRetry(): String? {
        // At most two requests are made. Because this blocks the calling thread for up to two
        // timeouts plus the 1.5 s pause, it must not run on the main thread.
        fetchLatestVersion()?.let { return it }
        // An interrupt only shortens the pause; the second attempt still runs.
        try { Thread.sleep(1500) } catch (_: InterruptedException) {}
        return fetchLatestVersion()
    }

    /** 从远端取版本号；必须在后台线程调用 */
    private fun fetchLatestVersion(): String? {
        return try {
            // Any exception here yields null: malformed URL, timeout, non-2xx status when reading
            // the stream, or bad data.
            // The "update_url" setting points the check at another server; the shipped URL is the
            // default.
            val url = getSharedPreferences("settings", MODE_PRIVATE).getString("update_url", VERSION_CHECK_URL)
            // An https URL also yields an HttpURLConnection, since the HTTPS connection class
            // extends it, so the cast holds for both schemes.
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = CHECK_TIMEOUT_MS
            conn.readTimeout = CHECK_TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
            // The body is read in full, decoded as UTF-8 and trimmed. Example: a body of "v1.4.2"
            // matches the first regex and gives "1.4.2". A body containing "1.3" and "1.10" falls
            // to the second regex, which picks "1.10" (11000 beats 10300). A body with no version
            // yields null.
            val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }.trim()
            // 优先整段内容即 MAJOR.MINOR(.PATCH) 版本号，否则取文中最大的版本号
            Regex("""^[vV]?(\d+\.\d+(?:\.\d+)?)$""").find(body)?.groupValues?.get(1)
                ?: Regex("""[vV]?(\d+\.\d+(?:\.\d+)?)""").findAll(body)
                    .map { it.groupValues[1] }.maxByOrNull { parseVersion(it) }
        } catch (e: Exception) { null }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 100 is passed, and the system dialog shows asynchronously.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
    }

    /** 倒数日进度（0..100）：以创建时间为起点（无效时取 180 天前），距目标日越近越满 */
    private fun countdownProgress(t: TaskItem): Int {
        // Works in whole days through integer division by DAY_MS. Progress is the share of days
        // already passed between the anchor and the target date.
        val today = TaskStore.today()
        val target = t.dateMillis
        val created = t.createdAt
        // Example: a task created 10 days ago whose target is 30 days away has total 40 and
        // elapsed 10, giving 25. A creation time of 0, or one not before the target, uses an
        // anchor 180 days before today instead.
        val anchor = if (created in 1..<target) created else today - 180L * TaskStore.DAY_MS
        val total = ((target - anchor) / TaskStore.DAY_MS).coerceAtLeast(1)
        // elapsed is clamped to the range 0..total, so a target already passed shows 100 and total
        // stays at least 1 to avoid dividing by zero.
        val elapsed = ((today - anchor) / TaskStore.DAY_MS).coerceIn(0, total)
        return ((elapsed * 100) / total).coerceIn(0, 100).toInt()
    }

    private fun setupList(id: Int, adapter: RecyclerView.Adapter<*>) {
        val rv = findViewById<RecyclerView>(id)
        rv.layoutManager = LinearLayoutManager(this)
        rv.isNestedScrollingEnabled = false
        rv.adapter = adapter
    }

    /**
     * Collapsing hides the list and turns the header arrow to -90 degrees; expanding reverses
     * both.
     */
    private fun toggleSection(isTodo: Boolean) {
        if (isTodo) {
            todoExpanded = !todoExpanded
            findViewById<View>(R.id.rvTodayTodo).visibility = if (todoExpanded) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.arrowTodo).rotation = if (todoExpanded) 0f else -90f
        } else {
            doneExpanded = !doneExpanded
            findViewById<View>(R.id.rvTodayDone).visibility = if (doneExpanded) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.arrowDone).rotation = if (doneExpanded) 0f else -90f
        }
    }

    fun refreshAll() {
        val todo = TaskStore.todayTasks(this)
        val done = TaskStore.todayDone(this)
        todayTodoAdapter.submit(todo)
        todayDoneAdapter.submit(done)
        val total = todo.size + done.size
        findViewById<TextView>(R.id.tvStatDone).text = "${done.size}/$total"
        // Integer percentage: 2 done out of 3 gives 66. A day with no tasks shows 0 instead of
        // dividing by zero.
        findViewById<ProgressBar>(R.id.ringToday).progress =
            if (total == 0) 0 else done.size * 100 / total
        findViewById<TextView>(R.id.tvBadgeTodo).text = todo.size.toString()
        findViewById<TextView>(R.id.tvBadgeDone).text = done.size.toString()
        // 即使进度0/0也始终显示「待完成」卡；仅在没有已完成项时隐藏「已完成」卡
        findViewById<View>(R.id.cardTodo).visibility = View.VISIBLE
        findViewById<View>(R.id.cardDone).visibility =
            if (done.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvTodayEmpty).visibility =
            if (todo.isEmpty()) View.VISIBLE else View.GONE

        // The management list is rebuilt from the full task list, and groups the user collapsed
        // stay collapsed because ManageAdapter keeps its collapsed set.
        val all = TaskStore.all(this)
        manageAdapter.submit(all)
        findViewById<TextView>(R.id.tvManageEmpty).visibility =
            if (all.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showPage(page: View) {
        // Pages are compared by reference, so exactly one of the three is visible. Each switch
        // also refreshes the lists.
        pageToday.visibility = if (page == pageToday) View.VISIBLE else View.GONE
        pageManage.visibility = if (page == pageManage) View.VISIBLE else View.GONE
        pageSettings.visibility = if (page == pageSettings) View.VISIBLE else View.GONE
        refreshAll()
    }

    private fun bindQuote(q: Quote) {
        // The header uses a Chinese-locale pattern with month, day and the full weekday name.
        val fmt = SimpleDateFormat("MM月dd日 EEEE", Locale.CHINA)
        findViewById<TextView>(R.id.tvTodayDate).text = fmt.format(Date())
        findViewById<TextView>(R.id.tvQuoteBody).text = q.body
    }

    /**
     * 取任务对应的应用图标 Drawable，用于列表显示。
     * 优先用 LaunchApps.iconRes；未收录的 packageName 再回退系统取图
     * （取不到则得 null，调用方会回退默认emoji）。
     */
    fun displayIconFor(t: TaskItem): android.graphics.drawable.Drawable? {
        // A task without a package has no icon. An icon bundled in LaunchApps is used first;
        // otherwise the installed app's icon is tried, which is null if the app is not installed.
        val pkg = t.packageName ?: return null
        val entry = LaunchApps.all.find { it.packageName == pkg }
        entry?.iconRes?.let { return getDrawable(it) }
        return appIconFor(pkg)
    }

    /** 任务作用对象（仅显示，不点击）：打卡任务=绑定应用名 / 链接=域名；优先别名 */
    fun targetLabel(t: TaskItem): String? {
        // The installed app's label is used first. If the package is not installed, the LaunchApps
        // name is the fallback; if that is missing too, the method goes on to the link check and
        // may return null.
        if (t.packageName != null) {
            try {
                val app = packageManager.getApplicationInfo(t.packageName, 0)
                return packageManager.getApplicationLabel(app).toString()
            } catch (e: Exception) {
                LaunchApps.all.find { it.packageName == t.packageName }?.let { return it.name }
            }
        }
        t.linkUrl?.let { url ->
            val host = hostOf(url)
            val linkName = t.linkName?.trim().orEmpty()
            // A non-blank link name that already contains the host is shown alone; otherwise it is
            // shown as "name · host". A blank name shows only the host.
            return if (linkName.isNotEmpty()) {
                if (linkName == host || linkName.contains(host)) linkName else "$linkName · $host"
            } else host
        }
        return null
    }

    private fun hostOf(url: String): String = try {
        // A URL whose host cannot be parsed, such as one without a scheme, is shown in full.
        android.net.Uri.parse(url).host ?: url
    } catch (e: Exception) { url }

    /** 按包名拉起应用；未安装则跳应用商店搜索。返回是否成功拉起 */
    fun launchByPackage(pkg: String?, name: String): Boolean {
        // Returns true only when the package has a launch intent. Opening the store search, or
        // failing to open it and showing a toast, both return false.
        if (pkg == null) return false
        packageManager.getLaunchIntentForPackage(pkg)?.let {
            startActivity(it)
            return true
        }
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://search?q=" + android.net.Uri.encode(name)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(this, "未安装「$name」", Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /** 拉起任务目标：链接型=打开链接；打卡型=启动绑定的应用。返回是否执行成功 */
    fun doTask(t: TaskItem): Boolean {
        // The return inside let exits doTask, so a task with a link never reaches the package
        // launch below.
        t.linkUrl?.let { url ->
            return try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            } catch (e: Exception) {
                Toast.makeText(this, "链接无法打开：$url", Toast.LENGTH_SHORT).show()
                false
            }
        }
        // The store search uses the app's name where one is known (targetLabel), else the title.
        return launchByPackage(t.packageName, targetLabel(t) ?: t.title)
    }

    /** 按包名取系统应用图标；取不到返回 null */
    fun appIconFor(pkg: String?): android.graphics.drawable.Drawable? =
        try { packageManager.getApplicationIcon(pkg!!) } catch (e: Exception) { null }

    /**
     * Passes the task id so NewTaskActivity opens the existing task instead of creating one.
     */
    fun openEdit(t: TaskItem) {
        startActivity(Intent(this, NewTaskActivity::class.java).putExtra(NewTaskActivity.EXTRA_ID, t.id))
    }

    /** 二次确认后删除任务 */
    fun deleteTask(t: TaskItem, after: () -> Unit) {
        // Nothing changes until the user confirms. Then the task is deleted, reminders are
        // rescheduled, widgets and lists are refreshed, and after runs last.
        val d = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("删除任务")
            .setMessage("确定删除「${t.title}」吗？")
            .setPositiveButton("删除") { _, _ ->
                TaskStore.delete(this, t.id)
                ReminderScheduler.scheduleAll(this)
                TaskWidgetProvider.updateAll(this)
                refreshAll()
                after()
            }
            .setNegativeButton("取消", null)
            .create()
        rounded(d); d.show()
    }

    // ---------- 适配器 ----------

    /** 今日页用：带"去做"（待完成）或"恢复"（已完成）动作 */
    inner class TaskAdapter(
        private val showGo: Boolean,
        private val doneStyle: Boolean = false
    ) : RecyclerView.Adapter<TaskVH>() {

        /**
         * The adapter's own copy of the list submitted by refreshAll; submit replaces it whole and
         * redraws every row.
         */
        private val data = ArrayList<TaskItem>()

        fun submit(list: List<TaskItem>) {
            data.clear(); data.addAll(list); notifyDataSetChanged()
        }

        /**
         * Returns -1 when the id is not in this list, which handleHighlightIntent treats as
         * nothing to scroll to.
         */
        fun positionOf(id: Long): Int = data.indexOfFirst { it.id == id }

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): TaskVH =
            TaskVH(LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false))

        override fun getItemCount() = data.size

        override fun onBindViewHolder(h: TaskVH, pos: Int) {
            // Example: a task marked done today shows as completed in the done list through the
            // doneStyle branch, even if TaskStore.isDone returns false for it.
            val t = data[pos]
            // 已完成：任务已完成，或在完成列表中且今天完成
            val completed = TaskStore.isDone(t) || (doneStyle && t.done && t.doneDate == TaskStore.today())
            // Resource 0 clears the background, so a recycled view that showed a highlight does
            // not keep it when bound to another task.
            h.itemView.setBackgroundResource(
                if (t.id == highlightTaskId) R.drawable.bg_task_row_highlight else 0
            )
            // Each row except the first draws a divider above it.
            h.divider.visibility = if (pos == 0) View.GONE else View.VISIBLE   // 卡内分割线（首项不画）
            if (t.isCountdown) {
                h.cdBar.visibility = View.VISIBLE
                h.cdBar.progress = countdownProgress(t)
            } else h.cdBar.visibility = View.GONE
            // The icon and emoji views are both set on every bind, because a recycled row may have
            // shown the other one.
            displayIconFor(t)?.let {
                h.icon.setImageDrawable(it); h.icon.visibility = View.VISIBLE; h.emoji.visibility = View.GONE
            } ?: run {
                h.icon.visibility = View.GONE; h.emoji.visibility = View.VISIBLE
                h.emoji.text = if (t.isCheckin) "📱" else if (t.isCountdown) "⏳" else "📝"
            }
            h.title.text = t.title
            // 已完成：划线 + 淡色
            h.title.paint.isStrikeThruText = completed
            h.title.alpha = if (completed) 0.5f else 1f
            // Check-in rows show the repeat rule then the target app; other rows show the short
            // date then the repeat rule. Tasks with repeat "none" omit the rule.
            h.sub.text = buildString {
                if (t.isCheckin) {
                    if (t.repeat != "none") append(TaskStore.repeatLabelDetailed(t.repeat, t.dateMillis, t.intervalDays) + " · ")
                    append(targetLabel(t) ?: "未绑定")
                } else {
                    // 非打卡：日期 + 重复规则
                    append(TaskStore.fmtDateShort(t.dateMillis))
                    if (t.repeat != "none") append(" · " + TaskStore.repeatLabelDetailed(t.repeat, t.dateMillis, t.intervalDays))
                }
            }
            h.note.text = t.note
            h.note.visibility = if (t.note.isEmpty()) View.GONE else View.VISIBLE
            if (t.isCheckin && t.streak > 0) {
                h.streak.visibility = View.VISIBLE
                h.streak.text = "🔥 " + t.streak
            } else h.streak.visibility = View.GONE

            // Restore is hidden first and only turned back on in the completed branch, so recycled
            // rows start from a known state.
            h.restore.visibility = View.GONE
            // Tasks that are not check-ins are marked done directly; nothing is launched.
            if (showGo && !t.isCheckin && !completed) {
                h.action.visibility = View.VISIBLE; h.action.text = "去做"
                h.action.setOnClickListener {
                    TaskStore.setDone(this@MainActivity, t.id, true)
                    ReminderScheduler.scheduleAll(this@MainActivity)
                    Toast.makeText(this@MainActivity, "已完成 ✓", Toast.LENGTH_SHORT).show()
                    refreshAll()
                    TaskWidgetProvider.updateAll(this@MainActivity)
                }
            } else if (showGo && t.isCheckin && !completed) {
                h.action.visibility = View.VISIBLE; h.action.text = "去做"
                h.action.setOnClickListener {
                    val opened = doTask(t)
                    // A link task, or a check-in with no package, is marked done whatever doTask
                    // returned. A task bound to a package is marked done only if its app actually
                    // launched, so falling back to the store search leaves it pending.
                    val done = t.linkUrl != null || t.packageName == null || opened
                    if (done) {
                        TaskStore.setDone(this@MainActivity, t.id, true)
                        ReminderScheduler.scheduleAll(this@MainActivity)
                        Toast.makeText(this@MainActivity, "已打卡 ✓", Toast.LENGTH_SHORT).show()
                        refreshAll()
                        TaskWidgetProvider.updateAll(this@MainActivity)
                    }
                }
            } else if (showGo && completed) {
                // 已完成：显示"恢复"按钮，点击撤销完成
                h.action.visibility = View.GONE; h.restore.visibility = View.VISIBLE
                h.restore.setOnClickListener {
                    TaskStore.setDone(this@MainActivity, t.id, false)
                    ReminderScheduler.scheduleAll(this@MainActivity)
                    refreshAll()
                    TaskWidgetProvider.updateAll(this@MainActivity)
                }
            } else {
                h.action.visibility = View.GONE
            }
            h.itemView.setOnClickListener { openEdit(t) }
            // Returning true consumes the long press, so the row's click handler does not also
            // open the editor.
            h.itemView.setOnLongClickListener {
                val d = androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
                    .setTitle(t.title)
                    .setItems(arrayOf("编辑", "删除")) { _, w -> if (w == 0) openEdit(t) else deleteTask(t) {} }
                    .create()
                rounded(d); d.show(); true
            }
        }
    }

    /** 任务管理页用：按倒数日、自律与打卡任务的各重复规则分组，每组可点标题栏折叠/展开。 */
    inner class ManageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Headers and tasks share one list; getItemViewType tells them apart by type.
         */
        private val rows = ArrayList<Any>()           // 显示行：Header(标题,数量) 或 TaskItem
        /**
         * Groups are keyed by their displayed title, and the set is kept across submit calls, so a
         * collapsed group stays collapsed when refreshAll resubmits data.
         */
        private val collapsed = HashSet<String>()     // 已折叠组标题（默认全部展开）
        /**
         * Kept so a header tap can rebuild the rows without asking the activity for data again.
         */
        private var source: List<TaskItem> = emptyList()  // 全量数据缓存，供折叠时重建

        fun submit(list: List<TaskItem>) { source = list; rebuild() }

        /**
         * Only visible rows are searched, so a task inside a collapsed group returns -1.
         */
        fun positionOf(id: Long): Int = rows.indexOfFirst { it is TaskItem && it.id == id }

        /**
         * Group order is countdowns, then tasks that are neither check-ins nor countdowns, then
         * check-ins by repeat type in a fixed order. A check-in whose repeat value is not one of
         * those six appears in no group.
         */
        private fun rebuild() {
            rows.clear()
            // 倒数日组排在最前；空组不显示
            val countdowns = source.filter { it.isCountdown }
            if (countdowns.isNotEmpty()) addGroup("倒数日", countdowns)
            // 自律组：既非打卡也非倒数日
            val checkinAll = source.filter { it.isCheckin }
            val disciplineAll = source.filter { !it.isCheckin && !it.isCountdown }
            if (disciplineAll.isNotEmpty()) addGroup("自律", disciplineAll)
            for (r in listOf("day", "week", "month", "year", "interval", "none")) {  // 打卡任务按重复类型分组
                val sub = checkinAll.filter { it.repeat == r }
                // The key is the label from TaskStore.repeatLabel, so two repeat types with the
                // same label would share one collapse state.
                if (sub.isNotEmpty()) addGroup(TaskStore.repeatLabel(r), sub)
            }
            notifyDataSetChanged()
        }

        private fun addGroup(key: String, items: List<TaskItem>) {
            rows.add(Header(key, items.size))
            // The header count uses the full group size, so a collapsed group still shows how many
            // tasks it holds.
            if (key !in collapsed) rows.addAll(items)   // 折叠组只加标题
        }

        override fun getItemViewType(pos: Int) = if (rows[pos] is Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder =
            if (vt == 0) HeaderVH(LayoutInflater.from(parent.context).inflate(R.layout.item_group_header, parent, false))
            else TaskVH(LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false))

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val item = rows[pos]
            if (item is Header) {
                val hv = h as HeaderVH
                hv.title.text = item.title
                hv.badge.text = item.count.toString()
                hv.itemView.findViewById<ImageView>(R.id.ivArrow).rotation =
                    if (item.title in collapsed) -90f else 0f
                hv.itemView.setOnClickListener {
                    // Toggling rebuilds every row and redraws the whole list, which also turns
                    // this header's arrow.
                    if (item.title in collapsed) collapsed.remove(item.title) else collapsed.add(item.title)
                    rebuild()
                }
            } else {
                val tv = h as TaskVH
                val t = item as TaskItem
                // A task row is first or last in its group when its neighbour is a header or the
                // end of the list. Example: a group with one task gets bg_group_full, and a
                // highlighted row overrides the group shape.
                val first = pos == 0 || rows.getOrNull(pos - 1) !is TaskItem
                val last = pos == rows.size - 1 || rows.getOrNull(pos + 1) !is TaskItem
                tv.divider.visibility = if (first) View.GONE else View.VISIBLE
                tv.itemView.setBackgroundResource(
                    when {
                        t.id == highlightTaskId -> R.drawable.bg_task_row_highlight
                        first && last -> R.drawable.bg_group_full
                        first -> R.drawable.bg_group_top
                        last -> R.drawable.bg_group_bottom
                        else -> R.drawable.bg_group_mid
                    }
                )
                // 倒数日：同行细进度条（越近越满）
                if (t.isCountdown) {
                    tv.cdBar.visibility = View.VISIBLE
                    tv.cdBar.progress = countdownProgress(t)
                } else tv.cdBar.visibility = View.GONE
                // 应用图标；无则回退默认emoji
                displayIconFor(t)?.let {
                    tv.icon.setImageDrawable(it); tv.icon.visibility = View.VISIBLE; tv.emoji.visibility = View.GONE
                } ?: run {
                    tv.icon.visibility = View.GONE; tv.emoji.visibility = View.VISIBLE
                    tv.emoji.text = if (t.isCheckin) "📱" else if (t.isCountdown) "⏳" else "📝"
                }
                tv.title.text = t.title
                // Check-in rows put the target before the repeat rule, countdown rows show the
                // countdown label and the target date, and other rows show the date then the
                // repeat rule.
                tv.sub.text = buildString {
                    if (t.isCheckin) {
                        append(targetLabel(t) ?: "未绑定")
                        if (t.repeat != "none") append(" · " + TaskStore.repeatLabelDetailed(t.repeat, t.dateMillis, t.intervalDays))
                    } else if (t.isCountdown) {
                        // 倒数日：倒数天数 + 目标日期
                        append(TaskStore.countdownLabel(t)); append(" · " + TaskStore.fmtDateShort(t.dateMillis))
                    } else {
                        append(TaskStore.fmtDateShort(t.dateMillis))
                        if (t.repeat != "none") append(" · " + TaskStore.repeatLabelDetailed(t.repeat, t.dateMillis, t.intervalDays))
                    }
                }
                tv.note.text = t.note
                tv.note.visibility = if (t.note.isEmpty()) View.GONE else View.VISIBLE
                if (t.isCheckin && t.streak > 0) {
                    tv.streak.visibility = View.VISIBLE
                    tv.streak.text = "🔥 " + t.streak
                } else tv.streak.visibility = View.GONE
                // Rows on this page have no done or restore actions; the more button opens the
                // same edit-or-delete menu the today lists open on long press.
                tv.action.visibility = View.GONE
                tv.restore.visibility = View.GONE   // 我的任务页不需撤销完成
                tv.more.visibility = View.VISIBLE
                tv.more.setOnClickListener {
                    val d = androidx.appcompat.app.AlertDialog.Builder(this@MainActivity)
                        .setTitle(t.title)
                        .setItems(arrayOf("编辑", "删除")) { _, w -> if (w == 0) openEdit(t) else deleteTask(t) {} }
                        .create()
                    rounded(d); d.show()
                }
                tv.itemView.setOnClickListener { openEdit(t) }
            }
        }
    }

    companion object {
        /**
         * Applied to both connect and read, so one attempt can take about 20 s, and with the retry
         * pause the full check can take about 41.5 s.
         */
        private const val CHECK_TIMEOUT_MS = 10000
        private const val DOWNLOAD_URL = "https://download.example/everyday"
        /**
         * Bundle key under which onSaveInstanceState stores the selected navigation item id.
         */
        private const val KEY_CURRENT_PAGE = "current_page"
        /**
         * The default for the "update_url" preference. It is also the value both blank checks test
         * before any fetch starts.
         */
        private const val VERSION_CHECK_URL = "https://updates.example/everyday/version.txt"
    }
}
