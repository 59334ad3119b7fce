package io.lorvorio.helper.ipc

import android.os.Binder
import android.os.IBinder
import io.lorvorio.bridge.ILogCallback
import io.lorvorio.bridge.IShellService
import io.lorvorio.helper.bootstrap.HelperActivationMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object HelperBinderRegistry {

    /**
     * This is created on first use and kept for the life of the process.
     */
    val processDeathToken: IBinder by lazy { Binder() }

    /**
     * Expected activation mode for the next binder arrival. When it is
     * [HelperActivationMode.NONE], the mode is derived from the shell UID.
     */
    @Volatile
    var pendingActivationMode: HelperActivationMode =
        HelperActivationMode.NONE

    /**
     * This lock keeps shellService, deathRecipient and _snapshot changing together; the volatile
     * fields may be read without it.
     */
    val lock: Any = Any()

    @Volatile
    var shellService: IShellService? = null

    // Active death recipient, kept so it can be unlinked when the service is replaced.
    @Volatile
    var deathRecipient: ShellServiceDeathRecipient? = null

    @Volatile
    var lastLogCallback: ILogCallback? = null

    /**
     * Redaction stays on until a caller sets it otherwise.
     */
    @Volatile
    var lastLogRedaction: Boolean = true

    val _snapshot = MutableStateFlow(ShellBinderSnapshot())
    val snapshot: StateFlow<ShellBinderSnapshot> = _snapshot.asStateFlow()

    /**
     * A registered service whose binder is no longer alive is cleared and reported as null.
     */
    fun getActiveService(): IShellService? {
        val service = shellService ?: return null
        return if (service.asBinder().isBinderAlive) {
            service
        } else {
            // Cleared only while still registered, so a service registered meanwhile stays.
            synchronized(lock) { if (shellService === service) clearActiveService() }
            null
        }
    }

    /**
     * The recipient is unlinked before the references are dropped; a failed unlink is ignored.
     */
    fun clearActiveService() {
        synchronized(lock) {
            val svc = shellService
            val recipient = deathRecipient
            if (svc != null && recipient != null) {
                runCatching { svc.asBinder().unlinkToDeath(recipient, 0) }
            }
            deathRecipient = null
            shellService = null
            _snapshot.value = ShellBinderSnapshot()
        }
    }
}
