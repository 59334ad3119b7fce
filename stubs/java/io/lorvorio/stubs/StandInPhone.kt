/*
 * Stand-in for the phone's side of Wireless Debugging, for tries and tests (not part of the app).
 * It listens on loopback with a pairing port and a connect port, speaking the line protocol of
 * the stand-in com.flyfishxu.kadb.Kadb, and shows a 6-digit pairing code. Paired keys may run shell
 * commands; an `app_process ... <Class> args` command calls Class.main(args) on a thread of this
 * process after [beforeRun] (tests set it to make the binder caller the shell UID 2000, e.g.
 * ShadowBinder.setCallingUid(2000)). [announce] gets one NsdServiceInfo per service (tests hand it
 * to ShadowNsdManager's recorded discovery and resolve listeners).
 */
package io.lorvorio.stubs

import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.random.Random

class StandInPhone {
    class ShellResult(val exitCode: Int, val output: String)

    var beforeRun: () -> Unit = {}
    var announce: (NsdServiceInfo) -> Unit = {}

    val pairingCode = "%06d".format(Random.nextInt(1_000_000))
    val pairedKeys: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val pairingServer = ServerSocket(0, 8, loopback)
    private val connectServer = ServerSocket(0, 8, loopback)

    fun start(): StandInPhone {
        serve(pairingServer) { line ->
            val (_, code, key) = (line.split(" ", limit = 3) + listOf("", "")).take(3)
            if (code == pairingCode && key.isNotBlank()) {
                pairedKeys += key
                "OK"
            } else {
                "REFUSED wrong pairing code"
            }
        }
        serve(connectServer) { line ->
            val (_, key, command) = (line.split(" ", limit = 3) + listOf("", "")).take(3)
            if (key !in pairedKeys) {
                "REFUSED unauthorized key"
            } else {
                shell(command).let { "EXIT ${it.exitCode}\n${it.output}" }
            }
        }
        println("Stand-in phone on 127.0.0.1: pairing port ${pairingServer.localPort}, " +
            "connect port ${connectServer.localPort}, pairing code $pairingCode")
        announce(service("_adb-tls-pairing._tcp", "adb-standin-pairing", pairingServer.localPort))
        announce(service("_adb-tls-connect._tcp", "adb-standin-connect", connectServer.localPort))
        return this
    }

    fun stop() {
        pairingServer.close()
        connectServer.close()
    }

    /** Runs a typed `adb shell "..."` line, as from a computer over USB (already authorised). */
    fun adbShell(typed: String): ShellResult {
        val command = typed.trim().removePrefix("adb shell").trim().removeSurrounding("\"")
        return shell(command)
    }

    /** Runs an app_process command the way the phone's shell would. */
    fun shell(command: String): ShellResult {
        val words = command.trim().split(Regex("\\s+"))
        val start = words.indexOf("app_process")
        if (start < 0) return ShellResult(127, "${words.first()}: not found")
        // app_process [-options] <parent dir> <class> [args], then redirections and '&'.
        val rest = words.drop(start + 1).dropWhile { it.startsWith("-") }.drop(1)
        val className = rest.firstOrNull() ?: return ShellResult(1, "Usage: app_process")
        val args = rest.drop(1).takeWhile { '>' !in it && it != "&" }.toTypedArray()
        var failure: Throwable? = null
        val runner = thread(isDaemon = true, name = "app_process $className") {
            try {
                beforeRun()
                Class.forName(className, true, StandInPhone::class.java.classLoader)
                    .getMethod("main", Array<String>::class.java)
                    .invoke(null, args)
            } catch (t: Throwable) {
                failure = t
            }
        }
        // A command ending in '&' runs detached, so the shell returns at once.
        if (words.last() == "&") return ShellResult(0, "")
        runner.join()
        return failure?.let { ShellResult(1, it.toString()) } ?: ShellResult(0, "")
    }

    private fun service(type: String, name: String, servicePort: Int) = NsdServiceInfo().apply {
        serviceType = type
        serviceName = name
        host = loopback
        port = servicePort
    }

    private fun serve(server: ServerSocket, reply: (String) -> String) {
        thread(isDaemon = true, name = "stand-in phone ${server.localPort}") {
            while (!server.isClosed) {
                val socket: Socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        val line = it.getInputStream().bufferedReader().readLine().orEmpty()
                        it.getOutputStream().write("${reply(line)}\n".toByteArray())
                    }
                }
            }
        }
    }
}
