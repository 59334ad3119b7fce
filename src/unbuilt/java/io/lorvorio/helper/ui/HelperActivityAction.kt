/*
 * Runs one of two view-model actions on the given activity: kind 0 starts the pairing step with
 * notification, and any other kind opens developer options.
 */
package io.lorvorio.helper.ui

import android.app.Activity

class HelperActivityAction(val viewModel: HelperViewModel, val activity: Activity, val kind: Byte) : Function0<Unit> {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> viewModel.startPairingStepWithNotification(activity)
            1 -> viewModel.openDeveloperOptions(activity)
            else -> viewModel.openDeveloperOptions(activity)
        }
    }
}
