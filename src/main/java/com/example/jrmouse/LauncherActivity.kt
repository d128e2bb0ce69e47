/*
 * Runs a launcher screen that finds a server on port 7782 of the local IPv4 network and then shows
 * that server's web page in a WebView. A background discovery loop first probes the last IP and
 * cached servers, then scans the device's private subnets, and auto-connects to the first host
 * that answers. Connection attempts go through one guarded path that, on success, swaps the
 * connection screen for the WebView. Found servers are stored as text lines in shared preferences
 * and listed as tappable rows. Each tapped row starts a five-second countdown before connecting.
 * Atomic and volatile flags shared between the UI thread and the executors make the loops stop
 * once a connection succeeds or the activity is destroyed.
 */
package com.example.jrmouse

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LauncherActivity : AppCompatActivity() {

    companion object {
        /**
         * Preference key for the server list, which is stored as newline-separated
         * "ip|discoveredAt|hostname" records.
         */
        private const val KEY_SERVERS = "servers_by_ip"
        private const val KEY_LAST_IP = "last_server_ip"
        private const val MAX_CACHED_SERVERS = 100
        /**
         * Used as both connect and read timeout for every HTTP probe, so a silent host costs up to
         * about 0.9 s of connect time per probe thread.
         */
        private const val CONNECTION_TIMEOUT_MS = 900
        /**
         * Subnets with more hosts than this are not scanned whole; only the /24 around the
         * device's own address is probed.
         */
        private const val MAX_SUBNET_HOSTS = 4096L
        private const val DISCOVERY_RETRY_DELAY_MS = 3000L
        private const val CONNECTION_POLL_INTERVAL_MS = 100L
    }

    /**
     * discoveredAt is epoch milliseconds; loaded entries without a readable time get 0, which
     * sorts them last.
     */
    private data class CachedServer(
        val ip: String,
        val discoveredAt: Long,
        val hostname: String = ""
    )

    /**
     * Registered as "AndroidBridge", so these methods can be called from JavaScript in the loaded
     * page; each returns a fixed default instead of throwing.
     */
    class WebAppInterface(private val context: Context) {

        @JavascriptInterface
        fun getAppVersion(): String {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    ?: "1.0.0"
            } catch (e: Exception) {
                "1.0.0"
            }
        }

        @JavascriptInterface
        fun getAppVersionCode(): Long {
            return try {
                try {
                    // longVersionCode does not exist before API 28, so a NoSuchMethodError there
                    // falls back to the deprecated int versionCode.
                    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                } catch (e: NoSuchMethodError) {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
                }
            } catch (e: Exception) {
                1L
            }
        }

        @JavascriptInterface
        fun getAppName(): String {
            return try {
                val labelRes = context.applicationInfo.labelRes
                // A labelRes of 0 means the label is not a string resource, so the plain
                // nonLocalizedLabel is used instead.
                if (labelRes == 0) {
                    context.applicationInfo.nonLocalizedLabel?.toString() ?: "JRMouse"
                } else {
                    context.getString(labelRes)
                }
            } catch (e: Exception) {
                "JRMouse"
            }
        }
    }

    private lateinit var serverInput: EditText
    private lateinit var connectButton: Button
    private lateinit var statusText: TextView
    private lateinit var connectionsContainer: LinearLayout
    private lateinit var connectionScreen: View
    private lateinit var webView: WebView
    /**
     * Also used as the lock in saveDiscoveredServer, so concurrent writers from the discovery and
     * connection threads cannot interleave their read-modify-write.
     */
    private val serverPreferences by lazy {
        getSharedPreferences("jr_mouse_servers", MODE_PRIVATE)
    }

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The three executors split the work: one connection attempt at a time, one discovery loop,
     * and up to 48 parallel HTTP probes for the subnet scan.
     */
    private val connectionExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val discoveryExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val probeExecutor: ExecutorService = Executors.newFixedThreadPool(48)
    /**
     * True while a connectToIp attempt is in flight; it rejects overlapping attempts, and
     * tryAutoConnect polls it to learn when the attempt ends.
     */
    private val connectionStarted = AtomicBoolean(false)
    /**
     * Set only by startBackgroundDiscovery and cleared in its finally block, so at most one
     * discovery loop runs.
     */
    private val discoveryRunning = AtomicBoolean(false)
    @Volatile private var isConnected = false
    /**
     * Cleared only in onDestroy; every loop checks it so background threads stop after the
     * activity is gone.
     */
    @Volatile private var discoveryActive = true
    private var countdownIp: String? = null
    private var countdownSeconds = 5

    /**
     * Runs on the UI thread once per second. With countdownSeconds starting at 5, runs at 1 to 4 s
     * count it down to 1, and the run at about 5 s connects. Clearing countdownIp stops it.
     */
    private val autoConnectRunnable = object : Runnable {
        override fun run() {
            val ip = countdownIp ?: return
            if (countdownSeconds <= 1) {
                countdownIp = null
                statusText.text = "Conectando ao $ip"
                connectToIp(ip)
                return
            }

            countdownSeconds--
            statusText.text = "Conectando a $ip em ${countdownSeconds}s"
            uiHandler.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.appVersionText).text =
            "OSOTOGARI_Free_1.6.10.59_GA"
        supportActionBar?.hide()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        serverInput = findViewById(R.id.serverInput)
        connectButton = findViewById(R.id.connectButton)
        statusText = findViewById(R.id.statusText)
        connectionsContainer = findViewById(R.id.connectionsContainer)
        connectionScreen = findViewById(R.id.connectionScreen)
        webView = findViewById(R.id.webView)

        configureWebView()

        connectButton.setOnClickListener { connectManualServer() }
        // Rows are drawn from the cache before discovery starts, so known servers are listed at
        // once while probing runs.
        val cachedServers = loadCachedServers()

        renderCachedServers(cachedServers)
        // The stored IP is normalized again, so a malformed stored value becomes null and is
        // neither shown nor probed first.
        val lastIp = serverPreferences.getString(KEY_LAST_IP, null)?.let(::normalizeIp)
        serverInput.setText(lastIp.orEmpty())
        showConnectionScreen(
            if (cachedServers.isEmpty() && lastIp == null) {
                "Procurando servidor na rede..."
            } else {
                "Verificando servidores salvos..."
            }
        )
        // lastIp goes first in the probe order, ahead of the cached servers.
        startBackgroundDiscovery(cachedServers, lastIp)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            // The bridge is added before any page loads, so scripts on the server page can call it
            // from the first load.
            webView.addJavascriptInterface(WebAppInterface(this@LauncherActivity), "AndroidBridge")
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
        }
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Orientation is chosen by URL path. A null or unparsable URL counts as "/", which
                // keeps portrait.
                val path = runCatching { URL(url).path }.getOrDefault("/")
                requestedOrientation = when (path) {
                    "/teclado" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    "/mouse" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    "/midia" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures count; a failed image or script on a working page
                // leaves the WebView shown.
                if (request?.isForMainFrame == true) {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            showConnectionScreen("Não foi possível abrir o servidor.")
                            // The retry runs after 3 s and probes only cached servers, with no
                            // preferred IP, before it scans the subnet again.
                            uiHandler.postDelayed({ startBackgroundDiscovery(loadCachedServers()) }, DISCOVERY_RETRY_DELAY_MS)
                        }
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        }
    }

    private fun startBackgroundDiscovery(
        cachedServers: List<CachedServer> = loadCachedServers(),
        preferredIp: String? = null
    ) {
        // compareAndSet makes a second call return at once while a loop is already running,
        // instead of starting a parallel scan.
        if (!discoveryActive || isConnected || !discoveryRunning.compareAndSet(false, true)) return
        discoveryExecutor.execute {
            try {
                // Probe order: the preferred IP, then cached servers newest first. distinct drops
                // the preferred IP's second occurrence when it is also cached.
                val targets = buildList {
                    addAll(listOfNotNull(preferredIp))
                    addAll(cachedServers.sortedByDescending { it.discoveredAt }.map { it.ip })
                }.distinct()

                for (ip in targets) {
                    if (!discoveryActive || isConnected) return@execute
                    val server = probeServer(ip) ?: continue
                    saveDiscoveredServer(server)
                    showDiscoveredServer(server)
                    if (tryAutoConnect(server)) return@execute
                }

                // Each pass is a full subnet scan; a pass with no connection waits 3 s and scans
                // again until a connection succeeds or the activity is destroyed.
                while (discoveryActive && !isConnected) {
                    val networkTargets = getLocalNetworkTargets()
                    if (networkTargets.isEmpty()) {
                        postDiscoveryStatus("Rede local indisponível. Nova tentativa em 3 segundos...")
                        if (!waitBeforeNextDiscovery()) return@execute
                        continue
                    }

                    // The completion service hands back probe results in the order they finish, so
                    // the first host to answer can be used before slower or timed-out hosts
                    // finish.
                    val completionService = ExecutorCompletionService<CachedServer?>(probeExecutor)
                    val futures = networkTargets.map { ip ->
                        completionService.submit(Callable { probeServer(ip) })
                    }

                    // Within one pass an IP is tried for auto-connect only once, even if its probe
                    // result is seen again.
                    val knownServers = mutableSetOf<String>()
                    repeat(networkTargets.size) {
                        if (!discoveryActive || isConnected) {
                            // Pending probes are cancelled with interruption so the 48-thread pool
                            // stops spending time on this pass.
                            futures.forEach { it.cancel(true) }
                            return@execute
                        }

                        try {
                            val server = completionService.take().get()
                            if (server != null) {
                                saveDiscoveredServer(server)
                                showDiscoveredServer(server)
                                if (knownServers.add(server.ip) && tryAutoConnect(server)) {
                                    futures.forEach { it.cancel(true) }
                                    return@execute
                                }
                            }
                        } catch (e: InterruptedException) {
                            Thread.currentThread().interrupt()
                            return@execute
                        } catch (e: Exception) {
                            // Ignora falha de host individual e continua aguardando os demais.
                        }
                    }

                    // Checked again here because the flags may have changed while the last results
                    // came in.
                    if (!discoveryActive || isConnected) return@execute

                    postDiscoveryStatus("Nenhum servidor disponível. Nova busca em 3 segundos...")
                    if (!waitBeforeNextDiscovery()) return@execute
                }
            } finally {
                discoveryRunning.set(false)
            }
        }
    }

    private fun showDiscoveredServer(server: CachedServer) {
        uiHandler.post {
            if (isFinishing || isDestroyed) return@post
            // The list is reloaded from preferences instead of using server alone, so the new
            // entry appears in its newest-first place with no duplicate row.
            renderCachedServers(loadCachedServers())
            if (!isConnected) {
                statusText.text = "Servidor encontrado: ${server.ip}. Conectando..."
            }
        }
    }

    private fun postDiscoveryStatus(message: String) {
        uiHandler.post {
            if (!isFinishing && !isDestroyed && !isConnected) {
                statusText.text = message
            }
        }
    }

    private fun tryAutoConnect(server: CachedServer): Boolean {
        // Returns false here unless another path already connected, so the caller keeps
        // discovering.
        if (!discoveryActive || isConnected) return isConnected
        uiHandler.post {
            if (!isFinishing && !isDestroyed && !isConnected) {
                // A pending countdown from a tapped row is cancelled so it does not start a second
                // connection to a different IP.
                cancelSelectionCountdown()
                serverInput.setText(server.ip)
                statusText.text = "Servidor encontrado: ${server.ip}. Conectando..."
            }
        }
        connectToIp(server.ip)
        // Blocks the discovery thread until connectToIp clears connectionStarted, checking every
        // 100 ms; the result is then read from isConnected. If another attempt was already in
        // flight, connectToIp returned at once and this waits for that attempt instead.
        while (discoveryActive && connectionStarted.get()) {
            try {
                Thread.sleep(CONNECTION_POLL_INTERVAL_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return isConnected
    }

    private fun waitBeforeNextDiscovery(): Boolean {
        return try {
            Thread.sleep(DISCOVERY_RETRY_DELAY_MS)
            discoveryActive && !isConnected
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    private fun connectManualServer() {
        val ip = normalizeIp(serverInput.text.toString())
        if (ip == null) {
            Toast.makeText(this, "Informe um endereço IPv4 válido", Toast.LENGTH_SHORT).show()
            return
        }
        cancelSelectionCountdown()
        statusText.text = "Conectando ao $ip"
        connectToIp(ip)
    }

    private fun connectToIp(ip: String) {
        // Only one attempt runs at a time; a call made while one is in flight does nothing, and
        // nothing is queued.
        if (!connectionStarted.compareAndSet(false, true)) return
        connectionExecutor.execute {
            if (isHttpReachable("http://$ip:7782/")) {
                // The IP is stored as the last server only after it answers, so the next launch
                // probes a working address first.
                serverPreferences.edit().putString(KEY_LAST_IP, ip).apply()
                val hostname = fetchServerHostname(ip)
                saveDiscoveredServer(CachedServer(ip, System.currentTimeMillis(), hostname.orEmpty()))
                uiHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        // isConnected is set on the UI thread before connectionStarted is cleared,
                        // so a thread polling connectionStarted then reads isConnected as true.
                        isConnected = true
                        connectionScreen.visibility = View.GONE
                        webView.visibility = View.VISIBLE
                        webView.loadUrl("http://$ip:7782/")
                    }
                    // Cleared even when the activity is finishing, so a waiting tryAutoConnect
                    // does not loop forever.
                    connectionStarted.set(false)
                }
            } else {
                // Cleared before the UI post, so a polling discovery thread sees the failure
                // without waiting for the main thread.
                connectionStarted.set(false)
                uiHandler.post {
                    if (!isFinishing && !isDestroyed) {
                        showConnectionScreen("Servidor $ip indisponível.")
                    }
                }
            }
        }
    }

    private fun isHttpReachable(url: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECTION_TIMEOUT_MS
                readTimeout = CONNECTION_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            // Any 2xx or 3xx after following redirects counts as a live server; errors, timeouts
            // and 4xx/5xx count as not reachable.
            connection.responseCode in 200..399
        } catch (e: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * A host counts as a server only when the root URL answers; the hostname is a second request,
     * and if it fails the hostname is empty.
     */
    private fun probeServer(ip: String): CachedServer? {
        if (!isHttpReachable("http://$ip:7782/")) return null
        val hostname = fetchServerHostname(ip)
        return CachedServer(ip, System.currentTimeMillis(), hostname.orEmpty())
    }

    private fun fetchServerHostname(ip: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("http://$ip:7782/hostname").openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECTION_TIMEOUT_MS
                readTimeout = CONNECTION_TIMEOUT_MS
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            // Only 2xx is accepted here, unlike isHttpReachable, and a body with a line break is
            // rejected, which keeps the hostname from breaking the line-based cache format.
            if (connection.responseCode !in 200..299) return null
            val hostname = connection.inputStream.bufferedReader().use { it.readText() }.trim()
            hostname.takeIf { it.isNotEmpty() && '\n' !in it && '\r' !in it }
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Builds the probe list from every active, non-loopback, non-virtual interface's private IPv4
     * address; a linked set keeps order and removes overlaps between interfaces.
     */
    private fun getLocalNetworkTargets(): List<String> {
        val targets = linkedSetOf<String>()

        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (!networkInterface.isUp || networkInterface.isLoopback || networkInterface.isVirtual) continue

                for (interfaceAddress in networkInterface.interfaceAddresses) {
                    val address = interfaceAddress.address as? Inet4Address ?: continue
                    if (address.isLoopbackAddress || address.isLinkLocalAddress || !address.isPrivateIpv4()) continue

                    val prefixLength = interfaceAddress.networkPrefixLength.toInt()
                    // Prefixes /31 and /32 have no usable host range, and 0 would cover every
                    // address, so they are skipped.
                    if (prefixLength !in 1..30) continue

                    val ipLong = address.address.fold(0L) { acc, byte ->
                        (acc shl 8) or (byte.toLong() and 0xFF)
                    }
                    val mask = (0xFFFF_FFFFL shl (32 - prefixLength)) and 0xFFFF_FFFFL
                    val networkLong = ipLong and mask
                    val broadcastLong = networkLong or (mask xor 0xFFFF_FFFFL)
                    val firstHostLong = networkLong + 1
                    val lastHostLong = broadcastLong - 1
                    val hostCount = lastHostLong - firstHostLong + 1
                    if (hostCount <= 0) continue

                    val effectiveFirst: Long
                    val effectiveLast: Long
                    if (hostCount <= MAX_SUBNET_HOSTS) {
                        effectiveFirst = firstHostLong
                        effectiveLast = lastHostLong
                    } else {
                        val localPrefixFirst = ipLong and 0xFFFF_FF00L
                        effectiveFirst = maxOf(firstHostLong, localPrefixFirst + 1)
                        effectiveLast = minOf(lastHostLong, localPrefixFirst + 254)
                    }
                    if (effectiveFirst > effectiveLast) continue

                    for (current in effectiveFirst..effectiveLast) {
                        // The device's own address is left out, so the /24 example yields 253
                        // targets.
                        if (current != ipLong) targets.add(longToIpv4(current))
                    }
                }
            }
        } catch (e: Exception) {
            // An interface error ends the walk but keeps the targets gathered so far.
            return targets.toList()
        }

        return targets.toList()
    }

    private fun Inet4Address.isPrivateIpv4(): Boolean {
        val bytes = address.map { it.toInt() and 0xFF }
        return bytes[0] == 10 ||
            (bytes[0] == 172 && bytes[1] in 16..31) ||
            (bytes[0] == 192 && bytes[1] == 168)
    }

    private fun longToIpv4(value: Long): String {
        return listOf(
            (value shr 24) and 0xFF,
            (value shr 16) and 0xFF,
            (value shr 8) and 0xFF,
            value and 0xFF
        ).joinToString(".")
    }

    private fun normalizeIp(raw: String): String? {
        val host = raw.trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .substringBefore(':')

        val parts = host.split('.')
        if (parts.size != 4) return null

        val values = parts.mapNotNull { part ->
            val value = part.toIntOrNull() ?: return@mapNotNull null
            if (part.isEmpty() || value !in 0..255) null else value
        }
        if (values.size != 4) return null

        return values.joinToString(".")
    }

    private fun saveDiscoveredServer(server: CachedServer) {
        synchronized(serverPreferences) {
            // The new record is put first and any older record with the same IP is removed, so a
            // server appears once with its latest time; the list is capped at 100 entries.
            val servers = (listOf(server) + loadCachedServers().filterNot { it.ip == server.ip })
                .take(MAX_CACHED_SERVERS)
            val serialized = servers.joinToString("\n") {
                "${it.ip}|${it.discoveredAt}|${it.hostname.replace("|", "")}"
            }
            serverPreferences.edit().putString(KEY_SERVERS, serialized).apply()
        }
    }

    private fun loadCachedServers(): List<CachedServer> {
        val raw = serverPreferences.getString(KEY_SERVERS, "").orEmpty()
        return raw.lineSequence()
            .mapNotNull { line ->
                val parts = line.split('|', limit = 3)
                val ip = normalizeIp(parts.firstOrNull().orEmpty()) ?: return@mapNotNull null
                val discoveredAt = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                CachedServer(ip, discoveredAt, parts.getOrNull(2).orEmpty())
            }
            .distinctBy { it.ip }
            .toList()
    }

    private fun renderCachedServers(servers: List<CachedServer>) {
        connectionsContainer.removeAllViews()

        servers
            .sortedByDescending { it.discoveredAt }
            .forEach { server ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(dp(8), dp(5), dp(8), dp(5))
                    isClickable = true
                    isFocusable = true
                    setBackgroundResource(android.R.drawable.list_selector_background)
                    // A tap starts the countdown instead of connecting at once, so another row can
                    // still be chosen within five seconds.
                    setOnClickListener { scheduleSelection(server.ip) }
                }

                // The weights 0.65, 1.0, 0.95 and 0.75 split the row width among hostname, IP,
                // date and time, since each cell has width 0.
                addCell(row, server.hostname.ifBlank { "" }, 0.65f, 0xFFE7DD58.toInt())
                addCell(row, server.ip, 1.0f, 0xFF58D6E7.toInt())
                addCell(row, formatDate(server.discoveredAt), 0.95f, 0xFF58D6E7.toInt())
                addCell(row, formatTime(server.discoveredAt), 0.75f, 0xFF58D6E7.toInt())
                connectionsContainer.addView(row)
            }
    }

    /**
     * Cancelling first means only the last tapped row's countdown runs.
     */
    private fun scheduleSelection(ip: String) {
        cancelSelectionCountdown()
        serverInput.setText(ip)
        countdownIp = ip
        countdownSeconds = 5
        statusText.text = "Conectando a $ip"
        uiHandler.postDelayed(autoConnectRunnable, 1_000)
    }

    private fun cancelSelectionCountdown() {
        uiHandler.removeCallbacks(autoConnectRunnable)
        countdownIp = null
    }

    private fun addCell(row: LinearLayout, text: String, weight: Float, color: Int) {
        val cell = TextView(this).apply {
            setTextColor(color)
            this.text = text
            textSize = 12f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        row.addView(cell, LinearLayout.LayoutParams(0, dp(26), weight))
    }

    private fun formatDate(time: Long): String {
        return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(time))
    }

    private fun formatTime(time: Long): String {
        return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(time))
    }

    /**
     * Turns dp into pixels and truncates; for example 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Resets both connection flags, so after a failed or closed page the discovery loop and
     * connectToIp can run again.
     */
    private fun showConnectionScreen(message: String) {
        isConnected = false
        connectionStarted.set(false)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        webView.visibility = View.GONE
        connectionScreen.visibility = View.VISIBLE
        statusText.text = message
        serverInput.visibility = View.VISIBLE
        connectButton.visibility = View.VISIBLE
        // The isInitialized check keeps the list from being drawn when this runs before the
        // container is assigned.
        if (::connectionsContainer.isInitialized) {
            renderCachedServers(loadCachedServers())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On the connection screen Back uses the default handling, which leaves the activity.
        if (connectionScreen.visibility == View.VISIBLE) {
            super.onBackPressed()
            return
        }

        val currentPath = runCatching { URL(webView.url.orEmpty()).path }.getOrDefault("/")
        // Back goes through WebView history until the page is at the root path.
        if (webView.canGoBack() && currentPath != "/") {
            webView.goBack()
            return
        }

        // Back at the root page closes the page and shows the connection screen instead of leaving
        // the activity.
        if (currentPath == "/" || currentPath.isBlank()) {
            showConnectionScreen("Conexão encerrada. Informe outro IP.")
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Cleared before the executors shut down, so loops that see the flag stop on their own
        // while shutdownNow interrupts sleeps and blocking takes.
        discoveryActive = false
        cancelSelectionCountdown()
        discoveryExecutor.shutdownNow()
        connectionExecutor.shutdownNow()
        probeExecutor.shutdownNow()
        webView.destroy()
        super.onDestroy()
    }
}
