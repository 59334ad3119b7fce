/*
 * Calls PrimaryStepButton again with the captured label, click handler, enabled and primary
 * values, passing i1 narrowed to a Byte as its defaults argument.
 */
package io.lorvorio.helper.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class HelperMainActivityKtExternalSyntheticLambda79(
    private val label: String,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
    private val primary: Boolean,
    i: Int,
    i1: Int,
) : (Any?, Any?) -> Any? {

    /**
     * toByte keeps only the low 8 bits of i1.
     */
    private val defaults: Byte = i1.toByte()

    override fun invoke(o: Any?, o1: Any?): Any? {
        val composer = o as GapComposer
        val updateChangedFlags = Updater.updateChangedFlags(1)
        PrimaryStepButton(label, onClick, enabled, primary, composer, updateChangedFlags, defaults.toInt())
        return Unit
    }
}
