/*
 * Holds the setup command shown on the Computer screen as a StateFlow, paired with a manual USB
 * ADB secret issued by ShellLaunchSecurity. open issues a secret and shows the command built from
 * it. ensureFresh later keeps, reissues or drops that secret depending on its pending token.
 * dismiss, or a new secret replacing it, revokes the secret unless copied was set.
 */
package io.lorvorio.helper.ui

import io.lorvorio.helper.bootstrap.HelperActivationMode
import io.lorvorio.helper.bootstrap.ShellLaunchSecurity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared state for opening the Computer screen and copying its setup command.
 *
 * A shown secret that was not copied is revoked when the command is dismissed or replaced.
 */
class ComputerSetupSession(
    private val build: (secret: String) -> String,
    private val canLaunch: () -> Boolean,
) {
    private val clock: () -> Long = { System.currentTimeMillis() }
    private val current = MutableStateFlow<ComputerCommand?>(null)
    private var secret: String? = null
    var copied = false

    val command: StateFlow<ComputerCommand?> = current.asStateFlow()

    /** Issues a fresh secret when launching is allowed, otherwise dismisses the command. */
    fun open() {
        if (!canLaunch()) {
            dismiss()
            return
        }
        display(ShellLaunchSecurity.issueManualAdbSecret(clock()))
    }

    /** Re-checks the shown secret: keeps it while valid, replaces it once expired, dismisses it otherwise. */
    fun ensureFresh() {
        val visibleSecret = secret ?: return
        if (!canLaunch()) {
            dismiss()
            return
        }
        val now = clock()
        // The token lookup and any reissue run while holding the ShellLaunchSecurity monitor, so
        // code synchronizing on it sees the expiry check and replacement as one step. A missing
        // token or one for another mode yields null.
        val displayed = synchronized(ShellLaunchSecurity) {
            val token = ShellLaunchSecurity.pendingTokens[visibleSecret]
            if (token != null && token.mode == HelperActivationMode.USB_ADB) {
                if (now < token.expiresAtMs) visibleSecret else ShellLaunchSecurity.issueManualAdbSecret(now)
            } else {
                null
            }
        }
        if (displayed == null) {
            dismiss()
            return
        }
        if (displayed != visibleSecret) display(displayed)
    }

    fun dismiss() {
        // Only an uncopied secret is revoked; a copied one stays pending in ShellLaunchSecurity.
        if (!copied) secret?.let(ShellLaunchSecurity::revoke)
        secret = null
        copied = false
        current.value = null
    }

    private fun display(newSecret: String) {
        // Replacing a command that is already shown marks the new one REFRESHED, while the first
        // display carries no feedback.
        val carriedFeedback = if (current.value == null) null else CommandFeedback.REFRESHED
        // As in dismiss, a replaced secret that was not copied is revoked.
        if (!copied) secret?.let(ShellLaunchSecurity::revoke)
        secret = newSecret
        copied = false
        current.value = ComputerCommand(build(newSecret), carriedFeedback)
    }
}
