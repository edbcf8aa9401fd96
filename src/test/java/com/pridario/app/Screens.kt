package com.pridario.app

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Helpers the screen tests share: the app, its stored tasks, its lists and its dialogs. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun day(offset: Int) = TaskStore.today() + offset * TaskStore.DAY_MS

fun store(vararg tasks: TaskItem) = tasks.forEach { TaskStore.add(app, it) }

/** Installs a package with a launcher activity labelled [label] in Robolectric's package manager. */
fun installLauncherApp(pkg: String, label: String) {
    val pm = shadowOf(app.packageManager)
    val cn = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label
    pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Runs what the main looper holds, moving the clock on by [ms]. */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).setup().also { idle() }

fun launchMain(intent: Intent = Intent(app, MainActivity::class.java)) = launch(MainActivity::class.java, intent)

/** The bound rows of a list, laid out in full. */
fun rows(rv: RecyclerView): List<View> {
    idle()
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    rv.layout(0, 0, rv.measuredWidth, maxOf(rv.measuredHeight, 4000))
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

fun titles(rv: RecyclerView): List<String> =
    rows(rv).mapNotNull { it.findViewById<TextView>(R.id.tvTaskTitle)?.text?.toString() }

fun row(rv: RecyclerView, title: String): View =
    rows(rv).first { it.findViewById<TextView>(R.id.tvTaskTitle)?.text?.toString() == title }

fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Taps the item [label] of the list in the latest dialog. */
fun chooseItem(label: String) {
    val list: ListView = when (val d = latestDialog()) {
        is androidx.appcompat.app.AlertDialog -> d.listView
        else -> (d as android.app.AlertDialog).listView
    }
    val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
    list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
    idle()
}

fun pressButton(which: Int) {
    when (val d = latestDialog()) {
        is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        is android.app.AlertDialog -> d.getButton(which).performClick()
    }
    idle()
}
