/*
 * Wide layout: with no pending task, only a 30-character quote shows.
 */
package com.pridario.app

/** 横向矩形小组件 */
class TaskWidgetProviderWide : TaskWidgetProvider() {
    override fun layoutRes() = R.layout.widget_task_wide
}
