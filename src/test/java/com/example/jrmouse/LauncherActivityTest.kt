/*
 * Runs LauncherActivity under Robolectric against a real HTTP server process, which is started
 * once per class from stubs/DesktopServer.java on 127.0.0.1. Each test builds a fresh activity,
 * drives it through its views and then reads back several results: the status text, the
 * saved-server rows, the WebView's last loaded URL and the jr_mouse_servers preferences. The
 * activity does its work on its own threads, so waitUntil steps the main looper one task at a time
 * until a condition holds. close() tears the controller down after every test.
 */
package com.example.jrmouse

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.nio.file.Paths
import java.time.Duration
import java.util.TimeZone

/** Drives LauncherActivity against the stand-in desktop server on 127.0.0.1; 127.0.0.2 has no server. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    companion object {
        /**
         * Assigned in startServer and destroyed in stopServer; one process serves every test of
         * the class.
         */
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            // Uses the running JVM's own java launcher, so the single-file source program runs
            // without a separate compile step. The relative path depends on the test run's working
            // directory.
            val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
            // Stderr is merged into the stream read below, so readLine returns null only if the
            // process closes its output without printing any line.
            server = ProcessBuilder(java, "stubs/DesktopServer.java").redirectErrorStream(true).start()
            // It prints one line once it listens.
            checkNotNull(server.inputStream.bufferedReader().readLine()) { "the stand-in server did not start" }
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // Ends the server process after the last test of the class.
            server.destroy()
        }
    }

    /**
     * This is the preference file the activity reads. Tests seed saved servers here before launch
     * and check stored values afterwards. Robolectric gives each test a fresh application, so it
     * starts empty every time.
     */
    private val preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("jr_mouse_servers", Context.MODE_PRIVATE)
    /**
     * Null until a test builds an activity; close() checks for null so a test that fails before
     * building still tears down.
     */
    private var controller: ActivityController<LauncherActivity>? = null
    /**
     * Throws if read before controller has been assigned.
     */
    private val activity get() = controller!!.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)!!

    @After
    fun close() {
        controller?.close()
    }

    private fun launch() {
        // setup() runs the activity through create, start, resume and visible, so its start-up
        // work is already under way when this returns.
        controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    /**
     * Treats each child of connectionsContainer as one row of TextViews and returns their texts in
     * order; the ordering test expects name, IP, date and time.
     */
    private fun rows(): List<List<String>> {
        val container = activity.findViewById<LinearLayout>(R.id.connectionsContainer)!!
        return (0 until container.childCount).map { i ->
            val row = container.getChildAt(i) as LinearLayout
            (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
        }
    }

    /** Runs the main looper one task at a time, while the activity's threads work, until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // The limit is ten seconds of wall-clock time. The failure message includes the current
        // status so it shows where the activity stopped.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out: " + text(R.id.statusText), System.currentTimeMillis() < end)
            // An idle looper means nothing is queued yet, so the loop sleeps to let background
            // threads post. Otherwise it runs a single task so done() is rechecked after each one.
            if (looper.isIdle) Thread.sleep(20) else looper.runOneTask()
        }
    }

    private fun connect(address: String) {
        // Empty or invalid text is set as-is; rejecting it is left to the activity.
        activity.findViewById<TextView>(R.id.serverInput)!!.text = address
        activity.findViewById<View>(R.id.connectButton)!!.performClick()
    }

    /**
     * Waits for any loadUrl call on the WebView, not for a page to render.
     */
    private fun waitForPage() = waitUntil { shadowOf(webView).lastLoadedUrl != null }

    private fun saveServers(vararg lines: String) {
        // Lines are joined with newlines under servers_by_ip, and each line's fields are split by
        // '|': the IP, then a number, then an optional name. commit() writes synchronously, so the
        // next launch sees it.
        preferences.edit().putString("servers_by_ip", lines.joinToString("\n")).commit()
    }

    private val stubHostName = InetAddress.getLocalHost().hostName

    @Test
    fun startShowsVersionAndFirstStatus() {
        // Only create() runs, so the first status text is read before any later lifecycle step.
        controller = Robolectric.buildActivity(LauncherActivity::class.java).create()
        assertEquals(BuildConfig.VERSION_NAME, text(R.id.appVersionText))
        assertEquals("Procurando servidor na rede...", text(R.id.statusText))
        controller!!.close()

        // With a last IP saved, a new activity prefills the field with it and shows a different
        // first status.
        preferences.edit().putString("last_server_ip", "127.0.0.2").commit()
        controller = Robolectric.buildActivity(LauncherActivity::class.java).create()
        assertEquals("127.0.0.2", text(R.id.serverInput))
        assertEquals("Verificando servidores salvos...", text(R.id.statusText))
    }

    @Test
    fun connectByAddressLoadsTheServerAndSavesIt() {
        launch()
        connect("http://127.0.0.1:7782/x")
        waitForPage()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectionScreen)!!.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("http://127.0.0.1:7782/", shadowOf(webView).lastLoadedUrl)
        assertEquals("127.0.0.1", preferences.getString("last_server_ip", null))
        // The stored record splits on '|' into the IP at index 0 and the server's host name at
        // index 2; index 1 is not checked.
        val saved = preferences.getString("servers_by_ip", "")!!.split('|')
        assertEquals(listOf("127.0.0.1", stubHostName), listOf(saved[0], saved[2]))
    }

    @Test
    fun connectByAddressRefusesUnreachableEmptyAndInvalidAddresses() {
        launch()
        connect("127.0.0.2")
        waitUntil { text(R.id.statusText) == "Servidor 127.0.0.2 indisponível." }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connectionScreen)!!.visibility)

        // Empty and out-of-range addresses are refused with a toast before any attempt, and the
        // earlier status text stays.
        for (address in listOf("", "300.1.1.1")) {
            ShadowToast.reset()
            connect(address)
            assertEquals("Informe um endereço IPv4 válido", ShadowToast.getTextOfLatestToast())
            assertEquals("Servidor 127.0.0.2 indisponível.", text(R.id.statusText))
        }
        // Neither the failed attempt nor the refused ones store a last IP.
        assertNull(preferences.getString("last_server_ip", null))
    }

    @Test
    fun savedServersAreListedNewestFirstAndATapConnectsAfterACountdown() {
        val zone = TimeZone.getDefault()
        // The rows format dates and times in the default zone. UTC is fixed for the comparison and
        // the old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // The record with the larger middle value is listed first even though it is saved
            // second. That value also feeds the date and time columns.
            saveServers("127.0.0.3|1785500000000|older", "127.0.0.2|1785592800000|newer")
            launch()
            assertEquals(
                listOf(
                    listOf("newer", "127.0.0.2", "01/08/2026", "14:00:00"),
                    listOf("older", "127.0.0.3", "31/07/2026", "12:13:20")
                ),
                rows()
            )
        } finally {
            TimeZone.setDefault(zone)
        }

        (activity.findViewById<LinearLayout>(R.id.connectionsContainer)!!.getChildAt(0)).performClick()
        // Tapping a row fills the field with its IP and starts a countdown instead of connecting
        // at once.
        assertEquals("127.0.0.2", text(R.id.serverInput))
        assertEquals("Conectando a 127.0.0.2", text(R.id.statusText))
        val looper = shadowOf(Looper.getMainLooper())
        // The countdown runs on the looper's virtual clock: 4s after one second, then 1s after
        // four seconds in total, one step per second.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("Conectando a 127.0.0.2 em 4s", text(R.id.statusText))
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals("Conectando a 127.0.0.2 em 1s", text(R.id.statusText))
        // The fifth second ends the countdown. The connect attempt then runs on the activity's
        // threads, so its result needs waitUntil.
        looper.idleFor(Duration.ofSeconds(1))
        waitUntil { text(R.id.statusText) == "Servidor 127.0.0.2 indisponível." }
    }

    @Test
    fun findingAServerConnectsToASavedOneByItself() {
        saveServers("127.0.0.2|2", "127.0.0.1|1")
        launch()
        waitForPage()
        assertEquals("http://127.0.0.1:7782/", shadowOf(webView).lastLoadedUrl)
        assertEquals("127.0.0.1", text(R.id.serverInput))
        // Connecting fills in the missing name with the host name the server reports.
        assertEquals(stubHostName, rows().single { it[1] == "127.0.0.1" }[0])
    }

    @Test
    fun findingAServerReportsWhenNoPrivateNetworkIsUp() {
        launch()
        // No servers are saved and no private network is up here, so the search reports that and
        // announces a retry.
        waitUntil { text(R.id.statusText) == "Rede local indisponível. Nova tentativa em 3 segundos..." }
    }

    @Test
    fun pageStartsSetTheOrientationOfTheirPath() {
        launch()
        val client = shadowOf(webView).webViewClient
        val orientations = mapOf(
            "/teclado" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            "/mouse" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
            "/" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        )
        // onPageStarted is called directly with no real load, so only the mapping from path to
        // orientation is checked. The path serves as the assert message.
        for ((path, orientation) in orientations) {
            client.onPageStarted(webView, "http://127.0.0.1:7782$path", null)
            assertEquals(path, orientation, activity.requestedOrientation)
        }
    }

    @Test
    fun aMainFrameErrorShowsTheConnectionScreenAndSearchesAgain() {
        saveServers("127.0.0.1|1")
        launch()
        waitForPage()
        Thread.sleep(500) // the search that connected ends (it polls every 100 ms), as before any real page fails
        val client = shadowOf(webView).webViewClient
        // An error for a sub-resource leaves the page visible; only a main-frame error switches
        // back.
        client.onReceivedError(webView, request(mainFrame = false), null)
        assertEquals(View.VISIBLE, webView.visibility)

        // A null error object is passed here.
        client.onReceivedError(webView, request(mainFrame = true), null)
        assertEquals(View.GONE, webView.visibility)
        assertEquals("Não foi possível abrir o servidor.", text(R.id.statusText))

        // Three seconds pass for the activity's threads and for its looper alike.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        waitUntil { webView.visibility == View.VISIBLE }
    }

    /**
     * Minimal request object; the two calls differ only in isForMainFrame.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("http://127.0.0.1:7782/")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesToThePreviousPageThenToTheConnectionScreenThenLeaves() {
        launch()
        connect("127.0.0.1")
        waitForPage()
        // Robolectric's WebView records in its history what a real one records when a page loads.
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:7782/")
        webView.loadUrl("http://127.0.0.1:7782/mouse")
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:7782/mouse")
        // With two history entries, back stays inside the WebView, returns to the root page and
        // keeps it shown.
        activity.onBackPressed()
        assertEquals("http://127.0.0.1:7782/", webView.url)
        assertEquals(View.VISIBLE, webView.visibility)

        // At the first history entry, back hides the WebView and shows the connection screen
        // rather than finishing.
        activity.onBackPressed()
        assertEquals(View.GONE, webView.visibility)
        assertEquals("Conexão encerrada. Informe outro IP.", text(R.id.statusText))

        // From the connection screen, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun javascriptBridgeAnswersTheManifestsVersionAndTheAppsLabel() {
        launch()
        // The interface is looked up under the name AndroidBridge, the name it was registered with
        // on the WebView.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as LauncherActivity.WebAppInterface
        assertEquals("OSOTOGARI_Free_1.6.10.59_GA", bridge.getAppVersion())
        // getAppVersionCode returns a Long, so the expected value is 59L.
        assertEquals(59L, bridge.getAppVersionCode())
        assertEquals("JRMouse", bridge.getAppName())
    }
}
