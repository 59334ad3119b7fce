/*
 * Backs two Compose lambdas chosen by classId. Branch 0 renders a row label, and a small progress
 * spinner can come before it. Branch 1 adds a cached draw block, tinted with the selection handle
 * color, to a Modifier. payload holds either the label String or the () -> Unit passed to that
 * draw block. invoke casts its three arguments to the types each branch expects.
 */
package io.lorvorio.helper.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.`AndroidSelectionHandles_androidKt$$ExternalSyntheticLambda9`
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

class HelperMainActivityKtExternalSyntheticLambda78 private constructor(
    private val classId: Byte,
    private val payload: Any?,
    private val flag: Boolean,
) : (Any?, Any?, Any?) -> Any? {

    /**
     * Builds the Modifier branch; z becomes flag, which is one of the keys of the remembered draw
     * block.
     */
    constructor(function: () -> Unit, z: Boolean) : this(1, function, z)

    /**
     * Builds the row-label branch; when z is true, the spinner is shown before s.
     */
    constructor(z: Boolean, s: String) : this(0, s, z)

    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val s = payload as String
                val scope = o as RowScope
                val composer = o1 as GapComposer
                val intValue = o2 as Int
                // Runs the body only when the composer's changed flags require it; otherwise the
                // whole group is skipped.
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // When flag is true, a 16 dp spinner in the onSurfaceVariant color is drawn,
                    // followed by an 8 dp gap before the label.
                    if (flag) {
                        composer.startReplaceGroup(342786231)
                        CircularProgressIndicator(
                            Modifier.size(16.0F),
                            (composer.consume(LocalColorScheme) as ColorScheme).onSurfaceVariant,
                            2.0F, 0L, 0, 0.0F, composer, 390
                        )
                        Spacer(composer, Modifier.width(8.0F))
                        composer.end(false)
                    } else {
                        // Opens and closes an empty group so the flag-false path still has a group
                        // at this position, which lets a change of flag swap one group for the
                        // other.
                        composer.startReplaceGroup(343044740)
                        composer.end(false)
                    }
                    // The label is drawn in SemiBold whether or not the spinner is shown.
                    Text(
                        s, null, 0L, 0L, FontWeight.SemiBold, 0L, TextAlign(3), 0L, 0, false, 0,
                        0, null, composer, 1572864, 261054
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val function = payload as () -> Unit
                val modifier = o as Modifier
                val composer = o1 as GapComposer
                composer.startReplaceGroup(-196777734)
                val handleColor = (composer.consume(LocalTextSelectionColors) as TextSelectionColors).handleColor
                // Uses the non-short-circuit or so that all three changed calls run and each
                // stored key is updated, even when an earlier key already differs.
                val z1 = composer.changed(handleColor) or composer.changed(function) or composer.changed(flag)
                var o4: Any? = composer.rememberedValue()
                // Composer.Empty marks the first composition, when no draw block has been
                // remembered yet.
                if (z1 || o4 == Composer.Empty) {
                    o4 = `AndroidSelectionHandles_androidKt$$ExternalSyntheticLambda9`(handleColor, function, flag)
                    composer.updateRememberedValue(o4)
                }
                val modifier1 = modifier.drawWithCache(o4 as (CacheDrawScope) -> DrawResult)
                // Closes the replace group opened above before returning the decorated Modifier.
                composer.end(false)
                return modifier1
            }
        }
    }
}
