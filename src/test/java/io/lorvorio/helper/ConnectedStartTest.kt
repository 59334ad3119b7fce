/*
 * Runs the full pairing flow between the launched activity and a StandInPhone. It wires the phone
 * into the app's NSD and UID shadows, submits the phone's pairing code through the view model,
 * waits up to 20 s for the engine to register and the running text to appear, then saves a
 * screenshot.
 */
package io.lorvorio.helper

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import io.lorvorio.helper.bootstrap.WirelessAdbTest
import io.lorvorio.helper.ipc.HelperBinderRegistry
import io.lorvorio.helper.ui.HelperMainActivity
import io.lorvorio.helper.ui.HelperViewModel
import io.lorvorio.stubs.StandInPhone
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Second start (README): the app beside the stand-in phone. Prints the phone's pairing code, submits it
 * as the pairing sheet does, waits for "connected" and saves target/connected.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectedStartTest {
    @get:Rule(order = 0)
    val fresh = AppStartTest.freshSingletons()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<HelperMainActivity>()

    @Test
    fun pairWithStandInPhone() {
        val phone = StandInPhone()
        var stopped = false
        // The lambda reads stopped each time it is called, so setting it in finally ends the
        // announce threads.
        WirelessAdbTest.wire(phone, rule.activity) { stopped }
        try {
            phone.start()
            println("Pairing code shown by the stand-in phone: ${phone.pairingCode}")
            // Gets the activity's own HelperViewModel, the one the screen renders, so the submit
            // drives the UI checked below.
            ViewModelProvider(rule.activity)[HelperViewModel::class.java].onPairingSubmit(phone.pairingCode)
            val running = rule.activity.getString(R.string.helper_service_running)
            // Both must hold: the registry must report a running engine and the screen must show
            // the running text.
            rule.waitUntil(20_000) {
                HelperBinderRegistry.snapshot.value.running &&
                    rule.onAllNodesWithText(running).fetchSemanticsNodes().isNotEmpty()
            }
            println("engine: ${HelperBinderRegistry.snapshot.value}")
            rule.waitForIdle()
            AppStartTest.screenshot(rule.activity, "target/connected.png")
        } finally {
            stopped = true
            phone.stop()
        }
    }
}
