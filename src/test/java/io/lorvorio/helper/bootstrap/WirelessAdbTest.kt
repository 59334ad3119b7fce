/*
 * Exercises EngineProcessManager's wireless and USB activation against a StandInPhone under
 * Robolectric, along with the helpers it relies on: pairing code validation, the notification
 * reply receiver, auto-start on boot, local endpoint selection, failure mapping and
 * ShellLaunchSecurity's token store. setUp resets the manager singleton, the binder registry and
 * the pending tokens, then wires the phone so that its app_process runs as UID 2000 and it answers
 * NSD requests. tearDown stops the announce threads and the phone. Results are read from
 * HelperBinderRegistry.snapshot and manager.state.
 */
package io.lorvorio.helper.bootstrap

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import io.lorvorio.bridge.ILogCallback
import io.lorvorio.helper.R
import io.lorvorio.helper.bootstrap.EngineProcessManager.Companion.toLaunchException
import io.lorvorio.helper.ipc.HelperBinderRegistry
import io.lorvorio.helper.ui.HelperViewModel
import io.lorvorio.stubs.StandInPhone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import java.io.IOException
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Issue 4: pairing and starting the shell engine through the stand-in phone, and the rules beneath. */
@RunWith(RobolectricTestRunner::class)
class WirelessAdbTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var manager: EngineProcessManager
    private val phone = StandInPhone()
    /**
     * Volatile because the daemon announce threads read it while the test thread sets it in
     * tearDown.
     */
    @Volatile private var stopped = false

    @Before
    fun setUp() {
        // Singletons outlive a test's application; start each test from a fresh manager and registry.
        EngineProcessManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        HelperBinderRegistry.clearActiveService()
        ShellLaunchSecurity.pendingTokens.clear()
        // Created only after the reflective reset, so the manager is bound to this test's
        // application context.
        manager = EngineProcessManager.getInstance(ctx)
        wire(phone, ctx) { stopped }
    }

    @After
    fun tearDown() {
        stopped = true
        phone.stop()
        HelperBinderRegistry.clearActiveService()
    }

    private fun snapshot() = HelperBinderRegistry.snapshot.value

    @Test
    fun pairingWithPhoneCodeStartsEngine() {
        phone.start()
        // Blocks on the suspend call; the Result's failure, if any, becomes the assertion message.
        val result = runBlocking { manager.pairAndStartViaWirelessAdb(phone.pairingCode) }
        assertTrue(result.exceptionOrNull()?.toString(), result.isSuccess)
        assertTrue(snapshot().running)
        // 2000 is the shell UID that wire sets, so the engine ran as the shell user.
        assertEquals(2000, snapshot().uid)
        assertEquals(HelperActivationMode.WIRELESS_ADB, snapshot().activationMode)
        // A successful pairing is recorded in the manager's preferences, both as a first pairing
        // and as the last activation mode.
        assertTrue(manager.prefs.prefs.getBoolean("adb_wireless_paired_once", false))
        assertEquals(HelperActivationMode.WIRELESS_ADB, manager.prefs.lastActivationMode)
        assertNull(manager.state.value.failureReason)
    }

    @Test
    fun wrongOrMalformedCodeFails() {
        phone.start()
        // Chooses a code that is sure to differ from the phone's, whatever that code is.
        val wrong = if (phone.pairingCode == "000000") "111111" else "000000"
        runBlocking { manager.pairAndStartViaWirelessAdb(wrong) }
        assertEquals(EngineFailureReason.PAIRING_FAILED, manager.state.value.failureReason)
        assertFalse(snapshot().running)
        // A letter inside the code and surrounding spaces both give INVALID_PAIRING_CODE, not
        // PAIRING_FAILED; the bad code doubles as the assertion message.
        for (bad in listOf("12a45", " 12345 ")) {
            runBlocking { manager.pairAndStartViaWirelessAdb(bad) }
            assertEquals(bad, EngineFailureReason.INVALID_PAIRING_CODE, manager.state.value.failureReason)
        }
    }

    @Test
    fun notificationReplyPairsAndFiveDigitsPostInvalidNotice() {
        phone.start()
        // The test reads back the posted notice, so notifications must be allowed to post.
        shadowOf(ctx as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Builds the intent an inline notification reply would deliver, with the typed text under
        // the RemoteInput key, and hands it straight to the receiver.
        fun reply(code: String) {
            val intent = Intent("io.lorvorio.helper.ACTION_SUBMIT_PAIRING_CODE").setPackage(ctx.packageName)
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("key_pairing_code").build()), intent,
                Bundle().apply { putCharSequence("key_pairing_code", code) })
            PairingNotificationReceiver().onReceive(ctx, intent)
        }
        // A five-digit reply must leave the invalid-code title on the most recently posted
        // notification.
        reply("12345")
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(ctx.getString(R.string.pairing_invalid_title), posted.last().extras.getString(Notification.EXTRA_TITLE))
        reply(phone.pairingCode)
        // Waits up to 10 s for the binder to attach instead of checking at once.
        assertTrue(runBlocking { manager.awaitShellBinderAttached(10_000) })
        assertEquals(HelperActivationMode.WIRELESS_ADB, snapshot().activationMode)
    }

    @Test
    fun usbCommandAttachesOnceOnly() {
        // The command carries a one-time secret; running it in the phone's adb shell launches the
        // engine, which then publishes its binder.
        val command = manager.regenerateUsbAdbCommand()
        assertEquals(command, manager.state.value.usbAdbCommand)
        assertEquals(0, phone.adbShell(command).exitCode)
        assertTrue(runBlocking { manager.awaitShellBinderAttached(5_000) })
        assertEquals(HelperActivationMode.USB_ADB, snapshot().activationMode)
        assertEquals(2000, snapshot().uid)

        // After the registry is cleared, replaying the same command must not attach within 1.5 s,
        // because its secret has been spent.
        HelperBinderRegistry.clearActiveService()
        phone.adbShell(command)
        assertFalse("a used secret must be refused", runBlocking { manager.awaitShellBinderAttached(1_500) })
    }

    @Test
    fun autoStartSwitchAsksForGrantAndBootStartsOnlyWhenOn() {
        phone.start()
        assertTrue(runBlocking { manager.pairAndStartViaWirelessAdb(phone.pairingCode) }.isSuccess)
        val engineLog = CopyOnWriteArrayList<String>()
        // Collects the engine's log messages so the grant request below can be observed.
        HelperBinderRegistry.getActiveService()!!.setLogCallback(object : ILogCallback.Stub() {
            override fun onLogEvent(level: String?, tag: String?, message: String?, throwable: String?) {
                engineLog += message.orEmpty()
            }
        }, false)
        val model = HelperViewModel(ctx as Application)
        model.setAutoStartOnBoot(true)
        // This host has no pm: the engine's own log shows that it was asked to run the grant.
        until { engineLog.any { "pm, grant" in it && android.Manifest.permission.WRITE_SECURE_SETTINGS in it } }

        // Reports the active network as Wi-Fi for the boot starts that follow.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // Simulates a reboot: it drops the engine, sends BOOT_COMPLETED, idles the main looper so
        // the broadcast is delivered, then waits up to waitMs for an engine to attach.
        fun reboot(waitMs: Long): Boolean {
            HelperBinderRegistry.clearActiveService() // the engine died with the reboot
            ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return runBlocking { manager.awaitShellBinderAttached(waitMs) }
        }
        // With auto-start on, the boot brings the engine back over wireless debugging; once it is
        // switched off, no engine attaches within 1 s.
        assertTrue(reboot(10_000))
        assertEquals(HelperActivationMode.WIRELESS_ADB, snapshot().activationMode)
        model.setAutoStartOnBoot(false)
        assertFalse(reboot(1_000))

        // Step 3's Connect: busy while it runs, idle once the engine is attached.
        model.connectSimple()
        // Checks both edges: the manager must first turn busy, then turn idle only after the
        // engine is running.
        until { manager.state.value.isBusy }
        until { snapshot().running && !manager.state.value.isBusy }
    }

    /** Runs the main looper until [done] holds, for at most 10 s. */
    private fun until(done: () -> Boolean) {
        // Each pass idles the main looper so posted work and broadcasts run, then sleeps 5 ms so
        // background threads can progress; the deadline check fails the test rather than letting
        // it hang.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun selectLocalEndpointKeepsOnlyThisDevice() {
        val loopback = DiscoveredEndpoint("127.0.0.1", 37000)
        assertEquals(loopback.port, selectLocalEndpoint(listOf(
            DiscoveredEndpoint("8.8.8.8", 5555),
            DiscoveredEndpoint("127.0.0.1", 0),
            DiscoveredEndpoint("0.0.0.0", 5555),
            DiscoveredEndpoint("localhost", 5555),
            loopback,
        ))?.port)
        assertNull(selectLocalEndpoint(listOf(DiscoveredEndpoint("192.0.2.7", 5555), DiscoveredEndpoint("010.0.0.1", 1))))
        // If the host has a non-loopback IPv4 address, an endpoint on it must be kept with its
        // host unchanged; a host without such an address skips this check.
        val local = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is java.net.Inet4Address }
        if (local != null) {
            assertEquals(local.hostAddress, selectLocalEndpoint(listOf(DiscoveredEndpoint(local.hostAddress!!, 4444)))?.host)
        }
    }

    @Test
    fun toLaunchExceptionMapsFailures() {
        // An EngineLaunchException passes through as the same object. A socket timeout maps to
        // ENGINE_CONNECT_TIMEOUT whatever fallback is given, and any other throwable takes the
        // fallback reason, whose name also becomes the message.
        val own = EngineLaunchException(EngineFailureReason.ROOT_FAILED, "su")
        assertEquals(own, own.toLaunchException(EngineFailureReason.GENERIC))
        assertEquals(EngineFailureReason.ENGINE_CONNECT_TIMEOUT,
            SocketTimeoutException().toLaunchException(EngineFailureReason.PAIRING_FAILED).reason)
        val plain = IOException().toLaunchException(EngineFailureReason.PAIRING_FAILED)
        assertEquals(EngineFailureReason.PAIRING_FAILED, plain.reason)
        assertEquals("PAIRING_FAILED", plain.message)
    }

    @Test
    fun launchTokensExpireAndAreCappedAtSix() {
        val now = 1_000_000L
        // A lifetime of 200 ms at time now gives an expiry of now + 1 000.
        val short = ShellLaunchSecurity.issueToken(200, now)
        assertEquals(now + 1_000, ShellLaunchSecurity.pendingTokens[short]!!.expiresAtMs)
        // Pruning keeps a token whose expiry equals the given time and removes it one millisecond
        // later.
        ShellLaunchSecurity.pruneExpired(now + 1_000)
        assertTrue(ShellLaunchSecurity.pendingTokens.containsKey(short))
        ShellLaunchSecurity.pruneExpired(now + 1_001)
        assertFalse(ShellLaunchSecurity.pendingTokens.containsKey(short))

        val first = ShellLaunchSecurity.issueToken(60_000, now)
        // Seven tokens with 60 s lifetimes exist after this loop; the store keeps six and drops
        // first, which has the earliest expiry.
        repeat(6) { ShellLaunchSecurity.issueToken(60_000, now + 1 + it) }
        assertEquals(6, ShellLaunchSecurity.pendingTokens.size)
        assertFalse("the token expiring first is evicted", ShellLaunchSecurity.pendingTokens.containsKey(first))
    }

    companion object {
        /**
         * Makes [phone] behave as the device under Robolectric: its app_process runs as the shell user
         * (UID 2000), and it answers each new NSD discovery and resolve of the app until [stopped].
         */
        fun wire(phone: StandInPhone, ctx: Context, stopped: () -> Boolean) {
            val nsd = shadowOf(ctx.getSystemService(NsdManager::class.java))
            // Runs before the phone starts app_process and sets the calling and process UIDs to
            // 2000, so the engine and the provider both see the shell user.
            phone.beforeRun = { ShadowBinder.setCallingUid(2000); ShadowProcess.setUid(2000) }
            // Each announced service gets its own daemon thread. Every 20 ms it tells each
            // discovery listener and each resolve listener once, tracking them in told, until
            // stopped returns true.
            phone.announce = { info: NsdServiceInfo ->
                thread(isDaemon = true) {
                    val told = mutableSetOf<Any>()
                    while (!stopped()) {
                        // The shadow's listener lists are not thread-safe: a read or call that races the app's change is retried.
                        runCatching {
                            // toList takes a copy first, so the callbacks do not iterate the
                            // shadow's live list.
                            nsd.getDiscoveryListeners(info.serviceType).orEmpty().toList().filter { it !in told }.forEach { it.onServiceFound(info); told.add(it) }
                            nsd.getResolveListeners(info).orEmpty().toList().filter { it !in told }.forEach { it.onServiceResolved(info); told.add(it) }
                        }.onFailure { System.err.println("announce retry: $it") }
                        Thread.sleep(20)
                    }
                }
            }
        }
    }
}
