/*
 * Shows the wireless step, and its content depends on whether checks reports wireless debugging as
 * enabled. When it is enabled, the step offers a start button backed by model::connectSimple, an
 * error banner, and a secondary text button once a failure is settled. When it is not, the step
 * asks the user to switch wireless debugging on and offers a PairClickAction button and a
 * show-example button. The busy flag and the failure reason both come from the operation in
 * uiState.
 */
package io.lorvorio.helper.ui

import android.app.Activity

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.RectKt

import io.lorvorio.helper.R
import io.lorvorio.helper.bootstrap.EngineFailureReason

class WirelessStepContent(
    private val checks: DeviceSetupChecks,
    private val model: HelperViewModel,
    private val activity: Activity,
    private val exampleState: MutableState<GuideExample?>,
    private val errorState: MutableState<*>,
    private val uiState: MutableState<HelperUiState>,
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: ColumnScopeInstance,
        composer: GapComposer,
        changedFlags: Int,
    ) {
        if (composer.shouldExecute((changedFlags and 1), (changedFlags and 0x11) != 16)) {
            // Despite its name, this holds the wireless-debugging check and chooses between the
            // two outer groups.
            val changed: Boolean =
                checks.wirelessDebuggingEnabled
            if (changed) {
                composer.startReplaceGroup(-122872636)
                StepInstruction(R.string.helper_start_desc, 0, composer)
                // The failure reason is read once here and reused both for the banner and for the
                // decision about the secondary button below.
                val failureReason2: EngineFailureReason? = uiState.value.operation.failureReason
                if (failureReason2 == null) {
                    composer.startReplaceGroup(-122718102)
                } else {
                    composer.startReplaceGroup(-122718101)
                    ErrorBanner(failureReason2, composer, 0)
                }
                composer.end(false)
                // While busy, the button shows the busy label. It is disabled and receives the
                // busy flag as its fourth argument, and the trailing mask 0 passes every argument
                // explicitly.
                val ctaRes = if (uiState.value.operation.isBusy) {
                    R.string.helper_start_busy
                } else {
                    R.string.helper_start_cta
                }
                val cta = RectKt.stringResource(ctaRes, composer)
                val changed_1 = composer.changedInstance(model)
                var action = composer.rememberedValue()
                if (changed_1 || action === Composer.Companion.Empty) {
                    // The bound reference to connectSimple is remembered and replaced only when a
                    // different model instance arrives.
                    action = model::connectSimple
                    composer.updateRememberedValue(action)
                }
                val enabled = !uiState.value.operation.isBusy
                PrimaryStepButton(
                    cta,
                    action as () -> Unit,
                    enabled,
                    uiState.value.operation.isBusy,
                    composer,
                    0,
                    0,
                )
                // The secondary button appears only when a failure is present and nothing is
                // running. A failure that arrives during a busy attempt therefore shows the banner
                // but no button until the attempt ends.
                if (failureReason2 == null || uiState.value.operation.isBusy) {
                    composer.startReplaceGroup(-121665589)
                } else {
                    composer.startReplaceGroup(-122039418)
                    // This is a separate changedInstance(model) call from the one above. Each call
                    // keeps its own slot, so both must keep running in this order.
                    val changed_2 =
                        composer.changedInstance(model) or composer.changed(errorState)
                    var failureAction =
                        composer.rememberedValue()
                    if (changed_2 || failureAction === Composer.Companion.Empty) {
                        // The action is a ModelStateAction over the model and errorState with
                        // selector 3.
                        failureAction = ModelStateAction(model, errorState, 3)
                        composer.updateRememberedValue(failureAction)
                    }
                    ButtonKt.TextButton(
                        failureAction as () -> Unit,
                        null,
                        false,
                        null,
                        null,
                        null,
                        `lambda$631856403`,
                        composer,
                        805306368,
                        510,
                    )
                }
                // The first end closes whichever secondary-button group was opened, and the second
                // closes the outer enabled-branch group.
                composer.end(false)
                composer.end(false)
            } else {
                // This is the branch shown when wireless debugging is off. Its key differs from
                // the enabled branch, so switching between the two replaces the whole group.
                composer.startReplaceGroup(-123390336)
                StepInstruction(R.string.helper_start_need_wifi_switch, 0, composer)
                val cta_1 = RectKt.stringResource(R.string.helper_wireless_cta, composer)
                val changed_3 = composer.changedInstance(model) or composer.changedInstance(activity)
                var wirelessAction = composer.rememberedValue()
                if (changed_3 || wirelessAction === Composer.Companion.Empty) {
                    // The action uses the same PairClickAction type as the pairing step, but with
                    // selector 2.
                    val value = PairClickAction(model, activity, 2)
                    composer.updateRememberedValue(value)
                    wirelessAction = value
                }
                PrimaryStepButton(
                    cta_1,
                    wirelessAction as () -> Unit,
                    false,
                    false,
                    composer,
                    0,
                    12,
                )
                val changed_4 = composer.changed(exampleState)
                var exampleAction = composer.rememberedValue()
                if (changed_4 || exampleAction === Composer.Companion.Empty) {
                    val value_1 = `TooltipKt$$ExternalSyntheticLambda1`(exampleState, 12)
                    composer.updateRememberedValue(value_1)
                    exampleAction = value_1
                }
                // This call passes 1 as the last argument where the pairing step passes 0.
                ShowExampleButton(false, exampleAction as () -> Unit, composer, 0, 1)
                composer.end(false)
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
