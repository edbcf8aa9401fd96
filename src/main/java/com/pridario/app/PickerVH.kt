/*
 * Holds the icon and name views of one app-picker row, looked up once when the holder is built.
 */
package com.pridario.app

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// 应用选择列表项
class PickerVH(v: View) : RecyclerView.ViewHolder(v) {
    val icon: ImageView = v.findViewById(R.id.ivAppIcon)
    val name: TextView = v.findViewById(R.id.tvAppName)
}
