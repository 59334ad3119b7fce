package io.lorvorio.helper.bootstrap

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Process
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.flyfishxu.kadb.Kadb
import com.flyfishxu.kadb.KadbOptions
import com.flyfishxu.kadb.cert.FileCertStorage
import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.cert.KadbCertPolicy
import com.flyfishxu.kadb.mdns.KadbMdnsAndroid

import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.R
import io.lorvorio.helper.ipc.HelperBinderRegistry
import io.lorvorio.helper.ui.HelperMainActivity

import java.io.File
import java.net.SocketTimeoutException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.Path.Companion.toOkioPath

/**
 * Single owner of the LorvoRio helper-side ShellService engine lifecycle.
 *
 * Responsibilities:
 * - Owns a process-stable, long-lived [CoroutineScope] (does NOT piggy-back
 *   on the Activity) so launches survive UI recreation.
 * - Owns the mDNS observer (NSD) and the Kadb certificate configuration.
 * - Owns the [Mutex] that serializes launches.
 *
 * Reference-counted mDNS lets short on-screen operations reuse Android's
 * service updates without leaving helper discovery running forever.
 */
class EngineProcessManager(context: Context) {
    internal val appContext: Context = context.applicationContext
    internal val prefs = HelperPreferences(appContext)

    /** Process-stable scope: NOT tied to any Activity. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serializes launches so a double tap from the UI cannot double-fire. */
    private val launchMutex = Mutex()

    /** Certificate setup belongs to the provider lifecycle, not a UI operation. */
    private val certMutex = Mutex()

    /** Set once the Kadb certificate has been configured for this process. */
    @Volatile
    private var certConfigured = false

    /** Guards [mdns], [mdnsCollectorJob] and the lease count. */
    internal val mdnsLock = Any()

    /** mDNS observer; runs while at least one operation lease is held. */
    private var mdns: KadbMdnsAndroid? = null

    private var mdnsCollectorJob: Job? = null

    /** Number of operations currently holding an mDNS lease. */
    internal class LeaseController {
        var count = 0
    }

    internal val leaseController = LeaseController()

    internal val _state = MutableStateFlow(EngineOperationState())
    val state: StateFlow<EngineOperationState> = _state.asStateFlow()

    /** Runs [block] on the manager scope and finishes [pendingResult] once it has completed. */
    fun launchAsyncFromBroadcast(
        pendingResult: BroadcastReceiver.PendingResult? = null,
        block: suspend CoroutineScope.() -> Unit,
    ) {
        // The block runs under a SupervisorJob, so its failure does not cancel the finisher; join
        // returns on success, failure or cancellation, and the broadcast is always finished.
        val job = scope.launch { block() }
        if (pendingResult != null) {
            scope.launch {
                job.join()
                pendingResult.finish()
            }
        }
    }

    /** Holds off on starting mDNS until needed. */
    private fun ensureMdnsRunningLocked() {
        // Leases after the first reuse the running observer instead of starting a second one.
        if (mdns != null) return
        // SDK 37: discovery requires ACCESS_LOCAL_NETWORK at runtime.
        if (Build.VERSION.SDK_INT >= 37 &&
            ContextCompat.checkSelfPermission(appContext, ACCESS_LOCAL_NETWORK)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission the lease is still counted but mdns stays null; a later
            // acquire retries the start.
            return
        }
        // A start failure is logged and leaves mdns null, so the next acquire tries again.
        val observer = runCatching {
            KadbMdnsAndroid(appContext).also { it.start() }
        }.onFailure {
            BridgeLogger.w(TAG, "Failed starting KadbMdnsAndroid", it)
        }.getOrNull() ?: return
        mdns = observer
        mdnsCollectorJob = scope.launch {
            observer.state.collect { discovery ->
                // Updated atomically: this runs beside the launch path, whose failure must not be overwritten.
                _state.update {
                    it.copy(
                        pairingEndpoint = selectLocalEndpoint(
                            discovery.pairDevices.map { DiscoveredEndpoint(it.host, it.port) },
                        ),
                        connectEndpoint = selectLocalEndpoint(
                            discovery.connectDevices.map { DiscoveredEndpoint(it.host, it.port) },
                        ),
                    )
                }
            }
        }
    }

    internal fun teardownMdnsLocked() {
        // Cancel the collector before stopping the observer, so its updates no longer reach _state
        // once the endpoints are cleared below.
        mdnsCollectorJob?.cancel()
        mdnsCollectorJob = null
        runCatching { mdns?.stop() }
        mdns = null
        _state.update { it.copy(pairingEndpoint = null, connectEndpoint = null) }
    }

    /**
     * Marks that the current user action needs fresh local endpoint details.
     * This is intentionally reference-counted so overlapping dialogs/flows
     * cannot stop discovery while another operation is still relying on it.
     */
    fun acquireOperationMdnsLease() {
        // Always take mdnsLock before the leaseController monitor; releaseOperationMdnsLease nests
        // them in the same order, so the two cannot deadlock each other.
        synchronized(mdnsLock) {
            val acquiredLease = synchronized(leaseController) {
                leaseController.count += 1
                leaseController.count > 0
            }
            if (acquiredLease) ensureMdnsRunningLocked()
        }
    }

    fun releaseOperationMdnsLease() {
        synchronized(mdnsLock) {
            val stillLeased = synchronized(leaseController) {
                // An unmatched release leaves the count at zero instead of going negative, and
                // still tears discovery down.
                if (leaseController.count > 0) leaseController.count -= 1
                leaseController.count > 0
            }
            // The last release stops the observer and clears both endpoints from state, so a later
            // launch cannot reuse a stale port.
            if (!stillLeased) teardownMdnsLocked()
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Launch entry points, serialized by launchMutex.
    // ────────────────────────────────────────────────────────────────

    /** Start the engine via Root, suspending until the binder is attached. */
    suspend fun startViaRoot(): Result<Unit> = launchMutex.withLock {
        withContext(Dispatchers.IO) {
            startRootLaunch()
        }
    }

    /** Start the engine via Wireless ADB, suspending until the binder is attached. */
    suspend fun startViaWirelessAdb(): Result<Unit> = launchMutex.withLock {
        withContext(Dispatchers.IO) {
            startWirelessAdbLaunch()
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Waiting helpers shared by the launch paths and the UI.
    // ────────────────────────────────────────────────────────────────
    suspend fun awaitShellBinderAttached(timeoutMs: Long): Boolean {
        if (HelperBinderRegistry.getActiveService() != null) return true
        return withTimeoutOrNull(timeoutMs) {
            HelperBinderRegistry.snapshot.first { it.running }
        } != null
    }

    suspend fun awaitWifiConnected(timeoutMs: Long): Boolean {
        if (isWifiTransportConnected(appContext)) return true
        return withTimeoutOrNull(timeoutMs) {
            // Both a timeout (null) and a false result count as not connected.
            awaitWifiTransport()
        } == true
    }

    /** Suspends until a Wi-Fi network is available. */
    private suspend fun awaitWifiTransport(): Boolean {
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        return callbackFlow {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    trySend(true)
                }
            }
            connectivity.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                callback,
            )
            awaitClose { connectivity.unregisterNetworkCallback(callback) }
        }.first()
    }

    /** Makes sure the engine is running, restarting it through the last used activation mode. */
    suspend fun ensureEngineReady(timeoutMs: Long): Boolean {
        if (HelperBinderRegistry.getActiveService() != null) return true
        when (prefs.lastActivationMode) {
            HelperActivationMode.WIRELESS_ADB -> {
                // A failed relaunch still waits the full timeout in case the service attaches
                // late.
                return startViaWirelessAdb().isSuccess || awaitShellBinderAttached(timeoutMs)
            }
            HelperActivationMode.ROOT -> {
                return startViaRoot().isSuccess
            }
            else -> Unit
        }
        // Other modes only wait for an engine that may already be starting, capped at 1.5 s:
        // 10_000 gives 1_500, while 800 stays 800.
        return awaitShellBinderAttached(timeoutMs.coerceAtMost(1_500L))
    }

    /**
     * Idempotent: configures Kadb's certificate provider exactly once for
     * the lifetime of this process. Protected by [certMutex] so two
     * coroutines can never race and double-configure.
     */
    suspend fun ensureKadbCertReady() {
        // The unlocked volatile read is only a fast path; the flag is checked again under
        // certMutex.
        if (certConfigured) return
        certMutex.withLock {
            if (certConfigured) return@withLock
            val keyFile = File(appContext.filesDir, "lorvorio_helper_adb_key.pem")
            val keyPath = keyFile.toOkioPath()
            KadbCert.configure(FileCertStorage(keyPath), KadbCertPolicy())
            synchronized(KadbCert.lock) {
                // Runs under KadbCert.lock so the key is ready before the first connect; the
                // copied snapshot is discarded.
                KadbCert.ensureReadyStateLocked().snapshot.deepCopy()
            }
            // Set last, so if configure throws the next caller tries again.
            certConfigured = true
        }
    }

    fun requireLocalNetworkPermission() {
        if (Build.VERSION.SDK_INT >= 37 &&
            ContextCompat.checkSelfPermission(appContext, ACCESS_LOCAL_NETWORK) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw EngineLaunchException(
                EngineFailureReason.LOCAL_NETWORK_PERMISSION_REQUIRED,
                "Wireless debugging requires Android local network permission",
            )
        }
    }

    fun setBusy() {
        // Starting new work clears any earlier failure reason.
        _state.update { it.copy(isBusy = true, failureReason = null) }
    }

    fun setIdle() {
        _state.update { it.copy(isBusy = false, failureReason = null) }
    }

    fun setError(reason: EngineFailureReason) {
        _state.update { it.copy(isBusy = false, failureReason = reason) }
    }

    // ────────────────────────────────────────────────────────────────
    // Internal: the actual launch implementations. Wrapped by the
    // public suspend API in `launchMutex.withLock { ... }` so a
    // second call from the UI waits for the first to finish.
    // ────────────────────────────────────────────────────────────────

    private suspend fun startRootLaunch(): Result<Unit> {
        return try {
            ensureKadbCertReady()
            val cmd = buildAppProcessCommand(
                apkPath = appContext.applicationInfo.sourceDir,
                launchSecret = ShellLaunchSecurity.issueInternalSecret(),
            )
            val rootExit = runRootCommand(cmd)
            // A non-zero root exit is reported as ENGINE_CONNECT_TIMEOUT.
            if (rootExit != 0) {
                throw EngineLaunchException(
                    EngineFailureReason.ENGINE_CONNECT_TIMEOUT,
                    "Root command exited $rootExit",
                )
            }
            val ok = awaitShellBinderAttached(BOOTSTRAP_TIMEOUT_MS)
            if (!ok) {
                throw EngineLaunchException(
                    EngineFailureReason.ENGINE_CONNECT_TIMEOUT,
                    "Root launch did not attach binder within timeout",
                )
            }
            prefs.prefs.edit().putString(
                "last_activation_mode",
                HelperActivationMode.ROOT.name,
            ).apply()
            setIdle()
            Result.success(Unit)
        } catch (t: Throwable) {
            // SocketTimeoutException maps to ENGINE_CONNECT_TIMEOUT, and other untyped errors to
            // ENGINE_NOT_READY. The result carries the original throwable, not the wrapped one.
            val reason = t.toLaunchException(EngineFailureReason.ENGINE_NOT_READY).reason
            BridgeLogger.w(TAG, "Root launch failed ($reason)", t)
            setError(reason)
            Result.failure(t)
        }
    }

    private suspend fun startWirelessAdbLaunch(): Result<Unit> {
        // Acquired before try so the finally always releases exactly this lease.
        acquireOperationMdnsLease()
        return try {
            setBusy()
            requireLocalNetworkPermission()
            ensureKadbCertReady()
            launchViaWirelessConnectInternal(host = null, port = null)
            setIdle()
            Result.success(Unit)
        } catch (t: Throwable) {
            val failure = t.toLaunchException(EngineFailureReason.ENGINE_NOT_READY)
            BridgeLogger.w(TAG, "Wireless launch failed (${failure.reason})", failure)
            setError(failure.reason)
            Result.failure(failure)
        } finally {
            releaseOperationMdnsLease()
        }
    }

    suspend fun launchViaWirelessConnectInternal(host: String?, port: Int?) {
        // An endpoint already in state is used first; otherwise wait up to 5 s on the running
        // observer. With no observer the endpoint stays null at once.
        var endpoint = _state.value.connectEndpoint
        if (endpoint == null) {
            endpoint = synchronized(mdnsLock) { mdns }?.let { discovery ->
                withTimeoutOrNull(5_000L) {
                    discovery.state
                        .first { it.connectDevices.isNotEmpty() }
                        .connectDevices
                        .first()
                        .let { discovered -> DiscoveredEndpoint(discovered.host, discovered.port) }
                }
            }
        }
        // A blank host counts as missing. The host falls back to loopback, but the port has no
        // default, and without one this throws WIRELESS_DEBUG_NOT_FOUND.
        val finalHost = host?.takeIf { it.isNotBlank() } ?: endpoint?.host ?: "127.0.0.1"
        val finalPort = port ?: endpoint?.port ?: throw EngineLaunchException(
            EngineFailureReason.WIRELESS_DEBUG_NOT_FOUND,
            "Wireless Debugging connect port not discovered",
        )
        val apkPath = appContext.applicationInfo.sourceDir
        val launchSecret = ShellLaunchSecurity.issueInternalSecret()
        // Set before the shell command runs and reset to NONE on each failure path below.
        HelperBinderRegistry.pendingActivationMode = HelperActivationMode.WIRELESS_ADB

        val launchCmd = buildAppProcessCommand(
            apkPath = apkPath,
            launchSecret = launchSecret,
        )

        BridgeLogger.i(TAG, "Launching ShellServiceMain via Kadb on $finalHost:$finalPort")
        runCatching {
            Kadb(finalHost, finalPort, KadbOptions()).use { adb ->
                val response = adb.shell(launchCmd)
                // A non-zero exit is only logged; success is judged by the binder attach check
                // below.
                if (response.exitCode != 0 && response.allOutput.isNotBlank()) {
                    BridgeLogger.w(
                        TAG,
                        "Kadb shell response exit=${response.exitCode}: ${response.allOutput}",
                    )
                }
            }
        }.onFailure { t ->
            HelperBinderRegistry.pendingActivationMode = HelperActivationMode.NONE
            // Only a socket timeout counts as a connect timeout; every other Kadb error reads as
            // Wireless Debugging not found.
            val reason = if (t is SocketTimeoutException) {
                EngineFailureReason.ENGINE_CONNECT_TIMEOUT
            } else {
                EngineFailureReason.WIRELESS_DEBUG_NOT_FOUND
            }
            throw EngineLaunchException(
                reason,
                t.message ?: "Kadb connect failed",
                t,
            )
        }

        if (!awaitShellBinderAttached(LAUNCH_BIND_WAIT_MS)) {
            HelperBinderRegistry.pendingActivationMode = HelperActivationMode.NONE
            throw EngineLaunchException(
                EngineFailureReason.ENGINE_CONNECT_TIMEOUT,
                "Connected to $finalHost:$finalPort, but ShellServiceMain did not attach binder.",
            )
        }

        // The mode is recorded only after the binder attaches, so a failed launch keeps the
        // previous mode.
        prefs.prefs.edit().putString(
            "last_activation_mode",
            HelperActivationMode.WIRELESS_ADB.name,
        ).apply()
        if (prefs.prefs.getBoolean("auto_start_on_boot", false)) {
            // Boot auto-start needs WRITE_SECURE_SETTINGS to switch adb_wifi_enabled on, so it is
            // granted while a shell service is attached.
            grantWriteSecureSettingsToSelf()
        }
    }

    /**
     * The shell command that starts ShellServiceMain from this APK, detached so the shell returns
     * at once. It has no double quotes, so it also fits inside adb shell "...".
     */
    fun buildAppProcessCommand(apkPath: String, launchSecret: String): String =
        "nohup app_process -Djava.class.path=$apkPath /system/bin " +
            "io.lorvorio.helper.shell.ShellServiceMain $launchSecret >/dev/null 2>&1 &"

    /** Runs [cmd] through su and returns its exit code. */
    private fun runRootCommand(cmd: String): Int {
        val process = ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exit = process.waitFor()
        if (exit != 0) BridgeLogger.w(TAG, "su exited $exit: $output")
        return exit
    }

    /** Grants WRITE_SECURE_SETTINGS to this app through the attached shell service. */
    fun grantWriteSecureSettingsToSelf() {
        val svc = HelperBinderRegistry.getActiveService() ?: return
        // Grant failures are ignored; auto-start later checks the permission before using it.
        runCatching {
            // Android UIDs are userId * 100000 + appId, so uid 1010123 gives user 10.
            val userId = Process.myUid() / 100000
            svc.grantPermission(
                appContext.packageName,
                Manifest.permission.WRITE_SECURE_SETTINGS,
                userId,
            )
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Pairing integration.
    // ────────────────────────────────────────────────────────────────
    suspend fun pairAndStartViaWirelessAdb(pairingCode: String): Result<Unit> {
        // The whole pairing runs under launchMutex, so it never overlaps a start; it calls
        // launchViaWirelessConnectInternal directly rather than startViaWirelessAdb, which would
        // lock the mutex again.
        return launchMutex.withLock {
            withContext(Dispatchers.IO) {
                setBusy()
                acquireOperationMdnsLease()
                try {
                    requireLocalNetworkPermission()
                    ensureKadbCertReady()
                    val code = pairingCode.trim()
                    // Surrounding whitespace is trimmed: " 123456 " passes, while "12345" and
                    // "12a456" are rejected.
                    if (code.length != 6 || !code.all { it.isDigit() }) {
                        throw EngineLaunchException(
                            EngineFailureReason.INVALID_PAIRING_CODE,
                            "Invalid 6-digit pairing code",
                        )
                    }

                    var endpoint = _state.value.pairingEndpoint
                    if (endpoint == null) {
                        endpoint = synchronized(mdnsLock) { mdns }?.let { discovery ->
                            withTimeoutOrNull(4_000L) {
                                discovery.state
                                    .first { it.pairDevices.isNotEmpty() }
                                    .pairDevices
                                    .first()
                                    .let { discovered -> DiscoveredEndpoint(discovered.host, discovered.port) }
                            }
                        }
                    }
                    val pairingHost = endpoint?.host ?: "127.0.0.1"
                    val pairingPort = endpoint?.port ?: throw EngineLaunchException(
                        EngineFailureReason.PAIRING_POPUP_NOT_FOUND,
                        "Wireless pairing endpoint not discovered",
                    )

                    BridgeLogger.i(TAG, "Pairing with Wireless Debugging at $pairingHost:$pairingPort")
                    try {
                        Kadb.pair(pairingHost, pairingPort, code)
                    } catch (t: Throwable) {
                        throw EngineLaunchException(
                            EngineFailureReason.PAIRING_FAILED,
                            t.message ?: "Kadb.pair failed",
                            t,
                        )
                    }

                    // Stored before connecting, so the flag survives a failed connect and still
                    // lets boot auto-start try a wireless launch.
                    prefs.prefs.edit().putBoolean("adb_wireless_paired_once", true).apply()
                    // The pairing port is not the connect port, so only the host is reused and the
                    // port comes from discovery.
                    launchViaWirelessConnectInternal(host = pairingHost, port = null)
                    appContext.getSystemService(NotificationManager::class.java)
                        ?.cancel(PAIRING_NOTIFICATION_ID)
                    setIdle()
                    Result.success(Unit)
                } catch (t: Throwable) {
                    // Errors without a reason of their own default to PAIRING_FAILED here, not
                    // ENGINE_NOT_READY.
                    val failure = t.toLaunchException(EngineFailureReason.PAIRING_FAILED)
                    BridgeLogger.w(TAG, "Wireless pairing failed (${failure.reason})", failure)
                    setError(failure.reason)
                    Result.failure(failure)
                } finally {
                    releaseOperationMdnsLease()
                }
            }
        }
    }

    /**
     * Pairs with the code replied through the pairing notification. Success cancels the
     * notification; a failure reposts it with the reply action and the failure's message.
     */
    suspend fun submitPairingCode(code: String, context: Context) {
        pairAndStartViaWirelessAdb(code).onFailure { failure ->
            // The same user message as the screen's banner, not the exception's internal text.
            val reason = (failure as? EngineLaunchException)?.reason ?: EngineFailureReason.GENERIC
            postPairingNotification(
                context.getString(R.string.pairing_notification_title),
                context.getString(reason.guidanceResId),
                true,
                false,
            )
        }
    }

    /**
     * Posts the pairing notification. With [withReplyAction] it carries a
     * reply action whose PendingIntent targets [PairingNotificationReceiver].
     */
    fun postPairingNotification(title: String, text: String, withReplyAction: Boolean, autoCancel: Boolean) {
        // From API 33, without POST_NOTIFICATIONS this returns without posting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val notificationManager = appContext.getSystemService(NotificationManager::class.java) ?: return

        // Tapping the notification opens the app.
        val openAppIntent = Intent(appContext, HelperMainActivity::class.java).apply {
            // An existing HelperMainActivity is brought forward and reused instead of stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingOpenApp = PendingIntent.getActivity(
            appContext,
            1002,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(appContext, "lorvorio_helper_pairing")
            .setSmallIcon(R.drawable.ic_helper_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingOpenApp)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(autoCancel)

        if (withReplyAction) {
            val remoteInput = RemoteInput.Builder("key_pairing_code")
                .setLabel(appContext.getString(R.string.pairing_action_reply))
                .build()

            // Build the reply PendingIntent (mutable so RemoteInput results merge in).
            val pendingAction = PendingIntent.getBroadcast(
                appContext,
                1001,
                Intent(
                    appContext,
                    PairingNotificationReceiver::class.java,
                ).apply {
                    action = "io.lorvorio.helper.ACTION_SUBMIT_PAIRING_CODE"
                },
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            val replyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_helper_stat,
                appContext.getString(R.string.pairing_action_reply),
                pendingAction,
            )
                .addRemoteInput(remoteInput)
                .build()
            builder.addAction(replyAction)
        }

        try {
            // The permission can still be revoked between the check above and this call.
            notificationManager.notify(PAIRING_NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            BridgeLogger.w(TAG, "Missing notification permission when posting pairing notification", e)
        }
    }

    /**
     * Computes (or re-computes) the distributable USB shell command and
     * folds it into the public [state].
     */
    fun regenerateUsbAdbCommand(): String {
        val apkPath = appContext.applicationInfo.sourceDir
        val now = System.currentTimeMillis()
        // The USB command carries a token valid for 15 minutes.
        val token = synchronized(ShellLaunchSecurity.INSTANCE) {
            // Each call issues a new token whose 15-minute window starts at now.
            ShellLaunchSecurity.issueToken(900_000L, now)
        }
        // Produces adb shell "<app_process command>", for running from a computer over USB.
        val cmd = "adb shell \"${buildAppProcessCommand(
            apkPath = apkPath,
            launchSecret = token,
        )}\""
        _state.update { it.copy(usbAdbCommand = cmd) }
        return cmd
    }

    suspend fun tryAutoStartOnBootIfPermitted(): Boolean {
        if (HelperBinderRegistry.getActiveService() != null) return true
        // Auto-start is opt-in; a running engine counts as started even when it is off.
        if (!prefs.prefs.getBoolean("auto_start_on_boot", false)) return false

        val lastActivationMode = prefs.lastActivationMode
        return when (lastActivationMode) {
            HelperActivationMode.ROOT -> {
                startViaRoot().isSuccess
            }
            else -> {
                // Modes other than ROOT and WIRELESS_ADB still try a wireless launch once pairing
                // has succeeded before.
                if (lastActivationMode != HelperActivationMode.WIRELESS_ADB &&
                    !prefs.prefs.getBoolean("adb_wireless_paired_once", false)
                ) {
                    return false
                }
                // The result is ignored: after at most 15 s the launch is tried even without
                // Wi-Fi.
                awaitWifiConnected(WIFI_BOOT_WAIT_MS)
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    runCatching {
                        // Only possible after the grant made during an earlier wireless launch; a
                        // failure is logged and the launch still runs.
                        Settings.Global.putInt(appContext.contentResolver, "adb_wifi_enabled", 1)
                    }.onFailure {
                        BridgeLogger.w(TAG, "Could not flip adb_wifi_enabled on boot", it)
                    }
                }
                startViaWirelessAdb().isSuccess
            }
        }
    }

    companion object {
        private const val TAG = "EngineProcessManager"

        private const val ACCESS_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

        /**
         * The same ID is cancelled after pairing succeeds, and reposting replaces the earlier
         * notification.
         */
        private const val PAIRING_NOTIFICATION_ID = 2201

        /** Timeout when waiting for the ShellService to attach its binder after launch. */
        private val LAUNCH_BIND_WAIT_MS = 8.seconds.inWholeMilliseconds

        /** Timeout for the root launch path */
        private val BOOTSTRAP_TIMEOUT_MS = 30.seconds.inWholeMilliseconds

        /** Timeout to wait for Wi-Fi on boot. */
        private val WIFI_BOOT_WAIT_MS = 15.seconds.inWholeMilliseconds

        @Volatile
        private var instance: EngineProcessManager? = null

        fun getInstance(context: Context): EngineProcessManager {
            // Double-checked creation: the volatile read skips the lock once set, and the second
            // null check stops two threads from each building a manager.
            return instance ?: synchronized(EngineProcessManager::class.java) {
                instance ?: EngineProcessManager(context.applicationContext).also { instance = it }
            }
        }

        /** Wrap any [Throwable] as an [EngineLaunchException] with a safe reason fallback. */
        fun Throwable.toLaunchException(reason: EngineFailureReason): EngineLaunchException {
            // An existing EngineLaunchException keeps its own reason and message.
            if (this is EngineLaunchException) return this
            val r = if (this is SocketTimeoutException) {
                EngineFailureReason.ENGINE_CONNECT_TIMEOUT
            } else {
                reason
            }
            // With no message, the reason name becomes the message.
            return EngineLaunchException(
                r,
                this.message ?: reason.name,
                this,
            )
        }
    }
}

/** True when the active network is carried over Wi-Fi. */
fun isWifiTransportConnected(context: Context): Boolean {
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}
