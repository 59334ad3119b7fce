/*
 * Stops discovery unless an operation is running; the model calls it when the running flag or the
 * stage changes and when the screen goes away.
 */
package io.lorvorio.helper.ui

import kotlinx.coroutines.flow.StateFlow

fun stopDiscoveryIfIdle(
    viewModel: HelperViewModel,
    state: StateFlow<HelperUiState>,
) {
    // Discovery is stopped only when the current operation is not busy.
    if (!state.value.operation.isBusy) {
        viewModel.stopDiscovery()
    }
}
