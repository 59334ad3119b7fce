package io.lorvorio.helper.ipc

import android.os.IBinder
import io.lorvorio.bridge.IShellService
import io.lorvorio.core.logging.BridgeLogger

/**
 * [IBinder.DeathRecipient] used with [HelperBinderRegistry]. It only clears the
 * registry when the dead [service] is still the active one.
 */
class ShellServiceDeathRecipient(
    val pid: Int,
    val uid: Int,
    val service: IShellService,
) : IBinder.DeathRecipient {
    override fun binderDied() {
        BridgeLogger.w("HelperBinderRegistry", "ShellService process died (pid=$pid uid=$uid)")
        // The identity check runs under the registry lock, so a late death of a replaced service
        // never clears its successor.
        synchronized(HelperBinderRegistry.lock) {
            if (HelperBinderRegistry.shellService === service) {
                HelperBinderRegistry.shellService = null
                HelperBinderRegistry.deathRecipient = null
                HelperBinderRegistry._snapshot.value = ShellBinderSnapshot()
            }
        }
    }
}
