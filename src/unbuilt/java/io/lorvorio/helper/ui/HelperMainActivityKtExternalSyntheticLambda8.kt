/*
 * Four single-argument callbacks over one MutableState, chosen by classId: a digit filter, a Float
 * mapper, an Offset forwarder and a LayoutCoordinates store.
 */
package io.lorvorio.helper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

class HelperMainActivityKtExternalSyntheticLambda8(
    private val state: MutableState<Any?>,
    private val classId: Byte,
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val s = o as String
                // Only strings of at most six digits are stored: "0421" is kept, while "12a" and
                // "1234567" leave the state unchanged; an empty string passes.
                if (s.length <= 6) {
                    for (i in 0 until s.length) {
                        if (!Character.isDigit(s[i])) {
                            return Unit
                        }
                    }
                    state.value = s
                    return Unit
                }
                return Unit
            }
            1 -> {
                val f = o as Float
                // state must hold a (Float) -> Number here, and its result is returned as a Float.
                return (state.value as (Float) -> Number).invoke(f).toFloat()
            }
            2 -> {
                val offset = o as Offset
                (state.value as (Offset) -> Unit).invoke(offset)
                return Unit
            }
            else -> {
                state.value = o as LayoutCoordinates
                return Unit
            }
        }
    }
}
