/*
 * Describes one launchable app by name and package, with an optional emoji or drawable icon.
 */
package com.pridario.app

import androidx.annotation.DrawableRes

data class LaunchApp(
    val name: String,
    val packageName: String,
    val emoji: String = "",
    /** 图标资源，可为空 */
    @DrawableRes val iconRes: Int? = null,
    /** 是否为内置应用；自定义添加的为 false */
    val builtin: Boolean = true
)
