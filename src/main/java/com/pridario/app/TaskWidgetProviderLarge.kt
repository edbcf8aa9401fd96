/*
 * Uses the same layout as the base default, so it has no behavior of its own.
 */
package com.pridario.app

/** 大方块小组件 */
class TaskWidgetProviderLarge : TaskWidgetProvider() {
    override fun layoutRes() = R.layout.widget_task_large
}
