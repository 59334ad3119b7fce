/*
 * Resets per-step UI state when the setup stage changes: it clears the active example, scrolls to
 * the top and closes the sheets or dialogs the new stage does not use.
 */
package io.lorvorio.helper.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.MutableState

suspend fun resetSetupStepState(
    scrollState: ScrollState,
    stage: HelperSetupStage,
    checks: DeviceSetupChecks,
    activeExampleKind: MutableState<GuideExampleKind?>,
    showManualCodeSheet: MutableState<Boolean>,
    pairingCode: MutableState<String>,
    repairing: MutableState<Boolean>,
    showComputerHelpDialog: MutableState<Boolean>,
) {
    activeExampleKind.value = null
    // Scrolling by the negative of the current offset returns to the top; for example, a value of
    // 420 scrolls by -420.
    scrollState.scrollBy(-scrollState.value.toFloat())
    // The manual code sheet and the typed code are kept only on STEP2_D_PAIR_WITH_CODE, or on
    // STEP3_CONNECT_ENGINE while wireless debugging is enabled.
    if (stage != HelperSetupStage.STEP2_D_PAIR_WITH_CODE &&
        (stage != HelperSetupStage.STEP3_CONNECT_ENGINE || !checks.wirelessDebuggingEnabled)
    ) {
        showManualCodeSheet.value = false
        pairingCode.value = ""
    }
    if (stage == HelperSetupStage.CONNECTED) {
        repairing.value = false
        showComputerHelpDialog.value = false
    }
}
