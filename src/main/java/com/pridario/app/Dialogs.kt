/*
 * Gives platform and AppCompat AlertDialogs the bg_dialog window background and returns the same
 * dialog so calls can be chained.
 */
package com.pridario.app

import android.app.AlertDialog

// 让 AlertDialog 显示圆角边框
fun rounded(d: AlertDialog): AlertDialog {
    d.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    return d
}

// 兼容 AppCompat
fun rounded(d: androidx.appcompat.app.AlertDialog): androidx.appcompat.app.AlertDialog {
    d.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    return d
}
