/*
 * Launches HelperMainActivity under Robolectric with native graphics and checks the Compose setup
 * screen. It checks which stage the screen picks for a given device state, which intents its
 * buttons start, and that its two option toggles persist. device() writes the inputs the screen
 * reads: global settings, network capabilities, notification state and a preference. Because of
 * that, each state is followed by a fresh launch() inside use, which closes the activity
 * afterwards. The AppStartTest rule at order 0 wraps the empty compose rule at order 1. noEngine
 * resets the binder snapshot before each test, so stages are chosen with no running service unless
 * a test sets one.
 */
package io.lorvorio.helper.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.lorvorio.helper.AppStartTest
import io.lorvorio.helper.R
import io.lorvorio.helper.bootstrap.HelperPreferences
import io.lorvorio.helper.ipc.HelperBinderRegistry
import io.lorvorio.helper.ipc.ShellBinderSnapshot
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The guided setup screen under Robolectric: stage order, buttons, example sheet, footer and options. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuidedScreenTest {
    /**
     * Order 0 makes this the outer rule: its setup runs before the compose rule's, and its
     * teardown runs after it.
     */
    @get:Rule(order = 0)
    val fresh = AppStartTest.freshSingletons()

    /**
     * An empty compose rule launches nothing; each test starts the activity itself through
     * ActivityScenario.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun noEngine() {
        // A default ShellBinderSnapshot replaces whatever the previous test left, so running is
        // only true where a test sets it.
        HelperBinderRegistry._snapshot.value = ShellBinderSnapshot()
    }

    private fun device(
        devOptions: Boolean = false,
        wifi: Boolean = false,
        notifications: Boolean = true,
        wireless: Boolean = false,
        paired: Boolean = false,
    ) {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, if (devOptions) 1 else 0)
        // Wireless debugging is written under its raw global key name.
        Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", if (wireless) 1 else 0)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (wifi) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The capabilities are attached to the active network; with wifi false they carry no
        // transport at all.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.getSystemService(NotificationManager::class.java)!!).setNotificationsEnabled(notifications)
        // commit writes synchronously, so the value is in place before the activity launched next
        // reads it.
        HelperPreferences(app).prefs.edit().putBoolean("adb_wireless_paired_once", paired).commit()
    }

    private fun launch(): ActivityScenario<HelperMainActivity> = ActivityScenario.launch(HelperMainActivity::class.java)

    private fun awaitText(@StringRes res: Int) {
        val text = app.getString(res)
        // Polls with onAllNodesWithText so that zero matches simply means "not yet" rather than an
        // assertion error; the wait gives up after 5 seconds.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * performScrollTo brings nodes below the fold into view but needs a scrollable parent, which
     * is why clicks in the example sheet use clickInSheet.
     */
    private fun click(@StringRes res: Int) = rule.onNodeWithText(app.getString(res)).performScrollTo().performClick()

    // The example sheet is its own window without a scroll parent.
    private fun clickInSheet(@StringRes res: Int) = rule.onNodeWithText(app.getString(res)).performClick()

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * consumes one started intent and gives null when none is left.
     */
    private fun ActivityScenario<HelperMainActivity>.nextIntent(): Intent? {
        var intent: Intent? = null
        // onActivity runs the block on the main thread before returning, so intent is already set
        // when it is read.
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    private fun ActivityScenario<HelperMainActivity>.screenshot(path: String) {
        // Waits for composition to settle so the screenshot shows the finished frame.
        rule.waitForIdle()
        onActivity { AppStartTest.screenshot(it, path) }
    }

    /**
     * The checks are cleared one by one: developer options, Wi-Fi, notifications, wireless
     * debugging. Once all of them pass, step 2's body shows, and the first check that fails
     * decides the stage.
     */
    @Test
    fun firstFailingCheckWins() {
        device()
        launch().use { awaitText(R.string.helper_step1_title) }
        device(devOptions = true)
        launch().use { awaitText(R.string.helper_step2_wifi_body) }
        device(devOptions = true, wifi = true, notifications = false)
        launch().use { awaitText(R.string.helper_notifications_message) }
        device(devOptions = true, wifi = true)
        launch().use { awaitText(R.string.helper_step2_wireless_off) }
        device(devOptions = true, wifi = true, wireless = true)
        launch().use { awaitText(R.string.helper_step2_body) }
        // pairedOnce is tested before notifications and wireless debugging.
        device(devOptions = true, wifi = true, notifications = false, paired = true)
        launch().use { awaitText(R.string.helper_step3_title) }
    }

    @Test
    fun repairingHidesPairedOnce() {
        device(devOptions = true, wifi = true, notifications = false, paired = true)
        launch().use {
            awaitText(R.string.helper_step3_title)
            // Repair stops pairedOnce from taking precedence, so the notifications stage hidden
            // behind step 3 appears; cancelling brings step 3 back.
            click(R.string.helper_step3_repair)
            awaitText(R.string.helper_notifications_message)
            click(R.string.helper_repair_cancel)
            awaitText(R.string.helper_step3_title)
        }
    }

    @Test
    fun runningBinderGivesConnected() {
        device()
        // Set after device() has made every check fail, so a running binder outranks the setup
        // checks.
        HelperBinderRegistry._snapshot.value = ShellBinderSnapshot(running = true)
        launch().use {
            awaitText(R.string.helper_service_running)
            it.screenshot("target/stage-connected.png")
        }
    }

    @Test
    fun stepButtonExampleSheetAndFooterStartTheirScreens() {
        device()
        launch().use { scenario ->
            awaitText(R.string.helper_step1_title)
            scenario.screenshot("target/stage-step1.png")
            click(R.string.helper_open_settings)
            assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, scenario.nextIntent()?.action)

            click(R.string.helper_show_example)
            // The sheet shows its page counter as literal text, starting at page 1 of 2.
            rule.onNodeWithText("1 / 2").assertExists()
            clickInSheet(R.string.helper_guide_next)
            rule.onNodeWithText("2 / 2").assertExists()
            clickInSheet(R.string.helper_guide_prev)
            rule.onNodeWithText("1 / 2").assertExists()
            // The sheet's own button opens device info settings, unlike the step button, which
            // opened development settings.
            clickInSheet(R.string.helper_step1_cta)
            assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, scenario.nextIntent()?.action)

            // Lets the screen settle after the sheet's action before the footer is scrolled to and
            // clicked.
            rule.waitForIdle()
            click(R.string.helper_footer_help)
            val view = scenario.nextIntent()
            assertEquals(Intent.ACTION_VIEW, view?.action)
            assertEquals(app.getString(R.string.helper_url_help), view?.dataString)
        }
    }

    @Test
    fun connectedOptionsPersist() {
        device()
        HelperBinderRegistry._snapshot.value = ShellBinderSnapshot(running = true)
        val prefs = HelperPreferences(app).prefs
        launch().use {
            awaitText(R.string.helper_service_running)
            // The toggles are found by position. The assertions below tie index 0 to
            // auto_start_on_boot (default false) and index 1 to voip_detection_enabled (default
            // true), so one click each flips them.
            rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            rule.waitForIdle()
        }
        // Each read's default is the opposite of the expected value, so a key that was never
        // written fails the assertion.
        assertEquals(true, prefs.getBoolean("auto_start_on_boot", false))
        assertEquals(false, prefs.getBoolean("voip_detection_enabled", true))
        // A second launch shows that the stored values are read back into the toggles.
        launch().use {
            awaitText(R.string.helper_service_running)
            rule.onAllNodes(isToggleable())[0].assertIsOn()
            rule.onAllNodes(isToggleable())[1].assertIsOff()
        }
    }
}
