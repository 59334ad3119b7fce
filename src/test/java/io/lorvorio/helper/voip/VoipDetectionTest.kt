/*
 * Tests VoIP call detection from three sources and checks what reaches a registered
 * IHelperCallListener. The sources are the in-call service, the call-style notification listener,
 * and direct dispatch into VoipEventHub. Other tests check that the bridge refuses a caller whose
 * UID maps to an unlisted package, and that no broadcast reaches a dialer package whose signature
 * is not listed. Another checks that the application disables the in-call service component when
 * the detection preference is off. The listener is registered before each test and removed after,
 * and the hub's active calls are cleared, so calls left open never appear in the next test's
 * events.
 */
package io.lorvorio.helper.voip

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import android.telecom.Phone
import androidx.test.core.app.ApplicationProvider
import io.lorvorio.bridge.IHelperBridge
import io.lorvorio.bridge.IHelperCallListener
import io.lorvorio.bridge.model.VoipCallEvent
import io.lorvorio.helper.HelperApplication
import io.lorvorio.helper.ipc.HelperBridgeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class VoipDetectionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val events = mutableListOf<VoipCallEvent>()
    private val listener = object : IHelperCallListener.Stub() {
        override fun onVoipCallStateChanged(event: VoipCallEvent) { events += event }
    }

    @Before fun register() { VoipEventHub.listeners.register(listener) }

    @After fun clear() {
        VoipEventHub.listeners.unregister(listener)
        // The clear holds the tracker's monitor so it cannot interleave with other code that
        // synchronizes on the tracker.
        synchronized(VoipEventHub.callTracker) { VoipEventHub.callTracker.activeCalls.clear() }
    }

    private fun update(call: Call, state: Int, properties: Int) {
        // Builds a ParcelableCall with the same id "tc" as the Call it updates, carrying only the
        // state and properties under test.
        val parcelable = ParcelableCall.ParcelableCallBuilder().setId("tc").setState(state).setProperties(properties)
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()
        // internalUpdate is hidden, so it is called reflectively to change the Call's state and
        // details the way a telecom update would.
        ReflectionHelpers.callInstanceMethod<Any>(call, "internalUpdate",
            ClassParameter.from(ParcelableCall::class.java, parcelable), ClassParameter.from(Map::class.java, emptyMap<String, Call>()))
        // Idling the main looper runs the callbacks posted by the update before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun runCall(properties: Int) {
        val service = Robolectric.buildService(HelperVoipInCallService::class.java).create().get()
        // The Call is built reflectively with a null Phone and a null InCallAdapter.
        val call = ReflectionHelpers.callConstructor(Call::class.java,
            ClassParameter.from(Phone::class.java, null), ClassParameter.from(String::class.java, "tc"),
            ClassParameter.from(InCallAdapter::class.java, null), ClassParameter.from(String::class.java, app.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType, 35))
        // The call is set to DIALING with its properties before onCallAdded, so the service sees
        // them from the start.
        update(call, Call.STATE_DIALING, properties)
        service.onCallAdded(call)
        // Going active, on hold and active again checks that holding and resuming produce no
        // further events.
        for (state in listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING, Call.STATE_ACTIVE)) {
            update(call, state, properties)
        }
        service.onCallRemoved(call)
    }

    @Test fun selfManagedCallGivesOneActiveAndOneEndedEventAndNormalCallNone() {
        // A self-managed call gives events; a call with no properties gives none.
        runCall(Call.Details.PROPERTY_SELF_MANAGED)
        assertEquals(listOf(true, false), events.map { it.isActive })
        // The end event reuses the start's eventId, which ties the two together.
        assertEquals(events[0].eventId, events[1].eventId)
        events.clear()
        runCall(0)
        assertEquals(emptyList<VoipCallEvent>(), events)
    }

    /**
     * Only the id and the active flag vary; the package is always com.whatsapp.
     */
    private fun event(id: String, active: Boolean) = VoipCallEvent(id, "com.whatsapp", null, null, false, false, active, 0L)

    @Test fun endingOneOfTwoCallsAlsoDeliversTheStillActiveCall() {
        listOf(event("a", true), event("b", true), event("a", false), event("b", false)).forEach { VoipEventHub.dispatchEvent(it, app) }
        // Four dispatches give five events. After a ends, b is delivered again as still active
        // before its own end: a+, b+, a-, b+, b-.
        assertEquals(listOf("a" to true, "b" to true, "a" to false, "b" to true, "b" to false), events.map { it.eventId to it.isActive })
        VoipEventHub.listeners.unregister(listener)
        VoipEventHub.dispatchEvent(event("c", true), app)
        // Once the listener is unregistered, dispatching c adds nothing and the count stays at 5.
        assertEquals(5, events.size)
    }

    private fun notice(pkg: String): StatusBarNotification {
        // CallStyle.forOngoingCall needs a hang-up PendingIntent; an empty immutable intent is
        // enough here.
        val hangUp = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(app, "calls")
            .setStyle(Notification.CallStyle.forOngoingCall(Person.Builder().setName("Ann").build(), hangUp)).build()
        // The notification is posted as id 1 from UID 10 123 under the given package.
        return StatusBarNotification(pkg, pkg, 1, null, 10_123, 0, notification, Process.myUserHandle(), null, 0L)
    }

    private fun postAndRemove(pkg: String) {
        val service = Robolectric.buildService(AppCallNotificationService::class.java).create().get()
        // The listener is connected before anything is posted, the order the system uses.
        service.onListenerConnected()
        val sbn = notice(pkg)
        service.onNotificationPosted(sbn)
        service.onNotificationRemoved(sbn)
    }

    @Test fun ongoingCallNoticeFromListedPackageGivesEventAndEndsOnRemoval() {
        postAndRemove("com.whatsapp")
        assertEquals(listOf(true, false), events.map { it.isActive })
        // Every event carries the notification's package name.
        assertEquals(setOf("com.whatsapp"), events.map { it.packageName }.toSet())
        assertEquals(events[0].eventId, events[1].eventId)
    }

    @Test fun unlistedPackageOrDisabledDetectionGivesNothing() {
        postAndRemove("com.example.unlisted")
        // Both halves must give nothing: first an unlisted package, then a listed one with
        // detection switched off in the preferences.
        app.getSharedPreferences("lorvorio_helper_prefs", 0).edit().putBoolean("voip_detection_enabled", false).commit()
        postAndRemove("com.whatsapp")
        assertEquals(emptyList<VoipCallEvent>(), events)
    }

    @Test fun noWakeupForDialerWithUnlistedSignature() {
        val info = PackageInfo().apply {
            packageName = "io.lorvorio.dialer"
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        }
        shadowOf(app.packageManager).installPackage(info)
        VoipEventHub.dispatchEvent(event("w", true), app)
        // wakeupScope is read reflectively, and joining its job's children waits for every wake-up
        // coroutine the dispatch launched. That way, the lack of a broadcast is not just a matter
        // of timing.
        val scope = ReflectionHelpers.getField<CoroutineScope>(VoipEventHub, "wakeupScope")
        runBlocking { scope.coroutineContext[Job]!!.children.forEach { it.join() } }
        assertEquals(emptyList<Intent>(), shadowOf(app).broadcastIntents.filter { it.`package` == "io.lorvorio.dialer" })
    }

    @Test fun untrustedRegisterVoipListenerIsRefused() {
        VoipEventHub.listeners.unregister(listener)
        // UID 10 999 maps to com.example.other, and binder calls now appear to come from that UID.
        shadowOf(app.packageManager).setPackagesForUid(10_999, "com.example.other")
        ShadowBinder.setCallingUid(10_999)
        // The bridge is reached through its binder from onBind, so the call goes through the
        // bridge's own caller check.
        val bridge = IHelperBridge.Stub.asInterface(
            Robolectric.buildService(HelperBridgeService::class.java).create().get().onBind(Intent()))
        val refused = runCatching { bridge.registerVoipListener(listener) }.exceptionOrNull()
        assertTrue(refused is SecurityException)
        // The test listener was removed first, so a count of zero shows that the refused call
        // registered nothing.
        assertEquals(0, VoipEventHub.listeners.registeredCallbackCount)
    }

    @Test fun applicationTogglesInCallServiceByPreference() {
        val component = ComponentName(app, HelperVoipInCallService::class.java)
        // The component starts enabled while the preference is unset.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(component))
        app.getSharedPreferences("lorvorio_helper_prefs", 0).edit().putBoolean("voip_detection_enabled", false).commit()
        (app as HelperApplication).onCreate()
        // Running onCreate again after the preference is written as false re-applies the component
        // setting.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(component))
    }
}
