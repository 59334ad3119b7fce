/*
 * Click handlers over HelperViewModel and one MutableState, chosen by classId. Branch 0 submits a
 * six-digit code. The other branches clear the setup failure or regenerate the USB ADB command,
 * then set the state flag.
 */
package io.lorvorio.helper.ui

import androidx.compose.material.ripple.`RippleNode$onAttach$1`
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import io.lorvorio.helper.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HelperMainActivityKtExternalSyntheticLambda9(
    private val model: HelperViewModel,
    private val state: MutableState<Any?>,
    private val classId: Byte,
) : () -> Unit {

    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                val value = state.value as String
                val builder = StringBuilder()
                // Non-digits are dropped before the length check, so "123 456" becomes "123456"
                // and is accepted, while "12345" only posts the enter-6-digits message.
                for (i in 0 until value.length) {
                    val charAt = value[i]
                    if (Character.isDigit(charAt)) {
                        builder.append(charAt)
                    }
                }
                val s = builder.toString()
                if (s.length != 6) {
                    model.feedbackFlow.value = model.appContext.getString(R.string.helper_msg_enter_6_digits)
                } else {
                    // Setup checks are refreshed before the coroutine starts. The coroutine runs
                    // in viewModelScope, so it is cancelled together with the view model.
                    model.refreshSetupChecks()
                    model.viewModelScope.launch(
                        block = `RippleNode$onAttach$1`(model, s, null, 24.toByte()) as suspend CoroutineScope.() -> Unit
                    )
                }
            }
            1 -> {
                model.clearSetupFailure()
                // Clears the failure and sets the state to false, whereas the last branch sets it
                // to true.
                state.value = false
            }
            2 -> {
                model.engineManager.regenerateUsbAdbCommand()
                state.value = true
            }
            else -> {
                model.clearSetupFailure()
                state.value = true
            }
        }
    }
}
