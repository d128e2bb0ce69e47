package com.example.jrmouse

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: Robolectric is the app's host here. This opens the manifest's launcher activity as
 * Android would, runs its main looper for some seconds while it works, and prints what the screen
 * shows. `mvn test` leaves it out; `mvn test -Dtest=LauncherStart` runs it. With -Dserver=ADDRESS
 * the address is typed into the server field and the connect button pressed, as a person would.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherStart {

    /**
     * No assertions: it only prints, so it shows the screen without failing on it.
     */
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launch intent picks the activity, so no class is named here; !! fails
        // when none is declared.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // use() destroys the activity even if printing throws.
        Robolectric.buildActivity(activityClass, intent).setup().use { controller ->
            val activity = controller.get()
            // Without -Dserver the activity is left to its own search.
            System.getProperty("server")?.let { address ->
                activity.findViewById<EditText>(R.id.serverInput).setText(address)
                activity.findViewById<Button>(R.id.connectButton).performClick()
            }
            // 50 × 100 ms gives five seconds to the background threads and the looper alike.
            repeat(50) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val text = { id: Int -> activity.findViewById<TextView>(id).text }
            println("Version: ${text(R.id.appVersionText)}")
            println("Status: ${text(R.id.statusText)}")
            println("Server field: ${text(R.id.serverInput)}")
            val rows = activity.findViewById<LinearLayout>(R.id.connectionsContainer)
            for (i in 0 until rows.childCount) {
                val row = rows.getChildAt(i) as LinearLayout
                println("Saved server: " + (0 until row.childCount).joinToString(" | ") { (row.getChildAt(it) as TextView).text })
            }
            val webView = activity.findViewById<WebView>(R.id.webView)
            println("WebView shown: ${webView.visibility == View.VISIBLE}, loaded: ${shadowOf(webView).lastLoadedUrl}")
        }
    }
}
