/*
 * Renders the countdown widget by picking the countdown from TaskStore.countdowns with the
 * smallest non-negative daysLeft and showing its title and day count, or an empty message when
 * none qualifies. Because it overrides buildViews, both onUpdate and TaskWidgetProvider.updateAll
 * go through this code.
 */
package com.pridario.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/** 单日期倒计时小组件：显示最近一个有效倒计时。 */
class TaskWidgetCountdownProvider : TaskWidgetProvider() {
    override fun layoutRes() = R.layout.widget_task_countdown

    override fun buildViews(context: Context): RemoteViews {
        val v = RemoteViews(context.packageName, layoutRes())
        // Past countdowns are dropped first, then the nearest one wins; e.g. daysLeft values -2, 5
        // and 0 leave 5 and 0, so 0 is picked and the unit text becomes 「就是今天 🎉」.
        val cd = TaskStore.countdowns(context)
            .filter { TaskStore.daysLeft(it) >= 0 }
            .minByOrNull { TaskStore.daysLeft(it) }
        // With no countdown left, only the empty message shows and a tap opens the app without
        // highlighting any task.
        if (cd == null) {
            v.setViewVisibility(R.id.tvCdEmpty, View.VISIBLE)
            v.setViewVisibility(R.id.cdTitle, View.GONE)
            v.setViewVisibility(R.id.cdDays, View.GONE)
            v.setViewVisibility(R.id.cdUnit, View.GONE)
            v.setOnClickPendingIntent(R.id.widgetRoot, openAppIntent(context))
        } else {
            v.setViewVisibility(R.id.tvCdEmpty, View.GONE)
            v.setViewVisibility(R.id.cdTitle, View.VISIBLE)
            v.setViewVisibility(R.id.cdDays, View.VISIBLE)
            v.setViewVisibility(R.id.cdUnit, View.VISIBLE)
            v.setTextViewText(R.id.cdTitle, "⏳ 距${cd.title}")
            val d = TaskStore.daysLeft(cd)
            v.setTextViewText(R.id.cdDays, d.toString())
            v.setTextViewText(R.id.cdUnit, if (d == 0) "就是今天 🎉" else "剩余天数")
            // The task id is the request code, so each countdown gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the highlight extra on one that already exists for
            // that id.
            val open = PendingIntent.getActivity(
                context, cd.id.toInt(),
                Intent(context, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(ReminderScheduler.EXTRA_HIGHLIGHT_TASK, cd.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            v.setOnClickPendingIntent(R.id.widgetRoot, open)
        }
        return v
    }
}
