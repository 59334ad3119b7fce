/*
 * Composable content keyed on a resource id. The one-argument constructor sets kind 0, which draws
 * the resource as an image. The two-argument constructor sets kind 1, which hands the id to
 * StepInstruction.
 */
package io.lorvorio.helper.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.layout.`ContentScale$Companion`

class ResourceIdContent : Function2<GapComposer, Int, Unit> {
    val kind: Byte
    val resId: Int

    // Draws the drawable resource as a full-width image
    constructor(resId: Int) {
        kind = 0
        this.resId = resId
    }

    // The second argument only selects the step-instruction variant
    constructor(resId: Int, @Suppress("UNUSED_PARAMETER") variant: Int) {
        kind = 1
        this.resId = resId
    }

    override fun invoke(composer: GapComposer, changed: Int) {
        val id = resId
        when (kind.toInt()) {
            0 -> {
                // The image may be skipped only when the low two changed bits equal 2, meaning
                // unchanged; any other value redraws it.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    ImageKt.Image(
                        RectKt.painterResource(id, composer), SizeKt.FillWholeMaxWidth, null,
                        `ContentScale$Companion`.FillWidth, 0.0f, composer, 25016, 104
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // The caller's changed flags are not forwarded here. StepInstruction receives its
                // own flags value, and this branch has no skip check of its own.
                StepInstruction(id, Updater.updateChangedFlags(1), composer)
            }
        }
    }
}
