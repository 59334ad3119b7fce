package io.lorvorio.helper.ui

import io.lorvorio.helper.bootstrap.EngineOperationState
import io.lorvorio.helper.ipc.ShellBinderSnapshot

/** What the guided screen shows: the shell binder, the engine operation and the local settings. */
data class HelperUiState(
    val binder: ShellBinderSnapshot,
    val operation: EngineOperationState,
    val setupChecks: DeviceSetupChecks,
    val autoStartOnBoot: Boolean,
    val voipDetectionEnabled: Boolean,
    val trustedDialerPackage: String?,
    val snackbarMessage: String?,
)

/** Setup steps in the order the screen walks them; HelperGuidedScreen picks one from the checks. */
enum class HelperSetupStage {
    STEP1_UNLOCK_DEV_OPTIONS,
    STEP2_A_TURN_ON_WIFI,
    STEP2_ALLOW_LOCAL_NETWORK,
    STEP2_B_ALLOW_NOTIFICATION,
    STEP2_C_ENABLE_WIRELESS_DEBUG,
    STEP2_D_PAIR_WITH_CODE,
    STEP3_CONNECT_ENGINE,
    CONNECTED,
}
