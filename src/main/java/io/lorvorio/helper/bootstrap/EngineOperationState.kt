/*
 * Immutable snapshot of engine progress; the defaults describe an idle state with no failure,
 * endpoints or command.
 */
package io.lorvorio.helper.bootstrap

data class EngineOperationState(
    val isBusy: Boolean = false,
    val failureReason: EngineFailureReason? = null,
    val connectEndpoint: DiscoveredEndpoint? = null,
    val pairingEndpoint: DiscoveredEndpoint? = null,
    val usbAdbCommand: String = "",
)
