/*
 * Keeps a group header row's title and badge TextViews, looked up once per holder.
 */
package com.pridario.app

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
    val title: TextView = v.findViewById(R.id.tvGroupTitle)
    val badge: TextView = v.findViewById(R.id.tvGroupBadge)
}
