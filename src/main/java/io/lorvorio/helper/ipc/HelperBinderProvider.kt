/*
 * Accepts an `IShellService` binder from a shell or root process through `ContentProvider.call`
 * and records it in `HelperBinderRegistry`. Only the "publish_shell_binder" method is served. The
 * caller's UID is checked first, then a single-use launch secret from `ShellLaunchSecurity`, and
 * only then is the binder read. The new service replaces any earlier one under
 * `HelperBinderRegistry.lock`, with its death recipient swapped and the snapshot `StateFlow`
 * updated. Afterwards the last log callback is reattached to it, the activation mode is saved to
 * preferences, and the process-wide death token is returned.
 */
package io.lorvorio.helper.ipc

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import io.lorvorio.bridge.IShellService
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.bootstrap.HelperActivationMode
import io.lorvorio.helper.bootstrap.ShellLaunchSecurity
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class HelperBinderProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /**
     * Any method name other than "publish_shell_binder" throws `IllegalArgumentException` instead
     * of returning null.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return when (method) {
            "publish_shell_binder" -> {
                // `getCallingUid` reports the UID of the IPC caller, so a UID such as 10123 is
                // rejected before the payload is even examined.
                val callerUid = Binder.getCallingUid()
                if (callerUid != SHELL_UID && callerUid != ROOT_UID) {
                    BridgeLogger.w(TAG, "Rejected shell binder publish from untrusted UID $callerUid")
                    throw SecurityException("Caller UID $callerUid is not shell/root")
                }
                if (extras == null) {
                    throw SecurityException("Missing payload bundle")
                }
                // Require a one-time launch secret before accepting any binder.
                val secretGiven = extras.getString(LAUNCH_SECRET_EXTRA)
                // One timestamp serves both pruning and the expiry check, so the two cannot
                // disagree about which tokens are still live.
                val now = System.currentTimeMillis()
                // Holding the `ShellLaunchSecurity.INSTANCE` monitor makes pruning, matching and
                // removal one step, so two concurrent publishes cannot both consume the same
                // token.
                val secretValid = synchronized(ShellLaunchSecurity.INSTANCE) {
                    ShellLaunchSecurity.pruneExpired(now)
                    // Pruning has already run even when no secret is supplied.
                    if (secretGiven.isNullOrBlank()) return@synchronized false
                    val given = secretGiven.toByteArray(StandardCharsets.UTF_8)
                    // Compare against every pending token in constant time.
                    var matched: String? = null
                    // The loop does not stop at a match, so every pending token is compared each
                    // time; with three pending tokens, all three comparisons run.
                    for (candidate in ShellLaunchSecurity.pendingTokens.keys) {
                        if (MessageDigest.isEqual(candidate.toByteArray(StandardCharsets.UTF_8), given)) {
                            matched = candidate
                        }
                    }
                    // Removing the matched entry makes the secret single-use, and no match yields
                    // false.
                    val token = matched?.let { ShellLaunchSecurity.pendingTokens.remove(it) }
                        ?: return@synchronized false
                    // Expiry is checked only after removal, so a stale match is consumed and
                    // rejected; expiresAtMs 1000 with now 1001 gives false.
                    token.expiresAtMs >= now
                }
                if (!secretValid) {
                    BridgeLogger.w(TAG, "Rejected shell binder publish: invalid or expired launch secret (uid=$callerUid)")
                    throw SecurityException("Invalid or expired Helper launch secret")
                }
                val binder = extras.getBinder("shell_binder")
                    ?: throw IllegalArgumentException("Missing shell_binder")
                val service = IShellService.Stub.asInterface(binder)
                    ?: throw IllegalArgumentException("Invalid IShellService binder")
                val pid = extras.getInt("engine_pid", -1)
                // Each remote query is wrapped, so a failing service still registers; its UID
                // falls back to the caller's UID and both permission flags to false.
                val shellUid = runCatching { service.shellUid }.getOrDefault(callerUid)
                val canCaptureOutput = runCatching {
                    service.hasPermission("android.permission.CAPTURE_AUDIO_OUTPUT")
                }.getOrDefault(false)
                val canVoiceComm = runCatching {
                    service.hasPermission("android.permission.CAPTURE_VOICE_COMMUNICATION_OUTPUT")
                }.getOrDefault(false)

                // The labelled block lets the dead-binder case return its cleared snapshot early,
                // skipping registration and the log-callback step.
                val snapshot = run register@{
                    val registered = synchronized(HelperBinderRegistry.lock) {
                        val previous = HelperBinderRegistry.shellService
                        val previousRecipient = HelperBinderRegistry.deathRecipient
                        // The previous service's recipient is unlinked before replacement, so the
                        // registry references one death recipient at a time.
                        if (previous != null && previousRecipient != null) {
                            runCatching { previous.asBinder().unlinkToDeath(previousRecipient, 0) }
                        }
                        // Clearing first means that, when linking fails, no recipient for the
                        // replaced service remains.
                        HelperBinderRegistry.deathRecipient = null
                        val serviceBinder = service.asBinder()
                        val recipient = ShellServiceDeathRecipient(pid, shellUid, service)
                        val linkResult = runCatching { serviceBinder.linkToDeath(recipient, 0) }
                        linkResult.onFailure {
                            BridgeLogger.w(REGISTRY_TAG, "Failed to linkToDeath on ShellService", it)
                        }
                        // A failed `linkToDeath` is tolerated while the binder is still alive;
                        // only a dead binder clears the registry and pending mode.
                        if (linkResult.isFailure && !serviceBinder.isBinderAlive) {
                            HelperBinderRegistry.pendingActivationMode = HelperActivationMode.NONE
                            HelperBinderRegistry.shellService = null
                            HelperBinderRegistry._snapshot.value = ShellBinderSnapshot()
                            return@register HelperBinderRegistry._snapshot.value
                        }

                        HelperBinderRegistry.shellService = service
                        HelperBinderRegistry.deathRecipient = recipient

                        // A pending mode other than NONE wins; otherwise UID 0 gives ROOT and any
                        // other UID gives USB_ADB, e.g. pending NONE with UID 2000 yields USB_ADB.
                        val activationMode = HelperBinderRegistry.pendingActivationMode
                            .takeIf { it != HelperActivationMode.NONE }
                            ?: if (shellUid == ROOT_UID) HelperActivationMode.ROOT else HelperActivationMode.USB_ADB
                        // Resetting makes a pending mode apply to exactly one binder arrival.
                        HelperBinderRegistry.pendingActivationMode = HelperActivationMode.NONE

                        ShellBinderSnapshot(
                            true,
                            pid,
                            shellUid,
                            activationMode,
                            canCaptureOutput,
                            canVoiceComm
                        ).also { HelperBinderRegistry._snapshot.value = it }
                    }
                    // This remote call runs after the lock is released, and reuses the stored
                    // redaction flag so the new service logs the same way as the old one.
                    val cb = HelperBinderRegistry.lastLogCallback
                    if (cb != null) {
                        runCatching { service.setLogCallback(cb.asBinder(), HelperBinderRegistry.lastLogRedaction) }
                    }
                    BridgeLogger.i(
                        REGISTRY_TAG,
                        "Registered ShellService uid=$shellUid pid=$pid mode=${registered.activationMode} " +
                            "captureOut=$canCaptureOutput voiceComm=$canVoiceComm"
                    )
                    registered
                }
                // The mode is persisted only for a running snapshot with a real mode, and `apply`
                // writes it asynchronously.
                if (snapshot.running && snapshot.activationMode != HelperActivationMode.NONE) {
                    context?.applicationContext
                        ?.getSharedPreferences("lorvorio_helper_prefs", Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putString("last_activation_mode", snapshot.activationMode.name)
                        ?.apply()
                }
                // Every successful publish returns the same lazily created `Binder` from
                // `HelperBinderRegistry`.
                Bundle().apply { putBinder("shell_binder", HelperBinderRegistry.processDeathToken) }
            }
            else -> throw IllegalArgumentException("Unsupported method: $method")
        }
    }

    /**
     * The table operations return null or 0, since this provider serves only `call`.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val TAG = "HelperBinderProvider"
        private const val REGISTRY_TAG = "HelperBinderRegistry"

        /**
         * Publishes are accepted only from these two UIDs, and the root UID also selects ROOT mode
         * when no pending mode is set.
         */
        private const val SHELL_UID = 2000
        private const val ROOT_UID = 0

        /** The provider's authority (AndroidManifest.xml); ShellServiceMain publishes to it. */
        const val AUTHORITY = "io.lorvorio.helper.binder"

        /** Extra key for the one-time launch secret. Callers must include this
         *  in the publish_shell_binder extras bundle. */
        const val LAUNCH_SECRET_EXTRA = "launch_secret"
    }
}
