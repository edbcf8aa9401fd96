/*
 * Boots the app's launcher activity under Robolectric with native graphics, so the window can
 * really be drawn, then prints a few text fields of the today page and writes a PNG of the whole
 * window. The optional update.url system property is written into the "settings" preferences
 * before the activity is built, so the activity can read it from its first start.
 */
package com.pridario.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the launcher activity of
 * com.pridario.app under Robolectric, prints what the today page shows and saves a screenshot to
 * target/screenshot.png. -Dupdate.url=… sets the app's "update_url" setting first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the setting is already stored when setup() creates the
        // activity below.
        System.getProperty("update.url")?.let {
            app.getSharedPreferences("settings", 0).edit().putString("update_url", it).commit()
        }
        // The activity class comes from the manifest's launch intent rather than being named here,
        // and it is loaded reflectively so buildActivity can take it; the !! ends the run if no
        // launcher activity exists.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        println("Started ${launch.component!!.className}")
        println("Date:  ${text(R.id.tvTodayDate)}")
        println("Quote: ${text(R.id.tvQuoteBody)}")
        println("Done:  ${text(R.id.tvStatDone)} (to do ${text(R.id.tvBadgeTodo)}, done ${text(R.id.tvBadgeDone)})")
        val root = activity.window.decorView
        // After setup() the decor view has been laid out, so its width and height give the bitmap
        // size; the target directory must already exist, or the file write throws.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screenshot.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
