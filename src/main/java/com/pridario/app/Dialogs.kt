package com.pridario.app

import android.app.AlertDialog

// 让 AlertDialog 显示圆角边框
fun AlertDialog.rounded(): AlertDialog {
    // Returns the same dialog for chaining; does nothing if there is no window.
    window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    return this
}

// 兼容 AppCompat
fun androidx.appcompat.app.AlertDialog.rounded(): androidx.appcompat.app.AlertDialog {
    window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
    return this
}
