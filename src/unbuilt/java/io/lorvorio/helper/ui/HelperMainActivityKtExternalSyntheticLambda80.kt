/*
 * Two Compose lambdas over an EngineFailureReason, chosen by classId: branch 0 renders the failure
 * text, and branch 1 calls ErrorBanner for the same reason. The constructor overload decides the
 * branch, so passing the reason alone gives the text content and adding the Int gives the banner
 * call.
 */
package io.lorvorio.helper.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.LocalTypography
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.res.stringResource

import io.lorvorio.helper.bootstrap.EngineFailureReason

class HelperMainActivityKtExternalSyntheticLambda80 private constructor(
    private val reason: EngineFailureReason,
    private val classId: Byte,
) : (Any?, Any?) -> Any? {

    constructor(reason: EngineFailureReason) : this(reason, 0.toByte())

    constructor(reason: EngineFailureReason, i: Int) : this(reason, 1.toByte())

    override fun invoke(o: Any?, o1: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val composer = o as GapComposer
                val intValue = o1 as Int
                if (composer.shouldExecute(1 and intValue, (intValue and 3) != 2)) {
                    // toMessageRes maps the reason to a string resource id, which stringResource
                    // then resolves for the current configuration.
                    val s = stringResource(toMessageRes(reason), composer)
                    val bodySmall: TextStyle = (composer.consume(LocalTypography) as Typography).bodySmall
                    val onErrorContainer = (composer.consume(LocalColorScheme) as ColorScheme).onErrorContainer
                    // The text gets 12 dp padding on every side, the bodySmall style and the
                    // theme's onErrorContainer color.
                    Text(
                        s, Modifier.padding(12.0F), onErrorContainer, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        bodySmall, composer, 48, 131064
                    )
                } else {
                    // When nothing has changed, the whole group is skipped and the text from the
                    // earlier composition stays.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = o as GapComposer
                ErrorBanner(reason, composer, Updater.updateChangedFlags(1))
                return Unit
            }
        }
    }
}
