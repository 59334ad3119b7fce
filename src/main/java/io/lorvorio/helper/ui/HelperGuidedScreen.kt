/*
 * Renders the helper app's guided setup flow with Jetpack Compose. HelperGuidedScreen collects the
 * model's UI state and derives a single HelperSetupStage from the setup checks and the binder
 * status. It then shows the step card for that stage, and the smaller composables below it draw
 * the cards, buttons, progress bar, bottom sheets and dialogs. User actions reach the model only
 * through callbacks. Screen-local state (open sheets, the typed pairing code, which permission
 * prompts were already shown, the re-pair flag) lives in rememberSaveable, so it survives
 * configuration changes. Effects keyed on the stage, the lifecycle and the snackbar message keep
 * the model informed and reset that local state when the stage moves on.
 */
package io.lorvorio.helper.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import io.lorvorio.helper.R
import io.lorvorio.helper.bootstrap.EngineFailureReason

/**
 * Lays out the logo, the app name and an optional badge in one row. The name takes weight(1f), so
 * it absorbs the spare width and pushes the badge to the right edge.
 */
@Composable
fun CompactBrandHeader(connected: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The logo is decorative, so its contentDescription is null and accessibility services
        // skip it.
        Image(
            painter = painterResource(R.drawable.ic_helper_logo),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
        Text(
            text = stringResource(R.string.helper_app_name),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The caller decides when the badge shows. PinnedCompactTopBar passes true only when the
        // stage is CONNECTED and the binder is running.
        if (connected) {
            Text(
                text = stringResource(R.string.helper_badge_connected),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Stateless card with two labelled switches. The caller owns both checked values and must write
 * the new value back from the callbacks. If it does not, the switch returns to its old position on
 * the next recomposition.
 */
@Composable
fun CompanionOptionsCard(
    autoStartChecked: Boolean,
    voipDetectionChecked: Boolean,
    onAutoStartChange: (Boolean) -> Unit,
    onVoipDetectionChange: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.helper_companion_option1),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Switch(checked = autoStartChecked, onCheckedChange = onAutoStartChange)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.helper_companion_option2),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Switch(checked = voipDetectionChecked, onCheckedChange = onVoipDetectionChange)
            }
        }
    }
}

/**
 * Shows a command the user runs on a computer, with copy and regenerate actions. Copy and
 * regenerate only invoke their callbacks and leave the dialog open. The dialog closes only through
 * the confirm button or an outside dismiss, both of which call onDismiss.
 */
@Composable
fun ComputerSetupHelpDialog(
    command: String,
    onCopy: () -> Unit,
    onRegenerate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.helper_footer_dismiss))
            }
        },
        title = { Text(stringResource(R.string.helper_step3_computer_setup_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                StepInstruction(R.string.helper_computer_setup_body)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    // The command is set in a monospace font so each character can be read and
                    // retyped exactly.
                    Text(
                        text = command,
                        modifier = Modifier.padding(12.dp),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onCopy) {
                        Text(stringResource(R.string.helper_computer_setup_copy))
                    }
                    TextButton(onClick = onRegenerate) {
                        Text(stringResource(R.string.helper_computer_setup_regenerate))
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    )
}

/**
 * Card for the CONNECTED stage. The close button is always enabled. The refresh button is disabled
 * while refreshing is true, so a second refresh cannot start while one is still running.
 */
@Composable
fun ConnectedHeroCard(
    refreshing: Boolean,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.secondary.copy(alpha = 0.5f)),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.helper_service_running),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.helper_step3_linked),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons use weight(1f), so they split the row width equally whatever their
                // label lengths.
                Button(
                    onClick = onClose,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(stringResource(R.string.helper_connected_close))
                }
                OutlinedButton(
                    onClick = onRefresh,
                    modifier = Modifier.weight(1f),
                    enabled = !refreshing,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(stringResource(R.string.helper_connected_refresh))
                }
            }
        }
    }
}

/**
 * Shows the text behind the failure reason's guidanceResId in error colours. The screen places
 * this banner above the step card whenever operation.failureReason is non-null, whatever the
 * current stage.
 */
@Composable
fun ErrorBanner(reason: EngineFailureReason) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.45f)),
    ) {
        Text(
            text = stringResource(reason.guidanceResId),
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Each button sends a fixed key ("help", "privacy" or "licenses") to onOpenLink, and the screen
 * forwards that key with the activity to the model. FlowRow lets the privacy and licenses buttons
 * wrap onto a second line on narrow screens.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HelperFooter(onOpenLink: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        TextButton(onClick = { onOpenLink("help") }) {
            Text(stringResource(R.string.helper_footer_help))
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            TextButton(onClick = { onOpenLink("privacy") }) {
                Text(stringResource(R.string.helper_footer_privacy))
            }
            TextButton(onClick = { onOpenLink("licenses") }) {
                Text(stringResource(R.string.helper_footer_licenses))
            }
        }
        Text(
            text = stringResource(R.string.helper_footer_version, "1.0.2"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Takes the Activity as well as the model because permission checks, finishing the screen and
 * several model calls need it.
 */
@Composable
fun HelperGuidedScreen(
    model: HelperViewModel,
    activity: Activity,
) {
    // Collection pauses while the lifecycle is below STARTED, and the latest state is delivered
    // when the screen returns to the foreground.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scrollState = rememberScrollState()
    // Kept saveable so the typed code survives rotation. It is cleared whenever the pairing sheet
    // closes or the stage leaves the pair-with-code step.
    var manualPairingCode by rememberSaveable { mutableStateOf("") }
    var showManualPairingSheet by rememberSaveable { mutableStateOf(false) }
    var guideExample by rememberSaveable { mutableStateOf<GuideExampleKind?>(null) }
    var showComputerSetupHelp by rememberSaveable { mutableStateOf(false) }
    // These flags are set in the permission launcher callbacks whether or not the permission was
    // granted. They survive rotation but reset when the screen leaves composition for good.
    var notificationPermissionAsked by rememberSaveable { mutableStateOf(false) }
    var localNetworkPermissionAsked by rememberSaveable { mutableStateOf(false) }
    // Set by the re-pair button on the connect step. It is cleared by onLeaveRepair (the cancel
    // button or back press) and by reaching CONNECTED.
    var repairRequested by rememberSaveable { mutableStateOf(false) }

    // The raw checks are still used directly where the real pairing state or wifi state matters,
    // such as the connect button's enabled flag.
    val setupChecks = uiState.setupChecks
    // While re-pairing, an earlier pairing is ignored so the pairing steps show again.
    val stageChecks = if (repairRequested) setupChecks.copy(pairedOnce = false) else setupChecks
    // The first matching branch wins, so the order of the branches is the order of the setup
    // steps. Example: developer options on, wifi connected, local network granted, pairedOnce true
    // and notifications denied gives STEP3_CONNECT_ENGINE, because pairedOnce is tested before
    // notifications and wireless debugging. With repairRequested set, the same checks give
    // STEP2_B_ALLOW_NOTIFICATION. A running binder gives CONNECTED even if the other checks fail.
    val stage =
        when {
            uiState.binder.running -> HelperSetupStage.CONNECTED
            !stageChecks.developerOptionsEnabled -> HelperSetupStage.STEP1_UNLOCK_DEV_OPTIONS
            !stageChecks.wifiConnected -> HelperSetupStage.STEP2_A_TURN_ON_WIFI
            !stageChecks.localNetworkGranted -> HelperSetupStage.STEP2_ALLOW_LOCAL_NETWORK
            stageChecks.pairedOnce -> HelperSetupStage.STEP3_CONNECT_ENGINE
            !stageChecks.notificationsGranted -> HelperSetupStage.STEP2_B_ALLOW_NOTIFICATION
            !stageChecks.wirelessDebuggingEnabled -> HelperSetupStage.STEP2_C_ENABLE_WIRELESS_DEBUG
            else -> HelperSetupStage.STEP2_D_PAIR_WITH_CODE
        }

    // Clears the repair flag and asks the model to re-read the checks, so the stage is recomputed
    // from fresh values rather than the ones seen before repair began.
    val onLeaveRepair: () -> Unit = {
        repairRequested = false
        model.refreshSetupChecks()
    }
    // Back leaves repair mode only when no sheet or dialog is open and no operation is busy.
    // Otherwise back goes to the open overlay's own handler or to the default behaviour.
    BackHandler(
        enabled =
            repairRequested &&
                guideExample == null &&
                !showManualPairingSheet &&
                !showComputerSetupHelp &&
                !uiState.operation.isBusy,
        onBack = onLeaveRepair,
    )

    // Refreshes the checks on every resume, since the user leaves the app to change system
    // settings. The observer is removed on dispose, or when the lifecycle owner changes, so
    // observers never pile up.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    model.refreshSetupChecks()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Restarts whenever the running flag changes. repeatOnLifecycle reruns the block each time the
    // screen reaches STARTED again, so the model hears the current value both on a change and on
    // every return to the foreground.
    LaunchedEffect(lifecycleOwner, uiState.binder.running) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            model.onRunningChanged(uiState.binder.running)
        }
    }
    // Also keyed on isBusy, so the model is told the stage again after an operation ends, even
    // when the stage itself did not change.
    LaunchedEffect(stage, uiState.operation.isBusy) {
        model.onStageChanged(stage)
    }
    // Runs on a stage change, a wireless-debugging change or a repair toggle. It first scrolls to
    // the top so the new card is in view.
    LaunchedEffect(stage, setupChecks.wirelessDebuggingEnabled, repairRequested) {
        scrollState.animateScrollTo(0)
        // The pairing sheet and its typed code survive only while the stage is STEP2_D with
        // wireless debugging on. For example, pairing succeeding moves the stage on, and the sheet
        // closes with its code dropped.
        if (stage != HelperSetupStage.STEP2_D_PAIR_WITH_CODE || !setupChecks.wirelessDebuggingEnabled) {
            showManualPairingSheet = false
            manualPairingCode = ""
        }
        // Reaching CONNECTED closes the example sheet and the help dialog and ends repair mode. A
        // later disconnect then starts from the normal flow.
        if (stage == HelperSetupStage.CONNECTED) {
            guideExample = null
            showComputerSetupHelp = false
            repairRequested = false
        }
    }
    // Keyed on Unit, so only the final onDispose runs, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { model.onScreenDisposed() }
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared in the model. A new message restarts the effect, which cancels the current
    // one before its clear runs.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            model.clearSnackbar()
        }
    }

    // The asked flag is set before the result goes to the model, whatever granted is, so the next
    // tap opens app settings.
    val notificationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationPermissionAsked = true
            model.onNotificationPermissionResult(activity, granted)
        }

    val localNetworkLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            localNetworkPermissionAsked = true
            model.onLocalNetworkPermissionResult(activity, granted)
        }
    // The system prompt is offered only once; afterwards the app settings are opened instead.
    val showNotificationNudge =
        !notificationPermissionAsked &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED

    // The top bar sits outside the scrolling column, so the brand row and the progress bar stay
    // pinned while the step content scrolls.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            PinnedCompactTopBar(
                connected = stage == HelperSetupStage.CONNECTED && uiState.binder.running,
                currentStage = stage,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(MaterialTheme.colorScheme.background)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp, vertical = 16.dp)
                    .imePadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A start error is shown above whichever step card follows, so it stays visible while
            // the user moves between steps.
            uiState.operation.failureReason?.let { ErrorBanner(it) }

            // Each branch draws one card. Its buttons only set local state (an example sheet or
            // dialog) or call the model; none of them changes the stage directly.
            when (stage) {
                HelperSetupStage.STEP1_UNLOCK_DEV_OPTIONS -> {
                    SetupStepCard(
                        title = stringResource(R.string.helper_step1_title),
                        description = stringResource(R.string.helper_step1_body),
                    ) {
                        // Setting guideExample opens GuideExampleSheet, which is drawn after the
                        // Scaffold.
                        ShowExampleButton(onClick = { guideExample = GuideExampleKind.STEP1 })
                        PrimaryStepButton(
                            text = stringResource(R.string.helper_open_settings),
                            onClick = { model.openDeveloperOptions(activity) },
                        )
                    }
                }

                HelperSetupStage.STEP2_A_TURN_ON_WIFI -> {
                    SetupStepCard(
                        title = stringResource(R.string.helper_step2_title),
                        description = stringResource(R.string.helper_step2_wifi_body),
                    ) {
                        ShowExampleButton(onClick = { guideExample = GuideExampleKind.WIFI })
                        PrimaryStepButton(
                            text = stringResource(R.string.helper_startup_open_wifi),
                            onClick = { HelperViewModel.openWifiSettings(activity) },
                        )
                    }
                }

                HelperSetupStage.STEP2_ALLOW_LOCAL_NETWORK -> {
                    SetupStepCard(
                        title = stringResource(R.string.helper_step2_title),
                        description = stringResource(R.string.helper_local_network_body),
                    ) {
                        // The first tap launches the NEARBY_WIFI_DEVICES request. After one
                        // request has been made on this screen, taps open the app's system
                        // settings instead.
                        PrimaryStepButton(
                            text = stringResource(R.string.helper_local_network_allow),
                            onClick = {
                                if (localNetworkPermissionAsked) {
                                    model.openAppSettings(activity)
                                } else {
                                    localNetworkLauncher.launch(Manifest.permission.NEARBY_WIFI_DEVICES)
                                }
                            },
                        )
                    }
                }

                HelperSetupStage.STEP2_B_ALLOW_NOTIFICATION -> {
                    SetupStepCard(
                        title = stringResource(R.string.helper_step2_title),
                        description = stringResource(R.string.helper_notifications_message),
                    ) {
                        // The nudge is false if the prompt was already shown, if the API level is
                        // below 33 (notifications need no runtime request there) or if the
                        // permission is already granted. In all three cases the tap opens app
                        // settings.
                        PrimaryStepButton(
                            text = stringResource(R.string.helper_notifications_allow),
                            onClick = {
                                if (showNotificationNudge) {
                                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    model.openAppSettings(activity)
                                }
                            },
                        )
                    }
                }

                HelperSetupStage.STEP2_C_ENABLE_WIRELESS_DEBUG -> {
                    SetupStepCard(
                        title = stringResource(R.string.helper_step2_title),
                        description = stringResource(R.string.helper_step2_wireless_off),
                    ) {
                        // Wireless debugging is switched on in developer settings, so this reuses
                        // the same model call as step 1.
                        ShowExampleButton(onClick = { guideExample = GuideExampleKind.WIRELESS })
                        PrimaryStepButton(
                            text = stringResource(R.string.helper_startup_open_wireless),
                            onClick = { model.openDeveloperOptions(activity) },
                        )
                    }
                }

                HelperSetupStage.STEP2_D_PAIR_WITH_CODE -> {
                    SetupStepCard(
                        title = stringResource(R.string.helper_step2_title),
                        description = stringResource(R.string.helper_step2_body),
                    ) {
                        ShowExampleButton(onClick = { guideExample = GuideExampleKind.PAIR })
                        // Only opens the manual pairing sheet; the pairing itself starts from the
                        // sheet's submit. The button is disabled and shows a spinner while an
                        // operation is busy.
                        PrimaryStepButton(
                            text = stringResource(R.string.helper_step2_pair_trigger),
                            onClick = { showManualPairingSheet = true },
                            enabled = !uiState.operation.isBusy,
                            loading = uiState.operation.isBusy,
                        )
                    }
                }

                HelperSetupStage.STEP3_CONNECT_ENGINE -> {
                    SetupStepCard(
                        title = stringResource(R.string.helper_step3_title),
                        description = stringResource(R.string.helper_step3_body),
                    ) {
                        // The label switches to the connecting text while busy. A click asks the
                        // model to connect and then clears the start error, which removes the
                        // banner. It needs wifi from the raw checks, so the button stays disabled
                        // without wifi.
                        PrimaryStepButton(
                            text =
                                if (uiState.operation.isBusy) {
                                    stringResource(R.string.helper_step3_connecting)
                                } else {
                                    stringResource(R.string.helper_step3_connect_lorvorio)
                                },
                            onClick = {
                                model.connectSimple()
                                model.clearSetupFailure()
                            },
                            enabled = setupChecks.wifiConnected && !uiState.operation.isBusy,
                            loading = uiState.operation.isBusy,
                        )
                        // Opens the computer setup dialog, which shows operation.usbAdbCommand,
                        // and has a fresh command issued for it.
                        TextButton(
                            onClick = {
                                showComputerSetupHelp = true
                                model.engineManager.regenerateUsbAdbCommand()
                            },
                            enabled = !uiState.operation.isBusy,
                        ) {
                            Text(stringResource(R.string.helper_step3_computer_setup_title))
                        }
                        // Sets repairRequested, which hides pairedOnce from the stage logic and
                        // sends the flow back through the pairing steps.
                        TextButton(
                            onClick = { repairRequested = true },
                            enabled = !uiState.operation.isBusy,
                        ) {
                            Text(stringResource(R.string.helper_step3_repair))
                        }
                    }
                }

                // Close finishes the activity; refresh is delegated to the model and disabled
                // while busy.
                HelperSetupStage.CONNECTED -> {
                    ConnectedHeroCard(
                        refreshing = uiState.operation.isBusy,
                        onClose = { activity.finish() },
                        onRefresh = { model.refreshSetupChecks() },
                    )
                    CompanionOptionsCard(
                        autoStartChecked = uiState.autoStartOnBoot,
                        voipDetectionChecked = uiState.voipDetectionEnabled,
                        onAutoStartChange = model::setAutoStartOnBoot,
                        onVoipDetectionChange = model::setVoipDetectionEnabled,
                    )
                }
            }

            // While repairing, a cancel button appears below every card and does the same as the
            // back handler.
            if (repairRequested) {
                TextButton(onClick = onLeaveRepair) {
                    Text(stringResource(R.string.helper_repair_cancel))
                }
            }

            // Footer clicks pass the activity along with the link key.
            HelperFooter(onOpenLink = { model.onFooterLinkClick(activity, it) })
        }
    }

    // The sheets and dialog are drawn after the Scaffold, so they overlay it. Done closes the
    // sheet and hands its kind to the model; dismiss only closes it.
    guideExample?.let { kind ->
        GuideExampleSheet(
            kind = kind,
            onDismiss = { guideExample = null },
            onDone = {
                guideExample = null
                model.onGuideExampleDone(kind, activity)
            },
        )
    }

    // The code stays in screen state, and the model receives it only on submit. Submitting does
    // not close the sheet. It stays open until dismissed or until the stage effect closes it.
    if (showManualPairingSheet) {
        ManualPairingCodeSheet(
            pairingCode = manualPairingCode,
            onPairingCodeChange = { manualPairingCode = it },
            isBusy = uiState.operation.isBusy,
            failureReason = uiState.operation.failureReason,
            onSubmit = { model.onPairingSubmit(manualPairingCode) },
            onDismiss = {
                showManualPairingSheet = false
                manualPairingCode = ""
            },
        )
    }

    // Copy and regenerate go straight to model methods; the command text is read from the model's
    // state each time the dialog recomposes.
    if (showComputerSetupHelp) {
        ComputerSetupHelpDialog(
            command = uiState.operation.usbAdbCommand,
            onCopy = model::copyComputerSetupCommand,
            onRegenerate = { model.engineManager.regenerateUsbAdbCommand() },
            onDismiss = { showComputerSetupHelp = false },
        )
    }
}

/**
 * Builds the pages for the kind as caption plus optional image, and picks the call-to-action
 * label. The PAIR kind's second page has no image, so it shows the placeholder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuideExampleSheet(
    kind: GuideExampleKind,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val examples =
        when (kind) {
            GuideExampleKind.STEP1 ->
                listOf(
                    GuideExample(R.string.helper_guide_step1_cap1, R.drawable.guide_step1_software_info),
                    GuideExample(R.string.helper_guide_step1_cap2, R.drawable.guide_step1_build_number),
                )
            GuideExampleKind.WIFI ->
                listOf(
                    GuideExample(R.string.helper_guide_wifi_cap, R.drawable.guide_step2_wifi),
                )
            GuideExampleKind.WIRELESS ->
                listOf(
                    GuideExample(R.string.helper_guide_wireless_cap, R.drawable.guide_step2_wireless_switch),
                )
            GuideExampleKind.PAIR ->
                listOf(
                    GuideExample(R.string.helper_guide_pair_cap1, R.drawable.guide_step2_pair_code_btn),
                    GuideExample(R.string.helper_guide_pair_cap3, null),
                )
        }
    val ctaRes =
        when (kind) {
            GuideExampleKind.STEP1 -> R.string.helper_step1_cta
            GuideExampleKind.WIFI -> R.string.helper_wifi_cta
            GuideExampleKind.WIRELESS -> R.string.helper_wireless_cta
            GuideExampleKind.PAIR -> R.string.helper_pair_cta
        }
    // Keying on kind resets the page to 0 whenever the kind changes. An index from a two-page list
    // therefore never points past the end of a one-page list.
    var index by rememberSaveable(kind) { mutableIntStateOf(0) }
    val active = examples[index]

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A page without an image shows an icon and the placeholder hint in the same
                    // fixed-height box, so the sheet's height does not jump between pages.
                    if (active.imageRes != null) {
                        Image(
                            painter = painterResource(active.imageRes),
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(180.dp)
                                    .padding(12.dp),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.PhotoLibrary,
                                contentDescription = null,
                                modifier = Modifier.size(40.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = stringResource(R.string.helper_guide_placeholder_hint),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }

            Text(
                text = stringResource(active.captionRes),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )

            // Paging controls appear only for lists longer than one page. A single page shows the
            // placeholder hint in their place.
            if (examples.size > 1) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The modulo would wrap around, but each button is disabled at its end, so
                    // index stays within 0..lastIndex. Example with 2 pages: at 0, prev is off and
                    // next goes to 1; at 1, next is off.
                    TextButton(
                        onClick = { index = (index - 1 + examples.size) % examples.size },
                        enabled = index > 0,
                    ) {
                        Text(stringResource(R.string.helper_guide_prev))
                    }
                    // The counter is 1-based: index 1 of a two-page list shows 2 and 2.
                    Text(
                        text = stringResource(R.string.helper_guide_image_counter, index + 1, examples.size),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(
                        onClick = { index = (index + 1) % examples.size },
                        enabled = index < examples.lastIndex,
                    ) {
                        Text(stringResource(R.string.helper_guide_next))
                    }
                }
            } else {
                Text(
                    text = stringResource(R.string.helper_guide_placeholder_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
            }

            // The main button calls onDone with the kind-specific label, which also lets the model
            // act. The text button below only closes the sheet.
            Button(
                onClick = onDone,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(stringResource(ctaRes))
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.helper_guide_done))
            }
        }
    }
}

/**
 * Stateless sheet whose code and busy and failure state all come from the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualPairingCodeSheet(
    pairingCode: String,
    onPairingCodeChange: (String) -> Unit,
    isBusy: Boolean,
    failureReason: EngineFailureReason?,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The field is locked while busy. It is outlined as an error only when a failure
            // reason exists and no operation is running, while the reason text below shows
            // whenever it is non-null.
            OutlinedTextField(
                value = pairingCode,
                onValueChange = onPairingCodeChange,
                label = { Text(stringResource(R.string.helper_startup_pair_label)) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy,
                isError = failureReason != null && !isBusy,
            )
            if (failureReason != null) {
                Text(
                    text = stringResource(failureReason.guidanceResId),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Submit needs a non-blank code and no running operation; this sheet does not check
            // the code's format.
            PrimaryStepButton(
                text = stringResource(R.string.helper_step2_pair_trigger),
                onClick = onSubmit,
                enabled = !isBusy && pairingCode.isNotBlank(),
                loading = isBusy,
            )
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.helper_footer_dismiss))
            }
        }
    }
}

/**
 * Pinned header that stacks the brand row over the three-part progress bar for the current stage.
 */
@Composable
fun PinnedCompactTopBar(
    connected: Boolean,
    currentStage: HelperSetupStage,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CompactBrandHeader(connected)
            SetupProgress(currentStage)
        }
    }
}

/**
 * Full-width button with a 48dp minimum height. loading only adds a spinner and does not disable
 * the button, so callers pass enabled separately. The spinner uses LocalContentColor to match the
 * text in both enabled and disabled states.
 */
@Composable
fun PrimaryStepButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(text)
    }
}

@Composable
fun SetupProgress(currentStage: HelperSetupStage) {
    // Number of the three bar segments that are highlighted.
    val reachedSteps =
        when (currentStage) {
            HelperSetupStage.STEP1_UNLOCK_DEV_OPTIONS -> 1
            HelperSetupStage.STEP2_A_TURN_ON_WIFI,
            HelperSetupStage.STEP2_ALLOW_LOCAL_NETWORK,
            HelperSetupStage.STEP2_B_ALLOW_NOTIFICATION,
            HelperSetupStage.STEP2_C_ENABLE_WIRELESS_DEBUG,
            HelperSetupStage.STEP2_D_PAIR_WITH_CODE,
            -> 2
            HelperSetupStage.STEP3_CONNECT_ENGINE,
            HelperSetupStage.CONNECTED,
            -> 3
        }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Draws three equal segments and lights segment step when step <= reachedSteps. For
        // example, STEP2_C gives 2, so the first two segments use primary and the third uses
        // surfaceVariant. The mapping above has no else branch, so every stage must be listed for
        // it to compile.
        for (step in 1..3) {
            val color =
                if (step <= reachedSteps) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .height(3.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(color),
            )
        }
    }
}

/**
 * Card with a title, a description and then the caller's content, all in one column spaced 12dp
 * apart.
 */
@Composable
fun SetupStepCard(
    title: String,
    description: String,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            content()
        }
    }
}

/**
 * enabled defaults to true; every call in this screen uses the default.
 */
@Composable
fun ShowExampleButton(
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick, enabled = enabled) {
        Text(stringResource(R.string.helper_show_example))
    }
}

/**
 * Body-styled text from a string resource; the computer setup dialog uses it for its instructions.
 */
@Composable
fun StepInstruction(@StringRes textRes: Int) {
    Text(
        text = stringResource(textRes),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}
