/*
 * Lists the device's launchable apps other than this one, lets the user narrow them by name or
 * pinyin, and hands the tapped app either to LaunchApps.addCustom or back to the caller as a
 * result. onCreate loads every app into `all` once, sorted by group initial and then name, and
 * builds the letter index bar from the initials present. It then copies `all` into `shown`, the
 * list the adapter reads. Each search edit rebuilds `shown` through applyFilter, and the index bar
 * is hidden while a query is active. Dragging on the bar scrolls to the first app under the
 * touched letter and enlarges that letter until the finger lifts.
 */
package com.pridario.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AppPickerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_LAUNCH = "launch"
        const val MODE_RESULT = "result"
        const val EXTRA_NAME = "picked_name"
        const val EXTRA_PKG = "picked_pkg"
    }

    /**
     * Icon, group initial, full pinyin and pinyin initials are computed once per app at load, so
     * filtering on each keystroke only does string matching.
     */
    class Entry(val app: LaunchApp, val icon: Drawable, val initial: String, val pinyin: String, val pyInitial: String)

    private val all = ArrayList<Entry>()
    /**
     * This is the same list object the adapter holds. It must be cleared and refilled in place,
     * followed by notifyDataSetChanged, because assigning a new list would leave the adapter
     * showing the old one.
     */
    private val shown = ArrayList<Entry>()
    private lateinit var adapter: PickerAdapter
    private lateinit var rv: RecyclerView
    private lateinit var indexBar: LinearLayout
    private val indexViews = ArrayList<TextView>()
    private val indexLetters = ArrayList<String>()
    /**
     * Index into indexViews of the enlarged letter; -1 means none is highlighted.
     */
    private var activeIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_picker)

        val pm = packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        all.clear()
        all.addAll(pm.queryIntentActivities(intent, 0)
            .asSequence()
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .map {
                val name = it.loadLabel(pm).toString()
                val app = LaunchApp(name, it.activityInfo.packageName)
                Entry(app, it.loadIcon(pm), initialOf(name), pinyinKey(name), pinyinInitials(name))
            }
            .sortedWith(compareBy({ it.initial }, { it.app.name }))
            .toList())

        rv = findViewById(R.id.rvApps)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = PickerAdapter(shown)
        rv.adapter = adapter

        indexBar = findViewById(R.id.indexBar)
        buildIndexBar()

        shown.clear(); shown.addAll(all); adapter.notifyDataSetChanged()

        findViewById<EditText>(R.id.etAppSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { applyFilter(s?.toString().orEmpty().trim()) }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()
        // Recreates the activity when ThemeManager reports that the system night mode changed
        // while it was away.
        if (ThemeManager.onSystemNightChanged(this)) recreate()
    }

    /**
     * android.icu.text.Transliterator exists only from API 29. Below that, or if it throws, the
     * text comes back unchanged. With ICU's Han-Latin rules, "微信" becomes toned syllables
     * separated by spaces, such as "wēi xìn".
     */
    private fun pinyinOf(s: String): String = try {
        if (Build.VERSION.SDK_INT >= 29)
            android.icu.text.Transliterator.getInstance("Han-Latin").transliterate(s) else s
    } catch (e: Exception) { s }

    /** 全量拼音（用于一般包含匹配）；失败返回空串 */
    fun pinyinKey(s: String): String {
        return try {
            // NFD splits each toned vowel into a base letter plus a combining mark, and \p{M} then
            // removes the mark. After lowercasing, only a–z is kept, so "wēi xìn" gives "weixin"
            // and "Chrome 2" gives "chrome". Below API 29, Chinese names yield "".
            java.text.Normalizer.normalize(
                if (Build.VERSION.SDK_INT >= 29) pinyinOf(s) else s,
                java.text.Normalizer.Form.NFD)
                .replace(Regex("\\p{M}"), "")
                .lowercase(java.util.Locale.ROOT)
                .filter { it in 'a'..'z' }
        } catch (e: Exception) { "" }
    }

    /** 首字母分组：拉丁 A-Z，中文按拼音首字母，其余 # */
    fun initialOf(s: String): String {
        // An empty name goes to "#".
        val c = s.firstOrNull() ?: return "#"
        if (c in 'a'..'z' || c in 'A'..'Z') return c.uppercaseChar().toString()
        // Digits and symbols are filtered out of the pinyin key, so a name like "360安全" is grouped
        // by the first letter after them ("A"). A Chinese name below API 29 has an empty key and
        // falls to "#".
        val p = pinyinKey(s).firstOrNull()
        return if (p != null && p in 'a'..'z') p.uppercaseChar().toString() else "#"
    }

    /** 按空格拆分拼音后取各段首个字母（小写，去声调：NFD 把 "ài" 拆成 a + 声调符）拼接 */
    fun pinyinInitials(s: String): String = try {
        (if (Build.VERSION.SDK_INT >= 29) pinyinOf(s) else s)
            .split(Regex("\\s+"))
            .mapNotNull { tok ->
                java.text.Normalizer.normalize(tok, java.text.Normalizer.Form.NFD)
                    .firstOrNull { it in 'a'..'z' || it in 'A'..'Z' }?.lowercaseChar()
            }
            .joinToString("")
    } catch (e: Exception) { "" }

    private fun applyFilter(q: String) {
        shown.clear()
        if (q.isEmpty()) shown.addAll(all) else {
            val lq = q.lowercase()
            // Converting the query too lets typed Chinese match through pinyin. For example, "微"
            // gives "wei", which is contained in "weixin". The query "wx" matches the pinyin
            // initials "wx". A query with no letters, such as "123", gives "", so only plain name
            // matching applies.
            val pq = pinyinKey(q)  // 查询串拼音（中文输入用）
            all.forEach { e ->
                val hit = e.app.name.contains(q, true) ||
                    e.app.name.lowercase().contains(lq) ||
                    (pq.isNotEmpty() && (e.pinyin.contains(pq) || e.pyInitial.contains(pq)))
                if (hit) shown.add(e)
            }
        }
        adapter.notifyDataSetChanged()
        // The bar is hidden during a search, so whenever it is usable `shown` equals `all` and
        // every bar letter can be found by jumpTo.
        indexBar.visibility = if (q.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun buildIndexBar() {
        indexBar.removeAllViews(); indexViews.clear(); indexLetters.clear(); activeIndex = -1
        // Only letters that have at least one app get a slot, and "#" is appended last if any app
        // falls there.
        val available = ('A'..'Z').filter { l -> all.any { it.initial == l.toString() } }
            .map { it.toString() } +
            if (all.any { it.initial == "#" }) listOf("#") else emptyList()
        for (letter in available) {
            val tv = TextView(this).apply {
                text = letter; textSize = 11f; textAlignment = View.TEXT_ALIGNMENT_CENTER
                setTextColor(ThemeManager.color(context, R.attr.cAccentDark))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
                gravity = Gravity.CENTER
            }
            indexBar.addView(tv); indexViews.add(tv); indexLetters.add(letter)
        }
        indexBar.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // 触摸纵坐标按比例映射到字母
                    val y = event.y - indexBar.paddingTop
                    // Content height is clamped to at least 1, so a bar that is not yet laid out
                    // cannot cause a division by zero.
                    val h = (indexBar.height - indexBar.paddingTop - indexBar.paddingBottom).coerceAtLeast(1)
                    // Proportional mapping: with 10 letters, h=500 and y=260, 0.52×10 gives index
                    // 5. The clamp keeps touches above the padding or below the bar on the first
                    // or last letter.
                    val idx = ((y / h) * available.size).toInt().coerceIn(0, available.size - 1)
                    // Returning true on ACTION_DOWN is what keeps the later MOVE and UP events
                    // coming to this listener.
                    val letter = available[idx]; jumpTo(letter); true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Lifting or cancelling the touch clears the enlarged letter.
                    setActiveIndex(-1); true
                }
                else -> false
            }
        }
    }

    private fun setActiveIndex(idx: Int) {
        // Skips restyling while a drag stays on the same letter.
        if (idx == activeIndex) return
        val size = indexViews.size
        if (activeIndex in 0 until size) {
            indexViews[activeIndex].apply {
                textSize = 11f; setTypeface(null, android.graphics.Typeface.NORMAL)
                setTextColor(ThemeManager.color(context, R.attr.cAccentDark))
            }
        }
        activeIndex = idx
        if (idx in 0 until indexViews.size) {
            indexViews[idx].apply {
                textSize = 25f; setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(ThemeManager.color(context, R.attr.cIndexActive))
            }
        }
    }

    private fun jumpTo(letter: String) {
        // The list is sorted by initial, so the first match starts that letter's contiguous block.
        // A letter with no entry in `shown` leaves both the scroll and the highlight unchanged.
        val pos = shown.indexOfFirst { it.initial == letter }
        if (pos >= 0) {
            (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, 0)
            // 高亮索引栏中对应的字母
            setActiveIndex(indexLetters.indexOf(letter))
        }
    }

    private fun onPicked(app: LaunchApp) {
        val mode = intent.getStringExtra(EXTRA_MODE)
        // Any other value, including a missing extra, takes the result path.
        if (mode == MODE_LAUNCH) {
            LaunchApps.addCustom(this, app.name, app.packageName)
            finish()
        } else {
            // The caller reads the picked label and package from EXTRA_NAME and EXTRA_PKG.
            setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_NAME, app.name)
                .putExtra(EXTRA_PKG, app.packageName))
            finish()
        }
    }

    private inner class PickerAdapter(val data: List<Entry>) : RecyclerView.Adapter<PickerVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickerVH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_app_picker, parent, false)
            return PickerVH(view)
        }
        override fun getItemCount() = data.size
        override fun onBindViewHolder(h: PickerVH, pos: Int) {
            val e = data[pos]
            h.icon.setImageDrawable(e.icon)
            h.name.text = e.app.name
            // The listener captures the entry bound at this position, and each rebind replaces it
            // for the recycled view.
            h.itemView.setOnClickListener { onPicked(e.app) }
        }
    }
}
