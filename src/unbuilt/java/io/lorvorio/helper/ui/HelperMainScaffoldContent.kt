/*
 * Builds the helper's main screen inside a scaffold: a full-size box holding a scrollable,
 * width-capped column whose content depends on the setup stage. In the CONNECTED stage the column
 * shows the connected hero card and the companion options. In every other stage it shows one setup
 * step card chosen by the stage ordinal, then an optional text action and a bottom text action. A
 * footer closes the column. Callbacks that wrap view-model methods are kept in the composer's
 * remembered slots and rebuilt only when the view model, or another captured value, changes, so
 * the remember calls must run in the same order on every composition.
 */
package io.lorvorio.helper.ui

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.`FocusableNode$applySemantics$1`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.`Arrangement$SpacedAligned`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.HorizontalAlignElement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.node.LayoutNode
import io.lorvorio.helper.R
import kotlinx.coroutines.`JobKt__JobKt$invokeOnCompletion$1`
import okio.`Buffer$$ExternalSyntheticBUOutline0`

/**
 * uiState and showOptionalAction are read directly while composing, so changes to them recompose
 * this content. The other state holders and the launchers are only passed on to step bodies and
 * button actions.
 */
class HelperMainScaffoldContent(
    val scrollState: ScrollState,
    val stage: HelperSetupStage,
    val viewModel: HelperViewModel,
    val setupChecks: DeviceSetupChecks,
    val onOptionalAction: () -> Unit,
    val bottomActionState: MutableState<*>,
    val activity: Activity,
    val uiState: MutableState<HelperUiState>,
    val stepInputState: MutableState<*>,
    val networkState: MutableState<*>,
    val networkLauncher: ManagedActivityResultLauncher<*, *>,
    val notificationsAllowed: Boolean,
    val notificationLauncher: ManagedActivityResultLauncher<*, *>,
    val pairingState: MutableState<*>,
    val showOptionalAction: MutableState<Boolean>
) : Function3<PaddingValues, GapComposer, Int, Any?> {

    /**
     * values is the scaffold's inner padding, and the low three bits of changed describe it.
     */
    override fun invoke(values: PaddingValues, composer: GapComposer, changed: Int): Any? {
        var flags = changed
        // When the caller left the padding's bits at 0, the padding is compared with the last
        // composition: 4 marks it changed and 2 marks it unchanged.
        if ((flags and 6) == 0) {
            flags = flags or if (composer.changed(values)) 4 else 2
        }
        // Skipping is allowed only when flags masked with 0x13 equals 18, that is bit 16 set,
        // padding unchanged (2) and bit 1 clear. For example, changed = 0 with unchanged padding
        // gives flags 2, and since 2 ≠ 18 the body still runs.
        if (composer.shouldExecute(flags and 1, (flags and 0x13) != 18)) {
            // Outer box: fills the screen, honours the scaffold padding and the IME insets
            val boxModifier = SpacerKt.windowInsetsPadding(
                SpacerKt.consumeWindowInsets(SpacerKt.padding(SizeKt.FillWholeMaxSize, values), values),
                SpacerKt.imeLambda
            )
            // TopCenter keeps the width-capped column horizontally centred on wide screens and
            // pinned to the top.
            val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.TopCenter, false)
            val boxKeyHash = composer.compositeKeyHashCode.hashCode()
            val boxLocals = composer.currentCompositionLocalScope()
            val boxMaterialized = AbsoluteAlignment.materializeModifier(composer, boxModifier)
            // Emits the box's layout node, creating it while inserting and otherwise reusing the
            // existing one. The setters that follow then update its measure policy, composition
            // locals, key hash and modifier.
            composer.startReusableNode()
            val constructor = LayoutNode.Constructor
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
            Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
            val setResolvedCompositionLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
            Updater.set_impl(composer, boxLocals, setResolvedCompositionLocals)
            val setCompositeKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
            Updater.set_impl(composer, boxKeyHash, setCompositeKeyHash)
            Updater.reconcile_impl(composer)
            val setModifier = `ComposeUiNode$Companion`.SetModifier
            Updater.set_impl(composer, boxMaterialized, setModifier)

            // Scrollable column, at most 600dp wide
            val columnModifier = SpacerKt.padding_VpY3zN4(
                ImageKt.`verticalScroll$default`(
                    SizeKt.`widthIn_VpY3zN4$default`(`Modifier$Companion`.`$$INSTANCE`, 600.0f)
                        .then(SizeKt.FillWholeMaxWidth),
                    scrollState
                ),
                16.0f,
                12.0f
            )
            // Children are spaced 12dp apart, inside the 16dp horizontal and 12dp vertical padding
            // applied to the column modifier above.
            val arrangement = `Arrangement$SpacedAligned`(12.0f, `Arrangement$$ExternalSyntheticLambda0`(0))
            val centerHorizontally = `Alignment$Companion`.CenterHorizontally
            val columnPolicy = ColumnKt.columnMeasurePolicy(arrangement, centerHorizontally, composer, 54)
            val columnKeyHash = composer.compositeKeyHashCode.hashCode()
            val columnLocals = composer.currentCompositionLocalScope()
            val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, columnModifier)
            // The column node is emitted inside the still-open box node. Both stay open until the
            // two end(true) calls at the bottom, so everything composed in between, footer
            // included, belongs to the column.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
            Updater.set_impl(composer, columnLocals, setResolvedCompositionLocals)
            Updater.set_impl(composer, columnKeyHash, setCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, columnMaterialized, setModifier)

            // This is the value rememberedValue returns for an empty slot. Each remember block
            // below compares against it so that its callback is built on the first composition.
            val empty = `Composer$Companion`.Empty
            // The connected branch and the setup branch use different replace-group keys. Moving
            // into or out of CONNECTED therefore discards the other branch's slots instead of
            // reusing them.
            if (stage == HelperSetupStage.CONNECTED) {
                composer.startReplaceGroup(1796671643)
                // The hero card only learns whether a trusted dialer package is set, not which
                // one.
                val hasTrustedDialer = uiState.value.trustedDialerPackage != null
                val openDialerChanged = composer.changedInstance(viewModel)
                var openDialer = composer.rememberedValue()
                // The callback is rebuilt when the view model instance changes or the slot is
                // empty. Otherwise the stored callback from the previous composition is reused, so
                // the card keeps receiving the same lambda instance.
                if (openDialerChanged || openDialer === empty) {
                    openDialer = `FocusableNode$applySemantics$1`(
                        0, viewModel, HelperViewModel::class.java,
                        "openLorvoRioDialer", "openLorvoRioDialer()V", 0, 6
                    )
                    composer.updateRememberedValue(openDialer)
                }
                val stopEngineChanged = composer.changedInstance(viewModel)
                var stopEngine = composer.rememberedValue()
                if (stopEngineChanged || stopEngine === empty) {
                    stopEngine = `FocusableNode$applySemantics$1`(
                        0, viewModel, HelperViewModel::class.java, "stopEngine",
                        "stopEngine()V", 0, 8
                    )
                    composer.updateRememberedValue(stopEngine)
                }
                @Suppress("UNCHECKED_CAST")
                ConnectedHeroCard(hasTrustedDialer, openDialer as () -> Unit, stopEngine as () -> Unit, composer, 0)
                // The two setter callbacks below are built from the view model's
                // setAutoStartOnBoot and setVoipDetectionEnabled methods, and each takes the
                // toggled Boolean.
                val autoStartOnBoot = uiState.value.autoStartOnBoot
                val voipDetectionEnabled = uiState.value.voipDetectionEnabled
                val autoStartChanged = composer.changedInstance(viewModel)
                var setAutoStart = composer.rememberedValue()
                if (autoStartChanged || setAutoStart === empty) {
                    setAutoStart = `JobKt__JobKt$invokeOnCompletion$1`(
                        1, viewModel, HelperViewModel::class.java, "setAutoStartOnBoot",
                        "setAutoStartOnBoot(Z)V", 0, 6
                    )
                    composer.updateRememberedValue(setAutoStart)
                }
                val voipChanged = composer.changedInstance(viewModel)
                var setVoipDetection = composer.rememberedValue()
                if (voipChanged || setVoipDetection === empty) {
                    setVoipDetection = `JobKt__JobKt$invokeOnCompletion$1`(
                        1, viewModel, HelperViewModel::class.java,
                        "setVoipDetectionEnabled", "setVoipDetectionEnabled(Z)V", 0, 7
                    )
                    composer.updateRememberedValue(setVoipDetection)
                }
                @Suppress("UNCHECKED_CAST")
                CompanionOptionsCard(
                    autoStartOnBoot, voipDetectionEnabled, setAutoStart as (Boolean) -> Unit,
                    setVoipDetection as (Boolean) -> Unit, composer, 0
                )
                // Closes the CONNECTED group. This stage shows no optional or bottom action
                // button.
                composer.end(false)
            } else {
                composer.startReplaceGroup(1797606293)
                // The step card is chosen by ordinal, and each case opens its own replace group so
                // that composer slots stay tied to one stage.
                when (stage.ordinal) {
                    0 -> {
                        composer.startReplaceGroup(1443455239)
                        // The label uses the main-step format with 1. The substeps below use the
                        // substep format with (2, n): ordinals 1 and 2 both show (2, 1), and
                        // ordinals 3, 4 and 5 show (2, 2), (2, 3) and (2, 4).
                        SetupStepCard(
                            RectKt.stringResource(R.string.helper_main_step_format, arrayOf<Any>(1), composer),
                            RectKt.stringResource(R.string.helper_step1_title, composer),
                            Expect_jvmKt.rememberComposableLambda(
                                -1632445349,
                                SetupStepBody(0, activity, stepInputState, viewModel),
                                composer
                            ), composer, 384
                        )
                        composer.end(false)
                    }
                    1 -> {
                        composer.startReplaceGroup(1443480471)
                        SetupStepCard(
                            RectKt.stringResource(R.string.helper_substep_format, arrayOf<Any>(2, 1), composer),
                            RectKt.stringResource(R.string.helper_wifi_title, composer),
                            Expect_jvmKt.rememberComposableLambda(
                                1008233938,
                                SetupStepBody(1, activity, stepInputState, viewModel),
                                composer
                            ), composer, 384
                        )
                        composer.end(false)
                    }
                    2 -> {
                        composer.startReplaceGroup(1443503687)
                        SetupStepCard(
                            RectKt.stringResource(R.string.helper_substep_format, arrayOf<Any>(2, 1), composer),
                            RectKt.stringResource(R.string.helper_network_title, composer),
                            Expect_jvmKt.rememberComposableLambda(
                                1554626579,
                                NetworkStepBody(networkState, viewModel, activity, networkLauncher, 0),
                                composer
                            ), composer, 384
                        )
                        composer.end(false)
                    }
                    3 -> {
                        composer.startReplaceGroup(1443536644)
                        SetupStepCard(
                            RectKt.stringResource(R.string.helper_substep_format, arrayOf<Any>(2, 2), composer),
                            RectKt.stringResource(R.string.helper_notif_title, composer),
                            Expect_jvmKt.rememberComposableLambda(
                                2101019220,
                                NotificationStepBody(notificationsAllowed, notificationLauncher, viewModel, activity),
                                composer
                            ), composer, 384
                        )
                        composer.end(false)
                    }
                    4 -> {
                        composer.startReplaceGroup(1443577969)
                        // Ordinal 4 reuses the body class of ordinals 0 and 1, this time with kind
                        // 2.
                        SetupStepCard(
                            RectKt.stringResource(R.string.helper_substep_format, arrayOf<Any>(2, 3), composer),
                            RectKt.stringResource(R.string.helper_wireless_title, composer),
                            Expect_jvmKt.rememberComposableLambda(
                                -1647555435,
                                SetupStepBody(2, activity, stepInputState, viewModel),
                                composer
                            ), composer, 384
                        )
                        composer.end(false)
                    }
                    5 -> {
                        composer.startReplaceGroup(1443602341)
                        val stepLabel = RectKt.stringResource(R.string.helper_substep_format, arrayOf<Any>(2, 4), composer)
                        val stepTitle = RectKt.stringResource(R.string.helper_pair_title, composer)
                        val pairingBody = PairingStepBody(viewModel, activity, stepInputState, pairingState, uiState)
                        SetupStepCard(
                            stepLabel, stepTitle,
                            Expect_jvmKt.rememberComposableLambda(-1101162794, pairingBody, composer), composer,
                            384
                        )
                        composer.end(false)
                    }
                    6 -> {
                        composer.startReplaceGroup(1443649959)
                        val stepLabel = RectKt.stringResource(R.string.helper_main_step_format, arrayOf<Any>(3), composer)
                        // Ordinal 6 is main step 3. Its title becomes the start title only once
                        // wireless debugging is reported enabled; otherwise it repeats the
                        // wireless title.
                        SetupStepCard(
                            stepLabel,
                            RectKt.stringResource(
                                if (setupChecks.wirelessDebuggingEnabled) R.string.helper_start_title
                                else R.string.helper_wireless_title, composer
                            ),
                            Expect_jvmKt.rememberComposableLambda(
                                -554770153,
                                StartStepBody(setupChecks, viewModel, activity, stepInputState, showOptionalAction, uiState),
                                composer
                            ), composer, 384
                        )
                        composer.end(false)
                    }
                    // Ordinal 7 draws no step card but still continues to the optional and bottom
                    // buttons below.
                    7 -> {
                        composer.startReplaceGroup(1443721815)
                        composer.end(false)
                    }
                    else -> {
                        // Any other ordinal closes its group and returns null before the buttons,
                        // the footer and the two node ends are composed.
                        composer.startReplaceGroup(1443460290)
                        composer.end(false)
                        `Buffer$$ExternalSyntheticBUOutline0`.`m$2`()
                        return null
                    }
                }
                // Reading showOptionalAction here means that toggling it recomposes this content
                // and adds or removes the button. The else branch keeps its own empty group so
                // that the slot layout differs between the two cases.
                if (showOptionalAction.value) {
                    composer.startReplaceGroup(1805772716)
                    // The optional action is disabled while the current operation reports busy.
                    val enabled = !uiState.value.operation.isBusy
                    ButtonKt.TextButton(
                        onOptionalAction, null, enabled, null, null, null,
                        optionalActionButtonLabel, composer, 805306368, 506
                    )
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(1805990863)
                    composer.end(false)
                }
                // The non-short-circuit or makes both change checks run and record their slots on
                // every pass. The action is rebuilt when either the view model or the
                // bottom-action state holder changes.
                val bottomChanged = composer.changedInstance(viewModel) or composer.changed(bottomActionState)
                var onBottomAction = composer.rememberedValue()
                if (bottomChanged || onBottomAction === empty) {
                    onBottomAction = ModelStateAction(viewModel, bottomActionState, 2)
                    composer.updateRememberedValue(onBottomAction)
                }
                // The bottom button is centred in the column and is at least 48dp tall. NaN leaves
                // its minimum width unspecified.
                @Suppress("UNCHECKED_CAST")
                ButtonKt.TextButton(
                    onBottomAction as () -> Unit,
                    SizeKt.defaultMinSize_VpY3zN4(HorizontalAlignElement(centerHorizontally), Float.NaN, 48.0f), false,
                    null, null, null, bottomActionButtonLabel, composer, 805306368, 508
                )
                composer.end(false)
            }
            // The footer follows either branch. Its link handler is rebuilt when the view model or
            // the activity instance changes, again using or so that both checks always record
            // their slots.
            val footerChanged = composer.changedInstance(viewModel) or composer.changedInstance(activity)
            var onFooterLink = composer.rememberedValue()
            if (footerChanged || onFooterLink === empty) {
                onFooterLink = FooterLinkHandler(viewModel, activity)
                composer.updateRememberedValue(onFooterLink)
            }
            @Suppress("UNCHECKED_CAST")
            HelperFooter(onFooterLink as (String) -> Unit, composer, 0)
            // The first end closes the column node and the second closes the box node opened at
            // the top.
            composer.end(true)
            composer.end(true)
        } else {
            // The padding is unchanged and skipping is allowed, so the whole group is reused from
            // the previous composition.
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
