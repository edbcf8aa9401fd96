/*
 * Stores the style choice and the follow-system flag in the "settings" preferences and turns them
 * into an activity theme. applyTheme has to run before the activity inflates its views, and it
 * records whether it chose night in appliedNight. onSystemNightChanged later compares against that
 * shared flag to decide whether the activity should be rebuilt.
 */
package com.pridario.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/** 主题（晴日 / 深夜）。支持跟随系统昼夜。 */
object ThemeManager {

    const val STYLE_SUNNY = "sunny"
    const val STYLE_DARK = "dark"

    private const val KEY_STYLE = "style"
    private const val KEY_AUTO_NIGHT = "auto_follow_system"
    private fun prefs(context: Context) =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Any stored value other than STYLE_DARK, including unknown strings, reads as sunny.
     */
    fun current(context: Context): String =
        if (prefs(context).getString(KEY_STYLE, STYLE_SUNNY) == STYLE_DARK) STYLE_DARK else STYLE_SUNNY

    fun save(context: Context, style: String) {
        prefs(context).edit().putString(KEY_STYLE, style).apply()
    }

    /** 是否跟随系统自动切换晴日/深夜（默认关） */
    fun autoFollow(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_NIGHT, false)

    fun setAutoFollow(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_NIGHT, on).apply()
    }

    /** 当前系统是否为深色（夜间）模式：读系统自身的配置，AppCompat 的夜间覆盖不改它 */
    fun isSystemNight(context: Context): Boolean =
        (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** 上次 applyTheme 应用的是否为深夜主题 */
    private var appliedNight = false

    /**
     * 设为「始终浅色」，夜色直接应用 Theme.EveryDay.Dark。
     */
    fun applyTheme(activity: AppCompatActivity) {
        // Pinning AppCompat to day mode keeps night-qualified resources out, so the only source of
        // night is the Dark theme chosen below.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // The dark style wins whatever the system does, while sunny turns dark only when
        // auto-follow is on and the system is in night mode.
        val night = current(activity) == STYLE_DARK ||
            (autoFollow(activity) && isSystemNight(activity))
        appliedNight = night
        activity.setTheme(if (night) R.style.Theme_EveryDay_Dark else R.style.Theme_EveryDay)
    }

    /**
     * 系统昼夜变化时是否需要重建界面：仅「跟随系统」开启且昼夜真的变了才触发。
     */
    fun onSystemNightChanged(activity: AppCompatActivity): Boolean {
        if (!autoFollow(activity)) return false
        // Uses the same rule as applyTheme. For example, with auto-follow on, style sunny, day
        // applied and the system switching to night, target is true and appliedNight is false, so
        // this returns true.
        val target = isSystemNight(activity) || current(activity) == STYLE_DARK
        return target != appliedNight
    }

    /** 读当前主题下某个颜色属性（如 ?attr/colorAccent）对应的色值 */
    fun color(context: Context, attr: Int): Int {
        val tv = TypedValue()
        // Passing resolveRefs true follows a reference to a color resource, so data holds the
        // color value rather than a resource id.
        context.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }
}
