/*
 * Fans VOIP call events out to registered AIDL listeners, then wakes a trusted dialer package with
 * a broadcast. dispatchEvent runs the tracker, stores its result and broadcasts under
 * broadcastLock, so concurrent events are delivered one at a time. The wakeup is sent afterwards
 * on an IO coroutine. setVoipServiceEnabled switches the in-call service component on or off.
 */
package io.lorvorio.helper.voip

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.RemoteCallbackList
import io.lorvorio.bridge.IHelperCallListener
import io.lorvorio.bridge.model.VoipCallEvent
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.bootstrap.HelperTrustConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object VoipEventHub {

    val listeners = RemoteCallbackList<IHelperCallListener>()
    internal val broadcastLock = Any()

    internal val callTracker = VoipCallTracker()

    /**
     * SupervisorJob keeps one failed wakeup coroutine from cancelling later ones.
     */
    private val wakeupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmField
    val _latestEvent = MutableStateFlow<VoipCallEvent?>(null)

    fun dispatchEvent(event: VoipCallEvent, appContext: Context) {
        synchronized(broadcastLock) {
            val tracked = callTracker.onEvent(event)
            // Stores the tracker's result, which can be null or differ from the incoming event.
            _latestEvent.value = tracked
            // Each beginBroadcast must be matched by finishBroadcast, which the finally block
            // guarantees.
            val count = listeners.beginBroadcast()
            try {
                for (index in 0 until count) {
                    val listener = listeners.getBroadcastItem(index)
                    // One failing listener does not stop delivery to the others.
                    runCatching {
                        listener.onVoipCallStateChanged(event)
                        // When a call ends, also deliver the tracker's current event if it belongs to another call.
                        if (!event.isActive && tracked != null && tracked.eventId != event.eventId) {
                            listener.onVoipCallStateChanged(tracked)
                        }
                    }.onFailure { error ->
                        BridgeLogger.w("VoipEventHub", "Failed delivering VoipCallEvent to AIDL listener", error)
                    }
                }
            } finally {
                listeners.finishBroadcast()
            }
        }
        // Runs outside the lock, so resolving the dialer does not delay other dispatches; the
        // intent carries only its action and target package.
        wakeupScope.launch {
            val dialerPackage = HelperTrustConfig.resolveTrustedDialerPackage(appContext) ?: return@launch
            val intent = Intent("io.lorvorio.dialer.ACTION_VOIP_CALL_EVENT")
            intent.setPackage(dialerPackage)
            runCatching {
                appContext.sendBroadcast(intent)
            }.onFailure { error ->
                BridgeLogger.w("VoipEventHub", "Failed sending VoipCallEvent wakeup broadcast to $dialerPackage", error)
            }
        }
    }

    fun setVoipServiceEnabled(appContext: Context, enabled: Boolean) {
        val component = ComponentName(appContext, HelperVoipInCallService::class.java)
        val targetState = if (enabled) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }

        runCatching {
            appContext.packageManager.setComponentEnabledSetting(
                component,
                targetState,
                PackageManager.DONT_KILL_APP,
            )
            BridgeLogger.i("VoipEventHub", "HelperVoipInCallService component enabled=$enabled")
        }.onFailure { error ->
            BridgeLogger.w("VoipEventHub", "Failed toggling HelperVoipInCallService component state", error)
        }

    }

}
