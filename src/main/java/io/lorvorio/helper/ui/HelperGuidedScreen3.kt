/*
 * Two helpers for the guided screen: one stops discovery unless an operation is running, and the
 * other starts the cursor handle gesture coroutines.
 */
package io.lorvorio.helper.ui

import androidx.compose.runtime.MutableState

suspend fun stopDiscoveryIfIdle(
    stage: HelperSetupStage,
    viewModel: HelperViewModel,
    state: MutableState<HelperUiState>,
) {
    // Discovery is stopped only when the current operation is not busy.
    if (!state.value.operation.isBusy) {
        viewModel.stopDiscovery()
    }
}
