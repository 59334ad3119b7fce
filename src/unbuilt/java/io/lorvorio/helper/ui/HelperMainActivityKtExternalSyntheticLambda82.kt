/*
 * Calls ShowExampleButton again with the captured flag and click handler.
 */
package io.lorvorio.helper.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class HelperMainActivityKtExternalSyntheticLambda82(
    private val flag: Boolean,
    private val onClick: () -> Unit,
    i: Int,
    i1: Int,
) : (Any?, Any?) -> Any? {

    /**
     * Any nonzero i1 becomes a defaults mask of 1 and zero gives 0; for example, i1 = 4 passes 1.
     */
    private val hasDefaults: Boolean = i1 != 0

    override fun invoke(o: Any?, o1: Any?): Any? {
        val composer = o as GapComposer
        val updateChangedFlags = Updater.updateChangedFlags(1)
        ShowExampleButton(flag, onClick, composer, updateChangedFlags, if (hasDefaults) 1 else 0)
        return Unit
    }
}
