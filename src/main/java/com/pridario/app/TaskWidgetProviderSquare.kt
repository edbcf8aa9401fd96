/*
 * Square layout; buildDefault caps its quote at 36 characters.
 */
package com.pridario.app

/** 小方块小组件 */
class TaskWidgetProviderSquare : TaskWidgetProvider() {
    override fun layoutRes() = R.layout.widget_task_square
}
