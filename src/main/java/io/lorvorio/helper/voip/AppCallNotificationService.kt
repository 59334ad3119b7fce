/*
 * Watches notifications from packages in AppCallSources.Packages and turns ongoing CallStyle
 * notices into VoipCallEvent dispatches through VoipEventHub. When a notice goes away, the same
 * event is sent with isActive false. refreshNotices reconciles all tracked keys with the active
 * notifications on connect, disconnect, destroy and every preference change, and starts or stops
 * an audio-mode listener. All bookkeeping is keyed by notification key and cleared together in
 * endNotice. With automatic calls on, a posted notice waits up to 2500 ms for communication audio
 * before it is published as automatic or as a prompt.
 */
package io.lorvorio.helper.voip

import android.app.Notification
import android.app.Person
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.annotation.RequiresApi
import io.lorvorio.bridge.AppCallSources
import io.lorvorio.bridge.model.VoipCallEvent
import io.lorvorio.helper.bootstrap.HelperPreferences
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class AppCallNotificationService : NotificationListenerService() {
    private val preferences by lazy { HelperPreferences(applicationContext) }
    private val audio by lazy { getSystemService(AudioManager::class.java)!! }
    /**
     * Delayed waiting checks are posted to the main looper through this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * published maps a key to the event already dispatched for it, pending holds the delayed check
     * of a waiting key, and automatic marks keys published automatically.
     */
    private val published = LinkedHashMap<String, VoipCallEvent>()
    private val pending = LinkedHashMap<String, Runnable>()
    private val automatic = LinkedHashSet<String>()
    /** Automatic notices ended after automatic calls were turned off; skipped while they stay posted. */
    private val ended = LinkedHashSet<String>()
    /** Notices seen while the audio mode was in communication. */
    private val callAudio = LinkedHashSet<String>()
    private var connected = false
    private var stopObserving: (() -> Unit)? = null
    private var stopWatchingMode: (() -> Unit)? = null

    override fun onListenerConnected() {
        connected = true
        // Drops an earlier preference listener before registering a new one, so a reconnect never
        // leaves two listeners refreshing.
        stopObserving?.invoke()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refreshNotices() }
        preferences.prefs.registerOnSharedPreferenceChangeListener(listener)
        stopObserving = { preferences.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        refreshNotices()
    }

    override fun onListenerDisconnected() {
        connected = false
        stopObserving?.invoke()
        stopObserving = null
        refreshNotices()
    }

    override fun onDestroy() {
        connected = false
        stopObserving?.invoke()
        stopObserving = null
        refreshNotices()
        super.onDestroy()
    }

    override fun onNotificationPosted(evt: StatusBarNotification) {
        if (connected) updateNotice(evt, posted = true, callAfterGrace = false)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) = endNotice(sbn.key)

    private fun refreshNotices() {
        val enabled = connected && preferences.voipDetectionEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        // The mode watcher is toggled only when its presence disagrees with enabled. updateNotice
        // treats a non-null stopWatchingMode as audio mode being observable, so a failed
        // registration leaves it null and notices fall back to prompts.
        if ((stopWatchingMode != null) != enabled) {
            stopWatchingMode = if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching {
                    val manager = audio
                    val listener = AudioManager.OnModeChangedListener { onAudioModeChanged(it) }
                    manager.addOnModeChangedListener(mainExecutor, listener)
                    val stop: () -> Unit = { manager.removeOnModeChangedListener(listener) }
                    stop
                }.getOrNull()
            } else {
                stopWatchingMode?.let { stop -> runCatching(stop) }
                null
            }
        }
        // Every waiting notice is ended first, so no timer survives a refresh. Those still posted
        // are re-examined below with posted false, which makes them prompts.
        pending.keys.toList().forEach(::endNotice)
        if (!enabled) {
            published.keys.toList().forEach(::endNotice)
            ended.clear()
            return
        }
        // With automatic calls switched off, automatically published notices are ended and kept in
        // ended, so updateNotice skips them while the same notification stays posted.
        if (!preferences.prefs.getBoolean("automatic_app_calls", false)) {
            automatic.toList().forEach { key ->
                endNotice(key)
                ended.add(key)
            }
        }
        val notices = (runCatching { activeNotifications }.getOrNull() ?: emptyArray())
            .filter { it.user == Process.myUserHandle() && it.packageName in AppCallSources.Packages }
        val activeKeys = notices.mapTo(LinkedHashSet(), StatusBarNotification::getKey)
        // Forgets ended keys whose notifications are gone, and ends published events whose
        // notification disappeared.
        ended.retainAll(activeKeys)
        (published.keys - activeKeys).toList().forEach(::endNotice)
        notices.forEach { updateNotice(it, posted = false, callAfterGrace = false) }
    }

    /** Re-checks waiting notices when the audio mode changes. */
    private fun onAudioModeChanged(mode: Int) {
        // Each waiting key is re-read with callAfterGrace false, so entering communication mode
        // can publish it as automatic before the delay runs out.
        pending.keys.toList().forEach { checkWaiting(it, false) }
    }

    /** Re-examines a waiting notice against the single posted notification with its key. */
    private fun checkWaiting(key: String, callAfterGrace: Boolean) {
        if (!connected || key !in pending) return
        // If the lookup throws or finds no single match, the notice counts as gone and is ended.
        val notice = runCatching { getActiveNotifications(arrayOf(key)) }.getOrNull()
            ?.singleOrNull { it.key == key }
        if (notice == null) {
            endNotice(key)
        } else {
            updateNotice(notice, posted = true, callAfterGrace = callAfterGrace)
        }
    }

    private fun updateNotice(evt: StatusBarNotification, posted: Boolean, callAfterGrace: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !preferences.voipDetectionEnabled ||
            evt.user != Process.myUserHandle() || evt.packageName !in AppCallSources.Packages
        ) return
        val notification = evt.notification
        // A non-call category ends any event for the key. A null category is still checked against
        // the CallStyle template below.
        if (notification.category != null && notification.category != Notification.CATEGORY_CALL) {
            endNotice(evt.key)
            return
        }
        val key = evt.key
        // Only an ongoing call counts. A missing call type reads as 0 through Bundle.getInt, and
        // any exception makes the result false.
        val ongoingCall = runCatching {
            val extras = notification.extras
            evt.packageName in AppCallSources.Packages &&
                (notification.category == Notification.CATEGORY_CALL || notification.category == null &&
                    extras?.getString(Notification.EXTRA_TEMPLATE) == Notification.CallStyle::class.java.name) &&
                (extras?.getInt(Notification.EXTRA_CALL_TYPE) ?: 0) ==
                Notification.CallStyle.CALL_TYPE_ONGOING
        }.getOrDefault(false)
        if (!ongoingCall) {
            endNotice(key)
            return
        }
        if (key in ended) return
        // Communication audio counts only while the mode watcher is registered.
        val hasOsCall = stopWatchingMode != null && runCatching {
            audio.mode == AudioManager.MODE_IN_COMMUNICATION
        }.getOrDefault(false)
        if (hasOsCall) callAudio.add(key)
        if (key in published) return
        val automaticNotice = preferences.prefs.getBoolean("automatic_app_calls", false)
        // Example: automatic on, watcher running, a posted notice and no communication audio gives
        // WAIT. The delayed check then runs with callAfterGrace true and gives PROMPT unless the
        // mode has switched by then.
        val action = when {
            !automaticNotice || stopWatchingMode == null || !posted -> NoticeAction.PROMPT
            hasOsCall -> NoticeAction.AUTOMATIC
            callAfterGrace -> NoticeAction.PROMPT
            else -> NoticeAction.WAIT
        }
        if (action == NoticeAction.WAIT) {
            // A repeated post for a waiting key keeps the original timer instead of restarting the
            // grace delay.
            if (key in pending) return
            val postNotice = Runnable { checkWaiting(key, true) }
            handler.postDelayed(postNotice, 2500L)
            pending[key] = postNotice
            return
        }
        pending.remove(key)?.let(handler::removeCallbacks)
        // The caller name is read only when automatic calls are enabled, and a failure leaves it
        // null.
        val caller = if (automaticNotice) runCatching {
            notification.extras?.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)?.name?.toString()?.takeIf { it.isNotBlank() }
        }.getOrNull() else null
        // An ongoing notice tells no direction and no handle; communication audio seen for the key
        // marks it as VoIP audio.
        val notice = VoipCallEvent(
            eventId = UUID.randomUUID().toString(),
            packageName = evt.packageName,
            callerName = caller,
            rawHandle = null,
            isIncoming = false,
            isVoipAudio = key in callAudio,
            isActive = true,
            timestampMs = System.currentTimeMillis(),
        )
        published[key] = notice
        if (action == NoticeAction.AUTOMATIC) automatic.add(key)
        VoipEventHub.dispatchEvent(notice, applicationContext)
    }

    /**
     * Clears the key from every tracking set first, so keys that were only waiting are handled
     * too. Only a published key produces an event.
     */
    private fun endNotice(key: String) {
        callAudio.remove(key)
        ended.remove(key)
        pending.remove(key)?.let(handler::removeCallbacks)
        automatic.remove(key)
        val notice = published.remove(key) ?: return
        // The end event keeps the published id, sets isActive false with a fresh timestamp.
        VoipEventHub.dispatchEvent(
            notice.copy(isActive = false, timestampMs = System.currentTimeMillis()),
            applicationContext,
        )
    }
}

private enum class NoticeAction { PROMPT, AUTOMATIC, WAIT }
