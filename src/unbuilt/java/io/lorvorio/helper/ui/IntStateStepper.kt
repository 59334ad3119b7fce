/*
 * Moves an int snapshot state by one per call: kind 0 adds one and any other kind subtracts one,
 * so 3 becomes 4 or 2.
 */
package io.lorvorio.helper.ui

import androidx.compose.runtime.ParcelableSnapshotMutableIntState

class IntStateStepper(val counter: ParcelableSnapshotMutableIntState, val kind: Byte) : Function0<Unit> {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> counter.setIntValue(counter.getIntValue() + 1)
            else -> counter.setIntValue(counter.getIntValue() - 1)
        }
    }
}
