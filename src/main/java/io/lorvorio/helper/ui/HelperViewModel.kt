/*
 * Drives the helper setup screen by merging the shell binder snapshot, the engine process state
 * and four local flows (settings, device checks, trusted dialer, feedback text) into one
 * HelperUiState that the UI collects. Device checks are re-read on the IO dispatcher by
 * refreshSetupChecks, which runs at init, after every start or pairing attempt, on permission
 * results and from the polling loop. User actions open system settings screens with fallbacks or
 * start the engine via wireless ADB. Each outcome goes into feedbackFlow, which stays set until
 * cleared. Setters write preferences and mirror the new value into settingsFlow, so the UI changes
 * without re-reading storage.
 */
package io.lorvorio.helper.ui

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.lorvorio.helper.R
import io.lorvorio.helper.bootstrap.EngineFailureReason
import io.lorvorio.helper.bootstrap.EngineLaunchException
import io.lorvorio.helper.bootstrap.EngineOperationState
import io.lorvorio.helper.bootstrap.EngineProcessManager
import io.lorvorio.helper.bootstrap.HelperPreferences
import io.lorvorio.helper.bootstrap.HelperTrustConfig
import io.lorvorio.helper.bootstrap.isWifiTransportConnected
import io.lorvorio.helper.ipc.HelperBinderRegistry
import io.lorvorio.helper.ipc.ShellBinderSnapshot
import io.lorvorio.helper.voip.VoipEventHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Helper UI.
 */
class HelperViewModel(application: Application) :
    AndroidViewModel(application) {

    val appContext: Context = application.applicationContext
    val prefs = HelperPreferences(appContext)
    val engineManager = EngineProcessManager.getInstance(appContext)

    /**
     * Bundles the four local flows so the outer combine needs only three inputs.
     */
    data class LocalSnapshot(
        val autoStart: Boolean,
        val voip: Boolean,
        val checks: DeviceSetupChecks,
        val trustedDialer: String?,
        val feedback: String?,
    )

    /**
     * Pair of auto-start-on-boot and VoIP detection, seeded from preferences with defaults false
     * and true.
     */
    val settingsFlow = MutableStateFlow(
        prefs.prefs.getBoolean("auto_start_on_boot", false) to prefs.prefs.getBoolean("voip_detection_enabled", true),
    )

    val deviceChecksFlow = MutableStateFlow(DeviceSetupChecks())

    val trustedDialerFlow = MutableStateFlow<String?>(null)

    val feedbackFlow = MutableStateFlow<String?>(null)

    private val localFlow = combine(
        settingsFlow,
        deviceChecksFlow,
        trustedDialerFlow,
        feedbackFlow,
    ) { settings, checks, trusted, feedback ->
        LocalSnapshot(
            autoStart = settings.first,
            voip = settings.second,
            checks = checks,
            trustedDialer = trusted,
            feedback = feedback,
        )
    }

    /**
     * Upstream collection continues for 5 s after the last subscriber leaves, so a brief
     * resubscription does not restart it. Until the first emission, the initial value shows
     * defaults plus the two stored settings.
     */
    val uiState: StateFlow<HelperUiState> =
        combine(
            HelperBinderRegistry.snapshot,
            engineManager.state,
            localFlow,
        ) { binder, engine, local ->
            val checks = local.checks
            // A running binder forces pairedOnce to true; otherwise the stored flag decides. For
            // example, with checks false, binder stopped and the stored flag true, the merged
            // value is true.
            val mergedChecks = if (checks.pairedOnce || binder.running) {
                checks.copy(pairedOnce = true)
            } else {
                // This preference read runs inside the combine lambda, on Dispatchers.Default
                // because of flowOn.
                checks.copy(pairedOnce = prefs.prefs.getBoolean("adb_wireless_paired_once", false))
            }
            HelperUiState(
                binder = binder,
                operation = engine,
                setupChecks = mergedChecks,
                autoStartOnBoot = local.autoStart,
                voipDetectionEnabled = local.voip,
                trustedDialerPackage = local.trustedDialer,
                snackbarMessage = local.feedback,
            )
        }
            .flowOn(Dispatchers.Default)
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                HelperUiState(
                    binder = ShellBinderSnapshot(),
                    operation = EngineOperationState(),
                    setupChecks = DeviceSetupChecks(),
                    autoStartOnBoot = prefs.prefs.getBoolean("auto_start_on_boot", false),
                    voipDetectionEnabled = prefs.prefs.getBoolean("voip_detection_enabled", true),
                    trustedDialerPackage = null,
                    snackbarMessage = null,
                ),
            )

    /**
     * Checks start loading at once. trustedDialerFlow stays null until the IO lookup finishes.
     */
    init {
        refreshSetupChecks()
        viewModelScope.launch(Dispatchers.IO) {
            trustedDialerFlow.value = HelperTrustConfig.resolveTrustedDialerPackage(appContext)
        }
    }

    fun failureMessage(error: Throwable): String {
        // Any error that is not an EngineLaunchException gets the GENERIC guidance text.
        val reason = (error as? EngineLaunchException)?.reason ?: EngineFailureReason.GENERIC
        return appContext.getString(reason.guidanceResId)
    }

    fun clearSetupFailure() {
        // A failure reason is cleared only when the manager is not busy; a busy state is left
        // untouched.
        engineManager._state.update {
            if (it.isBusy) it else it.copy(failureReason = null)
        }
        feedbackFlow.value = null
    }

    fun grantWriteSecureSettings() {
        viewModelScope.launch(Dispatchers.IO) {
            engineManager.grantWriteSecureSettingsToSelf()
        }
    }

    /** Re-reads the device setup state (developer options, wireless debugging, notifications, …). */
    fun refreshSetupChecks() {
        viewModelScope.launch(Dispatchers.IO) {
            // Each call starts its own coroutine, so overlapping refreshes may finish in any order
            // and the last write wins.
            deviceChecksFlow.value = buildDeviceChecks()
        }
    }

    private suspend fun buildDeviceChecks(): DeviceSetupChecks {
        // If the settings read throws, developer options count as disabled.
        val devOptions = runCatching {
            Settings.Global.getInt(appContext.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        }.getOrDefault(false)
        val wifi = isWifiTransportConnected(appContext)
        val wirelessOn = runCatching {
            Settings.Global.getInt(appContext.contentResolver, "adb_wifi_enabled", 0) == 1
        }.getOrDefault(false)
        val notifAllowed = NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        val pairedOnce = prefs.prefs.getBoolean("adb_wireless_paired_once", false)
        // An active binder service counts as paired even when the stored flag is still false.
        val pairedOrBinder = pairedOnce || HelperBinderRegistry.getActiveService() != null
        // Below SDK 37 the local-network permission is treated as granted; from 37 on, it must be
        // granted at runtime.
        val localNet = Build.VERSION.SDK_INT < 37 ||
            ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED

        return DeviceSetupChecks(
            developerOptionsEnabled = devOptions,
            wifiConnected = wifi,
            notificationsGranted = notifAllowed,
            wirelessDebuggingEnabled = wirelessOn,
            pairedOnce = pairedOrBinder,
            localNetworkGranted = localNet,
        )
    }

    fun openDeveloperOptions(activity: Activity) {
        // If the developer settings screen cannot start, the About device screen is opened instead
        // and the step-one title is set as feedback.
        val opened = runCatching {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        }.isSuccess
        if (!opened) {
            openAboutDeviceSettings(activity)
            feedbackFlow.value = appContext.getString(R.string.helper_step1_title)
        }
    }

    fun connectSimple() = launchAndReport { engineManager.startViaWirelessAdb() }

    /** Runs a start attempt, then refreshes the checks and shows its outcome as feedback. */
    private fun launchAndReport(attempt: suspend () -> Result<Unit>) {
        // This runs on viewModelScope's main dispatcher, so the attempt must move any blocking
        // work off it itself. The refresh is only launched here, so the message can appear before
        // the checks update.
        viewModelScope.launch {
            val outcome = attempt()
            refreshSetupChecks()
            val message = outcome.fold(
                onSuccess = { appContext.getString(R.string.helper_msg_connected) },
                onFailure = { failureMessage(it) },
            )
            feedbackFlow.value = message
        }
    }

    /** Re-reads the setup checks every 1.5 s until the scope is cancelled. */
    fun pollSetupChecks() {
        // Every call starts another loop, so calling this twice polls twice. Each loop ends only
        // when viewModelScope is cancelled.
        viewModelScope.launch {
            while (true) {
                delay(1_500)
                refreshSetupChecks()
            }
        }
    }

    fun startPairingStepWithNotification(activity: Activity) {
        // The pairing notification is posted before the settings screen opens.
        engineManager.postPairingNotification(
            engineManager.appContext.getString(R.string.pairing_notification_title),
            engineManager.appContext.getString(R.string.pairing_notification_body),
            true,
            false,
        )
        openDeveloperOptions(activity)
        // This overwrites any step-one feedback that openDeveloperOptions set on its fallback
        // path.
        feedbackFlow.value = appContext.getString(R.string.helper_msg_swipe_notification)
    }

    /** Tears down mDNS discovery unless a lease still holds it. */
    fun stopDiscovery() {
        // The lease count is read and the teardown runs while mdnsLock is held. The nested lock
        // order is mdnsLock, then leaseController.
        synchronized(engineManager.mdnsLock) {
            val stillBusy = synchronized(engineManager.leaseController) {
                // A positive count means a lease still needs discovery, so teardown is
                // skipped.
                engineManager.leaseController.count > 0
            }
            if (!stillBusy) {
                engineManager.teardownMdnsLocked()
            }
        }
    }

    companion object {
        /**
         * Falls back to the main Settings screen; if that also fails, the error is swallowed.
         */
        fun openWifiSettings(activity: Activity) {
            runCatching { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
                .onFailure {
                    runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
                }
        }

        /**
         * Same fallback to the main Settings screen, with a second failure ignored.
         */
        fun openAboutDeviceSettings(activity: Activity) {
            runCatching { activity.startActivity(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)) }
                .onFailure {
                    runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
                }
        }
    }

    fun onPairingSubmit(code: String) {
        // Non-digits are dropped first, so "123 456" is accepted and "12345" only asks for six.
        val digits = code.filter { it.isDigit() }
        // Anything other than exactly six digits only sets a prompt and starts no attempt.
        if (digits.length != 6) {
            feedbackFlow.value = appContext.getString(R.string.helper_msg_enter_6_digits)
            return
        }
        launchAndReport { engineManager.pairAndStartViaWirelessAdb(digits) }
    }

    fun copyComputerSetupCommand() {
        // Without a clipboard service, the method returns without setting any feedback.
        val clipboard = appContext.getSystemService(ClipboardManager::class.java) ?: return
        // Copies the command as it stands in the engine state at this moment.
        clipboard.setPrimaryClip(ClipData.newPlainText("adb", engineManager.state.value.usbAdbCommand))
        feedbackFlow.value = appContext.getString(R.string.helper_msg_command_copied)
    }

    fun clearSnackbar() {
        feedbackFlow.value = null
    }

    /**
     * These three hooks ignore their arguments and hand the current uiState to
     * stopDiscoveryIfIdle.
     */
    fun onRunningChanged(running: Boolean) = stopDiscoveryIfIdle(this, uiState)

    fun onStageChanged(stage: HelperSetupStage) = stopDiscoveryIfIdle(this, uiState)

    fun onScreenDisposed() = stopDiscoveryIfIdle(this, uiState)

    /**
     * The granted flag is ignored; the actual state is re-read from the system instead.
     */
    fun onNotificationPermissionResult(activity: Activity, granted: Boolean) = refreshSetupChecks()

    fun onLocalNetworkPermissionResult(activity: Activity, granted: Boolean) = refreshSetupChecks()

    /** The example sheet's main button does what that step's screen asks for. */
    fun onGuideExampleDone(kind: GuideExampleKind, activity: Activity) {
        when (kind) {
            GuideExampleKind.STEP1 -> openAboutDeviceSettings(activity)
            GuideExampleKind.WIFI -> openWifiSettings(activity)
            GuideExampleKind.WIRELESS -> openDeveloperOptions(activity)
            GuideExampleKind.PAIR -> startPairingStepWithNotification(activity)
        }
    }

    fun onFooterLinkClick(activity: Activity, key: String) {
        // An unknown key returns without opening anything.
        val urlRes = when (key) {
            "help" -> R.string.helper_url_help
            "privacy" -> R.string.helper_url_privacy
            "licenses" -> R.string.helper_url_licenses
            else -> return
        }
        // If no app can open the link, the failure is swallowed.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appContext.getString(urlRes)))) }
    }

    fun setAutoStartOnBoot(enabled: Boolean) {
        // apply() writes asynchronously, while the flow updates immediately.
        prefs.prefs.edit().putBoolean("auto_start_on_boot", enabled).apply()
        settingsFlow.update { it.copy(first = enabled) }
        // Enabling also starts a WRITE_SECURE_SETTINGS self-grant; disabling leaves that grant as
        // it is.
        if (enabled) grantWriteSecureSettings()
    }

    fun setVoipDetectionEnabled(enabled: Boolean) {
        prefs.prefs.edit().putBoolean("voip_detection_enabled", enabled).apply()
        settingsFlow.update { it.copy(second = enabled) }
        // The VoIP service is switched on or off to match the stored preference.
        VoipEventHub.setVoipServiceEnabled(appContext, enabled)
    }

    fun openAppSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", appContext.packageName, null),
        )
        // If the app details screen cannot start, nothing else is shown.
        runCatching { activity.startActivity(intent) }
    }
}
