/*
 * Holds the views of one task card in the list, looking each up by id once when the holder is
 * created. The list adapter can then rebind the card for different tasks without calling
 * findViewById again.
 */
package com.pridario.app

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// 列表卡片的 ViewHolder
class TaskVH(v: View) : RecyclerView.ViewHolder(v) {
    /**
     * Each field is bound to its view once, when the holder is built.
     */
    val divider: View = v.findViewById(R.id.dividerTask)
    val icon: ImageView = v.findViewById(R.id.ivTaskIcon)
    val emoji: TextView = v.findViewById(R.id.tvTaskEmoji)
    val title: TextView = v.findViewById(R.id.tvTaskTitle)
    val sub: TextView = v.findViewById(R.id.tvTaskSub)
    val note: TextView = v.findViewById(R.id.tvTaskNote)
    val streak: TextView = v.findViewById(R.id.tvStreak)
    val cdBar: ProgressBar = v.findViewById(R.id.cdBarTask)
    val action: TextView = v.findViewById(R.id.btnGoTask)
    /**
     * Typed as plain View because only clicks and visibility are needed.
     */
    val restore: View = v.findViewById(R.id.btnRestoreTask)
    val more: View = v.findViewById(R.id.btnMoreTask)
}
