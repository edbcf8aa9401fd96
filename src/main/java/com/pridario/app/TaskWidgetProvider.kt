/*
 * Base widget provider. onUpdate asks buildViews for the views, and by default buildViews fills
 * layoutRes() through buildDefault. buildDefault shows the nearest pending task from TaskStore or,
 * when there is none, a quote trimmed to fit the layout. Subclasses either swap layoutRes or
 * replace buildViews, and updateAll refreshes the widgets of all four provider classes from app
 * code.
 */
package com.pridario.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

open class TaskWidgetProvider : AppWidgetProvider() {
    protected open fun layoutRes() = R.layout.widget_task_large

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            // buildViews is called again for each id, and every id receives the same content.
            appWidgetManager.updateAppWidget(id, buildViews(context))
        }
    }

    protected open fun buildViews(context: Context): RemoteViews = buildDefault(context, layoutRes())

    companion object {

        /** 小组件用的「本日金句」：只显示一条，太长自动找短句，无句则显示诗意兜底。 */
        private fun quoteLimit(layoutRes: Int) = when (layoutRes) {
            // These are character limits; any layout other than square and wide, the countdown
            // layout included, gets 96.
            R.layout.widget_task_square -> 36   // 小方块
            R.layout.widget_task_wide -> 30     // 横矩形
            else -> 96                          // 大方块
        }

        // Falls back in order: a fixed line when QuoteStore is empty, then the current quote if it
        // fits, then the first quote in list order that fits, and last the current quote cut
        // short. With limit 30 and only 40-char quotes, it returns 29 characters plus "…", which
        // is 30 in total.
        fun quoteFor(context: Context, layoutRes: Int): String {
            val limit = quoteLimit(layoutRes)
            val list = QuoteStore.load(context)
            if (list.isEmpty()) return "向阳而生。"
            val cur = QuoteStore.current(context, list)
            if (cur.body.length <= limit) return cur.body
            val short = list.firstOrNull { it.body.length <= limit }
            if (short != null) return short.body
            return cur.body.take(limit - 1) + "…"
        }

        fun buildDefault(context: Context, layoutRes: Int): RemoteViews {
            val v = RemoteViews(context.packageName, layoutRes)
            val t = TaskStore.nearestPending(context)
            if (t != null) {
                v.setViewVisibility(R.id.widgetTaskBlock, View.VISIBLE)
                // Each branch sets the visibility of the views the other branch changes, so a
                // rebuilt RemoteViews never keeps views from the other mode.
                v.setViewVisibility(R.id.tvWidgetQuote, View.GONE); v.setViewVisibility(R.id.tvWidgetBy, View.GONE)
                v.setViewVisibility(R.id.tvWidgetTitle, View.VISIBLE); v.setViewVisibility(R.id.tvWidgetDate, View.VISIBLE)
                v.setViewVisibility(R.id.tvWidgetDays, View.VISIBLE); v.setViewVisibility(R.id.tvWidgetDaysUnit, View.VISIBLE)
                v.setTextViewText(R.id.tvWidgetTitle, t.title)
                v.setTextViewText(R.id.tvWidgetDate, TaskStore.fmtDate(t.dateMillis))
                val d = TaskStore.daysLeft(t)
                // On the due day the number is replaced by 今天 and the unit by 就是今天.
                v.setTextViewText(R.id.tvWidgetDays, if (d == 0) "今天" else d.toString())
                v.setTextViewText(R.id.tvWidgetDaysUnit, if (d == 0) "就是今天" else "天")
            } else {
                v.setViewVisibility(R.id.tvWidgetTitle, View.GONE); v.setViewVisibility(R.id.tvWidgetDate, View.GONE)
                v.setViewVisibility(R.id.tvWidgetDays, View.GONE); v.setViewVisibility(R.id.tvWidgetDaysUnit, View.GONE)
                // 横向矩形：只放一条「本日金句」；其余：金句 + 「——By EveryDay」
                if (layoutRes == R.layout.widget_task_wide) {
                    v.setViewVisibility(R.id.widgetTaskBlock, View.GONE)
                    v.setViewVisibility(R.id.tvWidgetBy, View.GONE)
                } else {
                    v.setViewVisibility(R.id.tvWidgetBy, View.VISIBLE)
                    v.setTextViewText(R.id.tvWidgetBy, "——By EveryDay")
                }
                v.setViewVisibility(R.id.tvWidgetQuote, View.VISIBLE)
                v.setTextViewText(R.id.tvWidgetQuote, quoteFor(context, layoutRes))
            }
            v.setOnClickPendingIntent(R.id.widgetRoot, openAppIntent(context))
            return v
        }

        // Request code 0 and no extras mean every caller shares one PendingIntent that just opens
        // MainActivity.
        fun openAppIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        /** 刷新所有形态的组件 */
        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val providers = listOf(
                TaskWidgetProviderSquare::class.java,
                TaskWidgetProviderWide::class.java,
                TaskWidgetProviderLarge::class.java,
                TaskWidgetCountdownProvider::class.java
            )
            for (cls in providers) {
                val ids = mgr.getAppWidgetIds(ComponentName(context, cls))
                if (ids.isEmpty()) continue
                // A fresh instance made by reflection, which needs a no-arg constructor, is used
                // only to reach the subclass's buildViews. All ids of that class get one
                // RemoteViews in a single call.
                val prov = cls.getDeclaredConstructor().newInstance()
                mgr.updateAppWidget(ids, prov.buildViews(context))
            }
        }
    }
}
