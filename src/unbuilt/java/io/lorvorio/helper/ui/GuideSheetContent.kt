/*
 * Draws one page of a step-by-step guide as the content of a column. It builds a scrolling, padded
 * column that holds a title row with a close button, an optional position line, the current
 * example's instruction, an optional framed screenshot and the navigation buttons. The shared
 * stepIndex state decides which of these appear and which buttons are offered. The two step
 * actions are built over that same state. onClose is reached only from the title row, and onFinish
 * only from the last page. Every layout node and replace group opened here is closed in the
 * reverse order it was opened.
 */
package io.lorvorio.helper.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight

import com.flyfishxu.kadb.tls.`TlsErrorMapper$$ExternalSyntheticLambda2`

import io.lorvorio.helper.R

/**
 * Works as a function object taking a scope, a composer and change flags, so an instance can be
 * passed wherever column content is expected. It holds nothing beyond its constructor arguments.
 */
class GuideSheetContent(
    private val steps: List<GuideExample>,
    private val example: GuideExample,
    private val stepIndex: ParcelableSnapshotMutableIntState,
    private val nextStepText: Int,
    private val onFinish: () -> Unit,
    private val onClose: () -> Unit,
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: ColumnScopeInstance,
        composer: GapComposer,
        changedFlags: Int,
    ) {
        // With flags 16, the 0x11 bits equal 16 and the second argument is false, which lets the
        // composer skip to the group end and keep the previous output. With 0, 1 or 17 the
        // argument is true and the body runs.
        if (composer.shouldExecute((changedFlags and 1), (changedFlags and 0x11) != 16)) {
            // The same full-width modifier is reused for the column, the title row and the
            // screenshot surface.
            val fillWholeMaxWidth = SizeKt.FillWholeMaxWidth
            // The scroll state is remembered, so the scroll offset survives recomposition. The
            // padding of 20 horizontally and 12 vertically comes after the scroll in the chain.
            val modifier =
                SpacerKt.padding_VpY3zN4(
                    ImageKt.`verticalScroll$default`(fillWholeMaxWidth, ImageKt.rememberScrollState(composer)),
                    20f,
                    12f,
                )
            // Column children are spaced 8 apart and aligned to the start by the measure policy
            // built next.
            val arrangement = Arrangement.SpacedAligned(8f, `Arrangement$$ExternalSyntheticLambda0`(0))
            val columnPolicy =
                ColumnKt.columnMeasurePolicy(arrangement, Alignment.Companion.Start, composer, 6)
            // Column node holding the whole sheet
            val snapshot = composer.compositeKeyHashCode.hashCode()
            // The key hash, the current locals and the materialized modifier are all read before
            // the node is opened, because the Updater calls below write each of them into the node
            // that startReusableNode begins.
            val materialized = composer.currentCompositionLocalScope()
            val roles = AbsoluteAlignment.materializeModifier(composer, modifier)
            // On first composition (inserting) a new LayoutNode is created, and on later passes
            // the existing one is reused. In both cases the setters below run before any child is
            // emitted, and this node stays open until the final end(true).
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater
                .set_impl(
                    composer,
                    columnPolicy,
                    ComposeUiNode.Companion.SetMeasurePolicy,
                )
            Updater
                .set_impl(
                    composer,
                    materialized,
                    ComposeUiNode.Companion.SetResolvedCompositionLocals,
                )
            Updater
                .set_impl(
                    composer,
                    snapshot,
                    ComposeUiNode.Companion.SetCompositeKeyHash,
                )
            Updater.reconcile_impl(composer)
            Updater
                .set_impl(
                    composer,
                    roles,
                    ComposeUiNode.Companion.SetModifier,
                )
            // Title row with the close button
            val arrangement_1 = Arrangement.Start
            val vertical = Alignment.Companion.CenterVertically
            // The row centres its children vertically and starts them at the left. It is opened
            // with the same node sequence as the column and nested inside it.
            val rowPolicy =
                RowKt.rowMeasurePolicy(arrangement_1, vertical, composer, 0x30)
            val snapshot_1 = composer.compositeKeyHashCode.hashCode()
            val materialized_1 = composer.currentCompositionLocalScope()
            val roles_1 = AbsoluteAlignment.materializeModifier(composer, fillWholeMaxWidth)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater
                .set_impl(
                    composer,
                    rowPolicy,
                    ComposeUiNode.Companion.SetMeasurePolicy,
                )
            Updater
                .set_impl(
                    composer,
                    materialized_1,
                    ComposeUiNode.Companion.SetResolvedCompositionLocals,
                )
            Updater
                .set_impl(
                    composer,
                    snapshot_1,
                    ComposeUiNode.Companion.SetCompositeKeyHash,
                )
            Updater.reconcile_impl(composer)
            Updater
                .set_impl(
                    composer,
                    roles_1,
                    ComposeUiNode.Companion.SetModifier,
                )
            // The title row has exactly two children: this bold title and the close button.
            val text = RectKt.stringResource(R.string.helper_guide_sheet_title, composer)
            val titleStyle = ButtonKt.getTypography(composer).titleMedium
            val weight = FontWeight.Bold
            // A weight of 1 with fill set to true gives the title all the row width the close
            // button leaves free, which pushes the button to the row's end.
            val weightElement = LayoutWeightElement(1.0f, true)
            // The semantics lambda is remembered with no keys, so it is created on the first
            // composition only and reused afterwards. It is attached on top of the weight
            // modifier.
            var semanticsBlock = composer.rememberedValue()
            if (semanticsBlock === Composer.Companion.Empty) {
                semanticsBlock = `TlsErrorMapper$$ExternalSyntheticLambda2`(2)
                composer.updateRememberedValue(semanticsBlock)
            }
            TextKt.Text_Nvy7gAk(
                text,
                SemanticsModifierKt.semantics(
                    weightElement,
                    false,
                    semanticsBlock as (SemanticsPropertyReceiver) -> Unit,
                ),
                0L,
                0L,
                weight,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                titleStyle,
                composer,
                1572864,
                131004,
            )
            // The close button calls onClose directly. Its content is the shared
            // lambda$1549056540.
            ButtonKt.IconButton(
                onClose,
                null,
                false,
                null,
                null,
                `lambda$1549056540`,
                composer,
                1572864,
                62,
            )
            // Closes the row node, so everything emitted after this belongs to the column.
            composer.end(true)
            // The position line appears only when there are two or more steps. Each branch opens a
            // replace group with its own key, the empty branch included, so the group structure
            // stays consistent when the step count changes between compositions.
            if (steps.size > 1) {
                composer.startReplaceGroup(-898783805)
                // The format arguments are one-based. With stepIndex 1 and three steps, the string
                // receives 2 and 3.
                val text_1 =
                    RectKt.stringResource(
                        R.string.helper_guide_position,
                        arrayOf<Any>(stepIndex.intValue + 1, steps.size),
                        composer,
                    )
                val labelStyle = ButtonKt.getTypography(composer).labelMedium
                TextKt.Text_Nvy7gAk(
                    text_1,
                    null,
                    ButtonKt.getColorScheme(composer).onSurfaceVariant,
                    0L,
                    null,
                    0L,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    labelStyle,
                    composer,
                    0,
                    131066,
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(-898519096)
                composer.end(false)
            }
            // The instruction text comes from the current example's string resource, in the normal
            // onSurface colour and the bodyLarge style.
            val text_2 = RectKt.stringResource(example.instruction, composer)
            val component1 =
                ButtonKt.getColorScheme(composer).onSurface
            val component2 = ButtonKt.getTypography(composer).bodyLarge
            TextKt.Text_Nvy7gAk(
                text_2,
                null,
                component1,
                0L,
                null,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                component2,
                composer,
                0,
                131066,
            )
            val screenshotRes = example.screenshot
            // When there is no screenshot, only an empty group is emitted. When there is one, a
            // caption line is followed by a framed surface.
            if (screenshotRes == null) {
                composer.startReplaceGroup(-898249614)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-898249613)
                // The nullable value is converted to Int before it is handed to ScreenshotContent.
                val screenshot = screenshotRes.toInt()
                val text_4 = RectKt.stringResource(R.string.helper_guide_screenshot, composer)
                val labelStyle_1 = ButtonKt.getTypography(composer).labelMedium
                TextKt.Text_Nvy7gAk(
                    text_4,
                    null,
                    ButtonKt.getColorScheme(composer).onSurfaceVariant,
                    0L,
                    null,
                    0L,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    labelStyle_1,
                    composer,
                    0,
                    131066,
                )
                // The picture is framed with corners rounded by 8 and a border 1 wide in the
                // outline colour.
                val shape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f)
                val border =
                    ImageKt.BorderStroke_cXLIe8U(
                        1.0f,
                        ButtonKt.getColorScheme(composer).outline,
                    )
                // The content is wrapped with a fixed key through rememberComposableLambda, so the
                // Surface receives a remembered content lambda rather than a new one each pass.
                val screenshotContent =
                    Expect_jvmKt.rememberComposableLambda(
                        394892735,
                        ScreenshotContent(screenshot),
                        composer,
                    )
                SurfaceKt.Surface_T9BRK9s(
                    fillWholeMaxWidth,
                    shape,
                    0L,
                    0L,
                    0f,
                    0f,
                    border,
                    screenshotContent,
                    composer,
                    0xC00006,
                    60,
                )
                composer.end(false)
            }
            // Every page except the last shows the next button, and the last page shows
            // nextStepText wired to onFinish. With three steps, indices 0 and 1 get the next
            // button and index 2 gets the finish button. With one step, or an empty list, 0 < size
            // - 1 is false, so the finish button appears at once.
            if (stepIndex.intValue < steps.size - 1) {
                composer.startReplaceGroup(-897410381)
                val cta = RectKt.stringResource(R.string.helper_guide_next, composer)
                // composer.changed compares the state object itself, not its current int. The
                // action is therefore rebuilt only if a different stepIndex instance arrives, not
                // each time the index moves.
                val changed_2 = composer.changed(stepIndex)
                var buttonAction = composer.rememberedValue()
                if (changed_2 || buttonAction === Composer.Companion.Empty) {
                    // The next button uses StepChangeAction with selector 0, and the back button
                    // uses selector 1 over the same state.
                    val value_1 = StepChangeAction(stepIndex, 0)
                    composer.updateRememberedValue(value_1)
                    buttonAction = value_1
                }
                PrimaryStepButton(
                    cta,
                    buttonAction as () -> Unit,
                    false,
                    false,
                    composer,
                    0,
                    12,
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(-897225063)
                PrimaryStepButton(
                    RectKt.stringResource(nextStepText, composer),
                    onFinish,
                    false,
                    false,
                    composer,
                    0,
                    12,
                )
                composer.end(false)
            }
            // The back button appears from the second page on. At index 0 only an empty group is
            // emitted.
            if (stepIndex.intValue > 0) {
                composer.startReplaceGroup(-897025361)
                val changed_3 = composer.changed(stepIndex)
                var backAction = composer.rememberedValue()
                if (changed_3 || backAction === Composer.Companion.Empty) {
                    val value_2 = StepChangeAction(stepIndex, 1)
                    composer.updateRememberedValue(value_2)
                    backAction = value_2
                }
                ButtonKt.TextButton(
                    backAction as () -> Unit,
                    null,
                    false,
                    null,
                    null,
                    null,
                    `lambda$170756586`,
                    composer,
                    805306368,
                    510,
                )
                composer.end(false)
            } else {
                composer.startReplaceGroup(-896878328)
                composer.end(false)
            }
            // Closes the column node opened at the start, after all of its children have been
            // emitted.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
