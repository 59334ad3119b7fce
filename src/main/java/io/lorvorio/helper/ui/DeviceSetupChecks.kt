package io.lorvorio.helper.ui

/**
 * Which device setup steps are complete.
 */
data class DeviceSetupChecks(
    val developerOptionsEnabled: Boolean = false,
    val wifiConnected: Boolean = false,
    val notificationsGranted: Boolean = true,
    val wirelessDebuggingEnabled: Boolean = false,
    val pairedOnce: Boolean = false,
    val localNetworkGranted: Boolean = true
)
