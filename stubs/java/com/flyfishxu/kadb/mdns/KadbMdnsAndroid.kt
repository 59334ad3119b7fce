/*
 * Stand-in for com.flyfishxu.kadb.mdns.KadbMdnsAndroid: discovers and resolves the Wireless
 * Debugging services through Android's NsdManager and exposes what it found as [state].
 */
package com.flyfishxu.kadb.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class KadbMdnsAndroid(context: Context) {
    class Device(val name: String, val host: String, val port: Int)

    data class State(
        val pairDevices: List<Device> = emptyList(),
        val connectDevices: List<Device> = emptyList(),
    )

    private val nsd = context.getSystemService(NsdManager::class.java) ?: error("No NsdManager")
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun start() {
        discover(PAIRING_TYPE) { change -> _state.update { it.copy(pairDevices = change(it.pairDevices)) } }
        discover(CONNECT_TYPE) { change -> _state.update { it.copy(connectDevices = change(it.connectDevices)) } }
    }

    fun stop() {
        listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
        listeners.clear()
        _state.value = State()
    }

    private fun discover(type: String, edit: ((List<Device>) -> List<Device>) -> Unit) {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host?.hostAddress ?: return
                        val device = Device(resolved.serviceName, host, resolved.port)
                        edit { list -> list.filter { it.name != device.name } + device }
                    }

                    override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) = Unit
                })
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                edit { list -> list.filter { it.name != info.serviceName } }
            }

            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
        listeners += listener
    }

    companion object {
        const val PAIRING_TYPE = "_adb-tls-pairing._tcp"
        const val CONNECT_TYPE = "_adb-tls-connect._tcp"
    }
}
