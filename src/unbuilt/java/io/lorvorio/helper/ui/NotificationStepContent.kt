/*
 * Shows the notification step: an instruction line and one primary button. Its label and behaviour
 * depend on canRequestPermission. The button's action is a remembered NotificationSettingsAction
 * that receives the permission flag, the result launcher, the view model and the activity.
 */
package io.lorvorio.helper.ui

import android.app.Activity

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.geometry.RectKt

import io.lorvorio.helper.R

class NotificationStepContent(
    private val canRequestPermission: Boolean,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val model: HelperViewModel,
    private val activity: Activity,
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: ColumnScopeInstance,
        composer: GapComposer,
        changedFlags: Int,
    ) {
        if (composer.shouldExecute((changedFlags and 1), (changedFlags and 0x11) != 16)) {
            StepInstruction(R.string.helper_notif_desc, 0, composer)
            // The same boolean that chooses the label is also passed into the action, so the label
            // and the action agree on which path is offered.
            val ctaRes = if (canRequestPermission) R.string.helper_notif_cta else R.string.helper_notification_settings_cta
            val cta = RectKt.stringResource(ctaRes, composer)
            // Bitwise or, not ||, is used here, so all four changed checks run on every pass. Each
            // check records its value in its own slot. The action is rebuilt if any of the four
            // inputs differs from the last composition.
            val changed = composer.changed(canRequestPermission) or
                composer.changedInstance(launcher) or
                composer.changedInstance(model) or
                composer.changedInstance(activity)
            var action = composer.rememberedValue()
            if (changed || action === Composer.Companion.Empty) {
                action = NotificationSettingsAction(canRequestPermission, launcher, model, activity)
                composer.updateRememberedValue(action)
            }
            PrimaryStepButton(
                cta,
                action as () -> Unit,
                false,
                false,
                composer,
                0,
                12,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
