/*
 * Shows the pairing step: two instruction lines, an error banner when the current operation has a
 * failure reason, and three buttons. The buttons are the primary pair button, a show-example
 * button and a text button tied to guideState. All three are disabled while the operation in
 * uiState is busy. Each button's action is remembered and rebuilt only when the objects it closes
 * over change.
 */
package io.lorvorio.helper.ui

import android.app.Activity

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.RectKt

import io.lorvorio.helper.R
import io.lorvorio.helper.bootstrap.EngineFailureReason

class PairStepContent(
    private val model: HelperViewModel,
    private val activity: Activity,
    private val exampleState: MutableState<GuideExample?>,
    private val guideState: MutableState<List<GuideExample>?>,
    private val uiState: MutableState<HelperUiState>,
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: ColumnScopeInstance,
        composer: GapComposer,
        changedFlags: Int,
    ) {
        // Unlike the other step contents, this one also tracks the scope. If the caller left bits
        // 6 empty, it records 4 when the scope changed and 2 when it did not.
        var dirty = changedFlags
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The body can be skipped only when the masked value is exactly 18, meaning the scope is
        // known to be unchanged and the 0x10 bit is set. For example, flags 0 with an unchanged
        // scope give a dirty value of 2, so the body runs.
        if (composer.shouldExecute((dirty and 1), (dirty and 0x13) != 18)) {
            StepInstruction(R.string.helper_pair_b2, 0, composer)
            StepInstruction(R.string.helper_pair_b3, 0, composer)
            val failureReason: EngineFailureReason? = uiState.value.operation.failureReason
            // Both branches open a group with neighbouring keys, and the single end(false) after
            // the if closes whichever group was opened.
            if (failureReason == null) {
                composer.startReplaceGroup(219609195)
            } else {
                composer.startReplaceGroup(219609196)
                ErrorBanner(failureReason, composer, 0)
            }
            composer.end(false)
            val pairCta = RectKt.stringResource(R.string.helper_pair_cta, composer)
            // The pair action depends on the model and activity instances, so a new activity or
            // model replaces the remembered PairClickAction.
            val changed = composer.changedInstance(model) or composer.changedInstance(activity)
            var pairAction = composer.rememberedValue()
            if (changed || pairAction === Composer.Companion.Empty) {
                val value = PairClickAction(model, activity, 0)
                composer.updateRememberedValue(value)
                pairAction = value
            }
            // The button is enabled only while the operation is not busy, so a pairing attempt
            // cannot be started twice while one is running.
            PrimaryStepButton(
                pairCta,
                pairAction as () -> Unit,
                !uiState.value.operation.isBusy,
                false,
                composer,
                0,
                8,
            )
            // Despite its name, this value is the enabled flag for the example button, true when
            // nothing is busy.
            val changed_1 = !uiState.value.operation.isBusy
            val changed_2 = composer.changed(exampleState)
            var exampleAction = composer.rememberedValue()
            if (changed_2 || exampleAction === Composer.Companion.Empty) {
                // The lambda is built over exampleState with selector 7 and recreated only if a
                // different exampleState object arrives.
                val value_1 = `TooltipKt$$ExternalSyntheticLambda1`(exampleState, 7)
                composer.updateRememberedValue(value_1)
                exampleAction = value_1
            }
            ShowExampleButton(changed_1, exampleAction as () -> Unit, composer, 0, 0)
            val enabled = !uiState.value.operation.isBusy
            // align takes Modifier.Companion as its base, so the text button carries only the
            // start alignment within the column.
            val modifier =
                ColumnScopeInstance
                    .align(Modifier.Companion, Alignment.Companion.Start)
            val changed_3 = composer.changed(guideState)
            var guideAction = composer.rememberedValue()
            if (changed_3 || guideAction === Composer.Companion.Empty) {
                // The guide action is built over guideState with selector 8, remembered the same
                // way as the example action.
                val value_2 = `TooltipKt$$ExternalSyntheticLambda1`(guideState, 8)
                composer.updateRememberedValue(value_2)
                guideAction = value_2
            }
            ButtonKt.TextButton(
                guideAction as () -> Unit,
                modifier,
                enabled,
                null,
                null,
                null,
                `lambda$515238547`,
                composer,
                805306368,
                504,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
