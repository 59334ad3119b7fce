/*
 * Holds three unrelated bodies behind one Function3 whose receiver and result depend on classId.
 * Tag 0 draws the network setup step and returns Unit. Tag 1, set by the secondary constructor,
 * draws one context menu item and returns Unit. Any other tag treats the receiver as a Modifier
 * and returns either a cursor-drawing modifier or the bare Modifier. The four fields hold each
 * branch's captured values in a fixed order that the casts rely on.
 */
package io.lorvorio.helper.ui

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuPopupPositionProviderKt
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.material3.`ThumbNode$onAttach$1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalCursorBlinkEnabled
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.window.`AndroidPopup_androidKt$$ExternalSyntheticLambda3`
import io.lorvorio.helper.R
import kotlinx.coroutines.CoroutineScope

/** Composable body of the network step, a context menu item, or the cursor modifier of a text field. */
class `HelperMainActivityKtLambda-32`(
  val first: Any?,
  val second: Any?,
  val third: Any?,
  val fourth: Any?,
  val classId: Byte,
) : Function3<Any?, Composer, Int, Any> {
  constructor(label: (Composer, Int) -> String, scope: ContextMenuScope, icon: Function3<*, *, *, *>, onClick: () -> Unit) : this(label, scope, icon, onClick, 1.toByte())

  override fun invoke(receiver: Any?, composer: Composer, changed: Int): Any {
    // classId selects which of the merged lambdas runs
    return when (classId) {
      0.toByte() -> {
        val openSettings = first as MutableState<Boolean>
        val model = second as HelperViewModel
        val activity = third as Activity
        val persistentHint = fourth as ManagedActivityResultLauncher<*, *>
        if (composer.shouldExecute(changed and 0x1, (changed and 0x11) != 16)) {
          StepInstruction(R.string.helper_network_desc, 0, composer)
          // The button label switches to helper_network_settings_cta while openSettings is true.
          val text = stringResource(if (openSettings.value) R.string.helper_network_settings_cta else R.string.helper_network_cta)
          // The handler is rebuilt when the openSettings state object, the model, the activity or
          // the launcher changes, so a click uses the values from the latest pass.
          val changedInstance = composer.changed(openSettings) or composer.changedInstance(model) or
            composer.changedInstance(activity) or composer.changedInstance(persistentHint)
          var rememberedValue = composer.rememberedValue()
          if (changedInstance || rememberedValue == Composer.Empty) {
            rememberedValue = `HelperMainActivityKtLambda-7`(model, activity, persistentHint, openSettings)
            composer.updateRememberedValue(rememberedValue)
          }
          PrimaryStepButton(text, rememberedValue as () -> Unit, false, false, composer, 0, 0xC)
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      }
      1.toByte() -> {
        val label = first as (Composer, Int) -> String
        val icon = third as Function3<*, *, *, *>
        val onClick = fourth as () -> Unit
        val colors = receiver as ContextMenuColors
        var flags = changed
        // When bits 1 and 2 of changed are both 0, the caller has not said whether colors changed,
        // so the composer is asked. It sets 4 if colors differ and 2 if they match.
        if ((changed and 0x6) == 0) {
          flags = flags or (if (composer.changed(colors)) 4 else 2)
        }
        // Skipping needs (flags and 0x13) to equal 18. With changed = 16 and unchanged colors,
        // flags becomes 18 and the item is skipped.
        if (composer.shouldExecute(flags and 0x1, (flags and 0x13) != 18)) {
          val s = label.invoke(composer, 0)
          // A blank label throws IllegalStateException from error() before anything is drawn.
          if (s.isBlank()) {
            error("Label must not be blank")
          }
          // The colors bits are shifted left by 9 and masked with 0x1C00. For example, flags 4
          // gives 4 shl 9 = 0x800, which the mask keeps.
          ContextMenuPopupPositionProviderKt.`_lambda$_1571120048`.invoke(
            s,
            true,
            colors,
            icon,
            onClick,
            composer,
            (flags shl 9) and 0x1C00,
          )
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      }
      else -> {
        val cursorBrush = first as SolidColor
        val textFieldState = second as LegacyTextFieldState
        val value = third as TextFieldValue
        val selection = value.selection
        val offsetMapping = fourth as OffsetMapping
        val modifier = receiver as Modifier
        // Each cursor path opens its own replace group inside this outer one. Switching between
        // paths then drops the other path's remembered slots instead of misreading them.
        composer.startReplaceGroup(-84507373)
        val cursorBlinkEnabled = LocalCursorBlinkEnabled.current
        val changedBlink = composer.changed(cursorBlinkEnabled)
        var cursorAnimation = composer.rememberedValue()
        // The animation state is rebuilt when the blink setting read from LocalCursorBlinkEnabled
        // changes.
        if (changedBlink || cursorAnimation == Composer.Empty) {
          cursorAnimation = CursorAnimationState(cursorBlinkEnabled)
          composer.updateRememberedValue(cursorAnimation)
        }
        cursorAnimation as CursorAnimationState
        val brushSpecified = cursorBrush.value.isSpecified
        val cursorModifier: Modifier
        // The cursor is drawn only when the window and the field both have focus, the selection is
        // a caret with no range, and the brush color is specified.
        if (LocalWindowInfo.current.isWindowFocused && textFieldState.hasFocus && selection.collapsed && brushSpecified) {
          composer.startReplaceGroup(-707487962)
          val annotatedString = value.annotatedString
          val changedAnimation = composer.changedInstance(cursorAnimation)
          var blinkEffect = composer.rememberedValue()
          if (changedAnimation || blinkEffect == Composer.Empty) {
            blinkEffect = `ThumbNode$onAttach$1`(cursorAnimation, null, 5.toByte())
            composer.updateRememberedValue(blinkEffect)
          }
          // The effect restarts whenever the text or the selection changes, running the remembered
          // suspend block again.
          LaunchedEffect(annotatedString, selection, blinkEffect as suspend CoroutineScope.() -> Unit)
          // The draw lambda is recreated when the animation, offset mapping, value, field state or
          // brush changes, so it always draws with the latest of them.
          val changedDraw = composer.changedInstance(cursorAnimation) or composer.changedInstance(offsetMapping) or
            composer.changed(value) or composer.changedInstance(textFieldState) or composer.changed(cursorBrush)
          var drawCursor = composer.rememberedValue()
          if (changedDraw || drawCursor == Composer.Empty) {
            drawCursor = `AndroidPopup_androidKt$$ExternalSyntheticLambda3`(
              cursorAnimation,
              offsetMapping,
              value,
              textFieldState,
              cursorBrush,
              3.toByte(),
            )
            composer.updateRememberedValue(drawCursor)
          }
          cursorModifier = modifier.drawWithContent(drawCursor as ContentDrawScope.() -> Unit)
          composer.endReplaceGroup()
        } else {
          composer.startReplaceGroup(-705473241)
          composer.endReplaceGroup()
          // This path returns the bare Modifier, not the incoming receiver modifier.
          cursorModifier = Modifier
        }
        composer.endReplaceGroup()
        cursorModifier
      }
    }
  }
}
