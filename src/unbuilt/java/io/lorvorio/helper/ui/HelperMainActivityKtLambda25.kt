/*
 * Renders ManualPairingCodeSheet with the six captured values when invoked as composable content.
 * The flags constructor argument and the caller's changed bits are not used.
 */
package io.lorvorio.helper.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import io.lorvorio.helper.bootstrap.EngineFailureReason

/** Composable content that shows the manual pairing code sheet. */
class `HelperMainActivityKtLambda-25`(
  val text: String,
  val onValue: (String) -> Unit,
  val masked: Boolean,
  val issue: EngineFailureReason?,
  val onSubmit: () -> Unit,
  val onCancel: () -> Unit,
  flags: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The sheet gets updateChangedFlags(1), not the changed value passed to invoke.
    ManualPairingCodeSheet(
      text,
      onValue,
      masked,
      issue,
      onSubmit,
      onCancel,
      composer,
      updateChangedFlags(1),
    )
  }
}
