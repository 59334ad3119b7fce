/*
 * Tests three guarded paths under Robolectric: publishing the engine's binder through
 * HelperBinderProvider's call method, the forwarding of engine logs to the stored log callback
 * with phone numbers redacted, and HelperBridgeService refusing a caller whose package is not
 * trusted. setUp and tearDown clear the registry, the stored callback, the pending tokens and the
 * logger sink, so each test starts with no engine running.
 */
package io.lorvorio.helper.ipc

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import io.lorvorio.bridge.IHelperBridge
import io.lorvorio.bridge.ILogCallback
import io.lorvorio.bridge.IRecordingCallback
import io.lorvorio.bridge.model.RecordingFailure
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.bootstrap.HelperActivationMode
import io.lorvorio.helper.bootstrap.ShellLaunchSecurity
import io.lorvorio.helper.shell.ShellService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** Issue 5: the engine's publish through HelperBinderProvider, its log redaction, and the bridge's refusal. */
@RunWith(RobolectricTestRunner::class)
class ShellEngineTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        HelperBinderRegistry.clearActiveService()
        HelperBinderRegistry.lastLogCallback = null
        ShellLaunchSecurity.pendingTokens.clear()
    }

    @After
    fun tearDown() {
        HelperBinderRegistry.clearActiveService()
        HelperBinderRegistry.lastLogCallback = null
        BridgeLogger.sink = null
    }

    /** What ShellServiceMain sends to the provider. */
    private fun publish(secret: String?, service: ShellService = ShellService()): Bundle? =
        ctx.contentResolver.call(
            Uri.parse("content://${HelperBinderProvider.AUTHORITY}"), "publish_shell_binder", null,
            Bundle().apply {
                putString(HelperBinderProvider.LAUNCH_SECRET_EXTRA, secret)
                putBinder("shell_binder", service)
                // The pid 4242 is checked later in the registry snapshot.
                putInt("engine_pid", 4242)
            })

    /**
     * The block must throw SecurityException and leave no engine running; any other exception
     * fails the test.
     */
    private fun assertRefused(what: String, block: () -> Unit) {
        try {
            block(); fail("$what was accepted")
        } catch (expected: SecurityException) {
        }
        assertFalse(HelperBinderRegistry.snapshot.value.running)
    }

    @Test
    fun publishNeedsShellOrRootUidAndAOneTimeSecret() {
        val secret = ShellLaunchSecurity.issueInternalSecret()
        // An app-range UID is refused even though it carries a valid secret.
        ShadowBinder.setCallingUid(10_123)
        assertRefused("an app UID") { publish(secret) }
        ShadowBinder.setCallingUid(2000)
        // A shell UID offering a 64-character secret that was never issued is refused.
        assertRefused("a wrong secret") { publish("0".repeat(64)) }

        // An accepted publish returns the registry's process death token under shell_binder,
        // compared by identity.
        assertTrue(publish(secret)!!.getBinder("shell_binder") === HelperBinderRegistry.processDeathToken)
        val snapshot = HelperBinderRegistry.snapshot.value
        assertTrue(snapshot.running)
        assertEquals(4242, snapshot.pid)
        // A publish made with an internal secret is recorded as USB_ADB.
        assertEquals(HelperActivationMode.USB_ADB, snapshot.activationMode)

        HelperBinderRegistry.clearActiveService()
        // The accepted publish consumed the secret, so replaying it is refused.
        assertRefused("a reused secret") { publish(secret) }
    }

    @Test
    fun engineLogsReachCallbackWithPhoneNumbersRedacted() {
        val lines = mutableListOf<String>()
        // Set earlier through the bridge; the provider applies it to the newly published engine.
        HelperBinderRegistry.lastLogCallback = object : ILogCallback.Stub() {
            override fun onLogEvent(level: String?, tag: String?, message: String?, throwable: String?) {
                lines += message.orEmpty()
            }
        }
        ShadowBinder.setCallingUid(2000)
        // Publishing applies the stored callback to the engine, so later BridgeLogger calls reach
        // it.
        publish(ShellLaunchSecurity.issueInternalSecret())
        BridgeLogger.i("Call", "dialing +49 170 1234567 now")
        // The number inside the message is replaced and the words around it are kept; the
        // collected lines serve as the failure message.
        assertTrue(lines.toString(), "dialing [PHONE_REDACTED] now" in lines)
    }

    @Test
    fun bridgeRefusesUntrustedCaller() {
        val bridge = IHelperBridge.Stub.asInterface(
            Robolectric.buildService(HelperBridgeService::class.java).create().get().onBind(Intent()))
        // UID 10 777 maps only to a package that is not trusted.
        shadowOf(ctx.packageManager).setPackagesForUid(10_777, "com.example.other")
        ShadowBinder.setCallingUid(10_777)
        val failures = mutableListOf<RecordingFailure?>()
        val callback = object : IRecordingCallback.Stub() {
            override fun onRecordingFailure(failure: RecordingFailure?) { failures += failure }
        }
        // Every bridge method listed here must throw SecurityException for this caller.
        for (call in listOf<() -> Unit>(
            { bridge.status }, { bridge.protocolVersion }, { bridge.ensureEngineReady(500) },
            { bridge.setLogCallback(null, true) }, { bridge.startRecording(null, null, callback) },
        )) {
            try {
                call(); fail("untrusted call accepted")
            } catch (expected: SecurityException) {
            }
        }
        // Of all the calls, only startRecording reports to its callback, and it reports
        // CALLER_UNTRUSTED exactly once.
        assertEquals(listOf(RecordingFailure.CALLER_UNTRUSTED), failures)
    }
}
