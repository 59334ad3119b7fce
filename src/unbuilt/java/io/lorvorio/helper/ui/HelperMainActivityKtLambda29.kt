/*
 * Wraps two composable bodies in one Function2, and classId, set by whichever constructor is used,
 * picks between them. The first constructor stores help-dialog text and three callbacks with tag
 * 0, so invoke calls ComputerSetupHelpDialog. The second stores a modifier, a MutableState, inner
 * content and a context menu provider with tag 1, so invoke lays out a Box holding the content and
 * the menu.
 */
package io.lorvorio.helper.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.`TooltipKt$$ExternalSyntheticLambda1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

/** Composable content for the computer setup help dialog, or a box that hosts a context menu. */
class `HelperMainActivityKtLambda-29` private constructor(
  val classId: Byte,
  val first: Any?,
  val second: Any?,
  val third: Function<*>,
  val fourth: Any?,
) : Function2<Composer, Int, Unit> {
  /**
   * The flags argument is dropped. The four values land in first to fourth in this order, and the
   * casts in invoke depend on that order.
   */
  constructor(text: String, onUseShortcut: () -> Unit, onDismiss: () -> Unit, onShowExample: () -> Unit, flags: Int) : this(0.toByte(), text, onUseShortcut, onDismiss, onShowExample)

  constructor(modifier: Modifier, mutableState: MutableState<*>, composable: ComposableLambda, base: BasicTextContextMenuProvider) : this(1.toByte(), modifier, mutableState, composable, base)

  override fun invoke(composer: Composer, changed: Int) {
    // classId selects which of the merged lambdas runs
    when (classId) {
      0.toByte() -> {
        val text = first as String
        val onUseShortcut = second as () -> Unit
        val onDismiss = third as () -> Unit
        val onShowExample = fourth as () -> Unit
        ComputerSetupHelpDialog(text, onUseShortcut, onDismiss, onShowExample, composer, updateChangedFlags(1))
      }
      else -> {
        val modifier = first as Modifier
        val mutableState = second as MutableState<*>
        val composable = third as ComposableLambda
        val base = fourth as BasicTextContextMenuProvider
        // The body runs unless the changed bits allow skipping. With changed = 2, (2 and 3) equals
        // 2 and bit 0 is 0, so the body is skipped and skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute(changed and 0x1, (changed and 0x3) != 0x2)) {
          var onPositioned = composer.rememberedValue()
          // The positioning callback is built only when the slot is empty, which happens on the
          // first pass. Later passes reuse it without comparing mutableState.
          if (onPositioned == Composer.Empty) {
            onPositioned = `HelperMainActivityKtLambda-8`(mutableState, 5.toByte())
            composer.updateRememberedValue(onPositioned)
          }
          Box(
            modifier = modifier.onGloballyPositioned(onPositioned as (LayoutCoordinates) -> Unit),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
          ) {
            // Content is composed before the menu, so the menu is the later child of the Box.
            composable.invoke(composer, 0)
            var onDismiss = composer.rememberedValue()
            if (onDismiss == Composer.Empty) {
              onDismiss = `TooltipKt$$ExternalSyntheticLambda1`(mutableState, 4.toByte())
              composer.updateRememberedValue(onDismiss)
            }
            base.ContextMenu(onDismiss as () -> Unit)
          }
        } else {
          composer.skipToGroupEnd()
        }
      }
    }
  }
}
