/*
 * Runs a bound AIDL service that lets an allowed dialer app read helper status, drive recording,
 * subscribe to VoIP call events and route logs. Each binder method first calls
 * enforceTrustedCaller, which throws SecurityException unless the calling UID passes both a
 * package-name check and a signing check. Recording and log calls are forwarded to whatever engine
 * service HelperBinderRegistry currently holds. startRecording and ensureEngineReady may block the
 * binder thread while EngineProcessManager brings the engine up. Listener registration shares
 * VoipEventHub's locks with the code that broadcasts call events.
 */
package io.lorvorio.helper.ipc

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.ParcelFileDescriptor

import io.lorvorio.bridge.IHelperBridge
import io.lorvorio.bridge.IHelperCallListener
import io.lorvorio.bridge.ILogCallback
import io.lorvorio.bridge.IRecordingCallback
import io.lorvorio.bridge.model.HelperStatus
import io.lorvorio.bridge.model.RecordingFailure
import io.lorvorio.bridge.model.RecordingPlan
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.core.security.SigningVerifier
import io.lorvorio.helper.bootstrap.EngineProcessManager
import io.lorvorio.helper.bootstrap.HelperPreferences
import io.lorvorio.helper.bootstrap.HelperTrustConfig
import io.lorvorio.helper.voip.VoipEventHub

import kotlinx.coroutines.runBlocking

/**
 * AIDL service through which the trusted dialer controls recording.
 * Only callers from the LorvoRio Dialer allowlist are accepted; recording calls
 * are forwarded to the shell engine's IShellService.
 */
class HelperBridgeService : Service() {
    /**
     * Lazy, so applicationContext is only read on the first binder call, after the service has
     * been attached to its context.
     */
    private val prefs by lazy { HelperPreferences(applicationContext) }
    private val engineManager by lazy { EngineProcessManager.getInstance(applicationContext) }

    private val binder = object : IHelperBridge.Stub() {
        override fun getStatus(): HelperStatus {
            enforceTrustedCaller()
            // reachable needs both the snapshot's running flag and a non-null service; when it is
            // false, uid is reported as -1 and both capture flags as false, whatever the snapshot
            // holds.
            val snapshot = HelperBinderRegistry.snapshot.value
            val reachable = snapshot.running && HelperBinderRegistry.getActiveService() != null
            return HelperStatus(
                reachable,
                snapshot.activationMode.name,
                if (reachable) snapshot.uid else -1,
                reachable && snapshot.hasCaptureAudioOutput,
                reachable && snapshot.hasCaptureVoiceCommOutput,
                prefs.prefs.getBoolean("voip_detection_enabled", true),
            )
        }

        override fun startRecording(
            outputFile: ParcelFileDescriptor?,
            plan: RecordingPlan?,
            callback: IRecordingCallback?,
        ) {
            // The outer finally closes outputFile on every path, including the early throws below,
            // so this process never keeps the descriptor open.
            try {
                try {
                    enforceTrustedCaller()
                } catch (e: SecurityException) {
                    // The callback is told the reason before the exception is rethrown;
                    // runCatching keeps a dead callback from replacing the SecurityException.
                    runCatching { callback?.onRecordingFailure(RecordingFailure.CALLER_UNTRUSTED) }
                    throw e
                }
                if (outputFile == null || plan == null) {
                    runCatching { callback?.onRecordingFailure(RecordingFailure.CAPTURE_START_FAILED) }
                    throw IllegalArgumentException("Missing outputFile or recording plan")
                }

                // With no active engine, this binder thread blocks for up to 5 s in
                // awaitShellEngine, then reads the registry again only if the wait reported
                // success.
                var service = HelperBinderRegistry.getActiveService()
                if (service == null) {
                    val ready = runBlocking {
                        awaitShellEngine(this@HelperBridgeService)
                    }
                    if (ready) {
                        service = HelperBinderRegistry.getActiveService()
                    }
                }

                if (service == null) {
                    BridgeLogger.w("HelperBridgeService", "startRecording called while shell engine unavailable")
                    runCatching { callback?.onRecordingFailure(RecordingFailure.ENGINE_UNAVAILABLE) }
                    throw IllegalStateException("LorvoRio Helper shell engine unavailable")
                }

                try {
                    service.startRecording(
                        outputFile,
                        plan,
                        callback?.asBinder(),
                    )
                } catch (t: Throwable) {
                    BridgeLogger.e("HelperBridgeService", "Forwarding startRecording to ShellService failed", t)
                    // A DeadObjectException or a binder that is no longer alive maps to
                    // ENGINE_UNAVAILABLE; any other failure, such as the engine rejecting the
                    // plan, maps to CAPTURE_START_FAILED.
                    val cause = if (t is DeadObjectException || !service.asBinder().isBinderAlive) {
                        RecordingFailure.ENGINE_UNAVAILABLE
                    } else {
                        RecordingFailure.CAPTURE_START_FAILED
                    }
                    runCatching { callback?.onRecordingFailure(cause) }
                    // IllegalStateException is one of the types Binder can carry back to the
                    // client, so other throwables are wrapped in it, keeping the cause and falling
                    // back to a fixed message when there is none.
                    throw (t as? IllegalStateException)
                        ?: IllegalStateException(t.message ?: "Shell recording start failed", t)
                }
            } finally {
                runCatching { outputFile?.close() }
            }
        }

        // Pause, resume and stop are best effort: they do nothing when no engine is registered,
        // and IPC failures are logged instead of reaching the caller.
        override fun pauseRecording() {
            enforceTrustedCaller()
            runCatching { HelperBinderRegistry.getActiveService()?.pauseRecording() }
                .onFailure { BridgeLogger.w("HelperBridgeService", "pauseRecording IPC failed", it) }
        }

        override fun resumeRecording() {
            enforceTrustedCaller()
            runCatching { HelperBinderRegistry.getActiveService()?.resumeRecording() }
                .onFailure { BridgeLogger.w("HelperBridgeService", "resumeRecording IPC failed", it) }
        }

        override fun stopRecording() {
            enforceTrustedCaller()
            runCatching { HelperBinderRegistry.getActiveService()?.stopRecording() }
                .onFailure { BridgeLogger.w("HelperBridgeService", "stopRecording IPC failed", it) }
        }
        
        override fun registerVoipListener(listener: IHelperCallListener?) {
            enforceTrustedCaller()
            listener?.let {
                // Replay the currently active calls to the newly registered listener.
                val activeCalls = synchronized(VoipEventHub.broadcastLock) {
                    VoipEventHub.listeners.register(it)
                    val tracker = VoipEventHub.callTracker
                    synchronized(tracker) {
                        tracker.activeCalls.values.toList()
                    }
                }
                // Replay runs outside the locks, so a slow or dead listener cannot stall
                // broadcasts; each failure is logged and the loop continues with the next event.
                for (event in activeCalls) {
                    runCatching { it.onVoipCallStateChanged(event) }
                        .onFailure { ex ->
                            BridgeLogger.w(
                                "VoipEventHub",
                                "Failed replaying active VoipCallEvent to AIDL listener",
                                ex
                            )
                        }
                }
            }
        }

        override fun unregisterVoipListener(listener: IHelperCallListener?) {
            enforceTrustedCaller()
            listener?.let {
                // Takes the same lock as registration, so removal cannot overlap a broadcast pass.
                synchronized(VoipEventHub.broadcastLock) {
                    VoipEventHub.listeners.unregister(it)
                }
            }
        }

        override fun setLogCallback(
            callback: ILogCallback?,
            enableRedaction: Boolean,
        ) {
            enforceTrustedCaller()

            // The callback and redaction flag are stored even when no engine is active, and a null
            // callback replaces any earlier one.
            HelperBinderRegistry.lastLogCallback = callback
            HelperBinderRegistry.lastLogRedaction = enableRedaction

            // Forward the log callback to the shell engine; failures are ignored.
            runCatching {
                HelperBinderRegistry.getActiveService()?.setLogCallback(callback?.asBinder(), enableRedaction)
            }
        }

        override fun getProtocolVersion(): Int {
            enforceTrustedCaller()
            // Fixed protocol number returned to the client.
            return 1
        }

        override fun ensureEngineReady(timeoutMs: Int): Boolean {
            enforceTrustedCaller()
            // Returns at once without blocking when an engine is already registered.
            if (HelperBinderRegistry.getActiveService() != null) return true

            // Clamps the caller's timeout, so 100 becomes 500 ms, 60000 becomes 15000 ms, and
            // negative values become 500 ms.
            val guardTimeout = timeoutMs.toLong().coerceIn(500L, 15_000L)

            return runBlocking {
                engineManager.ensureEngineReady(guardTimeout)
            }
        }
    }

    /**
     * Every package sharing the caller's UID must be in the name set. If the UID has no packages,
     * or any one falls outside the set, the caller is rejected with no signature check. For
     * example, a UID shared by io.lorvorio.dialer and another package is rejected because of the
     * other package. Only when all names match is the UID checked against the allowed SHA-256
     * signing digests.
     */
    fun enforceTrustedCaller() {
        val callingUid = Binder.getCallingUid()
        val lorvorioDialerPackages = setOf("io.lorvorio.dialer")
        val packages = applicationContext.packageManager.getPackagesForUid(callingUid).orEmpty()
        val untrustedPackage = if (packages.isEmpty()) {
            SigningVerifier.VerificationResult(
                trusted = false,
                packageName = null,
                observedSha256 = emptySet(),
                reason = "No package for UID $callingUid"
            )
        } else {
            packages.firstOrNull { it !in lorvorioDialerPackages }?.let { pkg ->
                SigningVerifier.VerificationResult(
                    trusted = false,
                    packageName = pkg,
                    observedSha256 = emptySet(),
                    reason = "Package $pkg is not in LorvoRio Dialer allowlist"
                )
            }
        }
        val result = untrustedPackage ?: SigningVerifier.verifyCallingUid(
            context = applicationContext,
            uid = callingUid,
            allowlist = HelperTrustConfig.getAllowedDialerSha256(applicationContext),
        )
        // Logs UID, package and reason before throwing, so each rejection leaves a trace on this
        // side of the binder.
        if (!result.trusted) {
            BridgeLogger.w(
                "HelperBridgeService",
                "Blocked untrusted AIDL caller uid=$callingUid pkg=${result.packageName}: ${result.reason}",
            )
            throw SecurityException("Untrusted LorvoRio Bridge caller: ${result.reason}")
        }
    }

    /** Waits up to 5 s for the shell engine, relaunching it through the last activation mode. */
    private suspend fun awaitShellEngine(context: Context): Boolean =
        EngineProcessManager.getInstance(context).ensureEngineReady(5_000L)

    /**
     * Every bind gets the same stub instance, so all clients share the state behind it.
     */
    override fun onBind(intent: Intent): IBinder = binder
}
