/*
 * Provides the form for creating or editing a task of type "checkin", "record" or "countdown",
 * with each tab showing only the rows its type uses. Fields such as dateMillis, repeat,
 * intervalDays and remindTimes are the shared state: click handlers and dialogs write to them, and
 * refreshLabels() then redraws every value label and the reminder-time rows from them. setType()
 * and setAppMode() decide which rows are visible, and syncFormDividers() hides the dividers around
 * hidden rows. save() validates the title and the checkin link, clears the link, reminder and
 * end-date fields that the chosen type does not use, stores a TaskItem, reschedules reminders,
 * refreshes widgets and returns to MainActivity.
 */
package com.pridario.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar

/**
 * 新建 / 编辑任务页。
 * 按 Tab 显示对应 type 的字段。
 */
class NewTaskActivity : AppCompatActivity() {

    /**
     * Stays -1 for a new task; onCreate takes it from EXTRA_ID, and only a value above 0 counts as
     * editing.
     */
    private var editId = -1L
    /**
     * One of "checkin", "record" or "countdown"; every show/hide rule and every save rule branches
     * on it.
     */
    private var type = "checkin"
    /**
     * Repeat key chosen in the repeat picker ("none", "day", "week", "month", "year" or
     * "interval"), saved as "none" for countdown.
     */
    private var repeat = "none"
    /**
     * Day count for repeat == "interval", kept within 1..365 by every stepper.
     */
    private var intervalDays = 1
    /**
     * Shared by the date row (checkin/countdown) and the start-date row (record); onCreate sets it
     * to TaskStore.today() before edit data can replace it.
     */
    private var dateMillis = 0L
    /**
     * Only changes how dateMillis is shown; the stored millis are always the solar value.
     */
    private var startDateIsLunar = false
    /**
     * Display flag for endMillis, set together with it in pickEndDate().
     */
    private var endDateIsLunar = false
    /**
     * "HH:mm" strings with two-digit fields, so a plain string sort also orders them by time of
     * day; record keeps up to 8 entries, the checkin reminder picker uses only the first one.
     */
    private val remindTimes = ArrayList<String>()
    /**
     * Days before the date that the checkin reminder fires; the week tab of the picker stores
     * weeks × 7.
     */
    private var reminderOffsetDays = 0
    /**
     * Read back from the switch in save(), so this copy only matters while the form is being
     * filled in.
     */
    private var pinned = false

    /**
     * Package of the app linked to a checkin task, set by the grid, by the picker result or from
     * the edited task; manual mode saves it as null.
     */
    private var linkedPkg: String? = null
    /**
     * Text shown in the picked-app row; "未选择" is shown when it is null.
     */
    private var linkedName: String? = null

    // 资源打开目标
    private var appMode = "default"     // "default" | "pick" | "manual"
    /**
     * Loaded from the edited task; if it is non-null, onCreate opens the form in manual mode.
     */
    private var linkUrl: String? = null
    /**
     * Saved only for record tasks; 0 is shown as "不限".
     */
    private var endMillis = 0L           // 结束日期,0 = 不限

    private lateinit var tabCheckin: TextView
    private lateinit var tabRecord: TextView
    private lateinit var tabCountdown: TextView
    private lateinit var segDefault: TextView
    private lateinit var segPick: TextView
    private lateinit var segManual: TextView
    private lateinit var appSelectArea: View
    private lateinit var tvInterval: TextView
    private lateinit var etNote: EditText
    private lateinit var etManualName: EditText
    private lateinit var etManualPkg: EditText
    private lateinit var tvTimesEmpty: TextView
    private lateinit var containerTimes: LinearLayout
    private lateinit var btnAddTime: View
    private lateinit var tvValidation: TextView
    private lateinit var rvApps: RecyclerView

    /**
     * Built when the activity is constructed, so the app list is read once per screen.
     */
    private val appAdapter = DefaultAppAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so whatever it sets on the activity is
        // in place before the layout is inflated.
        ThemeManager.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_task)
        editId = intent.getLongExtra(EXTRA_ID, -1L)

        tabCheckin   = findViewById(R.id.tabCheckin)
        tabRecord    = findViewById(R.id.tabRecord)
        tabCountdown = findViewById(R.id.tabCountdown)
        segDefault   = findViewById(R.id.segDefaultApp)
        segPick      = findViewById(R.id.segPickApp)
        segManual    = findViewById(R.id.segManualApp)
        appSelectArea = findViewById(R.id.appSelectArea)
        tvInterval   = findViewById(R.id.tvIntervalDays)
        etNote       = findViewById(R.id.etNote)
        etManualName = findViewById(R.id.etManualName)
        etManualPkg  = findViewById(R.id.etManualPkg)
        tvTimesEmpty   = findViewById(R.id.tvTimesEmpty)
        containerTimes = findViewById(R.id.containerTimes)
        btnAddTime     = findViewById(R.id.btnAddTime)
        tvValidation   = findViewById(R.id.tvValidation)
        rvApps       = findViewById(R.id.rvDefaultApps)

        val etTitle     = findViewById<EditText>(R.id.etTitle)
        val swPinned    = findViewById<Switch>(R.id.swPinned)
        val tvFormTitle = findViewById<TextView>(R.id.tvFormTitle)

        // Starting value for a new task; the edit branch overwrites it with the stored date.
        dateMillis = TaskStore.today()

        // The type, date, repeat, reminder, pin and link fields are copied into the form state
        // here; if no task is found for the id, the form keeps its new-task defaults but save()
        // still updates under editId.
        if (editId > 0) {
            tvFormTitle.text = "编辑任务"
            val t = TaskStore.byId(this, editId)
            if (t != null) {
                type      = t.type
                etTitle.setText(t.title)
                etNote.setText(t.note)
                dateMillis = t.dateMillis
                endMillis = t.endMillis
                repeat    = t.repeat
                intervalDays = t.intervalDays
                remindTimes.clear(); remindTimes.addAll(t.remindTimes)
                reminderOffsetDays = t.reminderOffsetDays
                pinned = t.pinned
                linkedPkg  = t.packageName
                // Shows the installed app's label when a package is stored, otherwise the saved
                // manual link name.
                linkedName = t.packageName?.let { appLabelFor(it) } ?: t.linkName
                linkUrl    = t.linkUrl
                // The manual name and URL boxes are filled in even when the form opens in another
                // mode, so switching to manual shows the saved values.
                if (!t.linkName.isNullOrEmpty()) etManualName.setText(t.linkName)
                if (t.linkUrl != null) etManualPkg.setText(t.linkUrl)
                swPinned.isChecked = pinned
            }
        } else {
            // A new task opens on the tab passed in EXTRA_TYPE, or on checkin when none is given.
            type = intent.getStringExtra(EXTRA_TYPE) ?: "checkin"
        }

        // Tab 通过 OnClickListener 切换,selected 状态在 setType() 里设置
        tabCheckin.setOnClickListener { setType("checkin") }
        tabRecord.setOnClickListener { setType("record") }
        tabCountdown.setOnClickListener { setType("countdown") }

        // 应用选择分段切换
        segDefault.setOnClickListener { setAppMode("default") }
        segPick.setOnClickListener { setAppMode("pick") }
        segManual.setOnClickListener { setAppMode("manual") }

        // rowDate 用于 checkin / countdown, rowStartDate 用于 record
        // 两个 row 共用 dateMillis 存储 + startDateIsLunar 标志
        findViewById<View>(R.id.rowDate).setOnClickListener {
            // The date row and the start-date row share one handler body because both edit
            // dateMillis.
            pickDate { m, isLunar -> dateMillis = m; startDateIsLunar = isLunar; refreshLabels() }
        }
        findViewById<View>(R.id.rowRemind).setOnClickListener { showRemindPicker() }
        findViewById<View>(R.id.btnClearRemind).setOnClickListener {
            remindTimes.clear()
            reminderOffsetDays = 0
            refreshLabels()
        }
        findViewById<View>(R.id.rowRepeatCheckin).setOnClickListener { showRepeatPicker() }
        findViewById<View>(R.id.btnClearRepeat).setOnClickListener {
            repeat = "none"
            refreshLabels()
        }
        findViewById<View>(R.id.rowPeriod).setOnClickListener { showRepeatPicker() }
        findViewById<View>(R.id.rowStartDate).setOnClickListener {
            pickDate { m, isLunar -> dateMillis = m; startDateIsLunar = isLunar; refreshLabels() }
        }
        findViewById<View>(R.id.rowEndDate).setOnClickListener { pickEndDate() }

        findViewById<View>(R.id.btnMinus).setOnClickListener {
            // Keeps the interval at 1 or more; plus below caps it at 365.
            intervalDays = (intervalDays - 1).coerceAtLeast(1); refreshLabels()
        }
        findViewById<View>(R.id.btnPlus).setOnClickListener {
            intervalDays = (intervalDays + 1).coerceAtMost(365); refreshLabels()
        }

        btnAddTime.setOnClickListener {
            // Caps the list at 8; the new-time wheel always starts at 09:00.
            if (remindTimes.size >= TaskStore.MAX_TIMES) { Toast.makeText(this, "最多 8 个提醒", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            showTimeWheel(9, 0) { h, m ->
                val s = String.format("%02d:%02d", h, m)
                // Duplicates are rejected by exact string match; after an add the list is
                // re-sorted, so the row numbers shown in refreshLabels follow time order.
                if (remindTimes.contains(s)) Toast.makeText(this, "该时间已存在", Toast.LENGTH_SHORT).show()
                else { remindTimes.add(s); remindTimes.sort(); refreshLabels() }
            }
        }
        findViewById<View>(R.id.rowPickedApp).setOnClickListener {
            // The "result" mode extra asks the picker to return its choice; onActivityResult reads
            // it under REQ_PICK_APP.
            startActivityForResult(Intent(this, AppPickerActivity::class.java).putExtra(AppPickerActivity.EXTRA_MODE, AppPickerActivity.MODE_RESULT), REQ_PICK_APP)
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save(etTitle) }

        // Four app icons per row in the default-mode grid.
        rvApps.layoutManager = GridLayoutManager(this, 4)
        rvApps.adapter = appAdapter

        // Runs after every view is bound and the edit data is loaded, because setType shows or
        // hides rows, changes labels and calls refreshLabels.
        setType(type)
        // A stored package without a URL opens in default mode, where the grid highlights that
        // package; this also avoids auto-launching the picker that pick mode starts when linkedPkg
        // is null.
        setAppMode(if (linkUrl != null) "manual" else "default")
        refreshLabels()
    }

    override fun onResume() {
        super.onResume()
        // Recreates the screen when the system night mode changed while it was in the background,
        // so the theme is applied again.
        if (ThemeManager.onSystemNightChanged(this)) recreate()
    }

    private fun save(etTitle: EditText) {
        // A blank or whitespace-only title stops the save and shows the inline warning; no data is
        // written.
        val title = etTitle.text.toString().trim()
        if (title.isEmpty()) {
            // 内联红字提示
            tvValidation.text = "⚠ 请输入任务名称"
            tvValidation.visibility = View.VISIBLE
            return
        }

        // 业务规则:
        // - default / pick 模式 + type=checkin: 必须 linkedPkg 非空
        // - manual 模式 + type=checkin: 必须填写链接地址
        // - type != checkin: 不存储任何 link 字段
        var pkg = linkedPkg
        // url and manualLabel stay null unless a checkin task is saved in manual mode.
        var url: String? = null
        var manualLabel: String? = null
        // Link rules apply only to checkin; other types skip validation here and save all link
        // fields as null.
        if (type == "checkin") {
            when (appMode) {
                "default" -> {
                    if (pkg == null) {
                        tvValidation.text = "⚠ 请先选择要打卡的应用"
                        tvValidation.visibility = View.VISIBLE
                        return
                    }
                }
                "pick" -> {
                    if (pkg == null) {
                        tvValidation.text = "⚠ 请先选择应用"
                        tvValidation.visibility = View.VISIBLE
                        return
                    }
                }
                "manual" -> {
                    // In manual mode the URL box is required and the grid or picker choice is
                    // ignored.
                    val u = etManualPkg.text.toString().trim()
                    if (u.isEmpty()) {
                        tvValidation.text = "⚠ 手动填写时请输入链接地址"
                        tvValidation.visibility = View.VISIBLE
                        return
                    }
                    // 自动补 https
                    url = if (u.startsWith("http://") || u.startsWith("https://")) u else "https://$u"
                    // Drops any package chosen earlier in another mode, so a manual task stores
                    // only the URL and name.
                    pkg = null              // manual 模式不存 packageName
                    val n = etManualName.text.toString().trim()
                    // A blank name leaves linkName null on save and keeps the previous linkedName
                    // text.
                    if (n.isNotEmpty()) { linkedName = n; manualLabel = n }   // 用户填的名称覆盖
                }
            }
        }
        // Clears a warning left by an earlier failed attempt once every check has passed.
        tvValidation.visibility = View.GONE

        // Reads the switch directly because no listener keeps pinned in sync while editing.
        pinned = findViewById<Switch>(R.id.swPinned).isChecked
        // Fields the type does not use are cleared here: countdown saves no repeat and no reminder
        // times, the reminder offset is saved only for checkin, the link fields only for checkin,
        // endMillis only for record; id is 0 for a new task. What the form doesn't show (done,
        // doneDate, streak, createdAt, reminderPersist) is kept from the stored task when editing.
        val old = if (editId > 0) TaskStore.byId(this, editId) else null
        val item = TaskItem(
            id = if (editId > 0) editId else 0,
            title = title,
            note = etNote.text.toString().trim(),
            type = type,
            dateMillis = dateMillis,
            // countdown 永不重复 (周期行已隐藏,这里兜底)
            repeat = if (type == "countdown") "none" else repeat,
            intervalDays = intervalDays,
            remindTimes = if (type == "record" || type == "checkin") remindTimes.toList() else emptyList(),
            reminderOffsetDays = if (type == "checkin") reminderOffsetDays else 0,
            reminderPersist = old?.reminderPersist ?: false,
            done = old?.done ?: false,
            doneDate = old?.doneDate ?: 0L,
            streak = old?.streak ?: 0,
            createdAt = old?.createdAt ?: 0L,
            pinned = pinned,
            packageName = if (type == "checkin") pkg else null,
            linkUrl = if (type == "checkin") url else null,
            linkName = if (type == "checkin") manualLabel else null,
            endMillis = if (type == "record") endMillis else 0L   // 仅 record 用
        )
        // editId > 0 is the same test used in onCreate to pick update over add.
        if (editId > 0) TaskStore.update(this, item) else TaskStore.add(this, item)
        // Reminders are rescheduled for all tasks, not just this one, after every save.
        ReminderScheduler.scheduleAll(this)
        TaskWidgetProvider.updateAll(this)
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and closes anything above
        // it instead of stacking a new copy.
        startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    // ============================ 视图控制 ============================

    private fun setType(t: String) {
        // Stores the type first because refreshLabels and updateIntervalVisibility, called at the
        // end, read the field.
        type = t
        val isCheckin = type == "checkin"
        val isRecord  = type == "record"
        val isCountdown = type == "countdown"

        // Tab selected 状态切换
        tabCheckin.isSelected   = isCheckin
        tabRecord.isSelected    = isRecord
        tabCountdown.isSelected = isCountdown
        // Tab 文字色同步:选中 cAccentDark + bold,未选中 cTextSecondary + normal
        styleTab(tabCheckin, isCheckin)
        styleTab(tabRecord, isRecord)
        styleTab(tabCountdown, isCountdown)

        // The three app-link modes exist only for checkin.
        appSelectArea.visibility = if (isCheckin) View.VISIBLE else View.GONE

        // 按 type 显隐各字段行; 分隔线由 syncFormDividers() 同步
        findViewById<View>(R.id.rowDate).visibility = if (isCheckin || isCountdown) View.VISIBLE else View.GONE
        // The same date row serves both checkin and countdown; only its label changes.
        findViewById<TextView>(R.id.tvDateLabel).text = if (isCheckin) "日期" else "目标日期"
        findViewById<View>(R.id.rowRemind).visibility = if (isCheckin) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rowRepeatCheckin).visibility = if (isCheckin) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rowPeriod).visibility = if (isRecord) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rowStartDate).visibility = if (isRecord) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rowEndDate).visibility = if (isRecord) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rowTimesHeader).visibility = if (isRecord) View.VISIBLE else View.GONE
        btnAddTime.visibility = if (isRecord) View.VISIBLE else View.GONE
        // 切到 countdown 时 repeat 和提醒时间自动重置,避免残留
        if (isCountdown) { repeat = "none"; remindTimes.clear() }
        // Must run after the rows above have been shown or hidden, because it ends with
        // syncFormDividers, which reads their visibility.
        updateIntervalVisibility()
        refreshLabels()
    }

    /**
     * Selected tab gets the accent-dark colour and fake bold; the others get the secondary text
     * colour.
     */
    private fun styleTab(tv: TextView, selected: Boolean) {
        tv.setTextColor(ThemeManager.color(this, if (selected) R.attr.cAccentDark else R.attr.cTextSecondary))
        tv.paint.isFakeBoldText = selected
    }

    /**
     * Called through setType and from the repeat dialog, so the interval row follows both the tab
     * and the repeat value.
     */
    private fun updateIntervalVisibility() {
        // 每 N 天输入行仅在 record + repeat=interval 时显示
        val show = type == "record" && repeat == "interval"
        // For example type record with repeat "week" hides the row, and only type record with
        // repeat "interval" shows it.
        findViewById<View>(R.id.rowInterval).visibility =
            if (show) View.VISIBLE else View.GONE
        syncFormDividers()
    }

    /**
     * 同步表单区 divider 的显隐:divider 仅在其上方 row 可见、且下方仍有可见项时显示。
     * 列表中 row 与 divider 交替排列,奇数位是 divider。
     */
    private fun syncFormDividers() {
        // Rows and dividers alternate in on-screen order, so index i-1 is the row above a divider
        // and every index after i is below it.
        val ids = listOf(
            R.id.rowDate, R.id.divDate,
            R.id.rowRemind, R.id.divRemind,
            R.id.rowRepeatCheckin, R.id.divRepeatCheckin,
            R.id.rowPeriod, R.id.divPeriod,
            R.id.rowStartDate, R.id.divStartDate,
            R.id.rowEndDate, R.id.divEndDate,
            R.id.rowInterval, R.id.divInterval,
            R.id.rowTimesHeader
        )
        // 一次性读快照,后续判断都基于该快照
        val vis = HashMap<Int, Boolean>(ids.size)
        // Visibility is read once here, before any divider is changed, so changing one divider
        // does not affect the checks for the dividers after it.
        for (id in ids) {
            vis[id] = findViewById<View>(id).visibility == View.VISIBLE
        }
        // Visits only the odd indexes, the dividers; rowTimesHeader sits at the last even index
        // and has no divider after it.
        for (i in 1 until ids.size step 2) {
            val rowAboveVisible = vis[ids[i - 1]] == true
            // Example for checkin: date, remind and repeat rows are visible, so divDate and
            // divRemind show; every entry after divRepeatCheckin is hidden, so that divider is
            // hidden and the form ends without a trailing line.
            val anyBelowVisible = ((i + 1) until ids.size).any { vis[ids[it]] == true }
            findViewById<View>(ids[i]).visibility =
                if (rowAboveVisible && anyBelowVisible) View.VISIBLE else View.GONE
        }
    }

    // ============================ 应用选择 3 模式 ============================

    private fun setAppMode(mode: String) {
        // Selection, colour and area visibility all come from the mode, so setting one mode resets
        // the other two.
        appMode = mode
        segDefault.isSelected = mode == "default"
        segPick.isSelected    = mode == "pick"
        segManual.isSelected  = mode == "manual"
        styleSegment(segDefault, mode == "default")
        styleSegment(segPick,    mode == "pick")
        styleSegment(segManual,  mode == "manual")

        // Default shows the app grid, manual shows the name and URL boxes, pick shows the row with
        // the chosen app.
        rvApps.visibility = if (mode == "default") View.VISIBLE else View.GONE
        findViewById<View>(R.id.manualArea).visibility = if (mode == "manual") View.VISIBLE else View.GONE
        findViewById<View>(R.id.rowPickedApp).visibility = if (mode == "pick") View.VISIBLE else View.GONE

        // pick 模式默认触发 picker(若还没选)
        if (mode == "pick" && linkedPkg == null) {
            // Entering pick mode without a linked package opens the picker at once; once a package
            // is set, opening it again is left to the row click.
            startActivityForResult(Intent(this, AppPickerActivity::class.java).putExtra(AppPickerActivity.EXTRA_MODE, AppPickerActivity.MODE_RESULT), REQ_PICK_APP)
        }
        refreshLabels()
    }

    private fun styleSegment(tv: TextView, selected: Boolean) {
        tv.setTextColor(ThemeManager.color(this,
            if (selected) R.attr.cAccentDark else R.attr.cTextSecondary))
        tv.paint.isFakeBoldText = selected
    }

    /**
     * getApplicationInfo throws for a package that is not installed, so the catch falls back to
     * the built-in LaunchApps list; null when neither source knows the package.
     */
    private fun appLabelFor(pkg: String): String? {
        return try {
            packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(pkg, 0)
            ).toString()
        } catch (e: Exception) {
            // Any exception, not only a missing package, takes this fallback.
            LaunchApps.all.firstOrNull { it.packageName == pkg }?.name
        }
    }

    // ============================ 公历 / 农历 切换 DatePicker ============================
    // 同一 dialog 切换显示方式, onPicked 回调参数为 (millis, isLunar)

    private fun pickDate(onPicked: (Long, Boolean) -> Unit) {
        // Shared by the start date and the end date; the caller's callback decides which field
        // gets the result.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_date_picker, null)
        val tabSolar = view.findViewById<TextView>(R.id.tabSolar)
        val tabLunar = view.findViewById<TextView>(R.id.tabLunar)
        val npYear = view.findViewById<WheelView>(R.id.npYear)
        val npMonth = view.findViewById<WheelView>(R.id.npMonth)
        val npDay = view.findViewById<WheelView>(R.id.npDay)

        // Holds the tab last chosen in this dialog; the OK handler reads it to decide how to turn
        // the wheel values into millis.
        var isLunar = false
        val cal = Calendar.getInstance()
        val cy = cal.get(Calendar.YEAR)

        // The year wheel covers 60 years back to 30 years ahead of the current year, 91 values in
        // all.
        npYear.minValue = cy - 60
        npYear.maxValue = cy + 30
        npYear.value = cy
        npMonth.wrapSelectorWheel = false
        npDay.wrapSelectorWheel = false

        // Built from the same -60..30 offsets as the year range, so there is one label per wheel
        // position; with year 2024 the first label is for 1964.
        val yearLunarLabels = (-60..30).map { i ->
            val y = cy + i
            "${Lunar.ganZhi(y)}($y)"
        }.toTypedArray()
        val monthLunarLabels = Lunar.MONTH_NAMES.map { "${it}月" }.toTypedArray()
        val dayLunarLabels = Lunar.DAY_NAMES

        // Each tab calls the same mode function, which resets the wheels from dateMillis, so
        // values scrolled before a tab switch are not carried over.
        tabSolar.setOnClickListener { isLunar = false; applyDatePickerMode(tabSolar, tabLunar, npYear, npMonth, npDay, isLunar, yearLunarLabels, monthLunarLabels, dayLunarLabels) }
        tabLunar.setOnClickListener { isLunar = true; applyDatePickerMode(tabSolar, tabLunar, npYear, npMonth, npDay, isLunar, yearLunarLabels, monthLunarLabels, dayLunarLabels) }

        // 默认:公历
        applyDatePickerMode(tabSolar, tabLunar, npYear, npMonth, npDay, isLunar, yearLunarLabels, monthLunarLabels, dayLunarLabels)

        // The dialog opens in solar mode even if the stored date was picked as lunar.
        val dlg = AlertDialog.Builder(this)
            .setTitle("选择日期")
            .setView(view)
            .setPositiveButton("确定") { _, _ ->
                if (isLunar) {
                    // 当前滚轮是农历, 转回公历
                    val ms = Lunar.lunarToSolarMillis(npYear.value, npMonth.value, npDay.value, false)
                    // The wheel values go to Lunar.lunarToSolarMillis; a null result falls back to
                    // dateMillis, and isLunar=true is still passed on for display.
                    onPicked(ms ?: dateMillis, true)  // 异常时退到原日期
                } else {
                    // 当前滚轮是公历, 直接建公历 millis
                    val c = Calendar.getInstance().apply { set(npYear.value, npMonth.value - 1, npDay.value, 0, 0, 0); set(Calendar.MILLISECOND, 0) }
                    // Calendar months start at 0, hence the minus 1; the default lenient Calendar
                    // carries a day past the month end into the next month, e.g. February 30 in a
                    // non-leap year gives March 2, before startOfDay normalises the time.
                    onPicked(TaskStore.startOfDay(c.timeInMillis), false)
                }
            }
            .setNegativeButton("取消", null)
            .create()
        rounded(dlg)
        dlg.show()
    }

    /**
     * Tab 切换时刷新 3 个滚轮的范围 + displayedValues.
     * 公历: 年份数字 + 1-12 月 + 1-31 日
     * 农历: 年份显示干支 + 12 月 + 30 天,显示文本来自农历
     */
    private fun applyDatePickerMode(
        tabSolar: TextView, tabLunar: TextView,
        npYear: WheelView, npMonth: WheelView, npDay: WheelView,
        isLunar: Boolean,
        yearLunarLabels: Array<String>, monthLunarLabels: Array<String>, dayLunarLabels: Array<String>
    ) {
        // Unlike the form tabs, only colour shows the selection here; no bold is applied.
        tabSolar.isSelected = !isLunar; tabLunar.isSelected = isLunar
        tabSolar.setTextColor(ThemeManager.color(this, if (!isLunar) R.attr.cAccentDark else R.attr.cTextSecondary))
        tabLunar.setTextColor(ThemeManager.color(this, if (isLunar) R.attr.cAccentDark else R.attr.cTextSecondary))

        if (!isLunar) {
            // 公历: 同步当前选中日期到滚轮
            val cal = Calendar.getInstance().apply { timeInMillis = dateMillis }
            // The year range is left as set in pickDate; only its labels change between the modes.
            npYear.displayedValues = null
            npYear.value = cal.get(Calendar.YEAR)
            npMonth.displayedValues = null; npMonth.minValue = 1; npMonth.maxValue = 12
            // Wheels show months 1-12 while Calendar counts them from 0, so one is added back.
            npMonth.value = cal.get(Calendar.MONTH) + 1
            npDay.displayedValues = null; npDay.minValue = 1; npDay.maxValue = 31
            npDay.value = cal.get(Calendar.DAY_OF_MONTH)
        } else {
            // 农历: 把当前公历日期的等值农历塞进滚轮
            val lunar = Lunar.solarToLunar(dateMillis)
            // The lunar year wheel shows ganzhi labels but its values stay plain year numbers, so
            // the OK handler can pass npYear.value straight to the conversion.
            npYear.displayedValues = yearLunarLabels
            // The converted lunar year is clamped into the wheel's 91-year range.
            npYear.value = lunar.year.coerceIn(npYear.minValue, npYear.maxValue)
            npMonth.displayedValues = monthLunarLabels; npMonth.minValue = 1; npMonth.maxValue = 12
            npMonth.value = lunar.month
            // The range shrinks to 30 before the 30 labels go in: a solar 31 would index past them.
            npDay.minValue = 1; npDay.maxValue = 30; npDay.displayedValues = dayLunarLabels
            npDay.value = lunar.day
        }
    }

    // ============================ 提醒 Picker (自定义样式 + 提前 N 天/周) ============================

    private fun showRemindPicker() {
        // Sets the checkin reminder: one time of day plus an offset before the task date, in days
        // or weeks.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_remind_picker, null)
        val tabByDay = view.findViewById<TextView>(R.id.tabByDay)
        val tabByWeek = view.findViewById<TextView>(R.id.tabByWeek)
        val npOffset = view.findViewById<WheelView>(R.id.npOffset)
        val npHour = view.findViewById<WheelView>(R.id.npHour)
        val npMinute = view.findViewById<WheelView>(R.id.npMinute)

        // The dialog always opens on the day tab.
        var byDay = true
        npOffset.wrapSelectorWheel = false

        // 时分列默认从当前时间下一个整点
        val defTime = remindTimes.firstOrNull() ?: String.format("%02d:00", nextFullHour())
        // The first saved time is used if there is one, otherwise the next full hour; the
        // substring indexes require the zero-padded "HH:mm" format.
        npHour.minValue = 0; npHour.maxValue = 23; npHour.value = defTime.substring(0, 2).toInt()
        npMinute.minValue = 0; npMinute.maxValue = 59; npMinute.value = defTime.substring(3, 5).toInt()
        npHour.displayedValues = Array(24) { String.format("%02d", it) }
        npMinute.displayedValues = Array(60) { String.format("%02d", it) }

        // Switching tabs rebuilds only the offset wheel; the hour and minute wheels keep their
        // values.
        tabByDay.setOnClickListener { byDay = true; applyRemindPickerMode(tabByDay, tabByWeek, npOffset, byDay) }
        tabByWeek.setOnClickListener { byDay = false; applyRemindPickerMode(tabByDay, tabByWeek, npOffset, byDay) }

        applyRemindPickerMode(tabByDay, tabByWeek, npOffset, byDay)

        val dlg = AlertDialog.Builder(this)
            .setTitle("提醒时间")
            .setView(view)
            .setPositiveButton("确定") { _, _ ->
                reminderOffsetDays = if (byDay) npOffset.value else npOffset.value * 7
                // OK replaces only the first entry, so a checkin task keeps a single reminder
                // time.
                val time = String.format("%02d:%02d", npHour.value, npMinute.value)
                // Example: week tab on "提前2周" stores an offset of 14, which refreshLabels shows as
                // "提前2周".
                if (remindTimes.isEmpty()) remindTimes.add(time) else remindTimes[0] = time
                refreshLabels()
            }
            .setNegativeButton("取消", null)
            .create()
        rounded(dlg)
        dlg.show()
    }

    /**
     * Resets the offset wheel from the saved offset on every tab switch, not from the value on
     * screen.
     */
    private fun applyRemindPickerMode(
        tabByDay: TextView, tabByWeek: TextView,
        npOffset: WheelView, byDay: Boolean
    ) {
        tabByDay.isSelected = byDay; tabByWeek.isSelected = !byDay
        tabByDay.setTextColor(ThemeManager.color(this, if (byDay) R.attr.cAccentDark else R.attr.cTextSecondary))
        tabByWeek.setTextColor(ThemeManager.color(this, if (!byDay) R.attr.cAccentDark else R.attr.cTextSecondary))
        if (byDay) {
            // Day mode covers 0..30 days; 0 means the same day.
            npOffset.minValue = 0; npOffset.maxValue = 30
            npOffset.displayedValues = Array(31) { d -> if (d == 0) "当天" else "提前${d}天" }
            npOffset.value = reminderOffsetDays.coerceAtMost(30)
        } else {
            npOffset.minValue = 0; npOffset.maxValue = 8
            npOffset.displayedValues = Array(9) { w -> if (w == 0) "当周" else "提前${w}周" }
            // Week mode rounds down and caps at 8: a saved offset of 10 days shows as 1 week, 70
            // days as 8 weeks.
            npOffset.value = (reminderOffsetDays / 7).coerceAtMost(8)
        }
    }

    private fun nextFullHour(): Int {
        // Wraps at midnight: at 23:xx it returns 0.
        return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24
    }

    /**
     * Used both to add a record time and to edit an existing row; the callback gets the raw hour
     * and minute.
     */
    private fun showTimeWheel(initialH: Int, initialM: Int, onOk: (Int, Int) -> Unit) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null)
        val npHour = view.findViewById<WheelView>(R.id.npHour)
        val npMinute = view.findViewById<WheelView>(R.id.npMinute)
        // Full 0-23 and 0-59 ranges with zero-padded labels, the same as the reminder picker.
        npHour.minValue = 0; npHour.maxValue = 23; npHour.value = initialH
        npMinute.minValue = 0; npMinute.maxValue = 59; npMinute.value = initialM
        npHour.displayedValues = Array(24) { String.format("%02d", it) }
        npMinute.displayedValues = Array(60) { String.format("%02d", it) }
        val dlg = AlertDialog.Builder(this)
            .setTitle("设置时间")
            .setView(view)
            .setPositiveButton("确定") { _, _ -> onOk(npHour.value, npMinute.value) }
            .setNegativeButton("取消", null)
            .create()
        rounded(dlg)
        dlg.show()
    }

    // ============================ 周期选择（子弹清单风格） ============================

    // 标题: checkin = "重复", 其余 = "周期"
    private fun showRepeatPicker() {
        // Used for both the checkin repeat row and the record period row, with the same options
        // and the same fields.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_repeat_picker, null)
        val options = mapOf(
            view.findViewById<TextView>(R.id.optNone) to "none",
            view.findViewById<TextView>(R.id.optDay) to "day",
            view.findViewById<TextView>(R.id.optWeek) to "week",
            view.findViewById<TextView>(R.id.optMonth) to "month",
            view.findViewById<TextView>(R.id.optYear) to "year",
            view.findViewById<TextView>(R.id.optInterval) to "interval"
        )
        // 间隔步进器
        val intervalStepper = view.findViewById<View>(R.id.intervalStepper)
        val tvIntervalN = view.findViewById<TextView>(R.id.tvIntervalN)

        // A tap writes repeat at once and redraws both the dialog and the form, so the dialog has
        // no cancel that undoes it.
        for ((tv, value) in options) {
            tv.setOnClickListener {
                repeat = value
                refreshRepeatOptions(options, intervalStepper, tvIntervalN)
                refreshLabels()
                updateIntervalVisibility()
            }
        }
        // The steppers change intervalDays for any selected option, within 1..365.
        view.findViewById<TextView>(R.id.btnIntervalMinus).setOnClickListener {
            intervalDays = (intervalDays - 1).coerceAtLeast(1)
            tvIntervalN.text = intervalDays.toString()
            refreshLabels()
        }
        view.findViewById<TextView>(R.id.btnIntervalPlus).setOnClickListener {
            intervalDays = (intervalDays + 1).coerceAtMost(365)
            tvIntervalN.text = intervalDays.toString()
            refreshLabels()
        }
        // 长按加减 7 天快速调整
        view.findViewById<TextView>(R.id.btnIntervalMinus).setOnLongClickListener {
            intervalDays = (intervalDays - 7).coerceAtLeast(1)
            tvIntervalN.text = intervalDays.toString()
            refreshLabels(); true
        }
        view.findViewById<TextView>(R.id.btnIntervalPlus).setOnLongClickListener {
            intervalDays = (intervalDays + 7).coerceAtMost(365)
            tvIntervalN.text = intervalDays.toString()
            refreshLabels(); true
        }

        // Marks the current choice before the dialog first appears.
        refreshRepeatOptions(options, intervalStepper, tvIntervalN)
        // No positive or negative buttons are set; the layout's own button closes the dialog.
        val dlg = AlertDialog.Builder(this)
            .setTitle(if (type == "checkin") "重复" else "周期")
            .setView(view)
            .create()
        rounded(dlg)
        // "确定"按钮关闭 dialog
        dlg.setOnShowListener {
            // The button is looked up only once the dialog is shown and its view is attached; the
            // safe call skips the listener if no such view is found.
            dlg.findViewById<TextView>(R.id.btnRepeatOk)?.setOnClickListener { dlg.dismiss() }
        }
        dlg.show()
    }

    /**
     * Redraws every option with a check-mark prefix on the current repeat value, and shows the
     * interval stepper only for "interval".
     */
    private fun refreshRepeatOptions(options: Map<TextView, String>, stepper: View, tvIntervalN: TextView) {
        for ((tv, value) in options) {
            val sel = value == repeat
            tv.setTextColor(ThemeManager.color(this, if (sel) R.attr.cAccent else R.attr.cTextPrimary))
            // The unselected prefix uses a full-width space so every option label has a prefix of
            // the same width as the check mark.
            val prefix = if (sel) "✓  " else "　  "
            val zh = when (value) {
                "none" -> "不重复"; "day" -> "每天"; "week" -> "每周"
                "month" -> "每月"; "year" -> "每年"; else -> "每隔 N 天"
            }
            tv.text = prefix + zh
        }
        // 间隔步进器只在"每隔 N 天"被选中时显示
        stepper.visibility = if (repeat == "interval") View.VISIBLE else View.GONE
        // Resynchronises the stepper count in case intervalDays changed since the dialog was
        // built.
        tvIntervalN.text = intervalDays.toString()
    }

    // ============================ 结束日期 ============================

    private fun pickEndDate() {
        // Index 0 sets endMillis back to 0, which means no end date; index 1 opens the shared date
        // dialog.
        val opts = arrayOf<CharSequence>("不限", "选择日期…")
        val dlg = AlertDialog.Builder(this)
            .setTitle("结束日期")
            .setItems(opts) { _, which ->
                if (which == 0) { endMillis = 0L; refreshLabels() }
                else pickDate { m, isLunar -> endMillis = m; endDateIsLunar = isLunar; refreshLabels() }
            }
            .create()
        rounded(dlg)
        dlg.show()
    }

    // ============================ 标签刷新 ============================

    private fun refreshLabels() {
        // 所有日期 row 共用显示 (countdown 目标日期 / checkin 打卡日期 / record 起始日期)
        // startDateIsLunar 决定 dateMillis 按农历还是公历显示
        val dateText = if (startDateIsLunar) Lunar.lunarFullText(dateMillis)
                       else TaskStore.fmtDate(dateMillis)
        // Both date rows always show the same text, because they share dateMillis and
        // startDateIsLunar.
        findViewById<TextView>(R.id.tvDateValue).text = dateText
        findViewById<TextView>(R.id.tvStartDateValue).text = dateText

        val tvRemind = findViewById<TextView>(R.id.tvRemindValue)
        val btnClear = findViewById<View>(R.id.btnClearRemind)
        // An empty list means no reminder; the clear button also resets the offset to 0.
        if (remindTimes.isEmpty()) {
            tvRemind.text = "不提醒"
            btnClear.visibility = View.GONE
        } else {
            // Multiples of 7 show as weeks even if picked on the day tab: 7 shows "提前1周", 10 shows
            // "提前10天", 0 shows "当天".
            tvRemind.text = when {
                reminderOffsetDays == 0 -> "当天 ${remindTimes[0]}"
                reminderOffsetDays % 7 == 0 -> "提前${reminderOffsetDays / 7}周 ${remindTimes[0]}"
                else -> "提前${reminderOffsetDays}天 ${remindTimes[0]}"
            }
            btnClear.visibility = View.VISIBLE
        }
        // The same label is written to the checkin and the record rows, since both show the one
        // repeat value.
        findViewById<TextView>(R.id.tvRepeatCheckin).text = TaskStore.repeatLabelDetailed(repeat, dateMillis, intervalDays)
        findViewById<View>(R.id.btnClearRepeat).visibility = if (repeat == "none") View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvPeriodValue).text = TaskStore.repeatLabelDetailed(repeat, dateMillis, intervalDays)
        // 结束日期显示 (公历/农历)
        findViewById<TextView>(R.id.tvEndDateValue).text = when {
            // Zero or negative is treated as no end date.
            endMillis <= 0 -> "不限"
            endDateIsLunar -> Lunar.lunarFullText(endMillis)
            else -> TaskStore.fmtDate(endMillis)
        }
        tvInterval.text = intervalDays.toString()

        // 已选应用文本(pick 模式)
        findViewById<TextView>(R.id.tvPickedApp).text = linkedName ?: "未选择"

        // 时间行渲染 + 自定义时间 picker
        val isRecord = type == "record"
        containerTimes.visibility = if (isRecord) View.VISIBLE else View.GONE
        tvTimesEmpty.visibility = if (isRecord && remindTimes.isEmpty()) View.VISIBLE else View.GONE
        // Rows are rebuilt from remindTimes on every refresh, so each row's index and listeners
        // match the current sorted list.
        containerTimes.removeAllViews()
        if (isRecord) {
            // Each row's number is its position in the sorted list, so after an edit re-sorts,
            // "第1次" is always the earliest time.
            remindTimes.forEachIndexed { idx, t ->
                val row = LayoutInflater.from(this).inflate(R.layout.item_time_row, containerTimes, false)
                // 编号和时间合并为 "第1次     08:00" 一行显示
                val tvLabel = row.findViewById<TextView>(R.id.tvTimeLabel)
                tvLabel.text = "第${idx + 1}次     $t"

                // 删除按钮
                row.findViewById<View>(R.id.btnRemoveTime).setOnClickListener {
                    // Removes by the index captured when the row was built; the refresh right
                    // after rebuilds all rows with new indexes.
                    remindTimes.removeAt(idx); refreshLabels()
                }
                // 点时间文本 → 弹时间 picker 编辑,以当前时间作初值
                tvLabel.setOnClickListener {
                    // Splits the zero-padded "HH:mm" string to give the wheel its starting values.
                    val h = t.substring(0, 2).toInt()
                    val m = t.substring(3, 5).toInt()
                    showTimeWheel(h, m) { nh, nm ->
                        remindTimes[idx] = String.format("%02d:%02d", nh, nm)
                        // Re-sorting after an edit keeps the list in time order; an edited time is
                        // not checked against the other entries.
                        remindTimes.sort()
                        refreshLabels()
                    }
                }
                containerTimes.addView(row)
            }
        }

        // Redraws the grid so its highlight follows linkedPkg after a picker result or a mode
        // change.
        appAdapter.notifyDataSetChanged()
    }

    // ============================ 应用结果回调 ============================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without data leaves the current choice untouched.
        if (requestCode == REQ_PICK_APP && resultCode == Activity.RESULT_OK && data != null) {
            linkedName = data.getStringExtra(AppPickerActivity.EXTRA_NAME)
            linkedPkg  = data.getStringExtra(AppPickerActivity.EXTRA_PKG)
            refreshLabels()
        }
    }

    // ============================ 应用网格 Adapter ============================

    class AppVH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.ivAppIcon)
        val name: TextView  = v.findViewById(R.id.tvAppName)
    }

    /**
     * Inner class so that binding and clicks can read and set the activity's linkedPkg and
     * linkedName.
     */
    inner class DefaultAppAdapter : RecyclerView.Adapter<AppVH>() {
        /**
         * Read once when the adapter is created; getItemCount and binding use this list.
         */
        private val data: List<LaunchApp> = LaunchApps.all
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppVH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_default_app, parent, false)
            return AppVH(v)
        }
        override fun getItemCount() = data.size
        override fun onBindViewHolder(h: AppVH, pos: Int) {
            val app = data[pos]
            // drawable 优先,fallback 用 weixin 占位避免空白
            if (app.iconRes != null) h.icon.setImageResource(app.iconRes)
            else h.icon.setImageResource(R.drawable.app_weixin)
            h.name.text = app.name
            // An item is highlighted when its package equals linkedPkg, so a task edited with a
            // stored package shows its app selected.
            val sel = linkedPkg == app.packageName
            h.itemView.setBackgroundResource(if (sel) R.drawable.bg_app_row_selected else R.drawable.bg_app_row)
            // 选中 cAccentDark + bold,默认 cTextPrimary + normal
            h.name.setTextColor(ThemeManager.color(this@NewTaskActivity,
                if (sel) R.attr.cAccentDark else R.attr.cTextPrimary))
            h.name.paint.isFakeBoldText = sel
            // Picking from the grid sets both the package and the name that the picked-app row and
            // save() use.
            h.itemView.setOnClickListener {
                linkedPkg = app.packageName
                linkedName = app.name
                refreshLabels()
                // The full refresh moves the highlight to the tapped item and clears it from the
                // one picked before.
                appAdapter.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * EXTRA_ID is read as a long; anything missing or not above 0 opens the form as a new
         * task.
         */
        const val EXTRA_ID   = "edit_id"
        const val EXTRA_TYPE = "task_type"
        /**
         * Request code shared by both picker launches and matched in onActivityResult.
         */
        const val REQ_PICK_APP = 101
    }
}
