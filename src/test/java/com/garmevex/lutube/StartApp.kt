/*
 * Runs the app against a local BackendServer and captures each tab as an image. The server's
 * address goes into ApiConfig.BASE_URL before the activity is built, so requests made during setup
 * already reach it. The activity is made visible so its decor view gets a real size to draw. For
 * each tab, a click is followed by sleeps mixed with main-looper idles so replies can arrive and
 * be posted before the screen is drawn into a bitmap and written out.
 */
package com.garmevex.lutube

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import backend.BackendServer
import com.garmevex.lutube.constant.ApiConfig
import com.garmevex.lutube.ui.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): the host's part only. It starts the replacement backend, runs
 * MainActivity under Robolectric, shows each tab and saves a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        // The port comes from the "port" system property; it defaults to 0 when unset, and that
        // value is passed to start() as is.
        val server = BackendServer(File("target/server-files")).start(Integer.getInteger("port", 0))
        ApiConfig.BASE_URL = server.baseUrl
        println("backend at ${server.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val screens = File("target/screens").apply { mkdirs() }
        listOf(R.id.tab1 to "record", R.id.tab2 to "videos", R.id.tab3 to "mine").forEach { (tab, name) ->
            activity.findViewById<TextView>(tab).performClick()
            // Twenty rounds of a 50 ms sleep plus an idle give background replies about a second
            // to land and be applied.
            repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/screens/$name.png")
        }
        server.stop()
    }
}
