package io.lorvorio.helper.voip

import io.lorvorio.bridge.model.VoipCallEvent

/** Holds the calls still active, by event id, in the order they became active. */
class VoipCallTracker {
    val activeCalls = LinkedHashMap<String, VoipCallEvent>()

    /** Returns an active event itself; after an end, the latest call still active, else the ended event. */
    @Synchronized
    fun onEvent(event: VoipCallEvent): VoipCallEvent {
        if (event.isActive) {
            activeCalls[event.eventId] = event
            return event
        }
        activeCalls.remove(event.eventId)
        return activeCalls.values.lastOrNull() ?: event
    }
}
