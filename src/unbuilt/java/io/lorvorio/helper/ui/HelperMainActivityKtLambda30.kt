/*
 * Draws the body of one of three setup step cards inside a ColumnScope, with classId picking the
 * step: 0 uses the helper_step1 strings, 1 the helper_wifi strings, and any other value the
 * helper_wireless strings. Each branch shows its instruction lines, a primary button whose click
 * handler captures the model and the activity, and a show-example button whose handler captures
 * showPairingExample. Both handlers are kept in the composer's remembered slots, so recompositions
 * reuse them until their inputs change.
 */
package io.lorvorio.helper.ui

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.lorvorio.helper.R

/** Composable body of a setup step card: instructions, the step's action button and a "show example" button. */
class `HelperMainActivityKtLambda-30`(
  val classId: Byte,
  val activity: Activity?,
  val showPairingExample: MutableState<Boolean>,
  val model: HelperViewModel,
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
    // classId selects which setup step is shown
    when (classId) {
      0.toByte() -> {
        // Bits 0 and 4 of changed decide skipping. Only when bit 0 is clear and bit 4 is the sole
        // one of the two set, as with changed = 16, is the body skipped, and skipToGroupEnd then
        // keeps the last output.
        if (composer.shouldExecute(changed and 0x1, (changed and 0x11) != 16)) {
          StepInstruction(R.string.helper_step1_b2, 0, composer)
          StepInstruction(R.string.helper_step1_b3, 0, composer)
          val text = stringResource(R.string.helper_step1_cta)
          // The non-short-circuit or makes both changedInstance calls run and record their values
          // on every pass. The handler is rebuilt on first composition or when either instance
          // differs from the last pass.
          val changedInstance3 = composer.changedInstance(model) or composer.changedInstance(activity)
          var rememberedValue = composer.rememberedValue()
          if (changedInstance3 || rememberedValue == Composer.Empty) {
            rememberedValue = `HelperMainActivityKtLambda-47`(model, activity, 1.toByte())
            composer.updateRememberedValue(rememberedValue)
          }
          PrimaryStepButton(text, rememberedValue as () -> Unit, false, false, composer, 0, 0xC)
          // The example handler depends only on showPairingExample, so it is rebuilt only when
          // that state object itself is replaced.
          val changed4 = composer.changed(showPairingExample)
          var rememberedValue2 = composer.rememberedValue()
          if (changed4 || rememberedValue2 == Composer.Empty) {
            rememberedValue2 = `TooltipKt$$ExternalSyntheticLambda1`(showPairingExample, 9.toByte())
            composer.updateRememberedValue(rememberedValue2)
          }
          ShowExampleButton(false, rememberedValue2 as () -> Unit, composer, 0, 0x1)
        } else {
          composer.skipToGroupEnd()
        }
      }
      // Same layout as step 0, but with a single instruction line, and the button handler is built
      // with tag 0 instead of 1.
      1.toByte() -> {
        if (composer.shouldExecute(changed and 0x1, (changed and 0x11) != 16)) {
          StepInstruction(R.string.helper_wifi_b2, 0, composer)
          val text = stringResource(R.string.helper_wifi_cta)
          val changedInstance2 = composer.changedInstance(model) or composer.changedInstance(activity)
          var rememberedValue = composer.rememberedValue()
          if (changedInstance2 || rememberedValue == Composer.Empty) {
            rememberedValue = `HelperMainActivityKtLambda-47`(model, activity, 0.toByte())
            composer.updateRememberedValue(rememberedValue)
          }
          PrimaryStepButton(text, rememberedValue as () -> Unit, false, false, composer, 0, 0xC)
          val changed3 = composer.changed(showPairingExample)
          var rememberedValue2 = composer.rememberedValue()
          if (changed3 || rememberedValue2 == Composer.Empty) {
            rememberedValue2 = `TooltipKt$$ExternalSyntheticLambda1`(showPairingExample, 6.toByte())
            composer.updateRememberedValue(rememberedValue2)
          }
          ShowExampleButton(false, rememberedValue2 as () -> Unit, composer, 0, 0x1)
        } else {
          composer.skipToGroupEnd()
        }
      }
      else -> {
        if (composer.shouldExecute(changed and 0x1, (changed and 0x11) != 16)) {
          StepInstruction(R.string.helper_wireless_b2, 0, composer)
          val text = stringResource(R.string.helper_wireless_cta)
          val changedInstance4 = composer.changedInstance(model) or composer.changedInstance(activity)
          var rememberedValue = composer.rememberedValue()
          if (changedInstance4 || rememberedValue == Composer.Empty) {
            // Unlike the other two steps, this button handler is built from
            // HelperMainActivityKtLambda-56.
            rememberedValue = `HelperMainActivityKtLambda-56`(model, activity, 1.toByte())
            composer.updateRememberedValue(rememberedValue)
          }
          PrimaryStepButton(text, rememberedValue as () -> Unit, false, false, composer, 0, 0xC)
          val changed2 = composer.changed(showPairingExample)
          var rememberedValue2 = composer.rememberedValue()
          if (changed2 || rememberedValue2 == Composer.Empty) {
            rememberedValue2 = `TooltipKt$$ExternalSyntheticLambda1`(showPairingExample, 10.toByte())
            composer.updateRememberedValue(rememberedValue2)
          }
          ShowExampleButton(false, rememberedValue2 as () -> Unit, composer, 0, 0x1)
        } else {
          composer.skipToGroupEnd()
        }
      }
    }
  }
}
